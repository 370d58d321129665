/*
 * Stand-in for retrogram's model.Videos: not served by any registry; only the members this app
 * calls. Parsed with Gson from the Instagram API v1 JSON.
 */
package com.getinch.retrogram.model;

import com.google.gson.annotations.SerializedName;

/**
 * A video media's "videos" in their resolutions, of which the app reads the standard one.
 */
public class Videos {
    @SerializedName("standard_resolution")
    private Video standardResolution;

    public Video getStandardResolution() {
        return standardResolution;
    }
}
