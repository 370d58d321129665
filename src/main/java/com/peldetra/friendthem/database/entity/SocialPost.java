/*
 * Maps one social network post onto the ORMLite table social_post. The row holds scalar columns,
 * one foreign row for each kind of single content (status, text, link, video, quote, chat), a
 * foreign SocialNetwork, and eagerly loaded collections of images, likes and comments. Content can
 * be attached in two ways. The setXContent, addImage, addLike and addComment methods point the
 * child back at this post and write it at once through the DAOs from DatabaseManager's helper.
 * setText, setVideo, setImage, setLike and the other short-named setters only link the objects in
 * memory. SQLExceptions from those writes are logged and swallowed, so callers get no signal that
 * a child row was not saved.
 */
package com.peldetra.friendthem.database.entity;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.peldetra.friendthem.database.DatabaseManager;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collection;

/**
 * The annotation binds the class to social_post; ORMLite builds instances through the no-argument
 * constructor Java supplies here, since no other constructor is declared.
 */
@DatabaseTable(tableName = "social_post")
public class SocialPost implements Serializable
{
    /**
     * Column names are public constants so the annotations below and any query code use the same
     * strings; renaming one changes the schema column, and existing rows would no longer map to
     * it.
     */
    public static final String OBJECT_ID = "obj_id";
    public static final String AVATAR = "avatar";
    public static final String POST_CREATE = "post_create";
    public static final String POST_ID = "post_id";
    public static final String SIMPLE_POST_ID = "simple_post_id";
    public static final String USER_ID = "user_id";
    public static final String MY_PROFILE_DATA = "my_profile_data";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String PICTURE = "picture";
    public static final String RETWEET_COUNT = "retweet_count";
    public static final String USER_NAME = "user_name";
    public static final String LINK = "link";
    public static final String TYPE = "type";
    public static final String MESSAGE = "message";
    public static final String NAME_FIELD = "name";
    public static final String SOURCE = "source";
    public static final String POST_CREATION_DATE = "post_creation_date";
    public static final String POST_STORY = "post_story";
    public static final String HAS_LIKE_PERMISSION = "has_like_permission";
    public static final String HAS_COMMENT_PERMISSION = "has_comment_permission";
    public static final String FAVORITES_COUNT = "favorites_count";
    /**
     * Generated by the database on insert, so it stays 0 on a post built in code until it is first
     * created.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = POST_CREATION_DATE , dataType = DataType.STRING)
    private String postCreationDate;
    @DatabaseField(columnName = POST_ID , dataType = DataType.STRING)
    private String postID;
    @DatabaseField(columnName = POST_STORY , dataType = DataType.STRING)
    private String postStory;
    /**
     * Primitive boolean columns, so a permission that was never set is stored as false rather than
     * null.
     */
    @DatabaseField(columnName = HAS_LIKE_PERMISSION , dataType = DataType.BOOLEAN)
    private boolean isHasLikePermission;
    @DatabaseField(columnName = HAS_COMMENT_PERMISSION , dataType = DataType.BOOLEAN)
    private boolean isHasCommentPermission;
    /**
     * ENUM_STRING stores the constant's name, so renaming a PostType value leaves older rows
     * holding a name that no longer matches any constant.
     */
    @DatabaseField(columnName = TYPE , dataType = DataType.ENUM_STRING)
    private PostType postType;
    /**
     * Objects built in code start with an empty ArrayDeque, so addImage and setImage can add
     * before any load; the eager flag makes ORMLite fill the collection with the image rows
     * pointing at this post whenever the post is read.
     */
    @ForeignCollectionField(eager = true)
    private Collection<ImageContent> imageContent = new ArrayDeque<>();
    /**
     * Each single-content field stores only the child's foreign id in this row; foreignAutoRefresh
     * reloads the child when the post is read, and foreignAutoCreate inserts a child that has no
     * id yet when the post is created.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private StatusContent statusContent;
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private TextContent textContent;
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private LinkContent linkContent;
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private VideoContent videoContent;
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private QuoteContent quoteContent;
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private ChatContent chatContent;
    /**
     * Unlike the content fields, the network is never inserted as a side effect of saving a post,
     * so it must already be saved in its own table before the post is written.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = false, foreignAutoRefresh = true)
    private SocialNetwork socialNetwork;
    @DatabaseField(columnName = OBJECT_ID , dataType = DataType.STRING)
    private String objectId;
    @DatabaseField(columnName = USER_NAME , dataType = DataType.STRING)
    private String userName;
    @JsonIgnore
    private boolean isMustReload;
    @DatabaseField(columnName = AVATAR, dataType = DataType.STRING)
    private String avatar;
    @DatabaseField(columnName = USER_ID, dataType = DataType.STRING)
    private String userID;
    @DatabaseField(columnName = SOURCE, dataType = DataType.STRING)
    private String source;
    @DatabaseField(columnName = LINK, dataType = DataType.STRING)
    private String link;
    @DatabaseField(columnName = MESSAGE, dataType = DataType.STRING)
    private String message;
    /**
     * The post time as a long in post_create, separate from the string column post_creation_date;
     * the two are set independently, and nothing here keeps them in agreement.
     */
    @DatabaseField(columnName = POST_CREATE , dataType = DataType.LONG)
    private long creationDate;
    @DatabaseField(columnName = SIMPLE_POST_ID, dataType = DataType.STRING)
    private String simplePostID;
    @DatabaseField(columnName = TITLE, dataType = DataType.STRING)
    private String title;
    @DatabaseField(columnName = DESCRIPTION, dataType = DataType.STRING)
    private String description;
    @DatabaseField(columnName = PICTURE, dataType = DataType.STRING)
    private String picture;
    @DatabaseField(columnName = MY_PROFILE_DATA, dataType = DataType.STRING)
    private String myProfileData;
    /**
     * Primitive int counters default to 0, so a post whose counts were never set stores 0 rather
     * than null.
     */
    @DatabaseField(columnName = RETWEET_COUNT, dataType = DataType.INTEGER)
    private int retweetCount;
    @DatabaseField(columnName = FAVORITES_COUNT, dataType = DataType.INTEGER)
    private int favoritesCount;
    @DatabaseField(columnName = NAME_FIELD, dataType = DataType.STRING)
    private String name;
    /**
     * Likes and comments work like the image collection: an empty ArrayDeque for new objects,
     * filled eagerly from their own tables when the post is loaded.
     */
    @ForeignCollectionField(eager = true)
    private Collection<LikeEntity> likeEntities = new ArrayDeque<>();
    @ForeignCollectionField(eager = true)
    private Collection<CommentEntity> commentEntities = new ArrayDeque<>();
    /**
     * Also held only in memory: the Twitter SDK tweet is neither a column nor part of Jackson
     * output, so it is null on posts read back from the database.
     */
    @JsonIgnore
    private Tweet tweet;
    public Tweet getTweet() {
        return tweet;
    }

    public void setTweet(Tweet tweet) {
        this.tweet = tweet;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getMyProfileData() {
        return myProfileData;
    }

    public void setMyProfileData(String myProfileData) {
        this.myProfileData = myProfileData;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public SocialNetwork getSocialNetwork() {
        return socialNetwork;
    }

    public void setSocialNetwork(SocialNetwork socialNetwork) {
        this.socialNetwork = socialNetwork;
    }

    public boolean isMustReload() {
        return isMustReload;
    }

    public void setMustReload(boolean mustReload) {
        isMustReload = mustReload;
    }

    public PostType getPostType() {
        return postType;
    }

    public void setPostType(PostType postType) {
        this.postType = postType;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getRetweetCount() {
        return retweetCount;
    }

    public void setRetweetCount(int retweetCount) {
        this.retweetCount = retweetCount;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public void setFavoritesCount(int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public Collection<ImageContent> getImageContent() {
        return imageContent;
    }

    /**
     * Sets the back-reference first so the image row is saved with this post's foreign id, then
     * writes it with createOrUpdate, and only then adds it to the collection; if the write throws,
     * the error is logged and the image is left out of the collection.
     */
    public void addImage(ImageContent imageContent) {
        try {
            imageContent.setSocialPost(this);
            DatabaseManager.getInstance().getHelper().getImageContentDAO().createOrUpdate(imageContent);
            this.imageContent.add(imageContent);
        } catch (SQLException ex) {
            Log.e(ImageContent.class.getName(), "setImageContent", ex);
        }
    }
    /**
     * In-memory counterpart of addImage: it links and adds the image without touching the
     * database.
     */
    public void setImage(ImageContent imageContent) {
        imageContent.setSocialPost(this);
        this.imageContent.add(imageContent);
    }

    public StatusContent getStatusContent() {
        return statusContent;
    }


    /**
     * Each setXContent below follows this pattern: set the back-reference, call createOrUpdate
     * through the matching DAO, then assign. A null argument throws NullPointerException at the
     * setSocialPost call, since only SQLException is caught.
     */
    public void setStatusContent(StatusContent statusContent) {
        try {
            statusContent.setSocialPost(this);
            DatabaseManager.getInstance().getHelper().getStatusContentDAO().createOrUpdate(statusContent);
        } catch (SQLException e) {
            Log.e(ImageContent.class.getName(), "setStatusContent", e);
        }
        // The assignment comes after the catch, so the field is set even when the write failed,
        // and the post then refers to an unsaved child.
        this.statusContent = statusContent;
    }

    public LinkContent getLinkContent() {
        return linkContent;
    }

    public void setLinkContent(LinkContent linkContent) {
        try {
            linkContent.setSocialPost(this);
            DatabaseManager.getInstance().getHelper().getLinkContentDAO().createOrUpdate(linkContent);
        } catch (SQLException e) {
            Log.e(ImageContent.class.getName(), "setLinkContent", e);
        }
        this.linkContent = linkContent;
    }
    /**
     * Links without a database write; setVideo, setText, setQuote and setChat below behave the
     * same way for their content types.
     */
    public void setLinkCon(LinkContent linkContent) {
        linkContent.setSocialPost(this);
        this.linkContent = linkContent;
    }

    public VideoContent getVideoContent() {
        return videoContent;
    }

    public void setVideoContent(VideoContent videoContent) {
        try {
            videoContent.setSocialPost(this);
            DatabaseManager.getInstance().getHelper().getVideoContentDAO().createOrUpdate(videoContent);
        } catch (SQLException e) {
            Log.e(SocialPost.class.getName(), "setVideoContent", e);
        }
        this.videoContent = videoContent;
    }
    public void setVideo(VideoContent videoContent) {
        videoContent.setSocialPost(this);
        this.videoContent = videoContent;
    }

    public TextContent getTextContent() {
        return textContent;
    }

    public void setTextContent(TextContent textContent) {
        try {
            textContent.setSocialPost(this);
            DatabaseManager.getInstance().getHelper().getTextContentDAO().createOrUpdate(textContent);
        } catch (SQLException e) {
            Log.e(SocialPost.class.getName(), "setTextContent", e);
        }
        this.textContent = textContent;
    }
    public void setText(TextContent textContent) {
        textContent.setSocialPost(this);
        this.textContent = textContent;
    }

    public QuoteContent getQuoteContent() {
        return quoteContent;
    }

    public void setQuoteContent(QuoteContent quoteContent) {
        try {
            quoteContent.setSocialPost(this);
            DatabaseManager.getInstance().getHelper().getQuoteContentDAO().createOrUpdate(quoteContent);
        } catch (SQLException e) {
            Log.e(SocialPost.class.getName(), "setQuoteContent", e);
        }
        this.quoteContent = quoteContent;
    }
    public void setQuote(QuoteContent quoteContent) {
        quoteContent.setSocialPost(this);
        this.quoteContent = quoteContent;
    }

    public ChatContent getChatContent() {
        return chatContent;
    }

    public void setChatContent(ChatContent chatContent) {
        try {
            chatContent.setSocialPost(this);
            DatabaseManager.getInstance().getHelper().getChatContentDAO().createOrUpdate(chatContent);
        } catch (SQLException e) {
            Log.e(SocialPost.class.getName(), "setQuoteContent", e);
        }
        this.chatContent = chatContent;
    }
    public void setChat(ChatContent chatContent) {
        chatContent.setSocialPost(this);
        this.chatContent = chatContent;
    }

    public Collection<LikeEntity> getLikeEntities() {
        return likeEntities;
    }

    /**
     * Replaces the collection outright; passing null makes later addLike or setLike calls throw
     * NullPointerException.
     */
    public void setLikeEntities(Collection<LikeEntity> likeEntities) {
        this.likeEntities = likeEntities;
    }

    public Collection<CommentEntity> getCommentEntities() {
        return commentEntities;
    }

    public void setCommentEntities(Collection<CommentEntity> commentEntities) {
        this.commentEntities = commentEntities;
    }

    /**
     * Unlike addImage, this adds the like to the collection before the write, so after a logged
     * SQLException the in-memory post still lists a like that was not saved; addComment uses the
     * same order.
     */
    public void addLike(LikeEntity likeEntity) {
        try {
            likeEntity.setSocialPost(this);
            likeEntities.add(likeEntity);
            DatabaseManager.getInstance().getHelper().getLikeDAO().createOrUpdate(likeEntity);
        }catch (SQLException e){
            Log.e(SocialPost.class.getName(), "add like", e);
        }
    }
    /**
     * Links and adds the like in memory only; setComment does the same for comments.
     */
    public void setLike(LikeEntity likeEntity) {
        likeEntity.setSocialPost(this);
        likeEntities.add(likeEntity);
    }

    public void addComment(CommentEntity commentEntity) {
        try {
            commentEntity.setSocialPost(this);
            commentEntities.add(commentEntity);
            DatabaseManager.getInstance().getHelper().getCommentDAO().createOrUpdate(commentEntity);
        }catch (SQLException e){
            Log.e(SocialPost.class.getName(), "add comment", e);
        }
    }
    public void setComment(CommentEntity commentEntity) {
        commentEntity.setSocialPost(this);
        commentEntities.add(commentEntity);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isHasLikePermission() {
        return isHasLikePermission;
    }

    public void setIsHasLikePermission(boolean isHasLikePermission) {
        this.isHasLikePermission = isHasLikePermission;
    }

    public boolean isHasCommentPermission() {
        return isHasCommentPermission;
    }

    public void setIsHasCommentPermission(boolean isHasCommentPermission) {
        this.isHasCommentPermission = isHasCommentPermission;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPostCreationDate() {
        return postCreationDate;
    }

    public void setPostCreationDate(String postCreationDate) {
        this.postCreationDate = postCreationDate;
    }

    public String getPostID() {
        return postID;
    }

    public void setPostID(String postID) {
        this.postID = postID;
    }

    public String getPostStory() {
        return postStory;
    }

    public void setPostStory(String postStory) {
        this.postStory = postStory;
    }

    public String getSimplePostID() {
        return simplePostID;
    }

    public void setSimplePostID(String simplePostID) {
        this.simplePostID = simplePostID;
    }

    /**
     * PostType enum, defines the types of post the social
     * site can support
     */

    public static enum PostType implements Serializable {
        /**
         * No string in valueOff maps to HASMEDIA, so it only appears when it is set directly.
         */
        IMAGE, STATUS, LINK, VIDEO, TEXT, QUOTE, CHAT, HASMEDIA;

        /**
         * Maps a type string to a constant by exact, case-sensitive match: "photo" gives IMAGE,
         * while "Photo" or any unlisted string falls through to the TEXT default. A null argument
         * throws NullPointerException, because a switch on a String dereferences it.
         */
        public static PostType valueOff(String type) {
            PostType ret = PostType.TEXT;
            switch (type) {
                case "photo": ret = PostType.IMAGE;
                    break;
                case "link":ret = PostType.LINK;
                    break;
                case "video":ret = PostType.VIDEO;
                    break;
                case "status":ret = PostType.STATUS;
                    break;
                case "quote":ret = PostType.QUOTE;
                    break;
                case "chat":ret = PostType.CHAT;
                    break;
                case "text":ret = PostType.TEXT;
                    break;
            }
            return ret;
        }
    }

}
