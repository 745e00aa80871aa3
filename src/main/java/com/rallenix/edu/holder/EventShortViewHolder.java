package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

/**
 * Holds one event in a list: title, description, date and picture, inside the container that takes
 * clicks and the highlight animation.
 */
public class EventShortViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public TextView textViewTitle, textViewDescription, textViewDate;
    public ImageView imageViewEvent;
    public LinearLayout linearLayoutContainer;

    public EventShortViewHolder(View view) {
        super(view);

        this.view = view;

        textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        textViewDescription = (TextView) this.view.findViewById(R.id.textViewDescription);
        textViewDate = (TextView) this.view.findViewById(R.id.textViewDate);
        imageViewEvent = (ImageView) this.view.findViewById(R.id.imageViewEvent);
        linearLayoutContainer = (LinearLayout) this.view.findViewById(R.id.linearLayoutContainer);
    }
}
