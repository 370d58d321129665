/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer: not served by any registry; only
 * the members this app calls.
 */
package com.google.android.youtube.player;

/**
 * A player of YouTube videos, handed to an OnInitializedListener by its Provider.
 */
public interface YouTubePlayer {

    /**
     * What initializes players (the player fragment).
     */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    /**
     * Loads the video and starts playing it.
     */
    void loadVideo(String videoId);

    void setShowFullscreenButton(boolean show);

    boolean isPlaying();

    void pause();
}
