package com.peldetra.friendthem.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of LinkedIn's answer to the code-for-token exchange.
 */
public class LinkedInAccessModel {

    @SerializedName("access_token")
    private String accessToken;

    /**
     * LinkedIn sends the lifetime in seconds as a number; Gson reads it into this String.
     */
    @SerializedName("expires_in")
    private String expireAt;

    public String getAccessToken() {
        return accessToken;
    }

    public String getExpireAt() {
        return expireAt;
    }
}
