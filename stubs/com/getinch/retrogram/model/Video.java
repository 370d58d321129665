/*
 * Stand-in for retrogram's model.Video: not served by any registry; only the members this app
 * calls. Parsed with Gson from the Instagram API v1 JSON.
 */
package com.getinch.retrogram.model;

import com.google.gson.annotations.SerializedName;

/**
 * One resolution of a media's video.
 */
public class Video {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
