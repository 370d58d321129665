package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One notification as the server sends and takes it: a request for email and/or phone, the answer
 * to one, or a report. It is also the body of a new request (NotificationRequest) and of an answer
 * (NotificationPutRequest). Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationResponse implements Serializable {

    @JsonProperty("notification_id")
    private String notificationId;

    /**
     * "request", "sent_request", "response" or "report".
     */
    @JsonProperty("notification_type")
    private String notificationType;

    @JsonProperty("question")
    private String question;

    @JsonProperty("message")
    private String message;

    /**
     * Entries are "phone" and/or "email". Starts empty, so it is never null before parsing.
     */
    @JsonProperty("asks_for")
    private List<String> asksFor = new ArrayList<>();

    /**
     * "true" or "false" as text.
     */
    @JsonProperty("is_accepted")
    private String isAccepted;

    /**
     * Not annotated itself: the accessors below carry the "is_new" key, because isNew() alone
     * would name the property "new".
     */
    private boolean isNew;

    @JsonProperty("user_id")
    private String userId;

    @JsonProperty("user_name")
    private String userName;

    @JsonProperty("user_avatar_url")
    private String userAvatarURL;

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Never null: a JSON null or a null argument reads back as an empty list.
     */
    public List<String> getAsksFor() {
        if (asksFor == null) {
            asksFor = new ArrayList<>();
        }
        return asksFor;
    }

    public void setAsksFor(List<String> asksFor) {
        this.asksFor = asksFor;
    }

    public String getIsAccepted() {
        return isAccepted;
    }

    public void setIsAccepted(String isAccepted) {
        this.isAccepted = isAccepted;
    }

    @JsonProperty("is_new")
    public boolean isNew() {
        return isNew;
    }

    @JsonProperty("is_new")
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserAvatarURL() {
        return userAvatarURL;
    }

    public void setUserAvatarURL(String userAvatarURL) {
        this.userAvatarURL = userAvatarURL;
    }
}
