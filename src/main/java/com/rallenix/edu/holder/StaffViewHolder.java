/*
 * Finds the name, id and designation labels, the photo and the parent container once, when the row
 * view is created, and keeps them in public fields so an adapter can bind and recolour a recycled
 * row without searching the layout again.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

/**
 * Holds one staff row: name, id, designation, photo, and the container that takes clicks and the
 * selection colour.
 */
public class StaffViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public TextView textViewName, textViewID, textViewDesignation;
    public ImageView imageViewImage;
    public LinearLayout linearLayoutParent;

    public StaffViewHolder(View view) {
        super(view);

        this.view = view;

        textViewName = (TextView) view.findViewById(R.id.textViewName);
        // Reads this.view, so the assignment above must run first.
        textViewID = (TextView) this.view.findViewById(R.id.textViewID);
        textViewDesignation = (TextView) this.view.findViewById(R.id.textViewDesignation);
        imageViewImage = (ImageView) this.view.findViewById(R.id.imageViewImage);
        linearLayoutParent = (LinearLayout) this.view.findViewById(R.id.linearLayoutParent);
    }
}
