package com.peldetra.friendthem.database.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.peldetra.friendthem.rest.entities.InviteProfile;

import java.io.Serializable;

/**
 * One profile picture of a user. Rows belong either to a ProfileTable or to an InviteProfile (both
 * keep them in an eager foreign collection). Jackson also reads it directly from the "picture_urls"
 * list of an invite profile, with the same keys as rest.entities.ProfilePicture. There is no
 * DatabaseTable annotation, so the table name is the lower-cased class name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfilePicturesTable implements Serializable {
    /**
     * ProfilePictureDAO queries this column by name, so it must not change.
     */
    public static final String PROFILE_PIC_ID = "profile_pic_id";
    public static final String ORDER_ID = "order_id";
    public static final String URL = "url";

    @JsonIgnore
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The server's id of the picture.
     */
    @JsonProperty("picture_id")
    @DatabaseField(columnName = PROFILE_PIC_ID, dataType = DataType.INTEGER)
    private int pictureID;

    /**
     * The slot of the picture; 0 is the main picture (the avatar), 1 to 5 are the extra ones.
     */
    @JsonProperty("order_id")
    @DatabaseField(columnName = ORDER_ID, dataType = DataType.INTEGER)
    private int orderID;

    @JsonProperty("picture_url")
    @DatabaseField(columnName = URL, dataType = DataType.STRING)
    private String url;

    /**
     * Only the owner's id is stored and loaded; the owners read their pictures through their own
     * collections, never the other way round.
     */
    @JsonIgnore
    @DatabaseField(foreign = true)
    private ProfileTable profileTable;

    @JsonIgnore
    @DatabaseField(foreign = true)
    private InviteProfile inviteProfile;

    public int getPictureID() {
        return pictureID;
    }

    public void setPictureID(int pictureID) {
        this.pictureID = pictureID;
    }

    public void setOrderID(int orderID) {
        this.orderID = orderID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * True for the main picture (order 0), which is shown as the user's avatar.
     */
    @JsonIgnore
    public boolean isCover() {
        return orderID == 0;
    }

    public void setProfileTable(ProfileTable profileTable) {
        this.profileTable = profileTable;
    }
}
