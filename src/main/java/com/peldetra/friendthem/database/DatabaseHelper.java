/*
 * Opens the app's local OrmLite SQLite cache and hands out one cached DAO for each entity type.
 * When the database is first created, every entity table is created. On any version change, all
 * tables are dropped and recreated, so cached rows are discarded rather than migrated. Each DAO
 * getter builds its DAO on first use from getConnectionSource() and keeps it in a field until
 * close() clears all of them, after which the next call builds a fresh one. A getter returns null
 * when building its DAO fails.
 */
package com.peldetra.friendthem.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.peldetra.friendthem.database.dao.AutheticationDAO;
import com.peldetra.friendthem.database.dao.ChatContentDAO;
import com.peldetra.friendthem.database.dao.CommentDAO;
import com.peldetra.friendthem.database.dao.FacebookProfilesDAO;
import com.peldetra.friendthem.database.dao.FriendInfoDAO;
import com.peldetra.friendthem.database.dao.HistoryDAO;
import com.peldetra.friendthem.database.dao.ImageContentDAO;
import com.peldetra.friendthem.database.dao.LikeDAO;
import com.peldetra.friendthem.database.dao.LinkContentDAO;
import com.peldetra.friendthem.database.dao.MutualFriendDAO;
import com.peldetra.friendthem.database.dao.NotificationDAO;
import com.peldetra.friendthem.database.dao.ProfileDAO;
import com.peldetra.friendthem.database.dao.ProfilePictureDAO;
import com.peldetra.friendthem.database.dao.QuoteContentDAO;
import com.peldetra.friendthem.database.dao.SocialNetworkDAO;
import com.peldetra.friendthem.database.dao.SocialPostDAO;
import com.peldetra.friendthem.database.dao.StatusContentDAO;
import com.peldetra.friendthem.database.dao.TextContentDAO;
import com.peldetra.friendthem.database.dao.VideoContentDAO;
import com.peldetra.friendthem.database.dao.VirtualProfileDAO;
import com.peldetra.friendthem.database.entity.ChatContent;
import com.peldetra.friendthem.database.entity.CommentEntity;
import com.peldetra.friendthem.database.entity.FriendInfo;
import com.peldetra.friendthem.database.entity.ImageContent;
import com.peldetra.friendthem.database.entity.LikeEntity;
import com.peldetra.friendthem.database.entity.LinkContent;
import com.peldetra.friendthem.database.entity.MutualFriend;
import com.peldetra.friendthem.database.entity.NotificationTable;
import com.peldetra.friendthem.database.entity.ProfilePicturesTable;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.database.entity.QuoteContent;
import com.peldetra.friendthem.database.entity.SocialNetwork;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.database.entity.StatusContent;
import com.peldetra.friendthem.database.entity.TextContent;
import com.peldetra.friendthem.database.entity.VideoContent;
import com.peldetra.friendthem.database.entity.VirtualProfileTable;
import com.peldetra.friendthem.rest.FacebookFriend;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.rest.entities.HistoryItem;
import com.peldetra.friendthem.rest.entities.InviteProfile;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	public DatabaseHelper(Context context) {
		// The database file is friend_them_cache_db.db at schema version 23. Raising this number
		// makes the framework call onUpgrade, which wipes every table listed below.
		super(context, "friend_them_cache_db.db", null, 23);
	}

	/**
	 * Drops each entity table. The true flag tells TableUtils to ignore errors such as a missing
	 * table. An SQLException that still escapes ends the sequence and is only logged, and the
	 * tables after it are not dropped.
	 */
	private void dropAllTables() {
		try {
			TableUtils.dropTable(connectionSource, ProfileTable.class, true);
			TableUtils.dropTable(connectionSource, ProfilePicturesTable.class, true);
			TableUtils.dropTable(connectionSource, AuthenticationTable.class, true);
			TableUtils.dropTable(connectionSource, HistoryItem.class, true);
			TableUtils.dropTable(connectionSource, VirtualProfileTable.class, true);
			TableUtils.dropTable(connectionSource, FriendInfo.class, true);
			TableUtils.dropTable(connectionSource, SocialNetwork.class, true);
			TableUtils.dropTable(connectionSource, SocialPost.class, true);
			TableUtils.dropTable(connectionSource, MutualFriend.class, true);
			TableUtils.dropTable(connectionSource, LikeEntity.class, true);
			TableUtils.dropTable(connectionSource, CommentEntity.class, true);
			TableUtils.dropTable(connectionSource, ChatContent.class, true);
			TableUtils.dropTable(connectionSource, ImageContent.class, true);
			TableUtils.dropTable(connectionSource, LinkContent.class, true);
			TableUtils.dropTable(connectionSource, QuoteContent.class, true);
			TableUtils.dropTable(connectionSource, TextContent.class, true);
			TableUtils.dropTable(connectionSource, VideoContent.class, true);
			TableUtils.dropTable(connectionSource, InviteProfile.class, true);
			TableUtils.dropTable(connectionSource, FacebookFriend.class, true);
			TableUtils.dropTable(connectionSource, StatusContent.class, true);
			TableUtils.dropTable(connectionSource, NotificationTable.class, true);
		} catch (SQLException exc) {
			Log.e(DatabaseHelper.class.getSimpleName(), "dropAllTables", exc);
		}
	}

	/**
	 * Takes the connectionSource that onCreate or onUpgrade was given. Each table is created only
	 * if it is absent, so tables that already exist are kept as they are.
	 */
	private void createTablesIfNotExists(ConnectionSource connectionSource) {
		try {
			// This entity list matches the one in dropAllTables, so an upgrade recreates exactly
			// the tables it removed; InviteProfile has a table here but no DAO getter in this
			// class.
			TableUtils.createTableIfNotExists(connectionSource, ProfileTable.class);
			TableUtils.createTableIfNotExists(connectionSource, ProfilePicturesTable.class);
			TableUtils.createTableIfNotExists(connectionSource, AuthenticationTable.class);
			TableUtils.createTableIfNotExists(connectionSource, HistoryItem.class);
			TableUtils.createTableIfNotExists(connectionSource, VirtualProfileTable.class);
			TableUtils.createTableIfNotExists(connectionSource, FriendInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, SocialNetwork.class);
			TableUtils.createTableIfNotExists(connectionSource, SocialPost.class);
			TableUtils.createTableIfNotExists(connectionSource, MutualFriend.class);
			TableUtils.createTableIfNotExists(connectionSource, LikeEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, CommentEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, ChatContent.class);
			TableUtils.createTableIfNotExists(connectionSource, ImageContent.class);
			TableUtils.createTableIfNotExists(connectionSource, LinkContent.class);
			TableUtils.createTableIfNotExists(connectionSource, QuoteContent.class);
			TableUtils.createTableIfNotExists(connectionSource, TextContent.class);
			TableUtils.createTableIfNotExists(connectionSource, VideoContent.class);
			TableUtils.createTableIfNotExists(connectionSource, InviteProfile.class);
			TableUtils.createTableIfNotExists(connectionSource, FacebookFriend.class);
			TableUtils.createTableIfNotExists(connectionSource, StatusContent.class);
			TableUtils.createTableIfNotExists(connectionSource, NotificationTable.class);
		} catch (SQLException exc) {
			Log.e(DatabaseHelper.class.getSimpleName(), "error creating DB friend_them_cache_db.db");
			// A failure is rethrown unchecked, so database creation aborts instead of going on
			// with tables missing.
			throw new RuntimeException(exc);
		}

	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// The framework calls this only when the database file does not exist yet.
		createTablesIfNotExists(connectionSource);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Any version difference triggers a full wipe and rebuild: a device on version 22 that
		// opens version 23 loses every row before the tables are recreated empty.
		if (oldVersion != newVersion) {
			dropAllTables();
			createTablesIfNotExists(connectionSource);
		}
	}

	/**
	 * Each DAO field below starts null, is filled by its getter on first use and is reset to null
	 * by close().
	 */
	private ProfileDAO profileDAO;

	/**
	 * Builds ProfileDAO over the ProfileTable entity on the first call. If the constructor throws
	 * SQLException, the error is logged, the field stays null and null is returned, so the next
	 * call tries again.
	 */
	public ProfileDAO getProfileDAO() {
		if (profileDAO == null) {
			try {
				profileDAO = new ProfileDAO(getConnectionSource(), ProfileTable.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(),
						"error while creating profile dao", exc);
			}
		}
		return profileDAO;
	}

	private ProfilePictureDAO profilePictureDAO;

	/**
	 * Same lazy pattern for the ProfilePicturesTable entity; callers must handle a null result
	 * when construction fails.
	 */
	public ProfilePictureDAO getProfilePictureDAO() {
		if (profilePictureDAO == null) {
			try {
				profilePictureDAO = new ProfilePictureDAO(getConnectionSource(),
						ProfilePicturesTable.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(),
						"error creating profile pictures dao", exc);
			}
		}
		return profilePictureDAO;
	}

	private AutheticationDAO autheticationDAO;

	/**
	 * Maps AuthenticationTable, an entity from the rest.entities package, which is also stored in
	 * this cache database.
	 */
	public AutheticationDAO getAutheticationDAO() {
		if (autheticationDAO == null) {
			try {
				autheticationDAO = new AutheticationDAO(getConnectionSource(),
						AuthenticationTable.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(),
						"error creating authetication dao", exc);
			}
		}
		return autheticationDAO;
	}

	private VirtualProfileDAO virtualProfileDAO;

	/**
	 * Builds the VirtualProfileTable DAO lazily; once built, the same instance is returned until
	 * close().
	 */
	public VirtualProfileDAO getVirtualProfileDAO() {
		if (virtualProfileDAO == null) {
			try {
				virtualProfileDAO = new VirtualProfileDAO(getConnectionSource(),
						VirtualProfileTable.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(),
						"error creating virtualProfile dao", exc);
			}
		}
		return virtualProfileDAO;
	}

	private HistoryDAO historyDAO;

	/**
	 * HistoryItem, like AuthenticationTable, comes from the rest.entities package but is stored
	 * through this helper.
	 */
	public HistoryDAO getHistoryDAO() {
		if (historyDAO == null) {
			try {
				historyDAO = new HistoryDAO(getConnectionSource(), HistoryItem.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "error creating history dao", exc);
			}
		}
		return historyDAO;
	}

	private FriendInfoDAO friendInfoDAO;

	/**
	 * Builds the FriendInfo DAO from getConnectionSource(), not from the connectionSource passed
	 * to onCreate.
	 */
	public FriendInfoDAO getFriendInfoDAO() {
		if (friendInfoDAO == null) {
			try {
				friendInfoDAO = new FriendInfoDAO(getConnectionSource(), FriendInfo.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "error creating friendInfo dao", exc);
			}
		}
		return friendInfoDAO;
	}

	private SocialNetworkDAO socialNetworkDAO;

	public SocialNetworkDAO getSocialNetworkDAO() {
		if (socialNetworkDAO == null) {
			try {
				socialNetworkDAO = new SocialNetworkDAO(getConnectionSource(), SocialNetwork.class);
			} catch (SQLException exc) {
				// The log tag is the class name and the message is the getter's name, so a logged
				// failure shows which DAO could not be built.
				Log.e(DatabaseHelper.class.getSimpleName(), "getSocialNetworkDAO", exc);
			}
		}
		return socialNetworkDAO;
	}

	private SocialPostDAO socialPostDAO;

	/**
	 * Shares the socialPostDAO field with getSocialPostDAO, so whichever is called first builds
	 * the instance, and both return it afterwards.
	 */
	public SocialPostDAO socialPostDAO() {
		if (socialPostDAO == null) {
			try {
				socialPostDAO = new SocialPostDAO(getConnectionSource(), SocialPost.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "socialPostDAO", exc);
			}
		}
		return socialPostDAO;
	}

	private MutualFriendDAO mutualFriendDAO;

	/**
	 * Builds the MutualFriend DAO; every call after the first successful one returns the cached
	 * instance.
	 */
	public MutualFriendDAO getMutualFriendDAO() {
		if (mutualFriendDAO == null) {
			try {
				mutualFriendDAO = new MutualFriendDAO(getConnectionSource(), MutualFriend.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "getMutualFriendDAO", exc);
			}
		}
		return mutualFriendDAO;
	}

	private LikeDAO likeDAO;

	/**
	 * Builds the LikeEntity DAO; a null return means construction failed and was logged under
	 * getLikeDAO.
	 */
	public LikeDAO getLikeDAO() {
		if (likeDAO == null) {
			try {
				likeDAO = new LikeDAO(getConnectionSource(), LikeEntity.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "getLikeDAO", exc);
			}
		}
		return likeDAO;
	}

	private CommentDAO commentDAO;

	/**
	 * Builds the CommentEntity DAO lazily; close() clears it along with every other cached DAO.
	 */
	public CommentDAO getCommentDAO() {
		if (commentDAO == null) {
			try {
				commentDAO = new CommentDAO(getConnectionSource(), CommentEntity.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "getCommentDAO", exc);
			}
		}
		return commentDAO;
	}

	/**
	 * Uses the same field as socialPostDAO(); the two getters differ only in their log message.
	 */
	public SocialPostDAO getSocialPostDAO() {
		if (socialPostDAO == null) {
			try {
				socialPostDAO = new SocialPostDAO(getConnectionSource(), SocialPost.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "getSocialPostDAO", exc);
			}
		}
		return socialPostDAO;
	}

	private ChatContentDAO chatContentDAO;

	/**
	 * ChatContent is the first of the *Content entities, and each of them has its own lazily built
	 * DAO that follows the same null-on-failure rule.
	 */
	public ChatContentDAO getChatContentDAO() {
		if (chatContentDAO == null) {
			try {
				chatContentDAO = new ChatContentDAO(getConnectionSource(), ChatContent.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "getChatContentDAO", exc);
			}
		}
		return chatContentDAO;
	}

	private ImageContentDAO imageContentDAO;

	/**
	 * Builds the ImageContent DAO; the field is assigned only when the constructor succeeds.
	 */
	public ImageContentDAO getImageContentDAO() {
		if (imageContentDAO == null) {
			try {
				imageContentDAO = new ImageContentDAO(getConnectionSource(), ImageContent.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "getImageContentDAO", exc);
			}
		}
		return imageContentDAO;
	}

	private LinkContentDAO linkContentDAO;

	/**
	 * Builds the LinkContent DAO, which is cached after the first successful build.
	 */
	public LinkContentDAO getLinkContentDAO() {
		if (linkContentDAO == null) {
			try {
				linkContentDAO = new LinkContentDAO(getConnectionSource(), LinkContent.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "getLinkContentDAO", exc);
			}
		}
		return linkContentDAO;
	}

	private QuoteContentDAO quoteContentDAO;

	/**
	 * Builds the QuoteContent DAO with the same lazy, retry-on-next-call behaviour.
	 */
	public QuoteContentDAO getQuoteContentDAO() {
		if (quoteContentDAO == null) {
			try {
				quoteContentDAO = new QuoteContentDAO(getConnectionSource(), QuoteContent.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "getQuoteContentDAO", exc);
			}
		}
		return quoteContentDAO;
	}

	private TextContentDAO textContentDAO;

	/**
	 * Builds the TextContent DAO; a construction failure is logged and yields null.
	 */
	public TextContentDAO getTextContentDAO() {
		if (textContentDAO == null) {
			try {
				textContentDAO = new TextContentDAO(getConnectionSource(), TextContent.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "getTextContentDAO", exc);
			}
		}
		return textContentDAO;
	}

	private VideoContentDAO videoContentDAO;

	/**
	 * Builds the VideoContent DAO lazily, following the pattern of the other content getters.
	 */
	public VideoContentDAO getVideoContentDAO() {
		if (videoContentDAO == null) {
			try {
				videoContentDAO = new VideoContentDAO(getConnectionSource(), VideoContent.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "getVideoContentDAO", exc);
			}
		}
		return videoContentDAO;
	}

	private StatusContentDAO statusContentDAO;

	/**
	 * Builds the StatusContent DAO like the other *Content getters; its table is created and
	 * dropped with the rest.
	 */
	public StatusContentDAO getStatusContentDAO() {
		if (statusContentDAO == null) {
			try {
				statusContentDAO = new StatusContentDAO(getConnectionSource(), StatusContent.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "getStatusContentDAO", exc);
			}
		}
		return statusContentDAO;
	}

	private FacebookProfilesDAO facebookProfilesDAO;

	/**
	 * FacebookProfilesDAO works over the FacebookFriend entity from the rest package, whose table
	 * is created and dropped with the others.
	 */
	public FacebookProfilesDAO getFacebookProfilesDAO() {
		if (facebookProfilesDAO == null) {
			try {
				facebookProfilesDAO = new FacebookProfilesDAO(getConnectionSource(),
						FacebookFriend.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "getFacebookProfilesDAO", exc);
			}
		}
		return facebookProfilesDAO;
	}

	private NotificationDAO notificationDAO;

	/**
	 * Builds the NotificationTable DAO lazily; it is cleared on close() like the others.
	 */
	public NotificationDAO getNotificationDAO() {
		if (notificationDAO == null) {
			try {
				notificationDAO = new NotificationDAO(getConnectionSource(),
						NotificationTable.class);
			} catch (SQLException exc) {
				Log.e(DatabaseHelper.class.getSimpleName(), "getNotificationDAO", exc);
			}
		}
		return notificationDAO;
	}

	@Override
	public void close() {
		super.close();
		profileDAO = null;
		profilePictureDAO = null;
		friendInfoDAO = null;
		autheticationDAO = null;
		virtualProfileDAO = null;
		historyDAO = null;
		mutualFriendDAO = null;
		socialPostDAO = null;
		socialNetworkDAO = null;
		chatContentDAO = null;
		imageContentDAO = null;
		linkContentDAO = null;
		quoteContentDAO = null;
		textContentDAO = null;
		videoContentDAO = null;
		facebookProfilesDAO = null;
		notificationDAO = null;
		likeDAO = null;
		commentDAO = null;
		statusContentDAO = null;
	}
}
