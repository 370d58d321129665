/*
 * Wraps a NotificationResponse under the "notification" key for a PUT body. Unlike its sibling
 * classes it has no ignoreUnknown annotation.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class NotificationPutRequest implements Serializable {

    @JsonProperty(value = "notification")
    private NotificationResponse notificationResponse;

    public NotificationResponse getNotificationResponse() {
        return notificationResponse;
    }

    public void setNotificationResponse(NotificationResponse notificationResponse) {
        this.notificationResponse = notificationResponse;
    }
}
