/*
 * Maps a profile JSON object with Jackson into private fields, each bound to its key by
 * @JsonProperty and exposed through a plain getter and setter pair. Every key is optional and
 * unknown keys are ignored, so a partial object still parses: absent strings and nested objects
 * stay null and the two int counters stay 0. Education, Location and SiteProfileObjectURL are
 * small nested objects. The name fields of Education and Location also carry Gson @SerializedName,
 * so those two types read the same key under either library.
 */
package com.peldetra.friendthem.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkedInProfile {

    @JsonProperty(value = "id", required = false)
    private String id;

    /**
     * pictureUrl and profilePictureUrl bind two separate keys; setting one never changes the
     * other.
     */
    @JsonProperty(value =  "pictureUrl", required = false )
    private String pictureUrl;

    @JsonProperty(value = "firstName", required = false)
    private String firstName;

    @JsonProperty(value = "lastName", required = false)
    private String lastName;

    @JsonProperty(value = "headline", required = false)
    private String headline;

    @JsonProperty(value =  "industry", required = false)
    private String industry;

    @JsonProperty(value =  "education", required = false)
    private Education education;

    @JsonProperty(value =  "emailAddress", required = false)
    private String emailAddress;

    /**
     * Primitive int, so a missing key leaves 0, which reads the same as a real count of zero.
     */
    @JsonProperty(value =  "numConnections", required = false)
    private int numConnections;

    @JsonProperty(value =  "publicProfileUrl", required = false)
    private String publicProfileUrl;

    @JsonProperty(value =  "profilePictureUrl", required = false)
    private String profilePictureUrl;

    @JsonProperty(value =  "summary", required = false)
    private String summary;

    @JsonProperty(value =  "siteStandardProfileRequest", required = false)
    private SiteProfileObjectURL siteStandardProfileRequest;

    /**
     * Also a primitive int defaulting to 0, stored apart from any value inside location.
     */
    @JsonProperty(value =  "distance", required = false)
    private int distance;

    @JsonProperty(value =  "location", required = false)
    private Location location;

    /**
     * The JSON key name fills the field education, so the field name and the key differ.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Education {

        @SerializedName("name")
        @JsonProperty(value =  "name")
        public String education;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SiteProfileObjectURL {

        @JsonProperty("name")
        public String name;

        @JsonProperty("url")
        public String url;
    }

    /**
     * The JSON key name is stored as homeTown.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Location {

        @SerializedName("name")
        @JsonProperty(value =  "name")
        public String homeTown;
    }

    /**
     * Returns the nested object itself, so edits made through it change this profile.
     */
    public Education getEducation() {
        return education;
    }

    public void setEducation(Education education) {
        this.education = education;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPublicProfileUrl() {
        return publicProfileUrl;
    }

    public void setPublicProfileUrl(String publicProfileUrl) {
        this.publicProfileUrl = publicProfileUrl;
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public void setProfilePictureUrl(String profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public SiteProfileObjectURL getSiteStandardProfileRequest() {
        return siteStandardProfileRequest;
    }

    public void setSiteStandardProfileRequest(SiteProfileObjectURL siteStandardProfileRequest) {
        this.siteStandardProfileRequest = siteStandardProfileRequest;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getNumConnections() {
        return numConnections;
    }

    public void setNumConnections(int numConnections) {
        this.numConnections = numConnections;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
