/*
 * Stand-in for retrogram's model.Likes: not served by any registry; only the members this app
 * calls. Parsed with Gson from the Instagram API v1 JSON.
 */
package com.getinch.retrogram.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A media's "likes": the users Instagram sends with the media (who liked it).
 */
public class Likes {
    @SerializedName("data")
    private List<User> users;

    public List<User> getUsers() {
        return users == null ? new ArrayList<User>() : users;
    }
}
