/*
 * Stand-in for Twitter Kit's models.TweetEntities: not served by any registry; only the members
 * this app calls. Parsed with Gson from a Twitter REST 1.1 tweet's "entities".
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The links and media found in a tweet. Either list is null when the JSON leaves it out.
 */
public class TweetEntities {
    @SerializedName("urls")
    public final List<UrlEntity> urls;

    @SerializedName("media")
    public final List<MediaEntity> media;

    public TweetEntities(List<UrlEntity> urls, List<MediaEntity> media) {
        this.urls = urls;
        this.media = media;
    }
}
