/*
 * Shows a list of strings as checkbox rows and records which rows are checked in a
 * SparseBooleanArray keyed by row position. onBindViewHolder restores each checkbox from that
 * array, and a user change writes back through toggleSelection, which then asks RecyclerView to
 * rebind that row. selectAll and selectNone rewrite the whole set, and getSelectedItems reports
 * the checked positions. The change and click listener fields are only stored by their setters and
 * are never called here.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.CheckboxViewHolder;

import java.util.ArrayList;

public class ProgrammeRecyclerAdapter extends RecyclerView.Adapter<CheckboxViewHolder> {

    public ChangeListener changeListener;
    public ClickListener clickListener;
    private final Context context;
    private ArrayList<String> list;
    /**
     * Holds only checked positions: unchecking deletes the key instead of storing false, so size()
     * is the number of checked rows.
     */
    private SparseBooleanArray selectedItems;

    public ProgrammeRecyclerAdapter(Context context, ArrayList<String> list) {
        this.list = list;
        this.context = context;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public CheckboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_item, parent, false);
        return new CheckboxViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final CheckboxViewHolder holder, final int position) {
        final String currentItem = list.get(position);
        holder.checkBox.setText(currentItem);
        MyUtils.logThis("onBindViewHolder");

        // The listener is removed before setChecked so that restoring the state on a recycled
        // holder does not fire the listener left from an earlier row and toggle that row's
        // position.
        holder.checkBox.setOnCheckedChangeListener(null);
        // Positions never stored read as false, so rows start unchecked.
        holder.checkBox.setChecked(selectedItems.get(position));

        // attach a listener
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyUtils.logThis("onCheckedChanged");
                MyUtils.logThis(position + " , " + buttonView.isChecked());
                // position is the value captured when this row was bound, not looked up again when
                // the box is tapped.
                toggleSelection(position, buttonView.isChecked());
                MyUtils.logThis(" = " + selectedItems.get(position));
                // The stored value always equals isChecked at this point, so this reapplies the
                // state the box already has.
                if (selectedItems.get(position))
                    holder.checkBox.setChecked(true);
                else
                    holder.checkBox.setChecked(false);
            }
        });
    }

    public void toggleSelection(int pos, boolean isChecked) {
        if (isChecked) {
            selectedItems.put(pos, true);
        } else {
            selectedItems.delete(pos);
        }
        // Triggers a rebind of this row, which clears and reattaches the listener before setting
        // the box again.
        notifyItemChanged(pos);
    }

    public void setOnChangeListener(ProgrammeRecyclerAdapter.ChangeListener listener) {
        this.changeListener = listener;
    }

    public void setOnClickListener(ProgrammeRecyclerAdapter.ClickListener listener) {
        this.clickListener = listener;
    }

    public String getItem(int position) {
        return list.get(position);
    }

    // Select none of the items
    public void selectNone() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    // Select all of the items
    public void selectAll() {
        // Marks positions 0 to getItemCount() - 1, e.g. a list of 4 gives keys 0, 1, 2, 3.
        for (int i = 0; i < getItemCount(); i++) {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public ArrayList<Integer> getSelectedItems() {
        // SparseBooleanArray keeps its keys sorted, so the returned positions come out in
        // ascending order.
        ArrayList<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public ArrayList<String> getAllItems() {
        // Returns the list instance the adapter reads from, so edits to it change the rows without
        // any notify call.
        return list;
    }

    public void resetCurrentIndex() {
    }

    public interface ChangeListener {
        void onItemChange(View view, String data, int position);
    }

    public interface ClickListener {
        void onItemClick(View view, String data, int position);
    }
}
