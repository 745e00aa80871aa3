/*
 * Shows a filterable list of students as cards and tracks which rows the user has picked for
 * multi-selection. onBindViewHolder fills each card from the current list and marks it activated
 * when its position is in selectedItems. In selectable mode it also colours the card green or red,
 * and the click and long-click callbacks receive the student and its position. The filter searches
 * a full copy taken at construction and rewrites the displayed list in place, clearing all
 * selections because positions then point at different students. toggleSelection, selectAll and
 * selectNone change the selection and ask RecyclerView to rebind the affected rows.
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
import com.rallenix.edu.holder.AttendeeViewHolder;
import com.rallenix.edu.model.StudentShortModel;

import java.util.ArrayList;
import java.util.Collection;

public class StudentRecyclerAdapter extends RecyclerView.Adapter<AttendeeViewHolder> implements Filterable {

    /**
     * Position most recently toggled, or -1 when none; binding that position in selectable mode
     * sets it back to -1.
     */
    private int currentSelection = -1;
    /**
     * Keys are adapter positions, not students, so the selection is cleared whenever filtering
     * changes which student sits at each index.
     */
    private SparseBooleanArray selectedItems;
    /**
     * attendeeList is the caller's own list object and is what the adapter shows, so filtering
     * clears and refills it; attendeeListAll is a separate copy of the starting items that every
     * search runs against.
     */
    private ArrayList<StudentShortModel> attendeeList, attendeeListAll;
    private final Context context;
    /**
     * When true, each bound card also gets a green background when selected or a red one when not.
     */
    private boolean isSelectable;
    public ClickListener clickListener;
    public LongClickListener longClickListener;

    public StudentRecyclerAdapter(Context context, ArrayList<StudentShortModel> attendeeList, boolean isSelectable) {
        this.attendeeList = attendeeList;
        // Copied so that clearing attendeeList during filtering still leaves the full set for the
        // next query; later changes to the caller's list are not seen here.
        this.attendeeListAll = new ArrayList<>(attendeeList);
        this.context = context;
        this.isSelectable = isSelectable;

        //This will determine the activated option while selecting multi items in selection activity
        this.selectedItems = new SparseBooleanArray();
    }

    @Override
    public AttendeeViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // The int argument is RecyclerView's view type; every row uses row_attendee whatever its
        // value.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_attendee, viewGroup, false);
        return new AttendeeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AttendeeViewHolder holder, final int position) {

        // The position indexes the currently filtered list, not the starting one.
        final StudentShortModel attendee = this.attendeeList.get(position);

        holder.textViewName.setText(String.valueOf(attendee.getName()));
        holder.textViewID.setText(String.valueOf(attendee.getId()));
        holder.textViewRoll.setText(String.valueOf(attendee.getRoll()));

        //Set activated option according to selected or de-selected multi items
        holder.cardViewParent.setActivated(selectedItems.get(position, false));

        //bind click listener for single click item
        holder.cardViewParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored; the position passed on is the one
                // captured when the row was bound.
                if (clickListener == null) return;

                clickListener.onItemClick(v, attendee, position);
            }
        });

        //bind long click listener for long click item
        holder.cardViewParent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener == null) return false;

                longClickListener.onItemLongClick(v, attendee, position);

                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        // loading profile image by Glide

        holder.imageViewImage.setImageResource(R.drawable.ic_student_male);

        // The male icon set just before is the default a recycled holder must get back; only the
        // exact, case-sensitive value "Female" swaps it.
        if (attendee.getGender().equals("Female"))
            holder.imageViewImage.setImageResource(R.drawable.ic_student_female);

        // A null or empty image path keeps the built-in icon; otherwise MyUtils loads the
        // thumbnail over it.
        if (attendee.getImage() != null && !attendee.getImage().equals("")) {
            MyUtils.loadThumbnailGlide(context, holder.imageViewImage, attendee.getImage());
        }

        if (isSelectable)
            toggleCheckedIcon(holder, position);

    }

    /**
     * Colours the card from selectedItems and clears currentSelection once that position has been
     * rebound, in both the selected and the unselected branch.
     */
    private void toggleCheckedIcon(AttendeeViewHolder holder, int position) {
        if (selectedItems.get(position, false)) {
            holder.cardViewParent.setBackgroundColor(context.getResources().getColor(R.color.greenLighten2));
            if (currentSelection == position) {
                resetCurrentIndex();
            }
        } else {
            holder.cardViewParent.setBackgroundColor(context.getResources().getColor(R.color.redLighten2));
            if (currentSelection == position) {
                resetCurrentIndex();
            }
        }
    }


    public StudentShortModel getItem(int position) {
        return attendeeList.get(position);
    }

    /**
     * Flips one position: a present key is deleted rather than set to false, so selectedItems only
     * holds true values and its size equals the number selected.
     */
    public void toggleSelection(int position) {
        currentSelection = position;
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void selectNone() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Puts every visible position; ones already selected are overwritten, not duplicated, so 5
     * rows with 2 selected end with 5 entries.
     */
    public void selectAll() {
        for (int r = 0; r < getItemCount(); r++) {
            selectedItems.put(r, true);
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
     * Positions come out in ascending order because SparseBooleanArray keeps its keys sorted, so
     * toggling rows 3 then 0 gives [0, 3]; they index the current filtered list.
     */
    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Returns the live displayed list, not a copy, so it reflects the latest filter result.
     */
    public ArrayList<StudentShortModel> getAllItems() {
        return attendeeList;
    }

    public void resetCurrentIndex() {
        currentSelection = -1;
    }

    //click event interface represents method for handling single and long press event
    public interface ClickListener {
        void onItemClick(View view, StudentShortModel model, int position);
    }

    public interface LongClickListener {
        void onItemLongClick(View view, StudentShortModel model, int position);
    }

    //setter method for our click listener
    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnLongClickListener(LongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }


    @Override
    public Filter getFilter() {
        return filter;
    }

    private Filter filter = new Filter() {
        //Automatic on background thread
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            ArrayList<StudentShortModel> filteredList = new ArrayList<>();
            // An empty query restores every item; otherwise it keeps names containing the query
            // with case ignored, so "ra" matches a name with "Ra" anywhere in it.
            if (charSequence.toString().isEmpty()) {
                filteredList.addAll(attendeeListAll);
            } else {
                for (int i = 0; i < attendeeListAll.size(); i++) {
                    if (attendeeListAll.get(i).getName().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                        filteredList.add(attendeeListAll.get(i));
                    }
                }
            }

            FilterResults res = new FilterResults();
            res.values = filteredList;
            return res;
        }

        //Automatic on UI thread
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Refills the same list object the caller passed in; selection keys are dropped
            // because a position may now hold a different student.
            attendeeList.clear();
            attendeeList.addAll((Collection<StudentShortModel>) filterResults.values);
            selectedItems.clear();
            notifyDataSetChanged();
        }

    };
}
