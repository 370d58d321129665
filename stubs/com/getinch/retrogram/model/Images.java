/*
 * Stand-in for retrogram's model.Images: not served by any registry; only the members this app
 * calls. Parsed with Gson from the Instagram API v1 JSON.
 */
package com.getinch.retrogram.model;

import com.google.gson.annotations.SerializedName;

/**
 * A media's "images" in their sizes, of which the app reads the standard resolution.
 */
public class Images {
    @SerializedName("standard_resolution")
    private Image standardResolution;

    public Image getStandardResolution() {
        return standardResolution;
    }
}
