package com.peldetra.friendthem.rest;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A Facebook friend of the user: the Graph "id" and "name". It is both the Gson model of a Graph
 * friend (see FacebookFriendsResponse) and the row FacebookProfilesDAO caches for the invites
 * page. There is no DatabaseTable annotation, so the table name is the lower-cased class name.
 */
public class FacebookFriend implements Serializable {
    public static final String FACEBOOK_ID = "facebook_id";
    public static final String NAME = "name";

    /**
     * The row key. It is transient and not called "id", so neither Gson nor Java serialization
     * confuses it with the Graph id.
     */
    @DatabaseField(generatedId = true)
    private transient int databaseId;

    @SerializedName("id")
    @DatabaseField(columnName = FACEBOOK_ID, dataType = DataType.STRING)
    public String facebook_id;

    @SerializedName("name")
    @DatabaseField(columnName = NAME, dataType = DataType.STRING)
    public String name;
}
