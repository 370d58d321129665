package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One entry of a profile's "picture_urls" list, for Jackson and Gson with the same keys. Orders 1
 * to 5 are the photo slots (EditProfileFragment removes one at 0); the main picture is the
 * profile's picture_url. Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfilePicture implements Serializable {

    @JsonProperty("picture_id")
    @SerializedName("picture_id")
    private int pictureID;

    @JsonProperty("order_id")
    @SerializedName("order_id")
    private int orderID;

    @JsonProperty("picture_url")
    @SerializedName("picture_url")
    private String pictureURL;

    public int getPictureID() {
        return pictureID;
    }

    public int getOrderID() {
        return orderID;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    /**
     * Sorts by ascending order id, so the main picture comes first.
     */
    public static class OrderComparator implements Comparator<ProfilePicture> {
        @Override
        public int compare(ProfilePicture lhs, ProfilePicture rhs) {
            return lhs.getOrderID() < rhs.getOrderID() ? -1 : (lhs.getOrderID() == rhs.getOrderID() ? 0 : 1);
        }
    }
}
