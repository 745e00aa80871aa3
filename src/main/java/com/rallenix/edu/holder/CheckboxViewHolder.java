package com.rallenix.edu.holder;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

/**
 * Holds one selectable item: a single CheckBox carrying the item's text.
 */
public class CheckboxViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public CheckBox checkBox;

    public CheckboxViewHolder(View view) {
        super(view);

        this.view = view;

        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
    }
}
