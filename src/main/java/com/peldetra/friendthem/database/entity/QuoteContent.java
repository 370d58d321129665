package com.peldetra.friendthem.database.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * The quoted text of a Tumblr quote post. There is no DatabaseTable annotation, so the table
 * name is the lower-cased class name.
 */
public class QuoteContent implements Serializable {
    public static final String QUOTE_TEXT = "quote_text";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = QUOTE_TEXT, dataType = DataType.STRING)
    private String quoteText;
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

    public String getQuoteText() {
        return quoteText;
    }

    public void setQuoteText(String quoteText) {
        this.quoteText = quoteText;
    }

    public void setSocialPost(SocialPost socialPost) {
        this.socialPost = socialPost;
    }
}
