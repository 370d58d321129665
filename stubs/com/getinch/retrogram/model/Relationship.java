/*
 * Stand-in for retrogram's model.Relationship: not served by any registry; only the members this app
 * calls. Parsed with Gson from the Instagram API v1 JSON.
 */
package com.getinch.retrogram.model;

import com.google.gson.annotations.SerializedName;

/**
 * How the signed-in user and another user relate. incoming_status is the other user's side
 * (followed_by: they follow the signed-in user).
 */
public class Relationship {

    public enum IncomingStatus {
        none,
        followed_by,
        requested_by
    }

    @SerializedName("incoming_status")
    private IncomingStatus incomingStatus;

    @SerializedName("target_user_is_private")
    private boolean targetUserPrivate;

    public IncomingStatus getIncomingStatus() {
        return incomingStatus;
    }

    public boolean isTargetUserPrivate() {
        return targetUserPrivate;
    }
}
