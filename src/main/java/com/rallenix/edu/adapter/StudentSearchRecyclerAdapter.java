/*
 * Binds search results to row_search_student cards, each showing the student's name, the centre in
 * parentheses, the programme and a profile image. Rows have no click handling or selection state,
 * and the list given to the constructor is shown in its given order without filtering.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.SearchStudentViewHolder;
import com.rallenix.edu.model.SearchStudentModel;

import java.util.ArrayList;

public class StudentSearchRecyclerAdapter extends RecyclerView.Adapter<SearchStudentViewHolder> {

    private ArrayList<SearchStudentModel> attendeeList;
    private final Context context;
    private boolean isSelectable;

    public StudentSearchRecyclerAdapter(Context context, ArrayList<SearchStudentModel> attendeeList, boolean isSelectable) {
        this.attendeeList = attendeeList;
        this.context = context;
        this.isSelectable = isSelectable;
    }

    @Override
    public SearchStudentViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // row_search_student is used for every view type.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_search_student, viewGroup, false);
        return new SearchStudentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SearchStudentViewHolder holder, final int position) {

        final SearchStudentModel attendee = this.attendeeList.get(position);

        holder.textViewName.setText(String.valueOf(attendee.getName()));
        // The centre is wrapped with a leading space, so a centre "North" shows as " (North)" and
        // can sit right after the name.
        holder.textViewCenter.setText(String.valueOf(" ("+attendee.getCenter()+")"));
        holder.textViewProgramme.setText(String.valueOf(attendee.getProgramme()));

        // loading profile image by Glide
        holder.imageViewImage.setImageResource(R.drawable.ic_student_male);

        // The male icon set above is reapplied on every bind so a recycled row drops an earlier
        // image; a non-null, non-empty path replaces it through MyUtils.
        if (attendee.getImage() != null && !attendee.getImage().equals("")) {
            MyUtils.loadThumbnailGlide(context, holder.imageViewImage, attendee.getImage());
        }

    }

    public SearchStudentModel getItem(int position) {
        return attendeeList.get(position);
    }

    @Override
    public int getItemCount() {
        return attendeeList.size();
    }

}
