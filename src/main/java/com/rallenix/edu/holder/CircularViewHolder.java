/*
 * Caches the views of one post row: title, date, expandable description, a single-image area, a
 * video thumbnail area with play button, an attachment strip, an image list, an expand/collapse
 * button and a delete icon. All lookups happen once in the constructor, and an adapter then reads
 * and writes the public fields while binding. The nested image list gets its layout manager here,
 * so it is ready before any adapter is attached.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.ExpandableTextView;
import com.google.android.youtube.player.YouTubeThumbnailView;

public class CircularViewHolder extends RecyclerView.ViewHolder {
    public View view;
    public LinearLayout linearLayoutContainer;
    public TextView textViewPostTitle, textViewPostDate;
    public ExpandableTextView textViewDescription;
    public ImageView imageViewPostSingleImage, imageViewThumbnailView, imageViewDelete;
    public RelativeLayout relativeLayoutPostSingleImageViewContainer, relativeLayoutYoutubeThumbnailContainer;
    public YouTubeThumbnailView youTubeThumbnailView;
    public ImageButton ImageButtonYoutubePlay;
    public LinearLayout linearLayoutAttachment;
    public RecyclerView recyclerViewImage;
    public Button buttonExpandCollapse;

    public CircularViewHolder(View view) {
        super(view);

        this.view = view;

        linearLayoutContainer = (LinearLayout) view.findViewById(R.id.linearLayoutContainer);
        imageViewPostSingleImage = (ImageView) this.view.findViewById(R.id.imageViewPostSingleImage);
        imageViewThumbnailView = (ImageView) this.view.findViewById(R.id.imageViewThumbnailView);
        textViewPostTitle = (TextView) this.view.findViewById(R.id.textViewPostTitle);
        // The field is named textViewDescription but is found by the id textViewPostDescription.
        // The cast requires that view in the layout to be an ExpandableTextView.
        textViewDescription = (ExpandableTextView) this.view.findViewById(R.id.textViewPostDescription);
        textViewPostDate = (TextView) this.view.findViewById(R.id.textViewPostDate);
        relativeLayoutPostSingleImageViewContainer = (RelativeLayout) this.view.findViewById(R.id.relativeLayoutPostSingleImageViewContainer);
        relativeLayoutYoutubeThumbnailContainer = (RelativeLayout) this.view.findViewById(R.id.relativeLayoutYoutubeThumbnailContainer);
        youTubeThumbnailView = (YouTubeThumbnailView) this.view.findViewById(R.id.youTubeThumbnailView);
        ImageButtonYoutubePlay = (ImageButton) this.view.findViewById(R.id.ImageButtonYoutubePlay);
        linearLayoutAttachment = (LinearLayout) this.view.findViewById(R.id.linearLayoutAttachment);
        recyclerViewImage = (RecyclerView) this.view.findViewById(R.id.recyclerViewImage);
        // A RecyclerView lays out no items without a layout manager. Horizontal orientation with
        // reverseLayout false lists images left to right. This call dereferences the lookup
        // result, so a layout without recyclerViewImage fails here rather than at bind time.
        recyclerViewImage.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        buttonExpandCollapse = (Button) this.view.findViewById(R.id.buttonExpandCollapse);
        imageViewDelete = (ImageView) this.view.findViewById(R.id.imageViewDelete);
    }
}
