/*
 * Gson fills four string fields of a post, and callers read them through getters. The class
 * parcels them for Android in the fixed order fullPicture, picture, id, createdTime, and
 * readFromParcel, reached through the Parcel constructor and CREATOR, reads them back in that same
 * order.
 */
package com.peldetra.friendthem.model.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FacebookPostDescription implements Parcelable {

    @SerializedName("full_picture")
    private String fullPicture;

    @SerializedName("picture")
    private String picture;

    @SerializedName("id")
    private String id;

    /**
     * Kept as the raw string from the JSON; nothing here parses it into a date.
     */
    @SerializedName("created_time")
    private String createdTime;

    public String getFullPicture() {
        return fullPicture;
    }

    public String getPicture() {
        return picture;
    }

    public String getId() {
        return id;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public FacebookPostDescription() {
        super();
    }

    public FacebookPostDescription(Parcel in) {
        super();
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(fullPicture);
        out.writeString(picture);
        out.writeString(id);
        out.writeString(createdTime);
    }

    /**
     * Any change to the order here must match writeToParcel, or the fields swap values.
     */
    public void readFromParcel(Parcel in) {
        fullPicture = in.readString();
        picture = in.readString();
        id = in.readString();
        createdTime = in.readString();
    }

    /**
     * Android finds this field by the name CREATOR. createFromParcel narrows the raw return type
     * to FacebookPostDescription.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public FacebookPostDescription createFromParcel(Parcel in) {
            return new FacebookPostDescription(in);
        }

        public FacebookPostDescription[] newArray(int size) {
            return new FacebookPostDescription[size];
        }
    };


}
