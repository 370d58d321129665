/*
 * Stand-in for retrogram's model.Caption: not served by any registry; only the members this app
 * calls. Parsed with Gson from the Instagram API v1 JSON.
 */
package com.getinch.retrogram.model;

import com.google.gson.annotations.SerializedName;

/**
 * A media's caption.
 */
public class Caption {
    @SerializedName("text")
    private String text;

    public String getText() {
        return text;
    }
}
