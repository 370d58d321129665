/*
 * Stand-in for retrogram's model.Comments: not served by any registry; only the members this app
 * calls. Parsed with Gson from the Instagram API v1 JSON.
 */
package com.getinch.retrogram.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A media's "comments": the comments Instagram sends with the media.
 */
public class Comments {
    @SerializedName("data")
    private List<Comment> comments;

    public List<Comment> getComments() {
        return comments == null ? new ArrayList<Comment>() : comments;
    }
}
