/*
 * Stand-in for retrogram's model.Media: not served by any registry; only the members this app
 * calls. Parsed with Gson from the Instagram API v1 JSON.
 */
package com.getinch.retrogram.model;

import com.google.gson.annotations.SerializedName;

/**
 * A photo or video post. The videos are kept in the private field "videos" with no getter: the
 * app reads that field by reflection.
 */
public class Media {
    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    @SerializedName("user")
    private User user;

    @SerializedName("caption")
    private Caption caption;

    @SerializedName("created_time")
    private String createdTime;

    @SerializedName("images")
    private Images images;

    @SerializedName("videos")
    private Videos videos;

    @SerializedName("likes")
    private Likes likes;

    @SerializedName("comments")
    private Comments comments;

    public String getId() {
        return id;
    }

    /**
     * "image" or "video".
     */
    public String getType() {
        return type;
    }

    public User getUser() {
        return user;
    }

    public Caption getCaption() {
        return caption;
    }

    /**
     * Seconds since the epoch, as Instagram writes it.
     */
    public String getCreatedTime() {
        return createdTime;
    }

    public Images getImages() {
        return images;
    }

    public Likes getLikes() {
        return likes;
    }

    public Comments getComments() {
        return comments;
    }
}
