/*
 * Caches the views of one package card: container and header layouts, a background image, and
 * title, category, description, features and fee texts. Lookups run once in the constructor, and
 * the public fields are filled by whatever binds the card.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class PackageViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public LinearLayout linearLayoutContainer, linearLayoutHead;
    public ImageView imageBackground;
    public TextView textViewTitle, textViewCategory, textViewDescription, textViewFeatures, textViewFee;

    public PackageViewHolder(View view) {
        super(view);

        this.view = view;

        // The first lookup uses the parameter and the rest use the stored field. Both refer to the
        // same root view, so the results are identical.
        linearLayoutContainer = (LinearLayout) view.findViewById(R.id.linearLayoutContainer);
        linearLayoutHead = (LinearLayout) this.view.findViewById(R.id.linearLayoutHead);
        imageBackground = (ImageView) this.view.findViewById(R.id.imageBackground);
        textViewTitle = (TextView) this.view.findViewById(R.id.textViewTitle);
        textViewCategory = (TextView) this.view.findViewById(R.id.textViewCategory);
        textViewDescription = (TextView) this.view.findViewById(R.id.textViewDescription);
        textViewFeatures = (TextView) this.view.findViewById(R.id.textViewFeatures);
        textViewFee = (TextView) this.view.findViewById(R.id.textViewFee);
    }

}
