package com.peldetra.friendthem.database.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A stored copy of one server notification (request, response or report), filled from a
 * NotificationResponse by NotificationDAO. There is no DatabaseTable annotation, so the table name
 * is the lower-cased class name.
 */
public class NotificationTable implements Serializable {
    /**
     * NotificationDAO queries this column by name, so it must not change.
     */
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String QUESTION = "question";
    public static final String MESSAGE = "message";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String IS_ACCEPTED = "is_accepted";
    public static final String IS_NEW = "is_new";
    public static final String NOTIFICATION_TYPE = "notification_type";
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String USER_AVATAR_URL = "user_avatar_url";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = NOTIFICATION_ID, dataType = DataType.STRING)
    private String notificationID;
    @DatabaseField(columnName = QUESTION, dataType = DataType.STRING)
    private String question;
    @DatabaseField(columnName = MESSAGE, dataType = DataType.STRING)
    private String message;
    /**
     * Holds the marker "phone" when the phone number was asked for, else null.
     */
    @DatabaseField(columnName = PHONE, dataType = DataType.STRING)
    private String phone;
    /**
     * Holds the marker "email" when the email address was asked for, else null.
     */
    @DatabaseField(columnName = EMAIL, dataType = DataType.STRING)
    private String email;
    /**
     * "true" or "false" as the server sends it, kept as text.
     */
    @DatabaseField(columnName = IS_ACCEPTED, dataType = DataType.STRING)
    private String isAccepted;
    @DatabaseField(columnName = IS_NEW, dataType = DataType.BOOLEAN)
    private boolean isNew;
    /**
     * One of "request", "sent_request", "response" or "report".
     */
    @DatabaseField(columnName = NOTIFICATION_TYPE, dataType = DataType.STRING)
    private String notificationType;
    @DatabaseField(columnName = USER_ID, dataType = DataType.STRING)
    private String userID;
    @DatabaseField(columnName = USER_NAME, dataType = DataType.STRING)
    private String userName;
    @DatabaseField(columnName = USER_AVATAR_URL, dataType = DataType.STRING)
    private String userAvatarURL;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(String notificationID) {
        this.notificationID = notificationID;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIsAccepted() {
        return isAccepted;
    }

    public void setIsAccepted(String isAccepted) {
        this.isAccepted = isAccepted;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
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
