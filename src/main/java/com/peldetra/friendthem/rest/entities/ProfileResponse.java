/*
 * Envelope whose profile comes from the "response" key, and whose toString returns the profile's
 * text form.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileResponse {

    @JsonProperty("response")
    @SerializedName("response")
    public Profile profile;

    /**
     * Pre-creating profile lets toString work before or without deserialization, unless the JSON
     * carries an explicit null.
     */
    public ProfileResponse(){
        profile = new Profile();
    }

    public String toString() {
        return profile.toString();
    }
}
