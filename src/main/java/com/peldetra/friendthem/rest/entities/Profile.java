/*
 * Shared user profile model that both Jackson and Gson read through matching key annotations, so
 * either parser fills the same fields. It is nested in ProfileResponse, ProfileUpdateRequest and
 * HistoryItem. Apart from the fields it only formats a display name and a compact text form for
 * logging.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile implements Serializable {

    @JsonProperty(required = false, value = "about_me")
    @SerializedName("about_me")
    public String aboutMe;

    @JsonProperty(value = "id")
    @SerializedName("id")
    public String id_;

    //    About
    @JsonProperty(required = false, value = "first_name")
    @SerializedName("first_name")
    public String first_name;

    @JsonProperty(required = false, value = "last_name")
    @SerializedName("last_name")
    public String last_name;

    @JsonProperty(required = false, value = "picture_url")
    @SerializedName("picture_url")
    public String pictureUrl;

    @JsonProperty(required = false, value = "education")
    @SerializedName("education")
    public String education;

    @JsonProperty(required = false, value = "work")
    @SerializedName("work")
    public String work;

    @JsonProperty(required = false, value = "home_town")
    @SerializedName("home_town")
    public String home;

    @JsonProperty(required = false, value = "email")
    @SerializedName("email")
    public String email;

    @JsonProperty(required = false, value = "picture_urls")
    @SerializedName("picture_urls")
    public List<ProfilePicture> profilePictures;

    @JsonProperty(required = false, value = "virtual_details")
    @SerializedName("virtual_details")
    public List<List<String>> virtualDetails;

    //    Location
    @JsonProperty(required = false, value = "location")
    @SerializedName("location")
    public double[] location;

    /**
     * Defaults to Collections.emptyList so it is never null when the JSON omits the key. That list
     * is immutable, so calling add on it throws UnsupportedOperationException; assign a new list
     * instead.
     */
    @JsonProperty(required = false, value = "authentications")
    @SerializedName("authentications")
    public List<AuthenticationTable> authentications = Collections.emptyList();

    /**
     * Uses the same immutable empty default as authentications, with the same rule for changes.
     */
    @JsonProperty(required = false, value = "histories")
    @SerializedName("histories")
    public List<HistoryItem> histories = Collections.emptyList();

    @JsonProperty(required = false, value = "is_virtual")
    @SerializedName("is_virtual")
    public boolean isVirtual;

    /**
     * Joins the names with one space and trims the result. For example, first "Ann" and last "Lee"
     * gives "Ann Lee", only last "Lee" gives " Lee" trimmed to "Lee", and two nulls give "".
     */
    public String getName() {
        return (((first_name != null) ? first_name : "") + ((last_name != null) ? " " + last_name : "")).trim();
    }

    /**
     * Null id_ or pictureUrl print as the text "null", which string concatenation produces.
     */
    public String toString() {
        return "[" + id_ + " - " + getName() + " - " + pictureUrl + "]";
    }
}
