package com.peldetra.friendthem.database.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * The body of a Tumblr text post, HTML as Tumblr sends it; readers render it with
 * Html.fromHtml. There is no DatabaseTable annotation, so the table name is the lower-cased class
 * name.
 */
public class TextContent implements Serializable {
    public static final String CONTENT = "content";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = CONTENT, dataType = DataType.STRING)
    private String content;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSocialPost(SocialPost socialPost) {
        this.socialPost = socialPost;
    }
}
