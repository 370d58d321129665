package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer of GET /2/notifications/new/count: how many notifications the user has not seen yet.
 * Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NewNotificationCountResponse {

    /**
     * 0 when the key is missing.
     */
    @JsonProperty("count")
    private int count;

    public int getCount() {
        return count;
    }
}
