/*
 * Stand-in for Twitter Kit's models.Tweet: not served by any registry; only the members this app
 * calls. Parsed with Gson from a Twitter REST 1.1 tweet (e.g. statuses/user_timeline).
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * A tweet: id, text, creation time (as Twitter writes it), author, entities and counts.
 */
public class Tweet {
    @SerializedName("id")
    public final long id;

    @SerializedName("text")
    public final String text;

    @SerializedName("created_at")
    public final String createdAt;

    @SerializedName("user")
    public final User user;

    @SerializedName("entities")
    public final TweetEntities entities;

    @SerializedName("retweet_count")
    public final int retweetCount;

    @SerializedName("favorite_count")
    public final int favoriteCount;

    public Tweet(long id, String text, String createdAt, User user, TweetEntities entities,
                 int retweetCount, int favoriteCount) {
        this.id = id;
        this.text = text;
        this.createdAt = createdAt;
        this.user = user;
        this.entities = entities;
        this.retweetCount = retweetCount;
        this.favoriteCount = favoriteCount;
    }
}
