/*
 * Keeps checkbox selections by adapter position in a SparseBooleanArray instead of inside the
 * models, so bind can rebuild each recycled row's state from it. Items arrive through loadItems,
 * which swaps the list and redraws every row; getSelectedItems then reports the positions whose
 * stored value is true. A tap on either the CheckBox or the whole row flips the stored value and
 * the box together.
 */
package com.rallenix.edu.adapter;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.CheckedModel;

import java.util.ArrayList;
import java.util.List;

public class CheckboxRecyclerAdapter extends RecyclerView.Adapter<CheckboxRecyclerAdapter.ViewHolder> {
    private List<CheckedModel> items = new ArrayList<>();
    /**
     * Keyed by adapter position; a missing key reads as unchecked through the false default, so
     * only rows tapped at least once have entries.
     */
    SparseBooleanArray itemStateArray = new SparseBooleanArray();
    public ChangeListener changeListener;

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_select_item, parent, false);
        return new ViewHolder(view);
    }

    @Override public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The listener is replaced on every bind, so it toggles the entry for the position this
        // holder currently shows.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyUtils.logThis("onclcik"+itemStateArray.get(position,false));
                // Toggle the checked state of this row

                if (!itemStateArray.get(position, false)) {
                    holder.checkBox.setChecked(true);
                    itemStateArray.put(position, true);
                }
                else  {
                    holder. checkBox.setChecked(false);
                    itemStateArray.put(position, false);
                }
                MyUtils.logThis("array size = "+itemStateArray.size());
            }
        });
        holder.bind(position);
    }

    @Override public int getItemCount() {
        // A null list, which loadItems(null) would leave, reports zero rows.
        return items == null ? 0 : items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
            itemView.setOnClickListener(this);
        }

        /**
         * Sets the label, then sets the box only from itemStateArray, overriding whatever the
         * recycled CheckBox showed before.
         */
        void bind(int position) {
            String text=items.get(position).getCourseName()+" - "+items.get(position).getBatchName();
            String batchKey=items.get(position).getBatchKey();
            checkBox.setText(text);

            if (!itemStateArray.get(position, false)) {
                checkBox.setChecked(false);
            }
            else {
                checkBox.setChecked(true);
                }
        }

        @Override public void onClick(View v) {
            MyUtils.logThis("clicked");
            // getAdapterPosition gives the row's position at click time rather than the one
            // captured when the row was bound.
            int position = getAdapterPosition();

            // Toggle the checked state of this row

            if (!itemStateArray.get(position, false)) {
                checkBox.setChecked(true);
                itemStateArray.put(position, true);
            }
            else  {
                checkBox. setChecked(false);
                itemStateArray.put(position, false);
            }
            MyUtils.logThis("array size = "+itemStateArray.size());
            }


    }

    /**
     * Loads items into the adapter.
     *
     * @param batches items to load
     */

    public void loadItems(List<CheckedModel> batches) {
        // itemStateArray is not cleared here, so selections recorded for the old list stay on the
        // same indexes of the new one.
        items = batches;
        notifyDataSetChanged();
    }

    public ArrayList<Integer> getSelectedItems(){

        // Entries are read in ascending key order, and rows toggled back off keep a false entry
        // that is skipped; tapping rows 3, then 1, then 3 again gives [1].
        ArrayList<Integer> selectedRows = new ArrayList<>(itemStateArray.size());
        for (int i = 0; i < itemStateArray.size(); i++) {
            if (itemStateArray.valueAt(i)) {
                selectedRows.add(itemStateArray.keyAt(i));
            }
        }
        return selectedRows;

    }

    public void setOnChangeListener(ChangeListener changeListener){
        this.changeListener = changeListener;
    }

    public interface ChangeListener {
        void onItemChange(View view, String data, int position);
    }
}
