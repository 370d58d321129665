package com.peldetra.friendthem.database.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * The link of a Facebook or Tumblr link post. Facebook posts fill only the url; Tumblr posts also
 * give a title and an HTML description. There is no DatabaseTable annotation, so the table name is
 * the lower-cased class name.
 */
public class LinkContent implements Serializable {
    public static final String URL = "url";
    public static final String LINK_TITLE = "link_title";
    public static final String LINK_DESCRIPTION = "link_description";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = URL, dataType = DataType.STRING)
    private String url;
    @DatabaseField(columnName = LINK_TITLE, dataType = DataType.STRING)
    private String linkTitle;
    @DatabaseField(columnName = LINK_DESCRIPTION, dataType = DataType.STRING)
    private String linkDescription;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public String getLinkDescription() {
        return linkDescription;
    }

    public void setLinkDescription(String linkDescription) {
        this.linkDescription = linkDescription;
    }

    public void setSocialPost(SocialPost socialPost) {
        this.socialPost = socialPost;
    }
}
