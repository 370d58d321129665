package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of GET /2/notifications/: the user's notifications. Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationsResponse {

    /**
     * Starts empty, so it is not null when the key is missing.
     */
    @JsonProperty("notifications")
    private List<NotificationResponse> notifications = new ArrayList<>();

    public List<NotificationResponse> getNotifications() {
        return notifications;
    }
}
