/*
 * Records one like on a social post through ORMLite: the liker's name and a foreign link to the
 * liked SocialPost, under a generated id.
 */
package com.peldetra.friendthem.database.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class LikeEntity implements Serializable {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "liker_name", dataType = DataType.STRING)
    private String likerName;
    /**
     * The column holds the post's id; ORMLite creates an unsaved post when the like is saved and
     * loads the full post when the like is read.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SocialPost socialPost;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLikerName() {
        return likerName;
    }

    public void setLikerName(String likerName) {
        this.likerName = likerName;
    }

    public SocialPost getSocialPost() {
        return socialPost;
    }

    public void setSocialPost(SocialPost socialPost) {
        this.socialPost = socialPost;
    }
}
