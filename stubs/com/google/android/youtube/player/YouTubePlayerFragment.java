/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerFragment: not served by any registry;
 * only the members this app calls. A plain player: it plays nothing, it remembers the video it was
 * given and whether it is playing, and its view shows the video id.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private Player player;
    private TextView videoView;

    public static YouTubePlayerFragment newInstance() {
        return new YouTubePlayerFragment();
    }

    public YouTubePlayerFragment() {
    }

    /**
     * Initializes the player later on the main thread, as the real service answers: always
     * success, with the fragment's player (the key is not checked).
     */
    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean wasRestored = player != null;
                if (player == null) {
                    player = new Player();
                }
                listener.onInitializationSuccess(YouTubePlayerFragment.this, player, wasRestored);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoView = new TextView(inflater.getContext());
        showVideo();
        return videoView;
    }

    @Override
    public void onDestroyView() {
        videoView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (player != null) {
            player.pause();
        }
        super.onPause();
    }

    private void showVideo() {
        if (videoView != null) {
            videoView.setText(player == null || player.videoId == null
                    ? "" : "YouTube video " + player.videoId);
        }
    }

    /**
     * The player: remembers the loaded video and the playing state.
     */
    private class Player implements YouTubePlayer {
        private String videoId;
        private boolean playing;

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            playing = videoId != null;
            showVideo();
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            // This player shows no controls.
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void pause() {
            playing = false;
        }
    }
}
