/*
 * Holds the sign-in record for one linked social account and serves three uses at once. Gson and
 * Jackson map the same JSON keys onto its fields, and ORMLite stores it as a row of the
 * authentication table. Jackson skips any JSON keys the class does not declare. The row links to
 * an InviteProfile and a ProfileTable that are loaded along with it, while the permission lists
 * exist only in JSON.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.peldetra.friendthem.database.entity.ProfileTable;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "authentication")
public class AuthenticationTable implements Serializable {
    /**
     * The provider names this class defines for the provider field.
     */
    public final static String LINKED_IN_PROVIDER = "linkedin";
    public final static String TWITTER_PROVIDER = "twitter";
    public final static String TUMBLR_PROVIDER = "tumblr";
    public final static String INSTAGRAM_PROVIDER = "instagram";
    public final static String FACEBOOK_PROVIDER = "facebook";

    /**
     * With generatedId, ORMLite fills in this key when a row is created. A value read from a JSON
     * _id is not used as the row key on create.
     */
    @SerializedName("_id")
    @JsonProperty("_id")
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The server's own id for the account, kept in the authId column and separate from the local
     * row key.
     */
    @SerializedName("id")
    @JsonProperty("id")
    @DatabaseField(columnName = "authId")
    public String authId;

    /**
     * Timestamps stay as the strings received; nothing here parses them or checks their format.
     */
    @SerializedName("created_at")
    @JsonProperty("created_at")
    @DatabaseField(columnName = "created_at")
    public String created_at;

    @SerializedName("provider")
    @JsonProperty("provider")
    @DatabaseField(columnName = "provider")
    public String provider;

    @SerializedName("uid")
    @JsonProperty("uid")
    @DatabaseField(columnName = "uid")
    public String uid;

    @SerializedName("updated_at")
    @JsonProperty("updated_at")
    @DatabaseField(columnName = "updated_at")
    public String updated_at;

    @SerializedName("auth_secret")
    @JsonProperty("auth_secret")
    @DatabaseField(columnName = "auth_secret")
    public String authSecret;

    @SerializedName("auth_token")
    @JsonProperty("auth_token")
    @DatabaseField(columnName = "auth_token")
    public String authToken;

    @SerializedName("auth_token_expires_at")
    @JsonProperty("auth_token_expires_at")
    @DatabaseField(columnName = "auth_token_expires_at")
    public String authTokenExpiresAt;

    @SerializedName("auth_refresh_date")
    @JsonProperty("auth_refresh_date")
    @DatabaseField(columnName = "auth_refresh_date")
    public String authRefreshDate;

    @SerializedName("auth_granted_permissions")
    @JsonProperty("auth_granted_permissions")
    public List<String> grantedPermissions;

    @SerializedName("auth_declined_permissions")
    @JsonProperty("auth_declined_permissions")
    public List<String> declinedPermissions;

    /**
     * foreignAutoRefresh makes ORMLite load the InviteProfile row whenever this row is read. Only
     * the linked row's id is stored in this table.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private InviteProfile inviteProfile;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public ProfileTable profileTable;

    /**
     * ORMLite and Jackson both create instances through this no-argument constructor.
     */
    public AuthenticationTable() {
    }

    public ProfileTable getProfileTable() {
        return profileTable;
    }

    public void setProfileTable(ProfileTable profileTable) {
        this.profileTable = profileTable;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }


    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public InviteProfile getInviteProfile() {
        return inviteProfile;
    }

    public void setInviteProfile(InviteProfile inviteProfile) {
        this.inviteProfile = inviteProfile;
    }

    public String getAuthSecret() {
        return authSecret;
    }

    public void setAuthSecret(String authSecret) {
        this.authSecret = authSecret;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthTokenExpiresAt() {
        return authTokenExpiresAt;
    }

    public void setAuthTokenExpiresAt(String authTokenExpiresAt) {
        this.authTokenExpiresAt = authTokenExpiresAt;
    }

    public String getAuthRefreshDate() {
        return authRefreshDate;
    }

    public void setAuthRefreshDate(String authRefreshDate) {
        this.authRefreshDate = authRefreshDate;
    }

    /**
     * Returns the stored list itself, typed as a Collection, so changes made through it change
     * this object.
     */
    public Collection<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public void setDeclinedPermissions(List<String> declinedPermissions) {
        this.declinedPermissions = declinedPermissions;
    }

    public Collection<String> getGrantedPermissions() {
        return grantedPermissions;
    }

    public void setGrantedPermissions(List<String> grantedPermissions) {
        this.grantedPermissions = grantedPermissions;
    }
}
