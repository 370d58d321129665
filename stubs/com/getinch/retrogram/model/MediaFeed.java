/*
 * Stand-in for retrogram's model.MediaFeed: not served by any registry; only the members this app
 * calls. Parsed with Gson from the Instagram API v1 JSON.
 */
package com.getinch.retrogram.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of media, e.g. a user's recent media.
 */
public class MediaFeed {
    @SerializedName("data")
    private List<Media> mediaList;

    public List<Media> getMediaList() {
        return mediaList == null ? new ArrayList<Media>() : mediaList;
    }
}
