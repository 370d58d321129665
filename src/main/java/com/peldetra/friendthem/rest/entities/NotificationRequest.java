package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of POST /2/notifications/: asks another user for their email and/or phone.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationRequest {
    /**
     * Created up front so callers can fill in its fields without a null check.
     */
    @JsonProperty("request")
    public NotificationResponse request = new NotificationResponse();
}
