/*
 * Jackson model of a friend request carrying a uId, a status, coordinates and a timeZone string;
 * unknown keys are skipped.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class FriendRequest {

    @JsonProperty("uId")
    public String uID;

    @JsonProperty("status")
    public Status status;

    @JsonProperty("lat")
    public Double latitude;

    @JsonProperty("lon")
    public Double longitude;

    @JsonProperty("timeZone")
    public String time;

    /**
     * Jackson reads and writes these by constant name, so renaming a constant changes the value
     * sent.
     */
    public enum Status {
        PENDING, CONFIRMED, DELETE, SAVE_LATER, SAVED;
    }
}
