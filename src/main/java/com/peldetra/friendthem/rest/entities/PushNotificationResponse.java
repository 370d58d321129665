/*
 * Reply to a push-notification call, holding only its "message" text.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PushNotificationResponse {

    @JsonProperty(value = "message")
    public String message;
}
