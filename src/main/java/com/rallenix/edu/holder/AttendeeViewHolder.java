/*
 * Finds the row's labels, photo and card once, when the view is created, and keeps them in public
 * fields so an adapter can fill a recycled row without searching the layout again.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

/**
 * Holds one student row: name, id, roll, photo, and the card that takes clicks and the selection
 * colour.
 */
public class AttendeeViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public TextView textViewName, textViewID, textViewRoll;
    public ImageView imageViewImage;
    public CardView cardViewParent;

    public AttendeeViewHolder(View view) {
        super(view);

        this.view = view;

        textViewName = (TextView) view.findViewById(R.id.textViewName);
        // Relies on the this.view assignment above; a cast fails at runtime if the layout gives
        // that id another widget type.
        textViewID = (TextView) this.view.findViewById(R.id.textViewID);
        textViewRoll = (TextView) this.view.findViewById(R.id.textViewRoll);
        imageViewImage = (ImageView) this.view.findViewById(R.id.imageViewImage);
        cardViewParent = (CardView) this.view.findViewById(R.id.cardViewParent);
    }
}
