/*
 * Maps one row of friend_info_table through ORMLite. A row holds a string user id, one flag per
 * social network saying whether that user is a friend there, follower or mutual-friend counts for
 * some networks, and an optional link to a ProfileTable row. The annotated private fields are what
 * gets stored, and the getters and setters only copy values in and out of them.
 */
package com.peldetra.friendthem.database.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "friend_info_table")
public class FriendInfo implements Serializable{

	/**
	 * The database assigns this when the row is created; a value of 0 on a new object tells
	 * ORMLite the row has not been stored yet.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	
	/**
	 * Holds the id passed to the one-argument constructor and is stored in the user_id column,
	 * whatever the field is called.
	 */
	@DatabaseField(columnName = "user_id", dataType= DataType.STRING)
	private String userInfo;

	public FriendInfo(String userId) {
		this.userInfo = userId;
	}
	
	/**
	 * ORMLite needs a no-argument constructor to build objects when it reads rows; fields keep
	 * Java defaults until they are filled.
	 */
	public FriendInfo(){
		
	}

	/**
	 * An unset flag stays false, so a new row records no friendship on a network until that
	 * network's setter is called.
	 */
	@DatabaseField(dataType = DataType.BOOLEAN, columnName = "is_friend_on_facebook")
	private boolean isFriendOnFacebook;

	public boolean isFriendOnFacebook() {
		return isFriendOnFacebook;
	}

	public void setIsFriendOnFacebook(boolean isFriendOnFacebook) {
		this.isFriendOnFacebook = isFriendOnFacebook;
	}

	@DatabaseField(dataType = DataType.BOOLEAN, columnName = "is_friend_on_twitter")
	private boolean isFriendOnTwitter;

	public boolean isFriendOnTwitter() {
		return isFriendOnTwitter;
	}

	public void setIsFriendOnTwitter(boolean isFriendOnTwitter) {
		this.isFriendOnTwitter = isFriendOnTwitter;
	}
	
	@DatabaseField(dataType = DataType.BOOLEAN, columnName = "is_friend_on_linkedin")
	private boolean isFriendOnLinkedIn;

	public boolean isFriendOnLinkedIn() {
		return isFriendOnLinkedIn;
	}

	public void setIsFriendOnLinkedIn(boolean isFriendOnLinkedIn) {
		this.isFriendOnLinkedIn = isFriendOnLinkedIn;
	}

	@DatabaseField(dataType = DataType.BOOLEAN, columnName = "is_friend_on_instagram")
	private boolean isFriendOnInstagram;

	public boolean isFriendOnInstagram() {
		return isFriendOnInstagram;
	}

	public void setIsFriendOnInstagram(boolean isFriendOnInstagram) {
		this.isFriendOnInstagram = isFriendOnInstagram;
	}
	
	@DatabaseField(dataType = DataType.BOOLEAN, columnName = "is_friend_on_tumblr")
	private boolean isFriendOnTumblr;

	public boolean isFriendOnTumblr() {
		return isFriendOnTumblr;
	}

	public void setIsFriendOnTumblr(boolean isFriendOnTumblr) {
		this.isFriendOnTumblr = isFriendOnTumblr;
	}
	
	/**
	 * Count columns default to 0 when never set; there is a LinkedIn flag but no LinkedIn count
	 * column.
	 */
	@DatabaseField(dataType = DataType.INTEGER, columnName = "facebook_mutual_friends")
	private int facebookMutualFriends;

	public int getFacebookMutualFriends() {
		return facebookMutualFriends;
	}

	public void setFacebookMutualFriends(int facebookMutualFriends) {
		this.facebookMutualFriends = facebookMutualFriends;
	}
	
	@DatabaseField(dataType = DataType.INTEGER, columnName = "twitter_followers")
	private int twitterFollowers;

	public int getTwitterFollowers() {
		return twitterFollowers;
	}

	public void setTwitterFollowers(int twitterFollowers) {
		this.twitterFollowers = twitterFollowers;
	}
	
	@DatabaseField(dataType = DataType.INTEGER, columnName = "instagram_followers")
	private int instagramFollowers;

	public int getInstagramFollowers() {
		return instagramFollowers;
	}

	public void setInstagramFollowers(int instagramFollowers) {
		this.instagramFollowers = instagramFollowers;
	}
	
	@DatabaseField(dataType = DataType.INTEGER, columnName = "tumblr_followers")
	private int tumblrFollowers;

	public int getTumblrFollowers() {
		return tumblrFollowers;
	}

	public void setTumblrFollowers(int tumblrFollowers) {
		this.tumblrFollowers = tumblrFollowers;
	}
	
	/**
	 * Nullable foreign key. When a FriendInfo is saved with a profile that has no id yet, ORMLite
	 * creates the profile row first, and on reads it loads the full profile rather than only its
	 * id.
	 */
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private ProfileTable profileTable;

	public ProfileTable getProfileTable() {
		return profileTable;
	}

	public void setProfileTable(ProfileTable profileTable) {
		this.profileTable = profileTable;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}
}
