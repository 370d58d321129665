package com.peldetra.friendthem.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the server's answer to a photo upload; only the message is shown.
 */
public class UploadingPhoto {

    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
