// Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader: keeps the video id and shows a placeholder in its view.
package com.google.android.youtube.player;

public class YouTubeThumbnailLoader {
    private YouTubeThumbnailView view;
    private String videoId;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setVideo(String videoId) {
        this.videoId = videoId;
        if (view != null) view.showPlaceholder(videoId);
    }

    public void release() {
        view = null;
    }
}
