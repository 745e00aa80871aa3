/*
 * Caches the four image views of one image cell: the image itself and its loading, retry and
 * delete icons. They are looked up once when the holder is built, so binding can switch between
 * them without repeated searches.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class ImageViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public ImageView imageViewSingleRecyclerImage, imageViewLoading, imageViewRetry, imageViewDelete;

    public ImageViewHolder(View view) {
        super(view);

        this.view = view;

        imageViewSingleRecyclerImage = (ImageView) view.findViewById(R.id.imageViewSingleRecyclerImage);
        imageViewLoading = (ImageView) this.view.findViewById(R.id.imageViewLoading);
        imageViewRetry = (ImageView) this.view.findViewById(R.id.imageViewRetry);
        imageViewDelete = (ImageView) this.view.findViewById(R.id.imageViewDelete);
    }
}
