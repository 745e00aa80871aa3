/*
 * Holds the child views of one answer row. Each is looked up once when the holder is built, so an
 * adapter can fill them on every bind without searching the view tree again.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class AnswerViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public TextView textViewQuestionInfo, textViewMarksGained, textViewMarksLost, textViewQuestion;
    public RecyclerView recyclerViewQuestionImages;

    public AnswerViewHolder(View view) {
        super(view);

        this.view = view;

        // Each lookup returns null if the inflated layout lacks that id. The cast fails at
        // construction if the id belongs to another view type.
        textViewQuestionInfo = (TextView) view.findViewById(R.id.textViewQuestionInfo);
        textViewMarksGained = (TextView) this.view.findViewById(R.id.textViewMarksGained);
        textViewMarksLost = (TextView) this.view.findViewById(R.id.textViewMarksLost);
        textViewQuestion = (TextView) this.view.findViewById(R.id.textViewQuestion);
        recyclerViewQuestionImages = (RecyclerView) this.view.findViewById(R.id.recyclerViewQuestionImages);
    }
}
