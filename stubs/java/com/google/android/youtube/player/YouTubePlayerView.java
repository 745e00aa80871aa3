// Stand-in for the YouTube Android Player API's YouTubePlayerView: a dark box naming the loaded
// video; its player keeps the video, style and listener and reports playing once a video is loaded.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Unlike the YouTube API, initialize ignores the developer key and always reports success, with
 * wasRestored false, on the next main-loop turn; loadVideo plays nothing, only showing the id and
 * later calling onPlaying, and the stored style changes nothing.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private final TextView placeholder;
    private final Player player = new Player();

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(33, 33, 33));
        setMinimumHeight((int) (180 * getResources().getDisplayMetrics().density));
        placeholder = new TextView(context);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setText("YouTube video");
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(this, player, false));
    }

    private class Player implements YouTubePlayer {
        private String videoId;
        private PlayerStyle style = PlayerStyle.DEFAULT;
        private PlaybackEventListener playbackEventListener;

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            placeholder.setText("YouTube video " + videoId);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (playbackEventListener != null) playbackEventListener.onPlaying();
            });
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            this.style = style;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackEventListener = listener;
        }
    }
}
