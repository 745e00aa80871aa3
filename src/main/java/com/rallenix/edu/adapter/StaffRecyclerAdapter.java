/*
 * Lists staff members as rows with name, ID, designation and either a gender placeholder or a
 * thumbnail, forwards clicks and long clicks to the listeners, and tracks selected rows by
 * position. attendeeList is the list on screen and is the caller's own list; attendeeListAll is a
 * copy taken at construction that the name filter searches. publishResults refills attendeeList in
 * place and moves each selected staff member's key to their new position. When isSelectable is
 * set, binding also colours each row green or red by its selection state.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.StaffViewHolder;
import com.rallenix.edu.model.StaffModelShort;

import java.util.ArrayList;
import java.util.Collection;

public class StaffRecyclerAdapter extends RecyclerView.Adapter<StaffViewHolder> implements Filterable {

    public ClickListener clickListener;
    public LongClickListener longClickListener;
    private final Context context;
    private ArrayList<StaffModelShort> attendeeList;
    /**
     * Filled once in the constructor, so staff added to the caller's list later are never found by
     * the filter.
     */
    private ArrayList<StaffModelShort> attendeeListAll;
    /**
     * Keyed by position in attendeeList, not by staff item. Filtering moves each key to the new
     * position of its staff, and drops staff no longer shown.
     */
    private SparseBooleanArray selectedItems;
    private boolean isSelectable;
    /**
     * -1 means no pending toggle; toggleSelection sets it, and it returns to -1 when that row is
     * next bound or after a filter run.
     */
    private int currentSelection = -1;

    public StaffRecyclerAdapter(Context context, ArrayList<StaffModelShort> attendeeList, boolean isSelectable) {
        // Kept as the caller's instance rather than a copy, so each filter run also rewrites the
        // caller's list.
        this.attendeeList = attendeeList;
        this.attendeeListAll = new ArrayList<>(attendeeList);
        this.context = context;
        this.isSelectable = isSelectable;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public StaffViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_staff, parent, false);
        return new StaffViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final StaffViewHolder holder, final int position) {
        final StaffModelShort attendee = attendeeList.get(position);
        holder.textViewName.setText(String.valueOf(attendee.getName()));
        holder.textViewID.setText(String.valueOf(attendee.getId()));
        holder.textViewDesignation.setText(String.valueOf(attendee.getDesignation()));
        // Positions not in selectedItems are read as false and shown as not activated.
        holder.linearLayoutParent.setActivated(selectedItems.get(position, false));
        holder.linearLayoutParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener == null)
                    return;
                // Listeners receive the position captured at bind time together with the staff
                // object of that row.
                clickListener.onItemClick(view, attendee, position);
            }
        });
        holder.linearLayoutParent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (longClickListener == null)
                    return false;
                longClickListener.onItemClick(view, attendee, position);
                // Returning false leaves the long press unconsumed, so the view can still perform
                // a normal click when the press is released.
                return false;
            }
        });

        // The male icon is set first because holders are recycled and may still show the previous
        // row's picture.
        holder.imageViewImage.setImageResource(R.drawable.ic_staff_male);
        // The comparison is exact and case-sensitive, so only "Female" picks the female icon.
        if (attendee.getGender().equals("Female"))
            holder.imageViewImage.setImageResource(R.drawable.ic_staff_female);
        // A non-empty image URL replaces the placeholder with a thumbnail loaded through Glide.
        if (attendee.getImage() != null && !attendee.getImage().equals(""))
            MyUtils.loadThumbnailGlide(context, holder.imageViewImage, attendee.getImage());

        if (isSelectable)
            toggleCheckedIcon(holder, position);
    }

    /**
     * Both branches clear currentSelection once the row last toggled is bound again; only the
     * background colour differs.
     */
    private void toggleCheckedIcon(StaffViewHolder holder, int position) {
        if (selectedItems.get(position, false)) {
            holder.linearLayoutParent.setBackgroundColor(context.getResources().getColor(R.color.greenLighten2));
            if (currentSelection == position) {
                resetCurrentIndex();
            }
        } else {
            holder.linearLayoutParent.setBackgroundColor(context.getResources().getColor(R.color.redLighten2));
            if (currentSelection == position) {
                resetCurrentIndex();
            }
        }
    }

    public StaffModelShort getItem(int position) {
        return attendeeList.get(position);
    }

    /**
     * Flips one position, e.g. toggling 2 stores key 2, and toggling 2 again deletes it; the
     * rebind then updates the activated state and colour.
     */
    public void toggleSelection(int pos) {
        currentSelection = pos;
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    public void selectNone() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Covers only the rows currently visible after filtering, not everything in attendeeListAll.
     */
    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return attendeeList.size();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Returns positions in the visible list in ascending key order, not staff IDs.
     */
    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public ArrayList<StaffModelShort> getAllItems() {
        return attendeeList;
    }

    public void resetCurrentIndex() {
        currentSelection = -1;
    }

    public void setOnClickListener(StaffRecyclerAdapter.ClickListener listener) {
        clickListener = listener;
    }

    public void setOnLongClickListener(StaffRecyclerAdapter.LongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            ArrayList<StaffModelShort> filteredList = new ArrayList<>();
            // An empty query restores every staff member from the constructor-time copy.
            if (charSequence.toString().isEmpty()) {
                filteredList.addAll(attendeeListAll);
            } else {
                for (int i = 0; i < attendeeListAll.size(); i++) {
                    // Case-insensitive substring match on the name, e.g. "an" matches "Anna" and
                    // "Ryan".
                    if (attendeeListAll.get(i).getName().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                        filteredList.add(attendeeListAll.get(i));
                    }
                }
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredList;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Selected staff are collected first because the keys point into the old list, which
            // is cleared on the next lines.
            ArrayList<StaffModelShort> selected = new ArrayList<>();
            for (int i = 0; i < selectedItems.size(); i++) {
                selected.add(attendeeList.get(selectedItems.keyAt(i)));
            }
            attendeeList.clear();
            attendeeList.addAll((Collection<? extends StaffModelShort>) filterResults.values);
            selectedItems.clear();
            for (StaffModelShort staff : selected) {
                // Filtered entries come from attendeeListAll, so a staff member selected at
                // position 3 who is first in the new list is stored under key 0; anyone filtered
                // out loses their selection.
                int index = attendeeList.indexOf(staff);
                if (index >= 0) {
                    selectedItems.put(index, true);
                }
            }
            // Any pending toggle refers to an old position, so it is cleared before the full
            // rebind.
            resetCurrentIndex();
            notifyDataSetChanged();
        }
    };

    public interface LongClickListener {
        void onItemClick(View view, StaffModelShort data, int position);
    }

    public interface ClickListener {
        void onItemClick(View view, StaffModelShort data, int position);
    }
}
