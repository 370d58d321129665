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
     * Saving the post inserts this row if its id is still 0 (SocialPost's field auto-creates), but
     * not the other way round: with both ids 0 (a post built in memory, then liked) the two would
     * insert each other without end.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = false, foreignAutoRefresh = true)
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
