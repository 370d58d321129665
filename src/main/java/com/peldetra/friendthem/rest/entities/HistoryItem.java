/*
 * Describes one history entry that arrives as JSON and is stored by ORMLite in history_table. The
 * nested "account" object lands in different fields depending on the parser: Jackson fills
 * profile, because account is marked @JsonIgnore, while Gson and ORMLite fill account. getAccount
 * joins the two by building a ProfileTable from profile the first time it finds account empty.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.peldetra.friendthem.database.entity.ProfileTable;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "history_table")
public class HistoryItem implements Serializable {
    /**
     * ORMLite assigns this on insert, so it stays 0 until the row is saved.
     */
    @JsonProperty("_id")
    @SerializedName("_id")
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * This has no DatabaseField, so pictures do not survive a save and reload through ORMLite.
     */
    @JsonProperty("picture_urls")
    @SerializedName("picture_urls")
    public List<ProfilePicture> profilePictures;

    @JsonIgnore
    @SerializedName("account")
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private ProfileTable account;

    @JsonProperty(value = "account")
    public Profile profile;

    @JsonProperty("account_id")
    @SerializedName("account_id")
    @DatabaseField(columnName = "account_id_history")
    public String account_id;

    @JsonProperty(value = "uid")
    @SerializedName("uid")
    @DatabaseField(columnName = "uid")
    public String uid;
    @JsonProperty(value = "status")
    @SerializedName("status")
    @DatabaseField(columnName = "status")
    public String status;

    @JsonProperty(value = "provider")
    @SerializedName("provider")
    @DatabaseField(columnName = "provider")
    public String provider;

    public HistoryItem() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Caches the converted ProfileTable in account, so later calls return the same object even if
     * profile changes afterwards. It also reaches setAccount's field, so a later save persists the
     * converted profile.
     */
    public ProfileTable getAccount() {
        if (account == null){
            account = new ProfileTable();
            account.addOldModelProfile(this.profile);
        }
        return account;
    }

    public void setAccount(ProfileTable account) {
        this.account = account;
    }
}
