/*
 * Shows a friend's posts from one social network at a time in a list. Posts come from Facebook,
 * Twitter, Instagram or Tumblr, and each network's items are mapped into SocialPost records that
 * are saved into the socialNetwork record through the database. onSocialNetworkChange picks the
 * network and checks whether the cached posts are empty or older than 24 hours, then either
 * refills the adapter from the cache or starts that network's fetch. The Instagram, Tumblr and
 * Twitter fetches first delete the old cached posts, then map the results and hand them to
 * updateSocialNetwork. The scroll listener appends further Facebook and Tumblr pages when the last
 * row is fully on screen, and the static socialType, friend and myProfile fields carry the current
 * selection to the listener and the callbacks.
 */
package com.peldetra.friendthem.fragment.pager;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareButton;
import com.getinch.retrogram.model.Comment;
import com.getinch.retrogram.model.Media;
import com.getinch.retrogram.model.Videos;
import com.google.gson.Gson;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.adapter.FacebookFeedListAdapter;
import com.peldetra.friendthem.adapter.InstagramFeedAdapter;
import com.peldetra.friendthem.adapter.LinkedInFeedAdapter;
import com.peldetra.friendthem.adapter.TumblerFeedAdapter;
import com.peldetra.friendthem.adapter.TwitterFeedListAdapter;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.ChatContent;
import com.peldetra.friendthem.database.entity.CommentEntity;
import com.peldetra.friendthem.database.entity.FriendInfo;
import com.peldetra.friendthem.database.entity.ImageContent;
import com.peldetra.friendthem.database.entity.LikeEntity;
import com.peldetra.friendthem.database.entity.LinkContent;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.database.entity.QuoteContent;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.database.entity.TextContent;
import com.peldetra.friendthem.database.entity.VideoContent;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.TwitterManager;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.model.facebook.FacebookFeed;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tumblr.jumblr.types.ChatPost;
import com.tumblr.jumblr.types.LinkPost;
import com.tumblr.jumblr.types.Note;
import com.tumblr.jumblr.types.Photo;
import com.tumblr.jumblr.types.PhotoPost;
import com.tumblr.jumblr.types.Post;
import com.tumblr.jumblr.types.QuotePost;
import com.tumblr.jumblr.types.TextPost;
import com.tumblr.jumblr.types.VideoPost;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import retrofit.RetrofitError;

/**
 * Implements DialogCallBack so the Twitter timeline request can report the start and end of
 * loading back to this fragment, which drives the progress indicator through showDialogIndicator
 * and dissmissDialogIndicator.
 */
public class FeedListFragment extends BasePagerFragment implements DialogCallBack {
    protected ListView listView;
    protected FrameLayout root;
    /**
     * onSocialNetworkChange installs this on the list when the Facebook cache is still fresh and
     * no adapter is set yet, and the 60606 result in onActivityResult replays a row click through
     * it.
     */
    protected FacebookFeedListAdapter facebookFeedAdapter;
    public ShareButton shareButton;
    /**
     * Both task handles are kept so onDetach can cancel a running Instagram or Tumblr load.
     */
    private AsyncTask<String, Object, List<Media>> instagramTask;
    private AsyncTask<String, Object, List<Post>> tumblerTask;
    /**
     * True when the indicator was requested while the fragment had no view, or when showing it
     * threw; onResume then shows it, but only while isDataLoaded is false.
     */
    private boolean isMustShowIndicator = false;
    /**
     * Starts true, so onResume never shows a deferred indicator before the first Twitter load;
     * getTweets sets it false and onFinishDataLoading sets it back to true.
     */
    private boolean isDataLoaded = true;
    /**
     * Static fields are shared by every instance of the fragment. selfUser is filled by the
     * Instagram fetch and read when mapping posts, to mark whether the signed-in user already
     * liked each one.
     */
    public static com.getinch.retrogram.model.User selfUser;
    /**
     * socialType, friend and myProfile are written in onSocialNetworkChange and read later by the
     * scroll listener and the fetch callbacks, so those callbacks see the most recent selection,
     * not the one in effect when their request started.
     */
    public static SocialType socialType;
    public static ProfileTable friend;
    public static ProfileTable myProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized here, before onCreateView inflates the layout that holds
        // the Facebook ShareButton.
        FacebookSdk.sdkInitialize(BaseApplication.instance);
    }

    /**
     * Replaces callbackManager with a new CallbackManager on every call and returns that instance
     * to the caller; eraseCallBackManager drops the reference again.
     */
    public CallbackManager initCallBackManager() {
        callbackManager = CallbackManager.Factory.create();
        return callbackManager;
    }

    public void eraseCallBackManager(){
        callbackManager = null;
    }

    /**
     * Loads the next page when the user reaches the end of the list, for Facebook and Tumblr only;
     * any other socialType matches no case in the switch and does nothing.
     */
    protected AbsListView.OnScrollListener listViewScrollListener = new AbsListView.OnScrollListener() {
        // Guards against starting a second page request while one is still running: it is set
        // before the request and cleared on the paths that finish it.
        private boolean isUpdate;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Every scroll event is first forwarded to the shared image loader listener, so image
            // loading reacts to scrolling whether or not a page is requested.
            BaseApplication.imageLoaderScrollListener.onScrollStateChanged(view, scrollState);

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            BaseApplication.imageLoaderScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            // The end counts as reached only when the last adapter position is visible, the
            // adapter has items and the bottom of the last child view is inside the list's height,
            // so the final row is fully on screen. An empty list never triggers paging because of
            // the count check.
            if (listView.getAdapter() != null
                    && listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1
                    && listView.getAdapter().getCount() != 0
                    && listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight()
                    ) {
                if (!isUpdate) {
                    isUpdate = true;
                    switch (socialType) {
                        case FACEBOOK:
                            final FacebookFeedListAdapter adapter = ((FacebookFeedListAdapter) listView.getAdapter());
                            // The next-page value is the full URL from the previous response's
                            // paging block; when it is null, no request is made.
                            if (socialNetwork.getNextPageInfo() != null) {
                                // A new AsyncHttpClient is created for each page. Its handler
                                // callbacks show the progress indicator, parse the response and
                                // update the adapter.
                                AsyncHttpClient client = new AsyncHttpClient();

                                client.get(socialNetwork.getNextPageInfo(), null, new AsyncHttpResponseHandler() {
                                    // Counters of posts whose likes or comments are already
                                    // complete; a post with no likes block, or with ten comments
                                    // or fewer, is counted right away.
                                    private int commentsCompleted;
                                    private int likesCompleted;
                                    private boolean isMeCompleted;

                                    @Override
                                    public void onStart() {
                                        super.onStart();
                                        ProgressTimer.showProgressTimer(getActivity());
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        // The raw response bytes are turned into a string and
                                        // parsed by Gson into the FacebookFeed model.
                                        FacebookFeed feed = new Gson().fromJson(new String(responseBody), FacebookFeed.class);
                                        if (feed != null) {
                                            for (FacebookFeed.Data data : feed.getData()) {
                                                // A post without a likes block gets an empty one
                                                // with a total of zero, so the mapping loop below
                                                // can always read getLikes().getData().
                                                if (data.getLikes() != null) {
                                                    fetchPostLikes(data);
                                                } else {
                                                    data.setLikes(new FacebookFeed.Data.Likes());
                                                    data.getLikes().setData(new ArrayList<FacebookFeed.Data.Likes.DataLikes>());
                                                    data.getLikes().summary = new FacebookFeed.Data.Likes.Summary();
                                                    data.getLikes().summary.totalCount = data.getLikes().getData().size();
                                                    likesCompleted++;
                                                }
                                                // Comments are kept as received when there are ten
                                                // or fewer, with the total set to the list size; for
                                                // example, seven comments give totalCount 7. A
                                                // missing block becomes an empty list with total 0,
                                                // and larger lists go to fetchPostComments.
                                                if (data.getComments() == null || data.getComments().getData().size() <= 10) {

                                                    if (data.getComments() == null) {
                                                        data.setComments(new FacebookFeed.Data.Comments());
                                                        data.getComments().setData(new ArrayList<FacebookFeed.Data.Comments.DataComment>());
                                                    }
                                                    data.getComments().summary = new FacebookFeed.Data.Comments.Summary();
                                                    data.getComments().summary.totalCount = data.getComments().getData().size();
                                                    commentsCompleted++;
                                                } else {
                                                    fetchPostComments(data);
                                                }
                                            }

                                            int feedsCount = feed.getData().size();
                                            while (likesCompleted != feedsCount && commentsCompleted != feedsCount && isMeCompleted) {

                                            }
                                            // The paging next URL is stored for the following
                                            // scroll; a response without paging sets it to null,
                                            // which ends Facebook paging. The updated network
                                            // record is written back so the paging position is
                                            // kept in the database.
                                            if (feed.getPaging() != null) {
                                                socialNetwork.setNextPageInfo(feed.getPaging().getNext());
                                            } else {
                                                socialNetwork.setNextPageInfo(null);
                                            }
                                            try {
                                                DatabaseManager.getInstance().getHelper().getSocialNetworkDAO().update(socialNetwork);
                                            } catch (SQLException e) {
                                                Log.e(FeedListFragment.class.getName(), "update(socialNetwork)", e);
                                            }

                                            // Mapping and the adapter update run only while the
                                            // fragment is still attached to an activity, because
                                            // the handler can fire after the user has left.
                                            if (getActivity() != null && isAdded()) {
                                                final List<SocialPost> socialPosts = new ArrayList<>();
                                                for (FacebookFeed.Data data : feed.getData()) {
                                                    SocialPost socialPost = new SocialPost();
                                                    // valueOff maps the Facebook type string to a
                                                    // PostType. The post's own ID goes into the simple
                                                    // post ID and the object ID into the post ID.
                                                    socialPost.setPostType(SocialPost.PostType.valueOff(data.getType()));
                                                    socialPost.setSimplePostID(data.getId());
                                                    socialPost.setPostID(data.getObjectId());
                                                    socialPost.setTitle(data.getName());
                                                    // creationDate records when the post was cached,
                                                    // while postCreationDate below holds the network's
                                                    // own timestamp.
                                                    socialPost.setCreationDate(System.currentTimeMillis());
                                                    socialPost.setPostStory(data.getStory());
                                                    socialPost.setIsHasCommentPermission(data.isHasCommentPermission());
                                                    socialPost.setIsHasLikePermission(data.isHasLikePermission());
                                                    socialPost.setUserID(data.getFrom().getId());
                                                    socialPost.setSocialNetwork(socialNetwork);
                                                    socialPost.setPostCreationDate(data.getCreatedTime());
                                                    socialPost.setUserName(data.getFrom().getName());
                                                    socialPost.setMyProfileData(myProfile.getFacebookID());
                                                    // Every liker becomes a LikeEntity. If one of them
                                                    // has the signed-in user's Facebook ID, like
                                                    // permission is turned off so the post cannot be
                                                    // liked a second time.
                                                    List<FacebookFeed.Data.Likes.DataLikes> dataLikes = data.getLikes().getData();
                                                    for (FacebookFeed.Data.Likes.DataLikes dataLike : dataLikes) {
                                                        if (dataLike.getId().equals(myProfile.getFacebookID())) {
                                                            socialPost.setIsHasLikePermission(false);
                                                        }
                                                        LikeEntity likeEntity = new LikeEntity();
                                                        likeEntity.setLikerName(dataLike.getName());
                                                        socialPost.addLike(likeEntity);
                                                    }
                                                    List<FacebookFeed.Data.Comments.DataComment> dataComments = data.getComments().getData();
                                                    for (FacebookFeed.Data.Comments.DataComment dataComment : dataComments) {
                                                        CommentEntity commentEntity = new CommentEntity();
                                                        commentEntity.setName(dataComment.getFrom().getName());
                                                        commentEntity.setText(dataComment.getMessage());
                                                        socialPost.addComment(commentEntity);
                                                    }
                                                    // Video and link posts keep the post link as their
                                                    // content URL, and image posts keep the picture URL;
                                                    // other types get no extra content object.
                                                    switch (socialPost.getPostType()) {
                                                        case VIDEO:
                                                            VideoContent videoContent = new VideoContent();
                                                            videoContent.setVideoUrl(data.getLink());
                                                            socialPost.setVideoContent(videoContent);
                                                            break;
                                                        case LINK:
                                                            LinkContent linkContent = new LinkContent();
                                                            linkContent.setUrl(data.getLink());
                                                            socialPost.setLinkContent(linkContent);
                                                            break;
                                                        case IMAGE:
                                                            ImageContent imageContent = new ImageContent();
                                                            imageContent.setImageUrl(data.getPicture());
                                                            socialPost.addImage(imageContent);
                                                            break;
                                                    }
                                                    socialPosts.add(socialPost);
                                                }
                                                if (isAdded()) {
                                                    // Pages are appended to the adapter's list rather
                                                    // than replacing it, and the same posts are saved
                                                    // through updateSocialNetwork on a separate thread.
                                                    adapter.feed.addAll(socialPosts);
                                                    adapter.notifyDataSetChanged();
                                                    updateSocialNetwork(socialPosts);
                                                    ProgressTimer.closeProgressTimer();
                                                }

                                            }
                                            // isUpdate is cleared here once a parsed feed has been
                                            // handled; onFailure clears it too, so the next scroll
                                            // can request again.
                                            isUpdate = false;
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        ProgressTimer.closeProgressTimer();
                                        isUpdate = false;
                                    }

                                    protected void fetchPostLikes(FacebookFeed.Data data) {

                                    }

                                    protected void fetchPostComments(FacebookFeed.Data data) {

                                    }
                                });
                            }
                            break;
                        // Tumblr paging runs the Jumblr calls on a plain background thread,
                        // because they block, and posts every UI change back with runOnUiThread.
                        case TUMBLR:
                            ProgressTimer.showProgressTimer(getActivity());
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The next-page value is a page number stored as text:
                                    // retrieveTumbler sets it to 1 and each non-empty page
                                    // increments it. A negative value means an earlier page came
                                    // back empty, so only the progress indicator is closed. A
                                    // non-numeric value makes Integer.valueOf throw.
                                    int nextPage = Integer.valueOf(socialNetwork.getNextPageInfo());
                                    if (nextPage < 0) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressTimer.closeProgressTimer();
                                            }
                                        });
                                        Thread.currentThread().interrupt();
                                    } else {
                                        // Each request asks for notes, so likes can be read from
                                        // them, and for ten posts per page.
                                        Map<String, Object> requestParams = new HashMap<>();
                                        requestParams.put("notes_info", true);
                                        requestParams.put("limit", 10);
                                        // The offset is page times limit, so it counts every
                                        // fetched post, shown or not. On page 1 the request asks
                                        // for posts 10 to 19.
                                        requestParams.put("offset", nextPage * 10);
                                        String avatar;
                                        List<Post> nextPagePosts;
                                        try {
                                            // The blog avatar is fetched again for each page
                                            // because every post of the page is given that avatar.
                                            avatar = BaseApplication.jumblrClient.blogAvatar(friend.getTumblrID());
                                            nextPagePosts = BaseApplication.jumblrClient.blogPosts(friend.getTumblrID(), requestParams);
                                        } catch (Exception e) {
                                            Log.e(FeedListFragment.class.getSimpleName(), "load tumblr page", e);
                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        isUpdate = false;
                                                        ProgressTimer.closeProgressTimer();
                                                    }
                                                });
                                            }
                                            return;
                                        }

                                        if (getActivity() != null && isAdded()) {
                                            final List<SocialPost> socialPosts = new ArrayList<>();
                                            for (Post post : nextPagePosts) {
                                                // Audio posts are skipped and get no SocialPost;
                                                // every other type is mapped through valueOff on the
                                                // Tumblr type string.
                                                if (!post.getType().equals("audio")) {

                                                    SocialPost socialPost = new SocialPost();
                                                    socialPost.setPostType(SocialPost.PostType.valueOff(post.getType()));
                                                    socialPost.setUserName(post.getBlogName());
                                                    socialPost.setAvatar(avatar);
                                                    // Only notes of type like become likes; other kinds
                                                    // of note are ignored. Like permission is the
                                                    // inverse of isLiked, so a post the user already
                                                    // liked cannot be liked again.
                                                    if (post.getNotes() != null) {
                                                        for (Note note : post.getNotes()) {
                                                            if (note.getType().equals("like")) {
                                                                LikeEntity likeEntity = new LikeEntity();
                                                                likeEntity.setLikerName(note.getBlogName());
                                                                socialPost.addLike(likeEntity);
                                                            }
                                                        }
                                                    }
                                                    // The numeric Tumblr post ID goes into the simple
                                                    // post ID, and the reblog key into the post ID.
                                                    socialPost.setSimplePostID(String.valueOf(post.getId()));
                                                    socialPost.setPostID(post.getReblogKey());
                                                    socialPost.setIsHasLikePermission(!post.isLiked());
                                                    socialPost.setPostCreationDate(post.getDateGMT());
                                                    // Each Tumblr type is cast to its concrete post
                                                    // class to read its content. Video keeps the
                                                    // permalink and thumbnail, chat and text keep their
                                                    // body, link keeps its description, URL and title,
                                                    // and quote keeps its text. A photo post gives one
                                                    // ImageContent per photo at original size, each
                                                    // carrying the post's caption.
                                                    switch (socialPost.getPostType()) {
                                                        case VIDEO:
                                                            VideoPost videoPost = (VideoPost) post;
                                                            VideoContent videoContent = new VideoContent();
                                                            videoContent.setVideoUrl(videoPost.getPermalinkUrl());
                                                            videoContent.setThumb(videoPost.getThumbnailUrl());
                                                            socialPost.setVideoContent(videoContent);

                                                            break;
                                                        case CHAT:
                                                            ChatPost chatPost = (ChatPost) post;
                                                            ChatContent chatContent = new ChatContent();
                                                            chatContent.setContent(chatPost.getBody());
                                                            socialPost.setChatContent(chatContent);
                                                            break;
                                                        case LINK:
                                                            LinkPost linkPost = (LinkPost) post;
                                                            LinkContent linkContent = new LinkContent();
                                                            linkContent.setLinkDescription(linkPost.getDescription());
                                                            linkContent.setUrl(linkPost.getLinkUrl());
                                                            linkContent.setLinkTitle(linkPost.getTitle());
                                                            socialPost.setLinkContent(linkContent);
                                                            break;
                                                        case QUOTE:
                                                            QuotePost quotePost = (QuotePost) post;
                                                            QuoteContent quoteContent = new QuoteContent();
                                                            quoteContent.setQuoteText(quotePost.getText());
                                                            socialPost.setQuoteContent(quoteContent);
                                                            break;
                                                        case IMAGE:
                                                            PhotoPost photoPost = (PhotoPost) post;
                                                            for (Photo photo : photoPost.getPhotos()) {
                                                                ImageContent imageContent = new ImageContent();
                                                                imageContent.setImageUrl(photo.getOriginalSize().getUrl());
                                                                imageContent.setCaption(photoPost.getCaption());
                                                                socialPost.addImage(imageContent);
                                                            }
                                                            break;
                                                        case TEXT:
                                                            TextPost textPost = (TextPost) post;
                                                            TextContent textContent = new TextContent();
                                                            textContent.setContent(textPost.getBody());
                                                            socialPost.setTextContent(textContent);
                                                            break;
                                                    }
                                                    socialPosts.add(socialPost);
                                                }
                                            }
                                            // The page number advances whenever the request
                                            // returned any posts, even if all of them were audio
                                            // and none are shown. For example, an empty page 3
                                            // stores -1, and the next scroll then only closes the
                                            // indicator.
                                            if (nextPagePosts.size() > 0) {
                                                socialNetwork.setNextPageInfo(String.valueOf(nextPage + 1));
                                            } else {
                                                socialNetwork.setNextPageInfo((String.valueOf(-1)));
                                            }
                                            // Saving starts from this background thread, while the
                                            // adapter append has to happen on the UI thread below.
                                            updateSocialNetwork(socialPosts);
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The new page is appended to the Tumblr adapter's
                                                    // list, and isUpdate is cleared only here, after the
                                                    // rows are in place.
                                                    TumblerFeedAdapter adapter = ((TumblerFeedAdapter) listView.getAdapter());
                                                    adapter.posts.addAll(socialPosts);
                                                    adapter.notifyDataSetChanged();

                                                    isUpdate = false;

                                                    ProgressTimer.closeProgressTimer();
                                                }
                                            });
                                        }
                                    }
                                }
                            }).start();
                            break;
                    }
                }
            }
        }
    };
    /**
     * Receives a Twitter user timeline and replaces the whole list with it, after saving the
     * mapped posts.
     */
    private com.twitter.sdk.android.core.Callback<List<Tweet>> feedCallback = new com.twitter.sdk.android.core.Callback<List<Tweet>>() {
        @Override
        public void success(final com.twitter.sdk.android.core.Result<List<Tweet>> response) {
            if (response != null) {
                final List<SocialPost> socialPosts = new ArrayList<>();
                for (Tweet tweet : response.data) {
                    SocialPost socialPost = new SocialPost();
                    User user = tweet.user;
                    if (user != null) {
                        // The simple post ID holds the author's display name, or the screen name
                        // when the name is missing; a tweet without a user leaves all author
                        // fields unset.
                        if (tweet.user.name == null) {
                            socialPost.setSimplePostID(tweet.user.screenName);
                        } else {
                            socialPost.setSimplePostID(tweet.user.name);
                        }
                        socialPost.setAvatar(tweet.user.profileImageUrl);
                        socialPost.setUserName(tweet.user.name);
                        socialPost.setUserID(String.valueOf(tweet.user.getId()));
                    }
                    // The numeric tweet ID is stored as text in the post ID, and the retweet and
                    // favorite counts are copied over.
                    socialPost.setPostID((String.valueOf(tweet.id)));
                    socialPost.setTitle(tweet.text);
                    socialPost.setCreationDate(System.currentTimeMillis());
                    socialPost.setSocialNetwork(socialNetwork);
                    socialPost.setPostCreationDate(tweet.createdAt);
                    // For Twitter posts too, the stored profile data is the user's Facebook ID
                    // taken from myProfile.
                    socialPost.setMyProfileData(myProfile.getFacebookID());
                    socialPost.setRetweetCount(tweet.retweetCount);
                    socialPost.setFavoritesCount(tweet.favoriteCount);
                    // Each media entity on the tweet becomes one image, by its media URL; a tweet
                    // without entities or media carries no images.
                    if (tweet.entities != null && tweet.entities.media != null) {
                        for (MediaEntity mediaEntity : tweet.entities.media) {
                            ImageContent imageContent = new ImageContent();
                            imageContent.setImageUrl(mediaEntity.mediaUrl);
                            socialPost.addImage(imageContent);
                        }
                    }
                    socialPosts.add(socialPost);
                }
                // The posts are saved even if the fragment has left its activity. The adapter is
                // touched only while the fragment is attached and the list has an adapter, and its
                // contents are then replaced, not appended.
                updateSocialNetwork(socialPosts);
                if (getActivity() != null && isAdded() && listView.getAdapter() != null) {
                    TwitterFeedListAdapter adapter = (TwitterFeedListAdapter) listView.getAdapter();
                    adapter.tweets.clear();
                    adapter.tweets.addAll(socialPosts);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void failure(TwitterException exception) {

        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The local root is the inflated view returned to the framework; the field of the same
        // name is the FrameLayout inside it, whose background color marks the current network.
        View root = inflater.inflate(R.layout.fragment_feed_list, container, false);
        this.listView = (ListView) root.findViewById(R.id.list_view);
        this.root = (FrameLayout) root.findViewById(R.id.root);
        shareButton = (ShareButton) root.findViewById(R.id.fb_share_button);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The paging listener is attached once the view exists, since listView is null before
        // onCreateView has run.
        listView.setOnScrollListener(listViewScrollListener);
    }

    @Override
    public String getTitle() {
        // Returns the title text last built by onSocialNetworkChange.
        return title;
    }

    @Override
    public void loadFragmentContent(SocialType socialType, ProfileTable friend, ProfileTable myProfile, FriendInfo friendInfo) {
        // Loads only while the data is not yet marked complete, so repeated pager calls after a
        // full load do nothing.
        if (!isDataCompletelyLoaded){
            onSocialNetworkChange(socialType, friend, myProfile, friendInfo);
        }
    }

    @Override
    public void onSocialNetworkChange(SocialType type, ProfileTable friend, ProfileTable myProfile, FriendInfo friendInfo) {
        // The base call runs first, and the code below reads socialNetwork right after it.
        super.onSocialNetworkChange(type, friend, myProfile, friendInfo);
        // These assignments write the static fields, so other instances and pending callbacks also
        // see the new friend, profile and type.
        this.friend = friend;
        this.myProfile = myProfile;
        this.socialType = type;
        // The cache expires 24 hours after the record's timeCreation, which updateSocialNetwork
        // resets on every save. For example, a record saved 25 hours ago expired 1 hour ago, so
        // needUpdate is true, while one saved 3 hours ago that has posts is reused. A null or
        // empty post list always forces a fetch.
        Calendar expiredTime = Calendar.getInstance();
        expiredTime.setTimeInMillis(socialNetwork.getTimeCreation());
        expiredTime.add(Calendar.HOUR, 24);
        boolean needUpdate = socialNetwork.getSocialPost() == null || socialNetwork.getSocialPost().size() == 0 || expiredTime.before(Calendar.getInstance());
        switch (type) {
            case FACEBOOK:
                // Each branch first paints the root with the network's color, then either fetches
                // or refills the adapter from the cached posts.
                root.setBackgroundColor(getResources().getColor(R.color.facebook_1));
                if (needUpdate) {
                    completeData();
                } else {
                    // Cached Facebook posts are copied into a new list before they go into the
                    // adapter. When the list has no adapter yet, facebookFeedAdapter is installed
                    // instead of being filled here.
                    List<SocialPost> socialPosts = new ArrayList<>(socialNetwork.getSocialPost());
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(facebookFeedAdapter);
                    } else {
                        FacebookFeedListAdapter adapter = (FacebookFeedListAdapter) listView.getAdapter();
                        adapter.feed.clear();
                        adapter.feed.addAll(socialPosts);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case TWITTER:
                root.setBackgroundColor(getResources().getColor(R.color.twitter_1));
                if (needUpdate) {
                    getTweets();
                } else {
                    // For Twitter, Instagram, LinkedIn and Tumblr, the cached posts replace the
                    // adapter's contents only if an adapter is already set; otherwise nothing from
                    // the cache is shown.
                    if (listView.getAdapter() != null) {
                        TwitterFeedListAdapter adapter = (TwitterFeedListAdapter) listView.getAdapter();
                        adapter.tweets.clear();
                        adapter.tweets.addAll(socialNetwork.getSocialPost());
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case INSTAGRAM:
                root.setBackgroundColor(getResources().getColor(R.color.instagram_1));
                if (needUpdate) {
                    retrieveInstagram(friend);
                } else {
                    if (listView.getAdapter() != null) {
                        InstagramFeedAdapter adapter = (InstagramFeedAdapter) listView.getAdapter();
                        adapter.medias.clear();
                        adapter.medias.addAll(socialNetwork.getSocialPost());
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case LINKEDIN:
                root.setBackgroundColor(getResources().getColor(R.color.linkedin_1));
                if (needUpdate) {
                    retrieveLinkedIn(friend);
                } else {
                    if (listView.getAdapter() != null) {
                        LinkedInFeedAdapter adapter = (LinkedInFeedAdapter) listView.getAdapter();
                        adapter.updateList.clear();
                        adapter.updateList.addAll(socialNetwork.getSocialPost());
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case TUMBLR:
                root.setBackgroundColor(getResources().getColor(R.color.tumblr_1));
                if (needUpdate) {
                    retrieveTumbler(friend);
                } else {
                    if (listView.getAdapter() != null) {
                        TumblerFeedAdapter adapter = (TumblerFeedAdapter) listView.getAdapter();
                        adapter.posts.clear();
                        adapter.posts.addAll(socialNetwork.getSocialPost());
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
        // The title joins the friend's first name, a possessive, the localized feed string and the
        // network's enum name; invalidateTitle then makes the new text appear.
        title = friend.getFirstName() + "'s " + getString(R.string.feed) + " " + type.name();
        invalidateTitle();
    }

    public void retrieveLinkedIn(ProfileTable friend) {
    }

    public void retrieveInstagram(final ProfileTable friend) {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
        // thread, so all network and database work stays off the main thread.
        instagramTask = new AsyncTask<String, Object, List<Media>>() {

            protected void onPreExecute() {
                super.onPreExecute();
                ProgressTimer.showProgressTimer(getActivity());
            }

            @Override
            protected List<Media> doInBackground(String... strings) {
                List<Media> medias = null;
                try {
                    // A cancelled task skips the whole fetch and returns null.
                    if (!isCancelled()) {
                        // Old cached posts are deleted one by one before the new fetch; a failed
                        // delete is logged and the loop continues. The in-memory list is cleared
                        // after the loop.
                        if (socialNetwork.getSocialPost().size() > 0) {
                            for (SocialPost socialPost : socialNetwork.getSocialPost()) {
                                try {
                                    DatabaseManager.getInstance().getHelper().getSocialPostDAO().delete(socialPost);
                                } catch (SQLException e) {
                                    Log.e(FeedListFragment.class.getName(), "remove cache", e);
                                }
                            }
                            socialNetwork.getSocialPost().clear();
                        }
                        // The signed-in user is fetched first and kept in the static selfUser,
                        // which onPostExecute needs for its like check; then the friend's recent
                        // media is loaded by Instagram ID.
                        selfUser = BaseApplication.instagram.getUsersEndpoint().getSelf();
                        medias = BaseApplication.instagram.getUsersEndpoint().getRecent(friend.getInstagramID()).getMediaList();
                    }
                } catch (RetrofitError error) {
                    Log.e(FeedListFragment.class.getCanonicalName(), "retrieve instagram feed", error);
                }
                return medias;
            }

            @Override
            protected void onPostExecute(List<Media> medias) {
                super.onPostExecute(medias);
                // Nothing in this step runs for a task that was cancelled.
                if (!isCancelled()) {
                    if (getActivity() != null && isAdded() && medias != null) {
                        List<SocialPost> socialPosts = new ArrayList<>();
                        for (Media data : medias) {
                            SocialPost socialPost = new SocialPost();
                            // Only the type string video maps to VIDEO; every other media type is
                            // treated as an image.
                            if (data.getType().equals("video")) {
                                socialPost.setPostType(SocialPost.PostType.VIDEO);
                            } else {
                                socialPost.setPostType(SocialPost.PostType.IMAGE);
                            }
                            // The simple post ID holds the author's ID, and the media ID becomes
                            // the post ID as text.
                            socialPost.setSimplePostID(data.getUser().getId());
                            socialPost.setPostID(String.valueOf(data.getId()));
                            if (data.getCaption() != null) {
                                socialPost.setTitle(data.getCaption().getText());
                            }
                            socialPost.setCreationDate(System.currentTimeMillis());
                            socialPost.setAvatar(data.getUser().getProfilePicture());
                            socialPost.setUserID(String.valueOf(data.getUser().getId()));
                            socialPost.setSocialNetwork(socialNetwork);
                            socialPost.setPostCreationDate(String.valueOf(data.getCreatedTime()));
                            socialPost.setUserName(data.getUser().getUsername());
                            // The user's own profile picture, taken from selfUser, is stored with
                            // each post, so selfUser must already have been set in doInBackground.
                            socialPost.setMyProfileData(selfUser.getProfilePicture());
                            // The video URL is read from Media's declared videos field through
                            // reflection. If that lookup fails, the error is logged and the post
                            // stays a video without VideoContent.
                            if (socialPost.getPostType() == SocialPost.PostType.VIDEO) {
                                try {
                                    Field field = Media.class.getDeclaredField("videos");
                                    field.setAccessible(true);
                                    Videos videos = (Videos) field.get(data);
                                    String videoUrl = videos.getStandardResolution().getUrl();
                                    VideoContent videoContent = new VideoContent();
                                    videoContent.setVideoUrl(videoUrl);
                                    socialPost.setVideoContent(videoContent);
                                } catch (Exception e) {
                                    Log.e(InstagramFeedAdapter.class.getName(), "get video field", e);
                                }
                            }
                            // Every Instagram post gets its standard-resolution image, videos
                            // included, so the list always has a picture to show.
                            ImageContent imageContent = new ImageContent();
                            imageContent.setImageUrl(data.getImages().getStandardResolution().getUrl());
                            socialPost.addImage(imageContent);
                            // Likers and comments are copied in; if selfUser's ID appears among
                            // the likers, like permission is turned off.
                            for (com.getinch.retrogram.model.User user : data.getLikes().getUsers()) {
                                LikeEntity likeEntity = new LikeEntity();
                                likeEntity.setLikerName(user.getUsername());
                                if (user.getId().equals(selfUser.getId())) {
                                    socialPost.setIsHasLikePermission(false);
                                }
                                socialPost.addLike(likeEntity);
                            }
                            for (Comment comment : data.getComments().getComments()) {
                                CommentEntity commentEntity = new CommentEntity();
                                commentEntity.setText(comment.getText());
                                commentEntity.setName(comment.getFrom().getUsername());
                                socialPost.addComment(commentEntity);
                            }
                            socialPosts.add(socialPost);
                        }
                        updateSocialNetwork(socialPosts);
                        // The new posts replace the adapter's contents only when the list already
                        // has an adapter; they are saved either way.
                        if (FeedListFragment.this.listView.getAdapter() != null) {
                            InstagramFeedAdapter adapter = (InstagramFeedAdapter) FeedListFragment.this.listView.getAdapter();
                            adapter.medias.clear();
                            adapter.medias.addAll(socialPosts);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    ProgressTimer.closeProgressTimer();
                }
            }

        };
        // From Honeycomb on, execute runs AsyncTasks one at a time, so the task is put on the
        // shared thread pool instead and does not wait behind other tasks; older platforms use
        // execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            instagramTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, friend.getTumblrID());
        } else {
            instagramTask.execute(friend.getTumblrID());
        }
    }

    public void retrieveTumbler(final ProfileTable friend) {
        tumblerTask = new AsyncTask<String, Object, List<Post>>() {
            // The avatar is fetched in doInBackground and kept here so onPostExecute can give it
            // to every post.
            private String avatar;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ProgressTimer.showProgressTimer(getActivity());
            }

            @Override
            protected List<Post> doInBackground(String... strings) {
                List<Post> posts = null;
                // Tumblr credentials come from shared preferences. Without a valid session no
                // request is made and the task returns null, so nothing is mapped.
                SocialTokenData socialTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "tumblr");
                if (socialTokenData.isSessionDataValid()) {
                    // The token is set on the shared Jumblr client, which the scroll listener's
                    // later page requests use as well.
                    BaseApplication.jumblrClient.setToken(socialTokenData.getAuthToken(), socialTokenData.getAuthSecret());
                    if (!isCancelled()) {
                        if (socialNetwork.getSocialPost().size() > 0) {
                            for (SocialPost socialPost : socialNetwork.getSocialPost()) {
                                try {
                                    DatabaseManager.getInstance().getHelper().getSocialPostDAO().delete(socialPost);
                                } catch (SQLException e) {
                                    Log.e(FeedListFragment.class.getName(), "remove cache", e);
                                }
                            }
                            socialNetwork.getSocialPost().clear();
                        }
                        avatar = BaseApplication.jumblrClient.blogAvatar(strings[0]);
                        Map<String, Object> requestParams = new HashMap<>();
                        requestParams.put("notes_info", true);
                        requestParams.put("limit", 10);
                        // The first page starts at offset 0, and the next-page value is set to 1
                        // before the request so the scroll listener continues from there.
                        requestParams.put("offset", 0);
                        socialNetwork.setNextPageInfo("1");
                        posts = BaseApplication.jumblrClient.blogPosts(strings[0], requestParams);
                    }

                }
                return posts;
            }

            @Override
            protected void onPostExecute(List<Post> posts) {
                super.onPostExecute(posts);
                if ((getActivity() != null && isAdded()) || !isCancelled()) {
                    // A null result, such as from an invalid session or a cancelled task, skips
                    // the mapping, but the indicator is still closed at the end.
                    if (posts != null) {
                        List<SocialPost> socialPosts = new ArrayList<>();
                        // The mapping matches the Tumblr paging code in the scroll listener: audio
                        // posts are dropped, like notes become likes and each post type fills its
                        // own content object.
                        for (Post post : posts) {
                            if (!post.getType().equals("audio")) {

                                SocialPost socialPost = new SocialPost();
                                socialPost.setPostType(SocialPost.PostType.valueOff(post.getType()));
                                socialPost.setUserName(post.getBlogName());
                                socialPost.setAvatar(avatar);
                                if (post.getNotes() != null) {
                                    for (Note note : post.getNotes()) {
                                        if (note.getType().equals("like")) {
                                            LikeEntity likeEntity = new LikeEntity();
                                            likeEntity.setLikerName(note.getBlogName());
                                            socialPost.addLike(likeEntity);
                                        }
                                    }
                                }
                                socialPost.setSimplePostID(String.valueOf(post.getId()));
                                socialPost.setPostID(post.getReblogKey());
                                socialPost.setIsHasLikePermission(!post.isLiked());
                                socialPost.setPostCreationDate(post.getDateGMT());
                                switch (socialPost.getPostType()) {
                                    case VIDEO:
                                        VideoPost videoPost = (VideoPost) post;
                                        VideoContent videoContent = new VideoContent();
                                        videoContent.setVideoUrl(videoPost.getPermalinkUrl());
                                        videoContent.setThumb(videoPost.getThumbnailUrl());
                                        socialPost.setVideoContent(videoContent);

                                        break;
                                    case CHAT:
                                        ChatPost chatPost = (ChatPost) post;
                                        ChatContent chatContent = new ChatContent();
                                        chatContent.setContent(chatPost.getBody());
                                        socialPost.setChatContent(chatContent);
                                        break;
                                    case LINK:
                                        LinkPost linkPost = (LinkPost) post;
                                        LinkContent linkContent = new LinkContent();
                                        linkContent.setLinkDescription(linkPost.getDescription());
                                        linkContent.setUrl(linkPost.getLinkUrl());
                                        linkContent.setLinkTitle(linkPost.getTitle());
                                        socialPost.setLinkContent(linkContent);
                                        break;
                                    case QUOTE:
                                        QuotePost quotePost = (QuotePost) post;
                                        QuoteContent quoteContent = new QuoteContent();
                                        quoteContent.setQuoteText(quotePost.getText());
                                        socialPost.setQuoteContent(quoteContent);
                                        break;
                                    case IMAGE:
                                        PhotoPost photoPost = (PhotoPost) post;
                                        for (Photo photo : photoPost.getPhotos()) {
                                            ImageContent imageContent = new ImageContent();
                                            imageContent.setImageUrl(photo.getOriginalSize().getUrl());
                                            imageContent.setCaption(photoPost.getCaption());
                                            socialPost.addImage(imageContent);
                                        }
                                        break;
                                    case TEXT:
                                        TextPost textPost = (TextPost) post;
                                        TextContent textContent = new TextContent();
                                        textContent.setContent(textPost.getBody());
                                        socialPost.setTextContent(textContent);
                                        break;
                                }
                                socialPosts.add(socialPost);
                            }
                        }
                        // Unlike a later page, the first page replaces the adapter's contents
                        // instead of being appended.
                        updateSocialNetwork(socialPosts);
                        if (listView.getAdapter() != null) {
                            TumblerFeedAdapter adapter = ((TumblerFeedAdapter) listView.getAdapter());
                            adapter.posts.clear();
                            adapter.posts.addAll(socialPosts);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                ProgressTimer.closeProgressTimer();
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tumblerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, friend.getTumblrID());
        } else {
            tumblerTask.execute(friend.getTumblrID());
        }
    }

    public void completeData() {
        // The friend's Facebook token is used for the request; when there is no token, the method
        // only shows a toast naming the friend and loads nothing.
        final String facebookToken = FeedListFragment.friend.getProviderToken("facebook");
        // onFinish is called from the feed callback's thread and moves its work onto the UI
        // thread. There it closes the indicator through listView.post and passes the posts to
        // updateSocialNetwork to be saved.
        final FaceBookPostsListener postsListener = new FaceBookPostsListener() {

            public void onFinish(final List<SocialPost> list) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            FeedListFragment.this.listView.post(new Runnable() {
                                public void run() {
                                    ProgressTimer.closeProgressTimer();
                                }
                            });
                            FeedListFragment.this.updateSocialNetwork(list);
                        }
                    });
                }
            }
        };
        if (!TextUtils.isEmpty(facebookToken)) {
            ProgressTimer.showProgressTimer(getActivity());
            new Thread(new Runnable() {
                public void run() {
                    // getFeed is called from a new thread, and its callback builds the posts
                    // there. A null model or null data gives an empty list, which is still passed
                    // on to onFinish.
                    FaceBookHelper.getFeed(facebookToken, FeedListFragment.friend.getFacebookID(), new FaceBookHelper.FaceBookPostCallBack() {
                        public void onReceiveResult(FaceBookHelper.RootPostParseModel rootPostParseModel) {
                            List<SocialPost> socialPosts = new ArrayList<>();
                            if (!(rootPostParseModel == null || rootPostParseModel.data == null)) {
                                for (FaceBookHelper.RootPostParseModel.FacebookPost facebookPost : rootPostParseModel.data) {
                                    SocialPost socialPost = new SocialPost();
                                    socialPost.setPostType(SocialPost.PostType.valueOff(facebookPost.type));
                                    // The same post ID fills both the simple and the full post ID,
                                    // and comment and like permission both start as true.
                                    String id = facebookPost.id;
                                    socialPost.setSimplePostID(id);
                                    socialPost.setPostID(id);
                                    socialPost.setTitle(facebookPost.name);
                                    socialPost.setCreationDate(System.currentTimeMillis());
                                    socialPost.setPostStory(facebookPost.story);
                                    socialPost.setIsHasCommentPermission(true);
                                    socialPost.setIsHasLikePermission(true);
                                    socialPost.setDescription(facebookPost.description);
                                    socialPost.setPicture(facebookPost.picture);
                                    socialPost.setObjectId(facebookPost.object_id);
                                    socialPost.setName(facebookPost.name);
                                    socialPost.setLink(facebookPost.link);
                                    socialPost.setMessage(facebookPost.message);
                                    socialPost.setSource(facebookPost.source);
                                    // The author, the likes, the comments and each comment's
                                    // author are checked for null, so a post with missing parts is
                                    // still mapped.
                                    if (facebookPost.from != null) {
                                        socialPost.setUserID(facebookPost.from.id);
                                        socialPost.setUserName(facebookPost.from.name);
                                    }
                                    socialPost.setSocialNetwork(socialNetwork);
                                    socialPost.setPostCreationDate(facebookPost.created_time);
                                    socialPost.setMyProfileData(FeedListFragment.myProfile.getFacebookID());
                                    // A like from the signed-in user's Facebook ID turns like
                                    // permission off.
                                    if (!(facebookPost.likes == null || facebookPost.likes.data == null)) {
                                        for (FaceBookHelper.RootPostParseModel.FacebookPost.Likes.LikesModel likesModel : facebookPost.likes.data) {
                                            if (likesModel.id.equals(FeedListFragment.myProfile.getFacebookID())) {
                                                socialPost.setIsHasLikePermission(false);
                                            }
                                            LikeEntity likeEntity = new LikeEntity();
                                            likeEntity.setLikerName(likesModel.name);
                                            socialPost.addLike(likeEntity);
                                        }
                                    }
                                    if (!(facebookPost.comments == null || facebookPost.comments.data == null)) {
                                        for (FaceBookHelper.RootPostParseModel.FacebookPost.Comments.CommentModel commentModel : facebookPost.comments.data) {
                                            CommentEntity commentEntity = new CommentEntity();
                                            if (commentModel.from != null) {
                                                commentEntity.setName(commentModel.from.name);
                                            }
                                            commentEntity.setText(commentModel.message);
                                            socialPost.addComment(commentEntity);
                                        }
                                    }
                                    // Every Facebook post gets an image from its picture URL,
                                    // whether or not one is present. Video posts add their source
                                    // as VideoContent, and link posts add their link as
                                    // LinkContent.
                                    ImageContent imageContent = new ImageContent();
                                    imageContent.setImageUrl(facebookPost.picture);
                                    socialPost.addImage(imageContent);
                                    switch (socialPost.getPostType()) {
                                        case VIDEO:
                                            VideoContent videoContent = new VideoContent();
                                            videoContent.setVideoUrl(facebookPost.source);
                                            socialPost.setVideoContent(videoContent);
                                            break;
                                        case LINK:
                                            LinkContent linkContent = new LinkContent();
                                            linkContent.setUrl(facebookPost.link);
                                            socialPost.setLinkContent(linkContent);
                                            break;
                                    }
                                    socialPosts.add(socialPost);
                                }
                            }
                            postsListener.onFinish(socialPosts);
                        }
                    });
                }
            }).start();
            return;
        }
        BaseApplication.showToast(getString(R.string.there_are_no_valid_token_for)  + " " + FeedListFragment.friend.getFullName() + " " + getString(R.string.at_facebook));
    }

    /**
     * Adds each post to socialNetwork and saves the whole record on a new thread, so callers on
     * the UI thread are not blocked. timeCreation is reset to now on every save, even for an empty
     * collection, which restarts the 24-hour window checked in onSocialNetworkChange. A database
     * error is only logged, and the posts stay added in memory.
     */
    protected void updateSocialNetwork(final Collection<SocialPost> socialPosts) {
        new Thread(new Runnable() {
            public void run() {
                for (SocialPost socialPost : socialPosts) {
                    socialNetwork.addSocialPost(socialPost);
                }
                try {
                    socialNetwork.setTimeCreation(System.currentTimeMillis());
                    DatabaseManager.getInstance().getHelper().getSocialNetworkDAO().createOrUpdate(socialNetwork);
                } catch (SQLException e) {
                    Log.e(FeedListFragment.class.getName(), "update social", e);
                }
            }
        }).start();
    }

    /**
     * Handles results from screens opened from the list. Two request codes reload a network from a
     * fresh memory cache, and several result codes replay a click or like on the row at the
     * returned position, which defaults to 0. The replayed listeners get a null view, so they must
     * not use their view argument.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialPost media;
        // A Facebook reload needs the need_update extra to be true. The memory cache entry is
        // dropped first so processMemoryCache builds a fresh record, whose posts then replace the
        // adapter's contents.
        if (requestCode == 20202 && data != null && data.getBooleanExtra("need_update", false)) {
            memoryCache.remove(SocialType.FACEBOOK);
            socialNetwork = processMemoryCache(SocialType.FACEBOOK, friend);
            List<SocialPost> socialPosts = new ArrayList<>(socialNetwork.getSocialPost());
            FacebookFeedListAdapter adapter = ((FacebookFeedListAdapter) listView.getAdapter());
            adapter.feed.clear();
            adapter.feed.addAll(socialPosts);
            adapter.notifyDataSetChanged();
        } else if (requestCode != 30303){
            // For Instagram, only the presence of the need_update extra matters, not its value.
            if (requestCode == 40404 && data != null && data.hasExtra("need_update")) {
                memoryCache.remove(SocialType.INSTAGRAM);
                socialNetwork = processMemoryCache(SocialType.INSTAGRAM, friend);
                List<SocialPost> socialPosts = new ArrayList<>(socialNetwork.getSocialPost());
                InstagramFeedAdapter adapter = ((InstagramFeedAdapter) listView.getAdapter());
                adapter.medias.clear();
                adapter.medias.addAll(socialPosts);
                adapter.notifyDataSetChanged();
            } else if (resultCode == 50505) {
                memoryCache.remove(SocialType.LINKEDIN);
                socialNetwork = processMemoryCache(SocialType.LINKEDIN, friend);
                List<SocialPost> socialPosts = new ArrayList<>(socialNetwork.getSocialPost());
                LinkedInFeedAdapter adapter = ((LinkedInFeedAdapter) listView.getAdapter());
                adapter.updateList.clear();
                adapter.updateList.addAll(socialPosts);
                adapter.notifyDataSetChanged();
            } else if (resultCode == 60606 && data != null) {
                // The row at the returned position is clicked again through the adapter's click
                // listener.
                int pos = data.getIntExtra("position", 0);
                SocialPost fData = facebookFeedAdapter.getItem(pos);
                facebookFeedAdapter.getOnClickListener(fData, pos).onClick(null);
            } else if (resultCode == 63 && data != null) {
                int pos = data.getIntExtra("position", 0);
                InstagramFeedAdapter adapter = ((InstagramFeedAdapter) listView.getAdapter());
                media = adapter.medias.get(pos);
                adapter.getLikeListener(media).onClick(null);
            } else if (resultCode == 11111 && data != null) {
                int pos = data.getIntExtra("position", 0);
                LinkedInFeedAdapter adapter = ((LinkedInFeedAdapter) listView.getAdapter());
                media = adapter.updateList.get(pos);
                adapter.getLikeListener(media).onClick(null);
            } else if (resultCode == 22222 && data != null) {
                int pos = data.getIntExtra("position", 0);
                TumblerFeedAdapter adapter = ((TumblerFeedAdapter) listView.getAdapter());
                media = adapter.getItem(pos);
                adapter.getLikeListener(media).onClick(null);
            }
        }
    }

    /**
     * Cancelling with interrupt makes isCancelled true, so the Instagram and Tumblr tasks skip
     * their remaining work.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (instagramTask != null) {
            instagramTask.cancel(true);
        }
        if (tumblerTask != null) {
            tumblerTask.cancel(true);
        }
    }

    /**
     * Closes any progress indicator that is showing and clears the deferred-show flag.
     */
    private void dissmissDialogIndicator(){
        ProgressTimer.closeProgressTimer();
        isMustShowIndicator = false;
    }

    /**
     * Always closes first, so only one indicator is up. A visible fragment shows it at once; one
     * that has a view but is not visible yet shows it when the view's message queue reaches the
     * posted runnable; one without a view leaves it to onResume.
     */
    private void showDialogIndicator(){
        dissmissDialogIndicator();
        try{
            if (isVisible()) {
                ProgressTimer.showProgressTimer(getActivity());
                isMustShowIndicator = false;
            } else {
                if (getView() != null) {
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressTimer.showProgressTimer(getActivity());
                        }
                    });
                } else{
                    isMustShowIndicator = true;
                }
            }
        } catch (Exception ex){
            isMustShowIndicator = true;
            Log.e(FeedListFragment.class.getSimpleName(), "Exception ", ex);
        }
    }
    /**
     * Called through DialogCallBack when the Twitter request starts.
     */
    @Override
    public void onStartDataLoading() {
        showDialogIndicator();
    }

    /**
     * Called when the Twitter request ends; the success flag is not read, so success and failure
     * are treated alike.
     */
    @Override
    public void onFinishDataLoading(boolean success) {
        dissmissDialogIndicator();
        isDataLoaded = true;
    }

    /**
     * Clears the cached Twitter posts off the UI thread, then asks TwitterManager for the friend's
     * timeline, with feedCallback receiving the tweets and this fragment receiving the loading
     * events.
     */
    public void getTweets(){
        //removing old tweet posts.
        AsyncTask<Object,Object,Object> asyncTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                // Each cached post is deleted from the database on the worker thread, and a failed
                // delete is logged without stopping the loop.
                if (socialNetwork.getSocialPost().size() > 0) {
                    for (SocialPost socialPost : socialNetwork.getSocialPost()) {
                        try {
                            DatabaseManager.getInstance().getHelper().getSocialPostDAO().delete(socialPost);
                        } catch (SQLException e) {
                            Log.e(FeedListFragment.class.getName(), "remove cache", e);
                        }
                    }
                    socialNetwork.getSocialPost().clear();
                }
                return null;

            }

            @Override
            protected void onPreExecute() {
                // The indicator is shown and isDataLoaded cleared on the UI thread before the
                // deletion starts, so onResume can still show a deferred indicator while the load
                // runs.
                showDialogIndicator();
                isDataLoaded = false;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (BaseApplication.getTwitterSession() != null) {
                    // The Twitter ID is parsed with Long.valueOf, so it must be a numeric string.
                    // This step runs on the UI thread only after the cached posts have been
                    // deleted, so the timeline request does not overlap the deletion.
                    TwitterManager.getUserTimeLines(BaseApplication.getTwitterSession(), Long.valueOf(friend.getTwitterID()), feedCallback, FeedListFragment.this);
                } else {
                    Toast.makeText(BaseApplication.instance, "Session not instantiated", Toast.LENGTH_LONG).show();
                }
            }
        };
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else{
            asyncTask.execute();
        }
    }

    /**
     * If the indicator was requested while the fragment had no view, it is shown now, provided the
     * Twitter load has not finished yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isMustShowIndicator && !isDataLoaded){
            isMustShowIndicator = false;
            showDialogIndicator();
        }
    }

    /**
     * Callback used by completeData to hand the mapped Facebook posts back.
     */
    private interface FaceBookPostsListener {
        void onFinish(List<SocialPost> list);
    }
}
