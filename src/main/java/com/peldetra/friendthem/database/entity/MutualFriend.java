package com.peldetra.friendthem.database.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A mutual friend or follower shown on a friend's network tab: a name and a photo URL. SocialNetwork
 * loads these through its eager foreign collection, which needs the socialNetwork field below.
 */
public class MutualFriend implements Serializable {
    public static final String FULL_NAME = "full_name";
    public static final String PHOTO_URL = "photo_url";
    public static final String SOCIAL_NETWORK = "social_network";
    public static final String FRIEND = "friend";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = FULL_NAME, dataType = DataType.STRING)
    private String fullName;
    @DatabaseField(columnName = PHOTO_URL, dataType = DataType.STRING)
    private String photoURL;
    /**
     * Only the id is stored; the network is not created from here, so it must be saved first.
     */
    @DatabaseField(columnName = SOCIAL_NETWORK, foreign = true)
    private SocialNetwork socialNetwork;
    /**
     * The profile whose network tab lists this friend. Only its id is stored.
     */
    @DatabaseField(columnName = FRIEND, foreign = true)
    private ProfileTable friend;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public void setSocialNetwork(SocialNetwork socialNetwork) {
        this.socialNetwork = socialNetwork;
    }

    public void setFriend(ProfileTable friend) {
        this.friend = friend;
    }
}
