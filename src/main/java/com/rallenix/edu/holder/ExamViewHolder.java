/*
 * Finds the exam title, date-time and status labels and the container once, when the card view is
 * created, and keeps them in public fields so an adapter can bind a recycled card without
 * searching its layout again.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

/**
 * Holds one exam paper card: title, date and time, status, and the coloured container that takes
 * clicks.
 */
public class ExamViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public TextView texViewExamTitle, texViewExamDateTime, texViewExamStatus;
    public LinearLayout linearLayoutExam;

    public ExamViewHolder(View view) {
        super(view);

        this.view = view;

        texViewExamTitle = (TextView) view.findViewById(R.id.texViewExamTitle);
        // Relies on this.view being set above.
        texViewExamDateTime = (TextView) this.view.findViewById(R.id.texViewExamDateTime);
        texViewExamStatus = (TextView) this.view.findViewById(R.id.texViewExamStatus);
        linearLayoutExam = (LinearLayout) this.view.findViewById(R.id.linearLayoutExam);
    }
}
