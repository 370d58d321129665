package com.peldetra.friendthem.database.entity;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Marks a status post. A status has no content of its own beyond the post's message, so the row
 * only links back to its post. There is no DatabaseTable annotation, so the table name is the
 * lower-cased class name.
 */
public class StatusContent implements Serializable {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * As on the other content rows, saving either side inserts the other one if its id is still 0.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SocialPost socialPost;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSocialPost(SocialPost socialPost) {
        this.socialPost = socialPost;
    }
}
