/*
 * Jackson maps a friend record into public fields: a Status enum, an account id, nested
 * Preferences and Visibility objects, a distance, a type, an id and an optional time. Both the
 * outer class and Preferences skip unknown JSON keys. Both also implement Serializable, so a whole
 * record, nested objects included, can go through Java serialization.
 */
package com.peldetra.friendthem.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Friend implements Serializable {

    @JsonProperty("status")
    public Status status;

    @JsonProperty("accountId")
    public String accountId;

    @JsonProperty("preferences")
    public Preferences preferences;

    @JsonProperty("distance")
    public double distance;

    @JsonProperty("type")
    public String type;

    @JsonProperty("visibility")
    public Visibility visibility;

    @JsonProperty("uId")
    public String uId;

    @JsonProperty("time")
    public Long time;

    /**
     * Returns accountId as it is, with no check, so it is null when the JSON had no accountId key.
     */
    public String getValidAccountId() {
        return accountId;
    }

    public enum Status {
        NO_INTERACTION,
        SAVED,
        PENDING,
        CONFIRMED,
        SAVE_LATER
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Preferences implements Serializable {

        @JsonProperty("name")
        public String name;

        @JsonProperty("job")
        public String job;

        @JsonProperty("edu")
        public String education;

        @JsonProperty("photo")
        public String photo;

        @JsonProperty("home")
        public String home;

        /**
         * Bound to the capitalised key SequenceNumber, unlike the lowercase keys around it. A
         * missing key leaves 0.
         */
        @JsonProperty("SequenceNumber")
        public int sequence;
    }
}
