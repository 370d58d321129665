package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A plain server answer that carries only a message to show, e.g. after posting or answering a
 * notification or registering a device. Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseMessage {

    @JsonProperty("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
