/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult: not served by any
 * registry; only the members this app calls.
 */
package com.google.android.youtube.player;

/**
 * The outcome of initializing a player. This stand-in's players always initialize, so it is
 * only ever SUCCESS and onInitializationFailure is never called.
 */
public enum YouTubeInitializationResult {
    SUCCESS
}
