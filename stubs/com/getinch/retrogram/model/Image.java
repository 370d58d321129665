/*
 * Stand-in for retrogram's model.Image: not served by any registry; only the members this app
 * calls. Parsed with Gson from the Instagram API v1 JSON.
 */
package com.getinch.retrogram.model;

import com.google.gson.annotations.SerializedName;

/**
 * One size of a media's image.
 */
public class Image {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
