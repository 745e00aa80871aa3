/*
 * Caches the views of one answer option: a checkable text, its card, a free-text answer field,
 * lists for option and answer images, and an add-images button. All are found once at
 * construction.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class OptionViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public CheckedTextView checkBox;
    public CardView cardViewParent;
    public EditText editTextAnswer;
    public RecyclerView recyclerViewOptionImages, recyclerViewAnswerImages;
    public Button buttonAddImages;

    public OptionViewHolder(View view) {
        super(view);

        this.view = view;

        // The field is named checkBox but holds a CheckedTextView. Its checked state changes only
        // when code sets it, not by itself on click.
        checkBox = (CheckedTextView) view.findViewById(R.id.checkBox);
        cardViewParent = (CardView) this.view.findViewById(R.id.cardViewParent);
        editTextAnswer = (EditText) this.view.findViewById(R.id.editTextAnswer);
        recyclerViewOptionImages = (RecyclerView) this.view.findViewById(R.id.recyclerViewOptionImages);
        buttonAddImages = (Button) this.view.findViewById(R.id.buttonAddImages);
        recyclerViewAnswerImages = (RecyclerView) this.view.findViewById(R.id.recyclerViewAnswerImages);
    }
}
