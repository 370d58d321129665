/*
 * Stand-in for Twitter Kit's models.MediaEntity: not served by any registry; only the members this
 * app calls. Parsed with Gson from an entry of a Twitter REST 1.1 tweet's entities.media.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * A photo or video attached to a tweet: its link (url, expandedUrl) and the media file's url.
 */
public class MediaEntity extends UrlEntity {
    @SerializedName("media_url")
    public final String mediaUrl;

    public MediaEntity(String url, String expandedUrl, String mediaUrl) {
        super(url, expandedUrl);
        this.mediaUrl = mediaUrl;
    }
}
