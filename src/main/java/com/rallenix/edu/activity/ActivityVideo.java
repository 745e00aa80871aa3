/*
 * Reads a video id and title from the launching intent, titles the toolbar, and hands the id to a
 * YouTube player view once it has initialized. A missing or empty id shows a toast and closes the
 * screen before the player is started.
 */
package com.rallenix.edu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Plays the YouTube video "videoId" of a post, titled "videoTitle".
 */
public class ActivityVideo extends YouTubeFailureRecoveryActivity {

    /**
     * Both come from intent extras and are null when the extra is absent.
     */
    private String videoId, videoTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoId = getIntent().getStringExtra("videoId");
        videoTitle = getIntent().getStringExtra("videoTitle");
        // A plain Activity has no support action bar: the Toolbar shows the title by itself.
        ((Toolbar) findViewById(R.id.toolbar)).setTitle(videoTitle);
        // TextUtils.isEmpty treats a null and an empty id alike, and the return keeps a closing
        // screen from initializing the player.
        if (TextUtils.isEmpty(videoId)) {
            Toast.makeText(this, getString(R.string.nothing_to_show), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((YouTubePlayerView) findViewById(R.id.youtubePlayerView)).initialize(getString(R.string.youtube_developer_key), this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // When wasRestored is true, the player has restored its own state, such as the video and
        // position. Loading again would restart the video.
        if (!wasRestored)
            youTubePlayer.loadVideo(videoId);
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // Returns the same player view that onCreate initialized.
        return (YouTubePlayerView) findViewById(R.id.youtubePlayerView);
    }
}
