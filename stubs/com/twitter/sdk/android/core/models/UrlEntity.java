/*
 * Stand-in for Twitter Kit's models.UrlEntity: not served by any registry; only the members this
 * app calls. Parsed with Gson from an entry of a Twitter REST 1.1 tweet's entities.urls.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * A link in a tweet's text: the t.co url and the url it stands for.
 */
public class UrlEntity {
    @SerializedName("url")
    public final String url;

    @SerializedName("expanded_url")
    public final String expandedUrl;

    public UrlEntity(String url, String expandedUrl) {
        this.url = url;
        this.expandedUrl = expandedUrl;
    }
}
