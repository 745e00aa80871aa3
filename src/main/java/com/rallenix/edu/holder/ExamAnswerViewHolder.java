/*
 * Caches the views of one answered question in an exam review. These are the question text and
 * info, time spent, marks gained and lost, an unattempted marker and the explanation. There are
 * also containers for the marked options, the actual options and the answer, plus two image lists
 * for the question and the answer. All lookups run once in the constructor.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class ExamAnswerViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public TextView textViewQuestionInfo, textViewQuestion, textViewTimeSpent, textViewMarksGained, textViewMarksLost,
            textViewUnattempted, textViewExplanation;
    public LinearLayout linearLayoutMarkedOptions, linearLayoutActualOptions, linearLayoutAnswer;
    public RecyclerView recyclerViewQuestionImages, recyclerViewAnswerImages;

    public ExamAnswerViewHolder(View view) {
        super(view);

        this.view = view;

        textViewQuestionInfo = (TextView) view.findViewById(R.id.textViewQuestionInfo);
        textViewQuestion = (TextView) this.view.findViewById(R.id.textViewQuestion);
        textViewTimeSpent = (TextView) this.view.findViewById(R.id.textViewTimeSpent);
        textViewMarksGained = (TextView) this.view.findViewById(R.id.textViewMarksGained);
        textViewMarksLost = (TextView) this.view.findViewById(R.id.textViewMarksLost);
        textViewUnattempted = (TextView) this.view.findViewById(R.id.textViewUnattempted);

        // These three containers are only located here, not filled. Their child views come from
        // the code that binds the row.
        linearLayoutMarkedOptions = (LinearLayout) this.view.findViewById(R.id.linearLayoutMarkedOptions);
        linearLayoutActualOptions = (LinearLayout) this.view.findViewById(R.id.linearLayoutActualOptions);
        linearLayoutAnswer = (LinearLayout) this.view.findViewById(R.id.linearLayoutAnswer);

        // Unlike the image list in the post holders, neither image list gets a layout manager
        // here. One has to be set elsewhere before these lists can show items.
        recyclerViewQuestionImages = (RecyclerView) this.view.findViewById(R.id.recyclerViewQuestionImages);
        textViewExplanation = (TextView) this.view.findViewById(R.id.textViewExplanation);
        recyclerViewAnswerImages = (RecyclerView) this.view.findViewById(R.id.recyclerViewAnswerImages);
    }
}
