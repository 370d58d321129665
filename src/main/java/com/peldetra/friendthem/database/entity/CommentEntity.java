package com.peldetra.friendthem.database.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * One comment on a post: the commenter's name and the text. SocialPost loads these through its
 * eager foreign collection, which needs the socialPost field below.
 */
public class CommentEntity implements Serializable {
    public static final String NAME = "name";
    public static final String TEXT = "text";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = NAME, dataType = DataType.STRING)
    private String name;
    @DatabaseField(columnName = TEXT, dataType = DataType.STRING)
    private String text;
    /**
     * Saving a comment also inserts its post if the post has no id yet, and reading the comment
     * loads the post.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SocialPost socialPost;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSocialPost(SocialPost socialPost) {
        this.socialPost = socialPost;
    }
}
