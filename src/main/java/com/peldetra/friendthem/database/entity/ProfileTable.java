/*
 * Maps one row of the profile table to an object through ORMLite annotations, and holds its child
 * rows (authentications, virtual details, history items, pictures, friend info and social
 * networks) as eager foreign collections. Data arrives from REST entities through
 * addProfileDataInMemoty, addOldModelProfile, inputDataFromHistory or inputDataFromInvites. The
 * first of these fills memory except for pictures, and saveToBaseProfileData writes the children
 * later; the add* helpers write each child as it is attached. Every per-network ID getter and
 * isConnectedTo* getter runs fetchIDS first, so those values come from the authentications
 * collection rather than from the setters. getHighestStatus folds the five per-network statuses
 * into one.
 */
package com.peldetra.friendthem.database.entity;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.model.Friend;
import com.peldetra.friendthem.model.Friend.Status;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.rest.entities.HistoryItem;
import com.peldetra.friendthem.rest.entities.InviteProfile;
import com.peldetra.friendthem.rest.entities.Profile;
import com.peldetra.friendthem.rest.entities.ProfilePicture;
import com.peldetra.friendthem.util.Utils;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = "profile")
public class ProfileTable implements Serializable {

    /**
     * Column names. Each persisted field below names its column with one of these, so changing a
     * value changes the column that field maps to.
     */
    public static final String PROFILE_ID = "profile_id";

    public static final String PROFILE_FIRST_NAME = "profile_first_name";

    public static final String PROFILE_LAST_NAME = "profile_last_name";

    public static final String PROFILE_PICTURE_URL = "profile_picture_url";

    public static final String PROFILE_PICTURE_URLS = "profile_picture_urls";

    public static final String PROFILE_HOME_TOWN = "profile_home_town";

    public static final String PROFILE_EDUCATION = "profile_education";

    public static final String PROFILE_WORK = "profile_work";

    public static final String PROFILE_EMAIL = "profile_email";

    public static final String PROFILE_AUTHENTICATIONS = "profile_authentications";

    public static final String PROFILE_LONGITUDE = "profile_longitude";

    public static final String PROFILE_LATITUDE = "profile_latitude";

    public static final String PROFILE_IS_VIRTUAL = "profile_is_virtual";

    public static final String PROFILE_HISTORIES = "profile_histories";

    public static final String PROFILE_VIRTUAL_DETAILS = "profile_virtual_details";

    public static final String PROFILE_IS_THIS_USER = "profile_is_this_user";

    public static final String PROFILE_FRIEND_INFO = "profile_friend_info";

    public static final String PROFILE_IS_NEARBY = "profile_is_nearby";

    public static final String IS_FROM_FACEBOOK = "is_from_facebook";

    public static final String PROFILE_CREATION_DATE = "creation_date";

    public static final String PROFILE_BIRTHDAY = "profile_birthday";

    public static final String ABOUT_ME = "about_me";

    public static final String SKYPE_NAME = "skype_name";

    public static final String SNAPCHAT_NAME = "snapchat_name";

    public static final String IS_HISTORY = "is_history";

    public static final String FACEBOOK_ID = "facebook_id";

    public static final String TWITTER_ID = "twitter_id";

    public static final String INSTAGRAM_ID = "instagram_id";

    public static final String LINKEDIN_ID = "linkedin_id";

    public static final String TUMBLR_ID = "tumblr_id";

    public static final String FACEBOOK_STATUS = "facebook_status";

    public static final String TWITTER_STATUS = "twitter_status";

    public static final String INSTAGRAM_STATUS = "instagram_status";

    public static final String LINKEDIN_STATUS = "linkedin_status";

    public static final String TUMBLR_STATUS = "tumblr_status";

    public static final String IS_CONNECTED_TO_FACEBOOK = "is_connected_to_facebook";

    public static final String IS_CONNECTED_TO_TWITTER = "is_connected_to_twitter";

    public static final String IS_CONNECTED_TO_INSTAGRAM = "is_connected_to_instagram";

    public static final String IS_CONNECTED_TO_LINKEDIN = "is_connected_to_linkedin";

    public static final String IS_CONNECTED_TO_TUMBLR = "is_connected_to_tumblr";

    public static final String TWITTER_NAME = "twitter_name";

    public static final String FACEBOOK_NAME = "facebook_name";

    public static final String TUMBLR_NAME = "tumblr_name";

    public static final String PHONE_HANDLE = "phone_handle";

    public static final String EMAIL_HANDLE = "email_handle";

    public static final String INSTAGRAM_HANDLE = "instagram_handle";

    public static final String PINTEREST_HANDLE = "pinterest_handle";

    public static final String LINKEDIN_HANDLE = "linkedin_handle";

    public static final String EMAIL_SHARING_STATUS = "email_sharing_status";

    public static final String PHONE_SHARING_STATUS = "phone_sharing_status";

    public static final String APPROVED = "approved";

    public static final String REQUESTED = "requested";

    public static final String DECLINED = "declined";

    /**
     * ORMLite assigns this when the row is created. A freshly constructed object keeps the Java
     * default of 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int id;// this is id for database
    /**
     * String identifier copied from the REST entities (id_, idSocial or account_id). It is
     * separate from the generated database id above.
     */
    @DatabaseField(columnName = PROFILE_ID, dataType = DataType.STRING)
    private String profileID; // this is profile_id_
    @DatabaseField(columnName = PROFILE_FIRST_NAME, dataType = DataType.STRING)
    private String firstName;
    @DatabaseField(columnName = PROFILE_LAST_NAME, dataType = DataType.STRING)
    private String lastName;
    @DatabaseField(columnName = PROFILE_PICTURE_URL, dataType = DataType.STRING)
    private String profilePictureUrl;
    @DatabaseField(columnName = PROFILE_HOME_TOWN, dataType = DataType.STRING)
    private String hometowm;
    @DatabaseField(columnName = PROFILE_EDUCATION, dataType = DataType.STRING)
    private String education;
    @DatabaseField(columnName = PROFILE_WORK, dataType = DataType.STRING)
    private String work;
    @DatabaseField(columnName = PROFILE_EMAIL, dataType = DataType.STRING)
    private String email;
    /**
     * Eager means ORMLite loads the child rows whenever this profile is read and replaces this
     * ArrayDeque with its own collection. The ArrayDeque only serves objects built in memory, and
     * like any ArrayDeque it throws on a null element. Children link back through the reference
     * each one gets from setProfileTable.
     */
    @ForeignCollectionField(eager = true)
    private Collection<AuthenticationTable> authentications = new ArrayDeque<AuthenticationTable>();
    /**
     * Filled from location[0] by the REST import methods. latitude below comes from location[1].
     */
    @DatabaseField(columnName = PROFILE_LONGITUDE, dataType = DataType.DOUBLE)
    private double longitude;
    @DatabaseField(columnName = PROFILE_LATITUDE, dataType = DataType.DOUBLE)
    private double latitude;
    @DatabaseField(columnName = PROFILE_IS_VIRTUAL, dataType = DataType.BOOLEAN)
    private boolean isVirtual;
    @DatabaseField(columnName = ABOUT_ME, dataType = DataType.STRING)
    private String aboutMe;

    /**
     * Each entry holds one List<String> from the REST profile, turned into a String[].
     */
    @ForeignCollectionField(eager = true)
    private Collection<VirtualProfileTable> virtualDetails = new ArrayDeque<VirtualProfileTable>();
    @DatabaseField(columnName = PROFILE_IS_THIS_USER, dataType = DataType.BOOLEAN)
    private boolean isThisUser;
    @DatabaseField(columnName = IS_FROM_FACEBOOK, dataType = DataType.BOOLEAN)
    private boolean isFromFacebook;
    @DatabaseField(columnName = PROFILE_CREATION_DATE, dataType = DataType.LONG)
    private long dateCreation;

    @DatabaseField(columnName = FACEBOOK_ID, dataType = DataType.STRING)
    private String facebookID;
    @DatabaseField(columnName = TWITTER_ID, dataType = DataType.STRING)
    private String twitterID;
    @DatabaseField(columnName = INSTAGRAM_ID, dataType = DataType.STRING)
    private String instagramID;
    @DatabaseField(columnName = LINKEDIN_ID, dataType = DataType.STRING)
    private String linkedInID;
    @DatabaseField(columnName = TUMBLR_ID, dataType = DataType.STRING)
    private String tumblrID;

    /**
     * ENUM_INTEGER stores the enum ordinal, so reordering or inserting Status constants changes
     * how existing rows read back. A null value means no status for that network, and
     * getHighestStatus skips it. These fields are public and are also set by updateStatus and
     * inputDataFromHistory.
     */
    @DatabaseField(columnName = FACEBOOK_STATUS, dataType = DataType.ENUM_INTEGER)
    public Status facebookStatus;
    @DatabaseField(columnName = TWITTER_STATUS, dataType = DataType.ENUM_INTEGER)
    public Status twitterStatus;
    @DatabaseField(columnName = INSTAGRAM_STATUS, dataType = DataType.ENUM_INTEGER)
    public Status instagramStatus;
    @DatabaseField(columnName = LINKEDIN_STATUS, dataType = DataType.ENUM_INTEGER)
    public Status linkedinStatus;
    @DatabaseField(columnName = TUMBLR_STATUS, dataType = DataType.ENUM_INTEGER)
    public Status tumblrStatus;

    /**
     * Persisted, but fetchIDS rewrites each flag to whether the matching authentication has a
     * non-empty token, so the stored value only survives for networks with no authentication
     * entry.
     */
    @DatabaseField(columnName = IS_CONNECTED_TO_FACEBOOK, dataType = DataType.BOOLEAN)
    private boolean connectedToFb;
    @DatabaseField(columnName = IS_CONNECTED_TO_TWITTER, dataType = DataType.BOOLEAN)
    private boolean connectedToTw;
    @DatabaseField(columnName = IS_CONNECTED_TO_INSTAGRAM, dataType = DataType.BOOLEAN)
    private boolean connectedToIg;
    @DatabaseField(columnName = IS_CONNECTED_TO_LINKEDIN, dataType = DataType.BOOLEAN)
    private boolean connectedToLi;
    @DatabaseField(columnName = IS_CONNECTED_TO_TUMBLR, dataType = DataType.BOOLEAN)
    private boolean connectedToTb;

    @DatabaseField(columnName = TWITTER_NAME, dataType = DataType.STRING)
    private String twitterName;
    @DatabaseField(columnName = FACEBOOK_NAME, dataType = DataType.STRING)
    private String facebookName;
    @DatabaseField(columnName = TUMBLR_NAME, dataType = DataType.STRING)
    private String tumblrName;

    /**
     * These default to the empty string, so a freshly constructed profile returns "" rather than
     * null from their getters.
     */
    @DatabaseField(columnName = SKYPE_NAME, dataType = DataType.STRING)
    private String skypeName = "";
    @DatabaseField(columnName = SNAPCHAT_NAME, dataType = DataType.STRING)
    private String snapchatName = "";
    @DatabaseField(columnName = PHONE_HANDLE, dataType = DataType.STRING)
    private String phoneHandle = "";
    @DatabaseField(columnName = EMAIL_HANDLE, dataType = DataType.STRING)
    private String emailHandle = "";
    @DatabaseField(columnName = INSTAGRAM_HANDLE, dataType = DataType.STRING)
    private String instagramHandle = "";
    @DatabaseField(columnName = PINTEREST_HANDLE, dataType = DataType.STRING)
    private String pinterestHandle = "" ;
    @DatabaseField(columnName = LINKEDIN_HANDLE, dataType = DataType.STRING)
    private String linkedinHandle = "";
    @DatabaseField(columnName = EMAIL_SHARING_STATUS, dataType = DataType.STRING)
    private String emailSharingStatus = "";
    @DatabaseField(columnName = PHONE_SHARING_STATUS, dataType = DataType.STRING)
    private String phoneSharingStatus = "";

    @DatabaseField(columnName = IS_HISTORY, dataType = DataType.BOOLEAN )
    private boolean isHistory;


    /**
     * addProfileDataInMemoty fills this in memory and saveToBaseProfileData writes it. addHistory
     * and addOldModelProfile write items one at a time instead.
     */
    @ForeignCollectionField(eager = true)
    private Collection<HistoryItem> historyItems = new ArrayDeque<HistoryItem>();
    @ForeignCollectionField(eager = true)
    private Collection<ProfilePicturesTable> picturesUrls = new ArrayDeque<ProfilePicturesTable>();
    @ForeignCollectionField(eager = true)
    private Collection<FriendInfo> friendInfo = new ArrayDeque<FriendInfo>();
    @ForeignCollectionField(eager = true)
    private Collection<SocialNetwork> socialNetworks = new ArrayDeque<SocialNetwork>();

    @DatabaseField(columnName = PROFILE_IS_NEARBY, dataType = DataType.BOOLEAN)
    private boolean isNearby;

    /**
     * No-arg constructor that ORMLite uses to build instances when it reads rows.
     */
    public ProfileTable() {
    }

//***************** UI Fields*************************//
private String name;
    //*************** not persisted *******************************//
    public double distance;
    /**
     * provider, status and uid are set only by inputDataFromHistory, and only when the history
     * item has all three. distance is reset to 0 by both input methods.
     */
    public String provider;
    public String status;
    public String uid;

    /**
     * Runs fetchIDS first. If an authentication with provider "facebook" exists, its uid replaces
     * any value set through setFacebookID or updateStatus; otherwise the stored or last set value
     * is returned. The other network ID getters below work the same way for their providers.
     */
    public String getFacebookID() {
        fetchIDS();
        return facebookID;
    }


    /**
     * Scans every authentication without stopping, so when several have provider "instagram" the
     * last one wins. As a side effect it copies that entry's uid into instagramID but leaves
     * connectedToIg alone. Returns null when there is no instagram entry.
     */
    public String getInstagramToken() {
        String token = null;
        for (AuthenticationTable auth : this.authentications) {
            if (auth.provider.equalsIgnoreCase("instagram")) {
                instagramID = auth.uid;
                token = auth.authToken;
            }
        }
        return token;
    }

    public String getTumblrID() {
        fetchIDS();
        return tumblrID;
    }

    public String getInstagramID() {
        fetchIDS();
        return instagramID;
    }

    public String getTwitterID() {
        fetchIDS();
        return twitterID;
    }

    public String getLinkedInID() {
        fetchIDS();
        return linkedInID;
    }


    /**
     * Like the ID getters, this recomputes the flag through fetchIDS. A setConnectedToFb value
     * therefore lasts only while no facebook authentication exists.
     */
    public boolean isConnectedToFb() {
        fetchIDS();
        return connectedToFb;
    }

    public boolean isConnectedToTw() {
        fetchIDS();
        return connectedToTw;
    }

    public boolean isConnectedToIg() {
        fetchIDS();
        return connectedToIg;
    }

    public boolean isConnectedToLi() {
        fetchIDS();
        return connectedToLi;
    }

    public boolean isConnectedToTb() {
        fetchIDS();
        return connectedToTb;
    }

    /**
     * Falls back from first name to last name to "", with null and "" both counting as missing.
     * For example, first name "" and last name set returns the last name.
     */
    public String getAvailableName() {
        return !TextUtils.isEmpty(this.firstName) ? this.firstName : !TextUtils.isEmpty(this.lastName) ? this.lastName : "";
    }

    public String getTwitterName() {
        return twitterName;
    }

    public void setTwitterName(String twitterName) {
        this.twitterName = twitterName;
    }

    public String getFacebookName() {
        return facebookName;
    }

    public void setFacebookName(String facebookName) {
        this.facebookName = facebookName;
    }

    public String getTumblrName() {
        return tumblrName;
    }

    public void setTumblrName(String tumblrName) {
        this.tumblrName = tumblrName;
    }

    public String getSkypeName() {
        return skypeName;
    }


    public void setSkypeName(String skypeName) {
        this.skypeName = skypeName;
    }

    public String getInstagramHandle() {
        return instagramHandle;
    }

    public void setInstagramHandle(String instagramHandle) {
        this.instagramHandle = instagramHandle;
    }

    public String getPinterestHandle() {
        return pinterestHandle;
    }

    public void setPinterestHandle(String pinterestHandle) {
        this.pinterestHandle = pinterestHandle;
    }

    public String getLinkedinHandle() {
        return linkedinHandle;
    }

    public void setLinkedinHandle(String linkedinHandle) {
        this.linkedinHandle = linkedinHandle;
    }

    public boolean isHistory() {
        return isHistory;
    }

    public void setIsHistory(boolean isHistory) {
        this.isHistory = isHistory;
    }

    /**
     * Returns the live collection rather than a copy, so adding to it changes this profile's
     * in-memory list.
     */
    public Collection<FriendInfo> getFriendInfo() {
        return friendInfo;
    }

    public void setFriendInfo(Collection<FriendInfo> friendInfo) {
        this.friendInfo = friendInfo;
    }

    public long getDateCreation() {
        return dateCreation;
    }

    public void setDateCreation(long dateCreation) {
        this.dateCreation = dateCreation;
    }

    public void setFacebookID(String facebookID) {
        this.facebookID = facebookID;
    }

    public void setTumblrID(String tumblrID) {
        this.tumblrID = tumblrID;
    }

    public void setInstagramID(String instagramID) {
        this.instagramID = instagramID;
    }

    public void setTwitterID(String twitterID) {
        this.twitterID = twitterID;
    }

    public void setLinkedInID(String linkedInID) {
        this.linkedInID = linkedInID;
    }

    public void setConnectedToFb(boolean connectedToFb) {
        this.connectedToFb = connectedToFb;
    }

    public void setConnectedToTw(boolean connectedToTw) {
        this.connectedToTw = connectedToTw;
    }

    public void setConnectedToIg(boolean connectedToIg) {
        this.connectedToIg = connectedToIg;
    }

    public void setConnectedToLi(boolean connectedToLi) {
        this.connectedToLi = connectedToLi;
    }

    public void setConnectedToTb(boolean connectedToTb) {
        this.connectedToTb = connectedToTb;
    }

    public boolean isThisUser() {
        return isThisUser;
    }


    public String getSnapchatName() {
        return snapchatName;
    }

    public String getPhoneHandle() {
        return phoneHandle;
    }

    public void setPhoneHandle(String phoneHandle) {
        this.phoneHandle = phoneHandle;
    }

    public String getEmailHandle() {
        return emailHandle;
    }

    public void setEmailHandle(String emailHandle) {
        this.emailHandle = emailHandle;
    }



    public void setSnapchatName(String snapchatName) {
        this.snapchatName = snapchatName;
    }


    public void setIsThisUser(boolean isThisUser) {
        this.isThisUser = isThisUser;
    }


    /**
     * For each authentication whose provider matches one of five names, ignoring case, this sets
     * that network's ID to the uid and its flag to whether the token is non-empty. Flags and IDs
     * for networks with no entry keep their previous values, and with duplicate entries the last
     * one wins. Every entry must have a non-null provider, or equalsIgnoreCase throws
     * NullPointerException.
     */
    public void fetchIDS() {
        for (AuthenticationTable auth : this.authentications) {
            if (auth.provider.equalsIgnoreCase("facebook")) {
                facebookID = auth.uid;
                connectedToFb = !TextUtils.isEmpty(auth.authToken);
            }

            if (auth.provider.equalsIgnoreCase("twitter")) {
                twitterID = auth.uid;
                connectedToTw = !TextUtils.isEmpty(auth.authToken);
            }

            if (auth.provider.equalsIgnoreCase("instagram")) {
                instagramID = auth.uid;
                connectedToIg = !TextUtils.isEmpty(auth.authToken);
            }

            if (auth.provider.equalsIgnoreCase("linkedin")) {
                linkedInID = auth.uid;
                connectedToLi = !TextUtils.isEmpty(auth.authToken);
            }

            if (auth.provider.equalsIgnoreCase("tumblr")) {
                tumblrID = auth.uid;
                connectedToTb = !TextUtils.isEmpty(auth.authToken);
            }
        }
    }

    /**
     * Returns the token of the first authentication whose provider matches the argument, ignoring
     * case. It returns null when nothing matches or the token itself is null. Unlike
     * getInstagramToken, it stops at the first match.
     */
    public String getProviderToken(String provider) {
        String token = null;
        for (AuthenticationTable auth : this.authentications) {
            if (auth.provider.equalsIgnoreCase(provider)) {
                token = auth.authToken;
                break;
            }
        }
        return token;
    }

    /**
     * Same first-match lookup as getProviderToken, but returns the expiry string exactly as
     * stored, without parsing it.
     */
    public String getProviderExpireTime(String provider) {
        String time = null;
        for (AuthenticationTable auth : this.authentications) {
            if (auth.provider.equalsIgnoreCase(provider)) {
                time = auth.authTokenExpiresAt;
                break;
            }
        }
        return time;
    }

    public String getEmailSharingStatus() {
        return emailSharingStatus;
    }

    public void setEmailSharingStatus(String emailSharingStatus) {
        this.emailSharingStatus = emailSharingStatus;
    }

    public String getPhoneSharingStatus() {
        return phoneSharingStatus;
    }

    public void setPhoneSharingStatus(String phoneSharingStatus) {
        this.phoneSharingStatus = phoneSharingStatus;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProfileID() {
        return profileID;
    }

    public void setProfileID(String profileID) {
        this.profileID = profileID;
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

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public void setProfilePictureUrl(String profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
    }

    /**
     * Links the picture back to this profile, adds it to the collection and then writes it. A
     * SQLException is only logged, so the picture stays in the collection even when the write
     * fails.
     */
    public void addPicture(ProfilePicturesTable profilePictureTable) {
        try {
            profilePictureTable.setProfileTable(this);
            picturesUrls.add(profilePictureTable);
            DatabaseManager.getInstance().getHelper().getProfilePictureDAO().createOrUpdate(profilePictureTable);
        } catch (SQLException e) {
            Log.e(ProfileTable.class.getSimpleName(), "add pic", e);
        }
    }

    /**
     * Writes before adding, so when createOrUpdateIfNeed throws, the picture is logged but never
     * added to picturesUrls.
     */
    public void addPictureToInvite(ProfilePicturesTable profilePictureTable) {
        try {
            profilePictureTable.setProfileTable(this);
            DatabaseManager.getInstance().getHelper().getProfilePictureDAO().createOrUpdateIfNeed(profilePictureTable);
            picturesUrls.add(profilePictureTable);
        } catch (SQLException e) {
            Log.e(ProfileTable.class.getSimpleName(), "add pic", e);
        }
    }

    public boolean isFromFacebook() {
        return isFromFacebook;
    }

    public void setIsFromFacebook(boolean isFromFacebook) {
        this.isFromFacebook = isFromFacebook;
    }

    public String getHometowm() {
        return hometowm;
    }

    public void setHometowm(String hometowm) {
        this.hometowm = hometowm;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWork() {
        return work;
    }

    public void setWork(String work) {
        this.work = work;
    }

    /**
     * Adds to the collection before writing, so a failed createOrUpdate still leaves the entry in
     * memory and visible to fetchIDS.
     */
    public void addAuthetification(AuthenticationTable authenticationTable) {
        try {
            authenticationTable.setProfileTable(this);
            authentications.add(authenticationTable);
            DatabaseManager.getInstance().getHelper().getAutheticationDAO().createOrUpdate(authenticationTable);
        } catch (SQLException e) {
            Log.e(ProfileTable.class.getSimpleName(), "create authetication", e);
        }
    }

    /**
     * Walks the whole collection without breaking, so the last entry whose getUserInfo() equals
     * profileID is returned. It returns null when none match, and each entry's getUserInfo() must
     * be non-null.
     */
    public FriendInfo getCurrentFriendInfo(String profileID) {
        FriendInfo friendInfo = null;
        for (FriendInfo info : this.friendInfo) {
            if (info.getUserInfo().equals(profileID))
                friendInfo = info;
        }
        return friendInfo;
    }

    public double getLongitude() {
        return longitude;
    }


    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    public void setIsVirtual(boolean isVirtual) {
        this.isVirtual = isVirtual;
    }

    /**
     * Writes first and adds only on success, the same order as addHistory and addPictureToInvite.
     */
    public void addVirtualProfile(VirtualProfileTable virtualProfileTable) {
        try {
            virtualProfileTable.setProfileTable(this);
            DatabaseManager.getInstance().getHelper().getVirtualProfileDAO().createOrUpdate(virtualProfileTable);
            virtualDetails.add(virtualProfileTable);
        } catch (SQLException e) {
            Log.e(ProfileTable.class.getSimpleName(), "create virtual profile", e);
        }
    }

    public Collection<ProfilePicturesTable> getPicturesUrls() {
        return picturesUrls;
    }

    public void setPicturesUrls(Collection<ProfilePicturesTable> picturesUrls) {
        this.picturesUrls = picturesUrls;
    }

    public Collection<AuthenticationTable> getAuthentications() {
        return authentications;
    }

    public void setAuthentications(Collection<AuthenticationTable> authentications) {
        this.authentications = authentications;
    }

    public Collection<VirtualProfileTable> getVirtualDetails() {
        return virtualDetails;
    }

    public void setVirtualDetails(Collection<VirtualProfileTable> virtualDetails) {
        this.virtualDetails = virtualDetails;
    }

    public Collection<HistoryItem> getHistoryItems() {
        return historyItems;
    }

    public void setHistoryItems(Collection<HistoryItem> historyItems) {
        this.historyItems = historyItems;
    }

    public void addHistory(HistoryItem historyItem) {
        try {
            historyItem.setAccount(this);
            DatabaseManager.getInstance().getHelper().getHistoryDAO().createOrUpdate(historyItem);
            historyItems.add(historyItem);
        } catch (SQLException e) {
            Log.e(ProfileTable.class.getSimpleName(), "create history item", e);
        }
    }

    /**
     * Links and adds without any database write. saveToBaseProfileData writes it later.
     */
    public void addFriendInfoInMemory(FriendInfo friendInfo) {
        friendInfo.setProfileTable(this);
        this.friendInfo.add(friendInfo);
    }

    /**
     * Same as addFriendInfoInMemory plus an immediate createOrUpdate. A SQLException is logged and
     * the entry stays in memory.
     */
    public void addFriendInfo(FriendInfo friendInfo) {
        try {
            friendInfo.setProfileTable(this);
            this.friendInfo.add(friendInfo);
            DatabaseManager.getInstance().getHelper().getFriendInfoDAO().createOrUpdate(friendInfo);
        } catch (SQLException e) {
            Log.e(ProfileTable.class.getSimpleName(), "addFriendInfo", e);
        }
    }

    /**
     * Copies the REST profile into this object. Authentications, histories and virtual details are
     * only linked and added in memory, but each picture goes through addPicture and is written at
     * once. Call saveToBaseProfileData afterwards to write the remaining children.
     */
    public void addProfileDataInMemoty(Profile profile) {
        this.profileID = profile.id_;
        this.firstName = profile.first_name;
        this.lastName = profile.last_name;
        // The main picture URL and each gallery URL are passed through Utils.getEncryptedUrl here,
        // whereas addOldModelProfile keeps them as received.
        this.profilePictureUrl = Utils.getEncryptedUrl(profile.pictureUrl);
        this.hometowm = profile.home;
        this.education = profile.education;
        this.work = profile.work;
        this.email = profile.email;
        this.aboutMe = profile.aboutMe;

        if (profile.profilePictures != null)
            for (ProfilePicture profilePicture : profile.profilePictures) {
                ProfilePicturesTable pictures = new ProfilePicturesTable();
                pictures.setOrderID(profilePicture.getOrderID());
                pictures.setUrl(Utils.getEncryptedUrl(profilePicture.getPictureURL()));
                pictures.setPictureID(profilePicture.getPictureID());
                pictures.setProfileTable(this);
                addPicture(pictures);
            }

        // No null check here or on histories below, so profile.authentications and
        // profile.histories must be non-null or the loop throws NullPointerException.
        for (AuthenticationTable authenticationTable : profile.authentications) {
            authenticationTable.setProfileTable(this);
            this.authentications.add(authenticationTable);
        }

        // The location array needs at least two entries: index 0 becomes longitude and index 1
        // becomes latitude. A shorter array throws ArrayIndexOutOfBoundsException.
        if (profile.location != null) {
            this.longitude = profile.location[0];
            this.latitude = profile.location[1];
        }

        this.isVirtual = profile.isVirtual;

        for (HistoryItem item : profile.histories) {
            item.setAccount(this);
            this.historyItems.add(item);
        }

        if (profile.virtualDetails != null) {
            for (List<String> details : profile.virtualDetails) {
                VirtualProfileTable virtualProfileTable = new VirtualProfileTable();
                // Each List<String> is turned into a String[] of the same size before it is
                // stored.
                virtualProfileTable.setVirtualDetails(details.toArray(new String[details.size()]));
                virtualProfileTable.setProfileTable(this);
                virtualDetails.add(virtualProfileTable);
            }
        }
    }

    /**
     * Writes every child in the five collections with createOrUpdate, logging each SQLException
     * and continuing with the next item, so one bad row does not stop the rest. It never writes
     * this profile's own row.
     */
    public void saveToBaseProfileData() {
        if (picturesUrls != null) {
            for (ProfilePicturesTable profilePicturesTable: picturesUrls) {
                try {
                    DatabaseManager.getInstance().getHelper().getProfilePictureDAO().createOrUpdate(profilePicturesTable);
                } catch (SQLException e) {
                    Log.e(ProfileTable.class.getSimpleName(),e.getMessage());
                }
            }
        }

        // Unlike the other collections, authentications gets no null check, so
        // setAuthentications(null) makes this loop throw NullPointerException.
        for (AuthenticationTable authetificationsTable: authentications) {
            try {
                DatabaseManager.getInstance().getHelper().getAutheticationDAO().createOrUpdate(authetificationsTable);
            } catch (SQLException e) {
                Log.e(ProfileTable.class.getSimpleName(),e.getMessage());
            }
        }

        if (historyItems != null) {
            for (HistoryItem historyItem: historyItems) {
                try {
                    DatabaseManager.getInstance().getHelper().getHistoryDAO().createOrUpdate(historyItem);
                } catch (SQLException e) {
                    Log.e(ProfileTable.class.getSimpleName(),e.getMessage());
                }
            }
        }

        if (virtualDetails != null) {
            for (VirtualProfileTable virtualProfileTable: virtualDetails) {
                try {
                    DatabaseManager.getInstance().getHelper().getVirtualProfileDAO().createOrUpdate(virtualProfileTable);
                } catch (SQLException e) {
                    Log.e(ProfileTable.class.getSimpleName(),e.getMessage());
                }
            }
        }

        if (friendInfo != null){
            for (FriendInfo friendInfoItem: friendInfo) {
                try {
                    DatabaseManager.getInstance().getHelper().getFriendInfoDAO().createOrUpdate(friendInfoItem);
                } catch (SQLException e) {
                    Log.e(ProfileTable.class.getSimpleName(),e.getMessage());
                }
            }
        }
    }

    /**
     * Same mapping as addProfileDataInMemoty, except that every picture, authentication, history
     * item and virtual profile is written at once through the add* helpers, which also set each
     * back-reference. URLs are kept as received.
     */
    public void addOldModelProfile(Profile profile) {
        this.profileID = profile.id_;
        this.firstName = profile.first_name;
        this.lastName = profile.last_name;
        this.profilePictureUrl = profile.pictureUrl;

        if (profile.profilePictures != null)
            for (ProfilePicture profilePicture : profile.profilePictures) {
                ProfilePicturesTable pictures = new ProfilePicturesTable();
                pictures.setOrderID(profilePicture.getOrderID());
                pictures.setUrl(profilePicture.getPictureURL());
                pictures.setPictureID(profilePicture.getPictureID());
                addPicture(pictures);
            }
        else
            Log.e(ProfileTable.class.getSimpleName(), "profile.profilePictures == NULL");


        this.hometowm = profile.home;
        this.education = profile.education;
        this.work = profile.work;
        this.email = profile.email;
        this.aboutMe = profile.aboutMe;

        // Goes through addAuthetification, so each entry is linked, added and written. As in
        // addProfileDataInMemoty, profile.authentications and profile.histories must be non-null.
        for (AuthenticationTable authenticationTable : profile.authentications) {
            this.addAuthetification(authenticationTable);
        }

        if (profile.location != null) {
            this.longitude = profile.location[0];
            this.latitude = profile.location[1];
        }

        this.isVirtual = profile.isVirtual;

        for (HistoryItem item : profile.histories) {
            this.addHistory(item);
        }

        if (profile.virtualDetails != null) {
            for (List<String> details : profile.virtualDetails) {
                VirtualProfileTable virtualProfileTable = new VirtualProfileTable();
                virtualProfileTable.setVirtualDetails(details.toArray(new String[details.size()]));
                addVirtualProfile(virtualProfileTable);
            }
        }

    }


    /**
     * Builds the name once from the trimmed "first last", treating null parts as empty, then
     * caches it. Later first or last name changes are ignored until setName is called. When both
     * parts are missing the result is "", which counts as empty and is rebuilt on the next call.
     */
    public String getFullName() {
        if (TextUtils.isEmpty(name))
            this.name = (Utils.nullToEmpty(getFirstName()) + " " + Utils.nullToEmpty(getLastName())).trim();
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    /**
     * Starts from facebookStatus, or NO_INTERACTION when it is null. Each later non-null network
     * status then replaces the current one under the rule in the conditions below. Example:
     * facebook SAVED, twitter PENDING gives PENDING; instagram CONFIRMED gives CONFIRMED; linkedin
     * PENDING leaves CONFIRMED in place; tumblr null is skipped; the result is CONFIRMED.
     */
    public Status getHighestStatus() {
        Status status = Status.NO_INTERACTION;
        if (facebookStatus != null) {
            status = facebookStatus;
        }

        // && binds tighter than ||, so a candidate replaces the current status when the candidate
        // is CONFIRMED, when the current is SAVED and the candidate is PENDING, or when the
        // current is NO_INTERACTION. Once CONFIRMED is reached, only another CONFIRMED can replace
        // it.
        if (twitterStatus != null)
            if (twitterStatus == Status.CONFIRMED || status == Status.SAVED && twitterStatus == Status.PENDING || status == Status.NO_INTERACTION)
                status = twitterStatus;

        if (instagramStatus != null)
            if (instagramStatus == Status.CONFIRMED || status == Status.SAVED && instagramStatus == Status.PENDING || status == Status.NO_INTERACTION)
                status = instagramStatus;

        if (linkedinStatus != null)
            if (linkedinStatus == Status.CONFIRMED || status == Status.SAVED && linkedinStatus == Status.PENDING || status == Status.NO_INTERACTION)
                status = linkedinStatus;

        if (tumblrStatus != null)
            if (tumblrStatus == Status.CONFIRMED || status == Status.SAVED && tumblrStatus == Status.PENDING || status == Status.NO_INTERACTION)
                status = tumblrStatus;

        return status;
    }

    /**
     * Picks the network by friend.type, ignoring case, with "facebookId" also counting as
     * facebook; any other type changes nothing. A null status keeps the old one, but uId always
     * overwrites the ID, even when null. fetchIDS later overrides that ID wherever an
     * authentication exists.
     */
    public void updateStatus(Friend friend) {
        if (friend.type.equalsIgnoreCase("facebook") || friend.type.equalsIgnoreCase("facebookId")) {
            if (friend.status != null)
                this.facebookStatus = friend.status;
            this.facebookID = friend.uId;
        } else if (friend.type.equalsIgnoreCase("twitter")) {
            if (friend.status != null)
                this.twitterStatus = friend.status;
            this.twitterID = friend.uId;
        } else if (friend.type.equalsIgnoreCase("instagram")) {
            if (friend.status != null)
                this.instagramStatus = friend.status;
            this.instagramID = friend.uId;
        } else if (friend.type.equalsIgnoreCase("linkedin")) {
            if (friend.status != null)
                this.linkedinStatus = friend.status;
            this.linkedInID = friend.uId;
        } else if (friend.type.equalsIgnoreCase("tumblr")) {
            if (friend.status != null)
                this.tumblrStatus = friend.status;
            this.tumblrID = friend.uId;
        }
    }

    /**
     * Fills this display object from a history item and its account. The account's authentications
     * and pictures collections are shared by reference rather than copied, so later changes
     * through either object show in both. hist.getAccount() must be non-null.
     */
    public void inputDataFromHistory(HistoryItem hist) {
        distance = 0;

        // All five connection flags are cleared before the loop, so networks without an
        // authentication read as disconnected, unlike a plain fetchIDS call.
        connectedToTb = connectedToLi = connectedToIg = connectedToTw = connectedToFb = false;
        this.authentications = hist.getAccount().getAuthentications();
        for (AuthenticationTable auth : this.authentications) {
            if (auth.provider.equalsIgnoreCase("facebook")) {
                facebookID = auth.uid;
                connectedToFb = !TextUtils.isEmpty(auth.authToken);
            }

            if (auth.provider.equalsIgnoreCase("twitter")) {
                twitterID = auth.uid;
                connectedToTw = !TextUtils.isEmpty(auth.authToken);
            }

            if (auth.provider.equalsIgnoreCase("instagram")) {
                instagramID = auth.uid;
                connectedToIg = !TextUtils.isEmpty(auth.authToken);
            }

            if (auth.provider.equalsIgnoreCase("linkedin")) {
                linkedInID = auth.uid;
                connectedToLi = !TextUtils.isEmpty(auth.authToken);
            }

            if (auth.provider.equalsIgnoreCase("tumblr")) {
                tumblrID = auth.uid;
                connectedToTb = !TextUtils.isEmpty(auth.authToken);
            }
        }


        ProfileTable profileTable = hist.getAccount();
        this.profilePictureUrl = profileTable.getProfilePictureUrl();
        this.hometowm = profileTable.getHometowm();
        this.work = profileTable.getWork();
        // Setting name directly means getFullName returns this value without rebuilding it.
        this.name = (Utils.nullToEmpty(profileTable.getFirstName()) + " " + Utils.nullToEmpty(hist.getAccount().getLastName())).trim();
        this.firstName = profileTable.getFirstName();
        this.lastName = profileTable.getLastName();
        this.education = profileTable.getEducation();
        this.aboutMe = profileTable.getAboutMe();
        // profileID comes from the history item's account_id, not from the account's own
        // profileID.
        this.profileID = hist.account_id;
        this.picturesUrls = hist.getAccount().getPicturesUrls();
        this.snapchatName = profileTable.getSnapchatName();
        this.skypeName = profileTable.getSkypeName();
        this.phoneHandle = profileTable.getPhoneHandle();
        this.emailHandle = profileTable.getEmailHandle();


        // Only when provider, status and uid are all present are the per-network status and ID
        // applied, using the same type matching as updateStatus.
        if (hist.provider != null && hist.status != null && hist.uid != null) {
            this.provider = hist.provider;
            this.status = hist.status;
            this.uid = hist.uid;

            if (hist.provider.equalsIgnoreCase("facebook") || hist.provider.equalsIgnoreCase("facebookId")) {
                // Status.valueOf needs the exact constant name, case included, and throws
                // IllegalArgumentException for anything else.
                if (hist.status != null)
                    this.facebookStatus = Status.valueOf(hist.status);
                this.facebookID = hist.uid;
            } else if (hist.provider.equalsIgnoreCase("twitter")) {
                if (hist.status != null)
                    this.twitterStatus = Status.valueOf(hist.status);
                this.twitterID = hist.uid;
            } else if (hist.provider.equalsIgnoreCase("instagram")) {
                if (hist.status != null)
                    this.instagramStatus = Status.valueOf(hist.status);
                this.instagramID = hist.uid;
            } else if (hist.provider.equalsIgnoreCase("linkedin")) {
                if (hist.status != null)
                    this.linkedinStatus = Status.valueOf(hist.status);
                this.linkedInID = hist.uid;
            } else if (hist.provider.equalsIgnoreCase("tumblr")) {
                if (hist.status != null)
                    this.tumblrStatus = Status.valueOf(hist.status);
                this.tumblrID = hist.uid;
            }
        }
    }

    /**
     * Fills this display object from an invite. The loop matches fetchIDS after all flags are
     * cleared, and it also links, adds and writes each authentication through addAuthetification.
     */
    public void inputDataFromInvites(InviteProfile profile) {
        distance = 0;

        connectedToTb = connectedToLi = connectedToIg = connectedToTw = connectedToFb = false;
        for (AuthenticationTable auth : profile.authentications) {
            if (auth.provider.equalsIgnoreCase("facebook")) {
                facebookID = auth.uid;
                connectedToFb = !TextUtils.isEmpty(auth.authToken);
            }

            if (auth.provider.equalsIgnoreCase("twitter")) {
                twitterID = auth.uid;
                connectedToTw = !TextUtils.isEmpty(auth.authToken);
            }

            if (auth.provider.equalsIgnoreCase("instagram")) {
                instagramID = auth.uid;
                connectedToIg = !TextUtils.isEmpty(auth.authToken);
            }

            if (auth.provider.equalsIgnoreCase("linkedin")) {
                linkedInID = auth.uid;
                connectedToLi = !TextUtils.isEmpty(auth.authToken);
            }

            if (auth.provider.equalsIgnoreCase("tumblr")) {
                tumblrID = auth.uid;
                connectedToTb = !TextUtils.isEmpty(auth.authToken);
            }

            // This appends to this.authentications while iterating profile.authentications. The
            // two must not be the same collection, or the iteration would fail on concurrent
            // modification.
            this.addAuthetification(auth);
        }

        // profileID comes from idSocial here.
        this.profileID = profile.idSocial;
        this.profilePictureUrl = profile.pictureUrl;
        // Replaces the picture collection with the invite's own by reference. Those pictures are
        // neither written nor linked back to this profile here.
        this.picturesUrls = profile.profilePictures;
        this.hometowm = profile.home;
        this.work = profile.work;
        this.name = (Utils.nullToEmpty(profile.first_name) + " " + Utils.nullToEmpty(profile.last_name)).trim();
        this.firstName = profile.first_name;
        this.lastName = profile.last_name;
        this.education = profile.education;
        this.aboutMe = profile.getAboutMe();
    }


//------------------   social networks -------------------------//


    public void addSocialNework(SocialNetwork socialNetwork) {
        // createIfNotExists leaves an existing row with the same id untouched. The network is
        // added to memory only when no SQLException was thrown.
        try {
            socialNetwork.setProfileTable(this);
            DatabaseManager.getInstance().getHelper().getSocialNetworkDAO().createIfNotExists(socialNetwork);
            socialNetworks.add(socialNetwork);
        } catch (SQLException e) {
            Log.e(ProfileTable.class.getSimpleName(), "addSocialNework", e);
        }
    }

    /**
     * Returns the live collection, which ORMLite replaces with its own eager collection when this
     * profile is loaded.
     */
    public Collection<SocialNetwork> getSocialNetworks() {
        return socialNetworks;
    }

    public void setSocialNetworks(Collection<SocialNetwork> socialNetworks) {
        this.socialNetworks = socialNetworks;
    }

    public boolean isNearby() {
        return isNearby;
    }

    public void setIsNearby(boolean nearby) {
        isNearby = nearby;
    }
}
