/*
 * Persists one social network entry of a profile through ORMLite and owns that entry's posts and
 * mutual friends as child rows. Each child points back at this entry through its own foreign
 * field, and ORMLite gathers those rows into the two eager collections when the entry is read. The
 * add methods save a child to the database first and only then show it in memory. getSocialPost
 * hands out a copy sorted by id rather than the stored collection.
 */
package com.peldetra.friendthem.database.entity;

import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

@DatabaseTable(tableName = "social_network")
public class SocialNetwork implements Serializable {

	/**
	 * The field annotations below use these names, so a query built with these constants names the
	 * same columns the fields are mapped to.
	 */
	public static final String TIME_CREATION = "time_creation";
	public static final String SOCIAL_TYPE = "social_type";
	public static final String PROFILE = "profile";
	public static final String NEXT_PAGE_INFO = "next_page_info";

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Stored as the enum constant's ordinal, so reordering or inserting SocialType constants
	 * changes what existing rows mean.
	 */
	@DatabaseField(columnName = SOCIAL_TYPE, dataType = DataType.ENUM_INTEGER)
	private BasePagerFragment.SocialType socialType;

	@DatabaseField(columnName = TIME_CREATION, dataType = DataType.LONG)
	private long timeCreation;

	/**
	 * Saving an entry whose profile has no id yet creates the profile row first, and reading an
	 * entry loads the whole profile.
	 */
	@DatabaseField(columnName = PROFILE, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private ProfileTable profileTable;

	@DatabaseField(columnName = NEXT_PAGE_INFO, dataType = DataType.STRING)
	private String nextPageInfo;

	/**
	 * The ArrayDeque serves objects built in code; an entry read from the database gets an eager
	 * ORMLite collection holding all its posts in its place.
	 */
	@ForeignCollectionField(eager = true)
	private Collection<SocialPost> socialPost = new ArrayDeque<SocialPost>();

	@ForeignCollectionField(eager = true)
	private Collection<MutualFriend> mutualFriend = new ArrayDeque<MutualFriend>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public BasePagerFragment.SocialType getSocialType() {
		return socialType;
	}

	public void setSocialType(BasePagerFragment.SocialType socialType) {
		this.socialType = socialType;
	}

	public long getTimeCreation() {
		return timeCreation;
	}

	public void setTimeCreation(long timeCreation) {
		this.timeCreation = timeCreation;
	}

	public ProfileTable getProfileTable() {
		return profileTable;
	}

	public void setProfileTable(ProfileTable profileTable) {
		this.profileTable = profileTable;
	}

	/**
	 * Builds a new list sorted by ascending id, so ids 7, 3, 5 come back as 3, 5, 7; changing the
	 * returned list leaves the stored posts unchanged.
	 */
	public Collection<SocialPost> getSocialPost() {
		final ArrayList<SocialPost> sortedList = new ArrayList<SocialPost>(
				socialPost);
		Collections.sort(sortedList, new Comparator<SocialPost>() {

			@Override
			public int compare(SocialPost s1, SocialPost s2) {
				return s1.getId() - s2.getId();
			}
		});
		return sortedList;
	}

	public void setSocialPost(Collection<SocialPost> socialPost) {
		this.socialPost = socialPost;
	}

	public void addSocialPost(SocialPost post) {
		try {
			// Set before saving so that the stored post row carries this entry as its foreign key.
			post.setSocialNetwork(this);
			// createOrUpdate inserts the post when its id is not found in the table and otherwise
			// updates the existing row.
			DatabaseManager.getInstance().getHelper().getSocialPostDAO()
					.createOrUpdate(post);
			// The post is added locally only after the save succeeds. On SQLException it is logged
			// and left out. A collection read from the database is reloaded instead, since its add
			// would store the post again.
			if (this.socialPost instanceof ForeignCollection) {
				((ForeignCollection<SocialPost>) this.socialPost).refreshCollection();
			} else {
				this.socialPost.add(post);
			}
		} catch (SQLException e) {
			Log.e(SocialNetwork.class.getCanonicalName(),
					"add mututal friend", e);
		}
	}

	/**
	 * Unlike getSocialPost, this returns the stored collection itself in its own order; for an
	 * entry read from the database, adding to it writes a row.
	 */
	public Collection<MutualFriend> getMutualFriend() {
		return mutualFriend;
	}

	public void setMutualFriend(Collection<MutualFriend> mutualFriend) {
		this.mutualFriend = mutualFriend;
	}

	public void addMutualFriend(MutualFriend friend) {
		try {
			// The back-reference is set before saving so the friend's row is tied to this entry.
			friend.setSocialNetwork(this);

			// Like addSocialPost, the friend is added locally only after the save succeeds.
			DatabaseManager.getInstance().getHelper()
					.getMutualFriendDAO().createOrUpdate(friend);
			if (this.mutualFriend instanceof ForeignCollection) {
				((ForeignCollection<MutualFriend>) this.mutualFriend).refreshCollection();
			} else {
				this.mutualFriend.add(friend);
			}
		} catch (SQLException e) {
			Log.e(SocialNetwork.class.getCanonicalName(),
					"add mututal friend", e);
		}
	}

	public String getNextPageInfo() {
		return nextPageInfo;
	}

	public void setNextPageInfo(String nextPageInfo) {
		this.nextPageInfo = nextPageInfo;
	}

}
