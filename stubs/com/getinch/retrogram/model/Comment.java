/*
 * Stand-in for retrogram's model.Comment: not served by any registry; only the members this app
 * calls. Parsed with Gson from the Instagram API v1 JSON.
 */
package com.getinch.retrogram.model;

import com.google.gson.annotations.SerializedName;

/**
 * A comment on a media: its text and who wrote it.
 */
public class Comment {
    @SerializedName("text")
    private String text;

    @SerializedName("from")
    private User from;

    public String getText() {
        return text;
    }

    public User getFrom() {
        return from;
    }
}
