/*
 * Stand-in for retrogram's model.FollowedBy: not served by any registry; only the members this app
 * calls. Parsed with Gson from the Instagram API v1 JSON.
 */
package com.getinch.retrogram.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the users who follow a user.
 */
public class FollowedBy {
    @SerializedName("data")
    private List<User> users;

    public List<User> getUsers() {
        return users == null ? new ArrayList<User>() : users;
    }
}
