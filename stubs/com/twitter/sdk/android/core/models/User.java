/*
 * Stand-in for Twitter Kit's models.User: not served by any registry; only the members this app
 * calls. Parsed with Gson from a Twitter REST 1.1 user object.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * A Twitter user (fields as the REST 1.1 "user" object names them).
 */
public class User {
    @SerializedName("id")
    public final long id;

    @SerializedName("name")
    public final String name;

    @SerializedName("screen_name")
    public final String screenName;

    @SerializedName("profile_image_url")
    public final String profileImageUrl;

    @SerializedName("profile_background_image_url")
    public final String profileBackgroundImageUrl;

    public User(long id, String name, String screenName, String profileImageUrl,
                String profileBackgroundImageUrl) {
        this.id = id;
        this.name = name;
        this.screenName = screenName;
        this.profileImageUrl = profileImageUrl;
        this.profileBackgroundImageUrl = profileBackgroundImageUrl;
    }

    public long getId() {
        return id;
    }
}
