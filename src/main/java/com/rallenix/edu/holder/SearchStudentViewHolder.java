/*
 * Finds the name, center and programme labels, the photo and the card once, when the result view
 * is created, and keeps them in public fields so an adapter can bind a recycled row without
 * another layout search.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

/**
 * Holds one student found by a search: name, center, programme and photo, in a clickable card.
 */
public class SearchStudentViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public TextView textViewName, textViewCenter, textViewProgramme;
    public ImageView imageViewImage;
    public CardView cardViewParent;

    public SearchStudentViewHolder(View view) {
        super(view);

        this.view = view;

        textViewName = (TextView) view.findViewById(R.id.textViewName);
        // These lookups read this.view, so the assignment above must come first.
        textViewCenter = (TextView) this.view.findViewById(R.id.textViewCenter);
        textViewProgramme = (TextView) this.view.findViewById(R.id.textViewProgramme);
        imageViewImage = (ImageView) this.view.findViewById(R.id.imageViewImage);
        cardViewParent = (CardView) this.view.findViewById(R.id.cardViewParent);
    }
}
