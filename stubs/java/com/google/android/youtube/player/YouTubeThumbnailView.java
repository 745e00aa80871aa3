// Stand-in for the YouTube Android Player API's YouTubeThumbnailView: an ImageView that shows a dark
// placeholder for the video its loader is given.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Here initialize ignores the key and always succeeds, and the loader shows a dark colour rather
 * than fetching the video's thumbnail.
 */
public class YouTubeThumbnailView extends ImageView {
    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(this, new YouTubeThumbnailLoader(this)));
    }

    void showPlaceholder(String videoId) {
        setImageDrawable(new ColorDrawable(Color.rgb(33, 33, 33)));
        setContentDescription("YouTube video " + videoId);
    }
}
