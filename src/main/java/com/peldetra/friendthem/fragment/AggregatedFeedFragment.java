/*
 * Fragment that shows a combined feed of a friend's recent Facebook, Twitter and Tumblr posts and
 * gathers the friend's relationship data with the current user. On first creation, checkConnection
 * loads the current user's profile from the local database, or from the server if it is missing.
 * updateData then saves that profile, starts the relationship lookups and starts one asynchronous
 * fetch per network the friend is connected to. Each fetch turns its results into SocialPost
 * objects, stores them in the static memoryCache and a per-network list, and bumps a completion
 * counter. When the counter reaches the number of networks, a short interleaved list is built and
 * handed to AggregatedAdapter on the main thread. The relationship lookups run alongside (Facebook
 * friendship and mutual friends, Twitter follow, Tumblr following, Instagram status) and end by
 * saving a FriendInfo. The static fields memoryCache, myProfile and friend are shared by all of
 * these callbacks.
 */
package com.peldetra.friendthem.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.widget.ShareButton;
import com.getinch.retrogram.model.Relationship;
import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.adapter.AggregatedAdapter;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.dao.ProfileDAO;
import com.peldetra.friendthem.database.entity.ChatContent;
import com.peldetra.friendthem.database.entity.CommentEntity;
import com.peldetra.friendthem.database.entity.FriendInfo;
import com.peldetra.friendthem.database.entity.ImageContent;
import com.peldetra.friendthem.database.entity.LikeEntity;
import com.peldetra.friendthem.database.entity.LinkContent;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.database.entity.QuoteContent;
import com.peldetra.friendthem.database.entity.SocialNetwork;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.database.entity.TextContent;
import com.peldetra.friendthem.database.entity.VideoContent;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment.SocialType;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.interfaces.TwitterCallBack;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.TumblrOperationsManager;
import com.peldetra.friendthem.manager.TwitterManager;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.FacebookFriend;
import com.peldetra.friendthem.rest.entities.ProfileResponse;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.types.Blog;
import com.tumblr.jumblr.types.ChatPost;
import com.tumblr.jumblr.types.LinkPost;
import com.tumblr.jumblr.types.Note;
import com.tumblr.jumblr.types.Photo;
import com.tumblr.jumblr.types.PhotoPost;
import com.tumblr.jumblr.types.Post;
import com.tumblr.jumblr.types.QuotePost;
import com.tumblr.jumblr.types.TextPost;
import com.tumblr.jumblr.types.VideoPost;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Tweet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import retrofit.RetrofitError;

public class AggregatedFeedFragment extends BaseActionBarFragment {

    private final static String TAG = AggregatedFeedFragment.class.getName();

    /**
     * One SocialNetwork per network type, created lazily by processMemoryCache and emptied only by
     * clearData. Because it is static, it outlives this fragment instance and is keyed by type
     * alone, not by friend.
     */
    public static volatile HashMap<SocialType, SocialNetwork> memoryCache = new HashMap<SocialType, SocialNetwork>();

    /**
     * Networks the friend is connected to, appended by checkAvailableSocials in the fixed order
     * Facebook, Twitter, Tumblr. Its size is the completion target and picks the layout in
     * createGeneralPostsList.
     */
    private List<SocialType> availableSocials = new ArrayList<SocialType>();

    private RecyclerView mRecyclerView = null;
    private volatile int fetchedSocials = 0;
    /**
     * True when the view is built with no RecyclerView left over from an earlier view, meaning a
     * first load. False when the fragment returns from the back stack, in which case the
     * per-network lists are reused without refetching.
     */
    private boolean isMustRecreate = true;
    /**
     * Number of network fetches that have reported back, whether they succeeded or failed.
     * Compared with availableSocials.size() and reset only by clearData.
     */
    private int completedSocialPosts = 0;
    /**
     * Per-network results filled by updateSocialNetwork with addAll, so they grow until clearData
     * empties them.
     */
    private List<SocialPost> facebookPosts = new ArrayList<SocialPost>();
    private List<SocialPost> twitterPosts = new ArrayList<SocialPost>();
    private List<SocialPost> tumblrPosts = new ArrayList<SocialPost>();
    /**
     * Merged list given to the adapter; cleared and rebuilt on every createGeneralPostsList call.
     */
    private List<SocialPost> generalPosts = new ArrayList<SocialPost>();
    private AggregatedAdapter adapter;
    /**
     * Current user's profile, set by checkConnection before any feed or relationship work starts;
     * its Facebook id is read when building posts.
     */
    public static ProfileTable myProfile;
    /**
     * Friend whose feed is shown, taken from the fragment arguments in onCreate.
     */
    public static ProfileTable friend;
    /**
     * Assigned in the Tumblr feed task and read later by the relationship task in
     * fetchDataAboutFriend; it stays null until the Tumblr task has picked a client.
     */
    private JumblrClient jumblrClient = null;
    /**
     * Set when the Twitter timeline load reports failure, so createGeneralPostsList drops Twitter
     * before choosing the layout.
     */
    private boolean isMustRemoveTwitter = false;

    /**
     * Relationship data about the friend, created in startFetchData and written to the database at
     * the end of fetchDataAboutFriend.
     */
    protected FriendInfo friendInfo;

    /**
     * Handle of the profile request started in checkConnection when no local profile exists.
     */
    protected RequestHandle requestHandle;

    private RelativeLayout profileButton;
    private LinearLayout emptyStateLayout;
    private TextView userNameTextView;

    /**
     * Facebook share button, looked up in onViewCreated.
     */
    public ShareButton shareButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_aggregated, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry a ProfileTable under "FriendthemContact"; without it friend
        // stays null and initViews fails when it reads the first name.
        friend = (ProfileTable)getArguments().getSerializable("FriendthemContact");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads the header logo in RGB_565, which uses two bytes per pixel and no alpha, and skips
        // the fade-in.
        Picasso.with(BaseApplication.instance)
                .load(R.drawable.logo_header)
                .config(Bitmap.Config.RGB_565)
                .noFade()
                .into((ImageView) view.findViewById(R.id.ivlogo));
        shareButton = (ShareButton)view.findViewById(R.id.fb_share_button);
        // Resets the flag for each new view; only a failed Twitter load in the coming fetch sets
        // it again.
        isMustRemoveTwitter = false;
        // mRecyclerView still points at the old view's list when this instance comes back from the
        // back stack, because onDestroyView does not clear it. That is how a return is told apart
        // from a first load.
        isMustRecreate = mRecyclerView == null;
        initViews(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the back arrow; its click arrives in onBarEvent as LeftButtonClicked.
        baseActivity.setLeftIconResourse(R.drawable.arrow);
        baseActivity.hideRightMenuItems();
    }

    /**
     * Sets up the vertical list, the empty-state views and the bottom button, then either starts a
     * full load or rebuilds the list from data already fetched.
     */
    private void initViews(View view) {
        mRecyclerView = (RecyclerView)view.findViewById(R.id.aggregated_recycler);
        // Item changes may change the list's own size, so RecyclerView must not assume a fixed
        // size.
        mRecyclerView.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        emptyStateLayout = (LinearLayout) view.findViewById(R.id.empty_state_aggregated);
        userNameTextView = (TextView) view.findViewById(R.id.empty_state_user_name);

        TextView buttonTextView = (TextView) view.findViewById(R.id.aggregated_bottom_button_text);
        // The format string takes the friend's first name as its single argument.
        String buttonText = String.format(getString(R.string.aggregated_button_text), friend.getFirstName());
        buttonTextView.setText(buttonText);


        profileButton = (RelativeLayout) view.findViewById(R.id.aggregated_bottom_layout);
        // Opens the friend's details in place of this fragment and adds it to the back stack.
        // Pressing back then recreates this view with isMustRecreate false, and the cached posts
        // are shown again.
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putSerializable("FriendthemContact", friend);
                String detailsFragmentName = FriendDetailsFragment.class.getName();
                FragmentManager manager = getFragmentManager();
                manager.beginTransaction()
                        .replace(R.id.main_activity_container,
                                android.support.v4.app.Fragment.instantiate(BaseApplication.instance, detailsFragmentName, args))
                        .addToBackStack(detailsFragmentName)
                        .commit();
            }
        });

        // First load goes through the profile and the network fetches; a returning view only
        // regroups the per-network lists already held.
        if (isMustRecreate) {
            checkConnection();
        }
        else {
            isMustRemoveTwitter = false;
            createGeneralPostsList();
        }
    }

    /**
     * Appends without clearing, so only clearData empties the list between loads. The append order
     * is what getTwoSocialPosts and showThreeSocials rely on.
     */
    private void checkAvailableSocials() {
        if (friend.isConnectedToFb()) {
            availableSocials.add(SocialType.FACEBOOK);
        }
        if (friend.isConnectedToTw()) {
            availableSocials.add(SocialType.TWITTER);
        }
        if (friend.isConnectedToTb()) {
            availableSocials.add(SocialType.TUMBLR);
        }

        setPostsToRecyclerView();
    }

    /**
     * Posted to the main looper because this can run on a worker thread. On the server-profile
     * path of checkConnection, the whole chain down to setPostsToRecyclerView starts from a
     * background thread.
     */
    private void showEmptyState() {
        Handler postHandler = new Handler(Looper.getMainLooper());
        postHandler.post(new Runnable() {
            @Override
            public void run() {
                profileButton.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                AggregatedFeedFragment.this.emptyStateLayout.setVisibility(View.VISIBLE);
                AggregatedFeedFragment.this.userNameTextView.setText(friend.getFullName());
            }
        });
    }

    /**
     * With no connected networks there is nothing to wait for, so the empty state is shown and the
     * progress indicator closed at once.
     */
    private void setPostsToRecyclerView() {
        if (availableSocials.size() == 0) {
            Log.e(TAG, "availableSocials.size() == 0");
            showEmptyState();
            ProgressTimer.closeProgressTimer();
        }
        else {
            updateSocial();
        }
    }

    /**
     * Starts every fetch without waiting; each one reports back through
     * checkAreAllSocialsCompleted. processMemoryCache makes sure each network has a cache entry,
     * but only Twitter receives it here. Facebook and Tumblr look theirs up again in their own
     * callbacks.
     */
    private void updateSocial() {
        for (SocialType t : availableSocials) {
            SocialNetwork socialNetworkT = processMemoryCache(t);
            switch (t) {
                case FACEBOOK:
                    completeData();
                    break;
                case TWITTER:
                    getTweets(socialNetworkT);
                    break;
                case TUMBLR:
                    retrieveTumbler();
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Each fetch's success and failure paths report here once. Example with two networks: the
     * first report makes the count 1, the second makes it 2, which equals the size, so the list is
     * built. When the fragment is detached the count is not advanced.
     */
    private void checkAreAllSocialsCompleted() {
        if (isAdded()) {
            completedSocialPosts++;
            if (completedSocialPosts == availableSocials.size()) {
                createGeneralPostsList();
            }
        }
    }

    /**
     * Chooses the layout by network count: one network gives up to four posts, two give up to four
     * interleaved, three give up to six interleaved. A count of zero, reachable after Twitter is
     * removed, adds nothing and leads to the empty state.
     */
    private void createGeneralPostsList() {
        generalPosts.clear();

        // Removal happens before counting, so if Twitter failed among two networks, the layout for
        // a single network is used.
        if (this.isMustRemoveTwitter) {
            removeTwitterSocialFromList();
        }

        int loggedSocialsCount = availableSocials.size();

        switch (loggedSocialsCount) {
            case 1:
                showOneSocial();
                break;
            case 2:
                showTwoSocials();
                break;
            case 3:
                showThreeSocials();
                break;

        }

        if (generalPosts.size() == 0) {
            showEmptyState();
        }
        else {

            // Adapter work is posted to the main thread, since this method may be reached from a
            // fetch's worker thread.
            Handler postHandler = new Handler(Looper.getMainLooper());
            postHandler.post(new Runnable() {
                @Override
                public void run() {
                    profileButton.setVisibility(View.VISIBLE);

                    for (SocialPost generalPost : generalPosts) {
                        // Posts shown again after returning from the back stack are flagged for
                        // reload, which first-load posts are not.
                        generalPost.setMustReload(!isMustRecreate);
                    }

                    adapter = new AggregatedAdapter(generalPosts, getActivity(), AggregatedFeedFragment.this);
                    mRecyclerView.setAdapter(adapter);
                }
            });
        }
        // Closes the progress indicator right away, without waiting for the posted adapter update
        // to run.
        ProgressTimer.closeProgressTimer();
    }

    @Override
    public void onPause() {
        // Stops any web view playback in the adapter when the fragment leaves the foreground.
        super.onPause();
        if (adapter != null) {
            adapter.stopWebView();
        }
    }

    /**
     * Takes the only network's posts, first four if there are more than four, otherwise all of
     * them. Example: 10 Tumblr posts gives indices 0 to 3; 3 posts gives all 3.
     */
    private void showOneSocial() {
        SocialType s = availableSocials.get(0);
        switch (s) {
            case FACEBOOK:
                if (facebookPosts.size() > 4) {
                    selectFourPosts(facebookPosts);
                }
                else {
                    generalPosts.addAll(facebookPosts);
                }
                break;
            case TWITTER:
                if (twitterPosts.size() > 4) {
                    selectFourPosts(twitterPosts);
                }
                else {
                    generalPosts.addAll(twitterPosts);
                }
                break;
            case TUMBLR:
                if (tumblrPosts.size() > 4) {
                    selectFourPosts(tumblrPosts);
                }
                else {
                    generalPosts.addAll(tumblrPosts);
                }
                break;
            default:break;
        }
    }

    /**
     * The caller has just checked that posts holds more than four items. Because generalPosts is
     * empty here, add at index i simply appends in order.
     */
    private void selectFourPosts(List<SocialPost> posts) {
        for(int i = 0; i < 4; i++) {
            generalPosts.add(i, posts.get(i));
        }
    }

    /**
     * Alternates one post from each list per round and stops at four. Example: sizes 1 and 5.
     * Round 0 adds A0 and B0 (2), round 1 adds B1 (3), round 2 adds B2 (4) and stops. After one
     * list runs out, each round adds only one post, so the count cannot jump past four and the
     * equality check is enough.
     */
    private void showTwoSocials() {
        List<SocialPost>[] posts = getTwoSocialPosts();
        int maxPosts = 4;
        for(int i = 0; i < maxPosts; i ++) {
            if (posts[0].size() > i) {
                generalPosts.add(posts[0].get(i));
            }
            if (posts[1].size() > i) {
                generalPosts.add(posts[1].get(i));
            }
            if (generalPosts.size() == maxPosts) {
                break;
            }
        }
    }

    /**
     * Expects exactly two entries in availableSocials. The fixed order fills slot 0 with Facebook
     * if present, else Twitter, and slot 1 with the remaining one.
     */
    private List<SocialPost>[] getTwoSocialPosts() {
        List<SocialPost>[] posts = new ArrayList[2];
        if (availableSocials.contains(SocialType.FACEBOOK)) {
            posts[0] = facebookPosts;
            if (availableSocials.contains(SocialType.TWITTER)) {
                posts[1] = twitterPosts;
            }
            else {
                posts[1] = tumblrPosts;
            }
        }
        else {
            posts[0] = twitterPosts;
            posts[1] = tumblrPosts;
        }
        return posts;
    }

    /**
     * Round-robin over the three lists in Facebook, Twitter, Tumblr order, then trims to six.
     * Example: sizes 5, 5 and 1. Round 0 gives 3 posts, round 1 gives 5, round 2 gives 7. subList
     * then removes the seventh (Twitter's third), leaving six.
     */
    private void showThreeSocials() {
        List<SocialPost>[] posts = new List[]{facebookPosts, twitterPosts, tumblrPosts};
        int maxPosts = 6;
        for (int i = 0; i < maxPosts; i++) {
            if (posts[0].size() > i) {
                generalPosts.add(posts[0].get(i));
            }
            if (posts[1].size() > i) {
                generalPosts.add(posts[1].get(i));
            }
            if (posts[2].size() > i) {
                generalPosts.add(posts[2].get(i));
            }
            if (generalPosts.size() >= maxPosts) {
                generalPosts.subList(maxPosts, generalPosts.size()).clear();
                break;
            }
        }
    }

    /*Tumblr Implementation*/

    public void retrieveTumbler() {

        // In the background, picks a Tumblr client and fetches the friend's blog avatar and first
        // page of posts. On the main thread, the posts are turned into SocialPosts. A null result,
        // from no client or a cancelled task, is counted as a finished fetch with an error.
        AsyncTask<String, Object, List<Post>> tumblerTask = new AsyncTask<String, Object, List<Post>>() {

            // Filled in doInBackground and copied onto every post built in onPostExecute.
            private String avatar;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected List<Post> doInBackground(String... params) {
                List<Post> list = null;

                SocialTokenData tumblrSocialData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "tumblr");
                // A valid stored session for the current user means the shared app client is used
                // with those tokens. Otherwise a client for the friend is requested, and null ends
                // the task with no posts.
                if (tumblrSocialData.isSessionDataValid()) {
                    jumblrClient = BaseApplication.jumblrClient;
                    jumblrClient.setToken(tumblrSocialData.getAuthToken(), tumblrSocialData.getAuthSecret());
                }
                else {
                    jumblrClient = TumblrOperationsManager.getFriendJumblrClient(friend);
                    if (jumblrClient == null) {
                        return list;
                    }
                }

                if (!isCancelled()) {

                    SocialNetwork socialNetwork = processMemoryCache(SocialType.TUMBLR);
                    // Empties the cached Tumblr posts so the cache holds only this fetch's result.
                    if (socialNetwork.getSocialPost().size() > 0) {
                        socialNetwork.getSocialPost().clear();
                    }

                    //get user avatar
                    avatar = jumblrClient.blogAvatar(params[0]);

                    Map<String, Object> params2 = new HashMap<String, Object>();
                    // Asks for note details (needed for the like list below) and the ten newest
                    // posts, starting at offset 0.
                    params2.put("notes_info", true);
                    params2.put("limit", 10);
                    params2.put("offset", 0);

                    socialNetwork.setNextPageInfo("" + 1);

                    // params[0] is the friend's Tumblr id, passed at execute time.
                    list = jumblrClient.blogPosts(params[0], params2);

                }

                return list;
            }

            @Override
            protected void onPostExecute(List<Post> posts) {
                super.onPostExecute(posts);

                // Both else branches below still advance the completion count, so a failed Tumblr
                // fetch does not hold up the merged list.
                if (((getActivity() != null && isAdded()) || !isCancelled())) {

                    if (posts != null) {
                        SocialNetwork socialNetwork = processMemoryCache(SocialType.TUMBLR);
                        List<SocialPost> socialPosts = new ArrayList<SocialPost>();
                        for (Post tumblrPost : posts) {
                            // audio posts are skipped
                            if (!tumblrPost.getType().equals("audio")) {

                                SocialPost post = new SocialPost();
                                // valueOff maps the Tumblr type string to a PostType. The switch
                                // below casts to the Jumblr subclass by that type, so the mapping
                                // and the post's real class must agree.
                                post.setPostType(SocialPost.PostType.valueOff(tumblrPost.getType()));
                                post.setUserName(tumblrPost.getBlogName());
                                post.setAvatar(avatar);

                                if (tumblrPost.getNotes() != null) {
                                    for (Note note : tumblrPost.getNotes()) {
                                        // Only notes of type "like" become LikeEntity entries;
                                        // reblogs and other notes are ignored.
                                        if(note.getType().equals("like")) {
                                            LikeEntity likeEntity= new LikeEntity();
                                            likeEntity.setLikerName(note.getBlogName());
                                            post.setLike(likeEntity);
                                        }
                                    }
                                }

                                // The numeric post id goes to the simple id, while the post id
                                // carries the reblog key.
                                post.setSimplePostID(String.valueOf(tumblrPost.getId()));

                                post.setPostID(tumblrPost.getReblogKey());
                                // A post the current account has already liked gets no like
                                // permission.
                                post.setIsHasLikePermission(!tumblrPost.isLiked());
                                post.setPostCreationDate(tumblrPost.getDateGMT());

                                // Types without a case here get no extra content object.
                                switch (post.getPostType()) {
                                    case VIDEO:{
                                        VideoPost vp = (VideoPost) tumblrPost;
                                        VideoContent content = new VideoContent();
                                        content.setVideoUrl(vp.getPermalinkUrl());
                                        content.setThumb(vp.getThumbnailUrl());
                                        post.setVideo(content);
                                        break;
                                    }
                                    case CHAT:{
                                        ChatPost cp = (ChatPost) tumblrPost;
                                        ChatContent content = new ChatContent();
                                        content.setContent(cp.getBody());
                                        post.setChat(content);
                                        break;
                                    }
                                    case LINK:{
                                        LinkPost lp = (LinkPost) tumblrPost;
                                        LinkContent content = new LinkContent();
                                        content.setLinkDescription(lp.getDescription());
                                        content.setUrl(lp.getLinkUrl());
                                        content.setLinkTitle(lp.getTitle());
                                        post.setLinkCon(content);
                                        break;
                                    }
                                    case QUOTE:{
                                        QuotePost qp = (QuotePost) tumblrPost;
                                        QuoteContent content = new QuoteContent();
                                        content.setQuoteText(qp.getText());
                                        post.setQuote(content);
                                        break;
                                    }
                                    case IMAGE:{
                                        PhotoPost pp = (PhotoPost) tumblrPost;
                                        // setImage is called once per photo, each with the post's
                                        // caption, so a multi-photo post passes several images.
                                        for (Photo photo : pp.getPhotos()) {
                                            ImageContent content = new ImageContent();
                                            content.setImageUrl(photo.getOriginalSize().getUrl());
                                            content.setCaption(pp.getCaption());
                                            post.setImage(content);
                                        }
                                        break;
                                    }
                                    case TEXT:{
                                        TextPost tp = (TextPost) tumblrPost;
                                        TextContent content = new TextContent();
                                        content.setContent(tp.getBody());
                                        post.setText(content);
                                        break;
                                    }
                                }
                                post.setSocialNetwork(socialNetwork);
                                socialPosts.add(post);

                            }
                        }
                        // Completion is counted inside updateSocialNetwork, which is why this
                        // branch does not call checkAreAllSocialsCompleted itself.
                        updateSocialNetwork(socialPosts, socialNetwork);
                        Log.e(TAG, "TUMBLR - completed");
                    }
                    else {
                        Log.e(TAG, "TUMBLR - completed with error");
                        checkAreAllSocialsCompleted();
                    }
                }
                else {
                    Log.e(TAG, "TUMBLR - completed with error");
                    checkAreAllSocialsCompleted();
                }

            }
        };
        // On API 11 and up the task runs on the thread pool, so it does not queue behind other
        // AsyncTasks.
        if (Build.VERSION.SDK_INT>=11)
            tumblerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, friend.getTumblrID());
        else
            tumblerTask.execute(friend.getTumblrID());

    }

    /**
     * Stores the posts in the cache entry with a fresh timestamp, appends them to that network's
     * list and counts the fetch as done. When the fragment is detached nothing is stored and
     * nothing is counted.
     */
    protected void updateSocialNetwork(Collection<SocialPost> posts, SocialNetwork socialNetwork) {
        if (isAdded()) {
            socialNetwork.setSocialPost(posts);
            socialNetwork.setTimeCreation(System.currentTimeMillis());

            SocialType t = socialNetwork.getSocialType();
            switch (t) {
                case FACEBOOK:
                    facebookPosts.addAll(posts);
                    break;
                case TWITTER:
                    twitterPosts.addAll(posts);
                    break;
                case TUMBLR:
                    tumblrPosts.addAll(posts);
                    break;
            }
            checkAreAllSocialsCompleted();
        }
    }

    /*Facebook Implementation*/

    public void completeData() {

        final String facebookToken = friend.getProviderToken("facebook");

        // Receives the converted posts and passes them to updateSocialNetwork under the Facebook
        // cache entry.
        FaceBookPostsListener postsListener = new FaceBookPostsListener() {
            @Override
            public void onFinish(List<SocialPost> posts) {
                Log.e(TAG, "FACEBOOK - completed");
                SocialNetwork socialNetwork = processMemoryCache(SocialType.FACEBOOK);
                updateSocialNetwork(posts, socialNetwork);
            }
        };

        if (!TextUtils.isEmpty(facebookToken)) {
            Thread loadingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    FaceBookHelper.getFeed(facebookToken, friend.getFacebookID(), new FaceBookHelper.FaceBookPostCallBack() {
                        @Override
                        public void onReceiveResult(FaceBookHelper.RootPostParseModel rootPostParseModel) {

                            List<SocialPost> socialPosts = new ArrayList<SocialPost>();
                            // A null model or missing data still ends in onFinish with an empty
                            // list, so the fetch is counted.
                            if (rootPostParseModel != null && rootPostParseModel.data != null) {

                                for (FaceBookHelper.RootPostParseModel.FacebookPost d : rootPostParseModel.data) {
                                    SocialPost fbPost = new SocialPost();
                                    fbPost.setPostType(SocialPost.PostType.valueOff(d.type));
                                    fbPost.setSimplePostID(d.id);
                                    // Facebook posts use the same id for both the simple id and
                                    // the post id.
                                    fbPost.setPostID(d.id);
                                    fbPost.setTitle(d.name);
                                    // The creation date is the local fetch time; the network's own
                                    // timestamp goes to the post creation date below.
                                    fbPost.setCreationDate(System.currentTimeMillis());
                                    fbPost.setPostStory(d.story);
                                    fbPost.setIsHasCommentPermission(true);
                                    fbPost.setIsHasLikePermission(true);

                                    fbPost.setDescription(d.description);
                                    fbPost.setPicture(d.picture);

                                    fbPost.setObjectId(d.object_id);
                                    fbPost.setName(d.name);
                                    fbPost.setLink(d.link);
                                    fbPost.setMessage(d.message);

                                    fbPost.setSource(d.source);

                                    if (d.from != null) {
                                        fbPost.setUserID(d.from.id);
                                        fbPost.setUserName(d.from.name);
                                    }

                                    fbPost.setSocialNetwork(processMemoryCache(SocialType.FACEBOOK));
                                    fbPost.setPostCreationDate(d.created_time);

                                    // myProfile is already set here, because checkConnection
                                    // assigns it before checkAvailableSocials starts any fetch.
                                    fbPost.setMyProfileData(myProfile.getFacebookID());

                                    //like
                                    if (d.likes != null && d.likes.data != null) {
                                        for (FaceBookHelper.RootPostParseModel.FacebookPost.Likes.LikesModel f : d.likes.data) {
                                            // If the current user is among the likers, the post
                                            // loses its like permission; every liker is still
                                            // added to the like list.
                                            if (f.id.equals(myProfile.getFacebookID())) {
                                                fbPost.setIsHasLikePermission(false);
                                            }

                                            LikeEntity likeEntity = new LikeEntity();
                                            likeEntity.setLikerName(f.name);
                                            fbPost.setLike(likeEntity);
                                        }
                                    }

                                    //comments
                                    if (d.comments != null && d.comments.data != null) {
                                        for (FaceBookHelper.RootPostParseModel.FacebookPost.Comments.CommentModel p : d.comments.data) {
                                            CommentEntity comment = new CommentEntity();
                                            if (p.from != null) {
                                                comment.setName(p.from.name);
                                            }
                                            comment.setText(p.message);
                                            fbPost.setComment(comment);
                                        }
                                    }

                                    // Each Facebook post gets an image content from its picture
                                    // field, which may be null.
                                    ImageContent imageContent = new ImageContent();
                                    imageContent.setImageUrl(d.picture);
                                    fbPost.setImage(imageContent);

                                    // Only VIDEO and LINK posts get extra content, from the source
                                    // and link fields.
                                    switch (fbPost.getPostType()) {
                                        case VIDEO: {
                                            VideoContent content = new VideoContent();
                                            content.setVideoUrl(d.source);
                                            fbPost.setVideo(content);
                                            break;
                                        }
                                        case LINK: {
                                            LinkContent content = new LinkContent();
                                            content.setUrl(d.link);
                                            fbPost.setLinkCon(content);
                                            break;
                                        }
                                    }

                                    socialPosts.add(fbPost);
                                }
                            }
                            postsListener.onFinish(socialPosts);
                        }
                    });
                }
            });
            loadingThread.start();
        }
        else {
            // The toast text is two resource strings placed around the friend's full name.
            BaseApplication.showToast(getString(R.string.twitter_errors_17) + " " + friend.getFullName() + " " + getString(R.string.twitter_p_1));
            Log.e(TAG, "FACEBOOK - completed with error");
            checkAreAllSocialsCompleted();
        }
    }

    /*Twitter Implementation*/

    public void getTweets(
            final SocialNetwork socialNetwork) {

        AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Object... params) {
                socialNetwork.getSocialPost().clear();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                if (BaseApplication.getTwitterSession() != null) {
                    getFriendTweets(BaseApplication.getTwitterSession());
                }
                else {
                    TwitterManager.getFriendTwitterSession(friend, new TwitterCallBack<TwitterSession, String>() {
                        @Override
                        public void onSuccess(TwitterSession session) {
                            getFriendTweets(session);
                        }

                        @Override
                        public void onFailure(String clazz) {
                            Log.e(TAG, "TWITTER - completed with error");
                            checkAreAllSocialsCompleted();
                        }
                    });

                }
            }
        };
        // On newer API levels the task runs on the thread pool instead of the serial executor.
        if (Build.VERSION.SDK_INT>11)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            asyncTask.execute();
    }

    /**
     * Turns the timeline into SocialPosts and stores them through updateSocialNetwork; a failure
     * only counts the fetch as done.
     */
    private com.twitter.sdk.android.core.Callback<List<Tweet>> feedCallback =
            new com.twitter.sdk.android.core.Callback<List<Tweet>>() {
                @Override
                public void success(Result<List<Tweet>> result) {
                    if (result != null) {
                        SocialNetwork socialNetwork = processMemoryCache(SocialType.TWITTER);
                        List<SocialPost> socialPosts = new ArrayList<SocialPost>();
                        for (Tweet token : result.data) {
                            SocialPost post = new SocialPost();
                            if (token.user != null) {
                                // The simple id holds the author's display name, or the screen
                                // name when the display name is missing.
                                if (token.user.name == null) {
                                    post.setSimplePostID(token.user.screenName);
                                } else {
                                    post.setSimplePostID(token.user.name);
                                }
                                post.setAvatar(token.user.profileImageUrl);
                                post.setUserName(token.user.name);
                                post.setUserID(String.valueOf(token.user.getId()));
                            }
                            post.setPostID(String.valueOf(token.id));
                            post.setTitle(token.text);
                            post.setCreationDate(System.currentTimeMillis());
                            post.setSocialNetwork(socialNetwork);
                            post.setPostCreationDate(token.createdAt);
                            post.setMyProfileData(myProfile.getFacebookID());
                            post.setRetweetCount(token.retweetCount);
                            post.setFavoritesCount(token.favoriteCount);

                            // Tweets with media get one image per media entity; any media whose
                            // expanded URL contains "/video" also has the raw Tweet attached. Only
                            // tweets without media have their first URL checked for YouTube.
                            if (token.entities != null && token.entities.media != null) {
                                for (MediaEntity me : token.entities.media) {
                                    ImageContent content = new ImageContent();
                                    content.setImageUrl(me.mediaUrl);
                                    post.setImage(content);
                                    if (me.expandedUrl != null) {
                                        if (!me.expandedUrl.isEmpty()) {
                                            if (me.expandedUrl.contains("/video")) {
                                                post.setTweet(token);
                                            }
                                        }
                                    }
                                }
                            }
                            else if (token.entities != null && token.entities.urls != null) {
                                if (token.entities.urls.size() > 0) {
                                    String videoUrl = token.entities.urls.get(0).expandedUrl;

                                    if (videoUrl.contains("www.youtube.com") || videoUrl.contains("youtu.be")) {

                                        int index = videoUrl.lastIndexOf("/");
                                        String part = videoUrl.substring(index + 1, videoUrl.length());
                                        String yotubeIdPart;
                                        if (part.contains("v=")) {
                                            yotubeIdPart = part.substring(part.indexOf("v=") + 2, part.length()).split("&")[0];
                                        }
                                        else {
                                            if (part.contains("?")) {
                                                int index2 = part.lastIndexOf("?");
                                                yotubeIdPart = part.substring(0, index2);
                                            }
                                            else {
                                                yotubeIdPart = part;
                                            }
                                        }

                                        VideoContent content = new VideoContent();
                                        content.setVideoUrl(videoUrl);
                                        post.setVideo(content);

                                        ImageContent imageContent = new ImageContent();
                                        // The image content gets the bare video id, not a URL.
                                        imageContent.setImageUrl(yotubeIdPart);
                                        post.setImage(imageContent);
                                    }

                                }
                            }

                            socialPosts.add(post);
                        }
                        Log.e(TAG, "TWITTER - completed");
                        updateSocialNetwork(socialPosts, socialNetwork);
                    }
                }

                @Override
                public void failure(TwitterException exception) {
                    Log.e(TAG, "TWITTER - completed with error: " + exception.getMessage());
                    checkAreAllSocialsCompleted();
                }
            };

    /**
     * The friend's Twitter id must be a numeric string, since Long.valueOf throws otherwise. A
     * load reported as unsuccessful marks Twitter for removal from the layout and counts the fetch
     * as done.
     */
    private void getFriendTweets(TwitterSession session) {
        TwitterManager.getUserTimeLines(session, Long.valueOf(friend.getTwitterID()), feedCallback, new DialogCallBack() {
            @Override
            public void onStartDataLoading() { }
            @Override
            public void onFinishDataLoading(boolean isSuccess) {
                Log.e(TAG, "TWITTER - onFinishDataLoading isSuccess: " + isSuccess);
                if (!isSuccess) {
                    isMustRemoveTwitter = true;
                    checkAreAllSocialsCompleted();
                }
            }
        });
    }

    /**
     * Stops right after the removal, so the loop never steps past a list it has just changed,
     * which would throw ConcurrentModificationException.
     */
    private void removeTwitterSocialFromList() {
        for (SocialType p : availableSocials) {
            if (p == SocialType.TWITTER) {
                availableSocials.remove(p);
                break;
            }
        }
    }

    /**
     * Shows progress, then loads the current user's profile from the local database. With no local
     * profile it fetches one from the server, parses it on a worker thread, marks it as this user
     * and continues with updateData. A failed request offers a dialog whose retry calls this
     * method again and whose cancel pops the back stack.
     */
    public void checkConnection() {
        ProgressTimer.showProgressTimer(getActivity());

        fetchedSocials = 0;

        final ProfileDAO daoProfile = DatabaseManager.getInstance().getHelper().getProfileDAO();

        daoProfile.getUserProfile(new ActionCallBack<ProfileTable>() {
            @Override
            public void onActionFinished(ProfileTable result) {
                if (result == null) {

                    AsyncHttpClient client = AsyncHttp.getDefaultClient(false);
                    RequestParams params = AsyncHttp.getTokenParams();
                    String url = "https://dev.api.example/1/me";
                    // Logs only the URL; the token parameters are not written to the log.
                    PrintLog.v("get + " + url, "token params omitted");
                    requestHandle = client.get(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, final Header[] headers, final byte[] responseBody) {
                            // Parsing runs on a new thread, so updateData and the feed fetches it
                            // starts begin off the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String response = new String(responseBody);
                                    Log.e(TAG, "response: " + response);
                                    ProfileResponse profileResponse = new Gson().fromJson(response, ProfileResponse.class);
                                    ProfileTable p = new ProfileTable();
                                    p.addOldModelProfile(profileResponse.profile);
                                    myProfile = p;
                                    myProfile.setIsThisUser(true);
                                    updateData(daoProfile);
                                }
                            }).start();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // The dialog needs an activity, so it is skipped when the fragment is
                            // detached.
                            if (isAdded()) {
                                AlertDialogBuilder.showNotCompletedRequestDialog(
                                        getActivity(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                checkConnection();
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                getFragmentManager().popBackStack();
                                                ProgressTimer.closeProgressTimer();
                                            }
                                        });
                            }
                        }
                    });
                }
                else {
                    myProfile = result;
                    updateData(daoProfile);
                }
            }
        });

    }

    /**
     * The order matters: startFetchData reads myProfile first, the profile is saved without a
     * callback, and only then do the feed fetches start.
     */
    private void updateData(ProfileDAO daoProfile) {
        startFetchData();
        daoProfile.createOrUpdateProfile(myProfile, null);
        checkAvailableSocials();
    }

    /**
     * Runs only when the profile holds no FriendInfo for this friend, so known friends skip all
     * relationship lookups. With both Facebook ids present, it checks friendship, then mutual
     * friends, then the other networks; otherwise Facebook values are zeroed and it moves straight
     * to the other networks.
     */
    private void startFetchData() {
        friendInfo = myProfile.getCurrentFriendInfo(friend.getProfileID());
        if (friendInfo == null) {
            friendInfo = new FriendInfo(friend.getProfileID());

            final String myFacebookId = myProfile.getFacebookID();
            final String friendFacebookId = friend.getFacebookID();

            if (!TextUtils.isEmpty(myFacebookId) && !TextUtils.isEmpty(friendFacebookId)) {
                FaceBookHelper.IsFriendOnFaceBook(myFacebookId, friendFacebookId, new FaceBookHelper.FriendFaceBookStatus() {
                    @Override
                    public void isFriendsOnFaceBook(boolean isFriends, int countFriends) {
                        friendInfo.setIsFriendOnFacebook(isFriends);
                        getMutualsAndUpdateData(friendFacebookId);
                    }
                });
            }
            else {
                friendInfo.setIsFriendOnFacebook(false);
                friendInfo.setFacebookMutualFriends(0);
                fetchLastData();
            }
        }
    }

    /**
     * Posted to the main looper because fetchDataAboutFriend creates and runs an AsyncTask, and
     * the Facebook callbacks that lead here may arrive on another thread.
     */
    private void fetchLastData() {
        Handler postHandler = new Handler(Looper.getMainLooper());
        postHandler.post(new Runnable() {
            @Override
            public void run() {
                fetchDataAboutFriend();
            }
        });
    }

    /**
     * Checks the Twitter follow state when the friend has an id, a session exists and the user has
     * a Twitter id; otherwise Twitter followers are set to 0. It then starts a background task for
     * Tumblr and Instagram, which ends by saving the profile and FriendInfo.
     */
    private void fetchDataAboutFriend() {
        if (!Strings.isNullOrEmpty(friend.getTwitterID()) && BaseApplication.getTwitterSession() != null && myProfile.getTwitterID() != null) {
            TwitterManager.checkFollowStatus(myProfile.getTwitterID(), friend.getTwitterID(), new com.twitter.sdk.android.core.Callback<Object>() {
                @Override
                public void success(Result<Object> result) {
                    if (result.data != null) {
                        if (result.data instanceof Map) {
                            // Gson parses the untyped response into nested LinkedTreeMaps. The
                            // follow flag is read from relationship, then source, then following,
                            // and each level is checked before descending.
                            LinkedTreeMap<String, Object> objectMap = (LinkedTreeMap<String, Object>) result.data;
                            if (objectMap.size() > 0) {
                                LinkedTreeMap<String, Object> relationS = (LinkedTreeMap<String, Object>) objectMap.get("relationship");
                                if (relationS.size() > 0 && relationS.containsKey("source")) {
                                    LinkedTreeMap<String, Object> sourceTree = (LinkedTreeMap<String, Object>) relationS.get("source");
                                    if (sourceTree.size() > 0 && sourceTree.containsKey("following")) {
                                        Boolean isFollowTwitter = (Boolean) sourceTree.get("following");
                                        if (isFollowTwitter != null) {
                                            friendInfo.setIsFriendOnTwitter(isFollowTwitter);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void failure(TwitterException exception) {
                    friendInfo.setTwitterFollowers(0);
                }
            });
        }
        else {
            friendInfo.setTwitterFollowers(0);
        }

        AsyncTask<Object, Object, Object> getFollowersInfoTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // jumblrClient comes from the Tumblr feed task; if it has not been set, the Tumblr
                // follow check is skipped and followers set to 0.
                if (!Strings.isNullOrEmpty(friend.getTumblrID()) && jumblrClient != null) {
                    List<Blog> blogs = jumblrClient.userFollowing();
                    for(int i = 0; i < blogs.size(); i++) {
                        // Stops at the first followed blog whose name equals the friend's Tumblr
                        // id; with no match the flag is left unchanged.
                        if (blogs.get(i).getName().equals(friend.getTumblrID())) {
                            friendInfo.setIsFriendOnTumblr(true);
                            break;
                        }
                    }
                }
                else {
                    friendInfo.setTumblrFollowers(0);
                }

                if (BaseApplication.instagram != null && !Strings.isNullOrEmpty(friend.getInstagramID())) {
                    Relationship.IncomingStatus iStatus;
                    try {
                        // A RetrofitError counts as no relationship, so the friend is then not
                        // marked as an Instagram friend.
                        iStatus = BaseApplication.instagram.getRelationshipsEndpoint().getRelationship(friend.getInstagramID()).getIncomingStatus();
                    }
                    catch (RetrofitError error) {
                        iStatus = Relationship.IncomingStatus.none;
                    }

                    friendInfo.setIsFriendOnInstagram(iStatus == Relationship.IncomingStatus.followed_by);

                    try {
                        // The follower count is the size of the user list returned in this single
                        // call.
                        friendInfo.setInstagramFollowers(BaseApplication.instagram.getRelationshipsEndpoint().getFollowedBy(friend.getInstagramID()).getUsers().size());
                    }
                    catch (RetrofitError error) {
                        Log.e(TAG, "get instagram followers", error);
                    }
                }
                else {
                    friendInfo.setIsFriendOnInstagram(false);
                }

                try {
                    // Attaches the FriendInfo to the profile before saving both. A SQLException is
                    // only logged, so no error reaches the user.
                    myProfile.addFriendInfo(friendInfo);

                    DatabaseManager.getInstance().getHelper().getProfileDAO().update(myProfile);
                    DatabaseManager.getInstance().getHelper().getFriendInfoDAO().createOrUpdate(friendInfo);
                } catch (SQLException error) {
                    Log.e(TAG, "create or update friendInfo", error);
                }

                return null;
            }
        };

        if (Build.VERSION.SDK_INT>=11)
            getFollowersInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            getFollowersInfoTask.execute();
    }

    /**
     * Stores the size of the mutual friends list and then moves on to the other networks through
     * fetchLastData.
     */
    private void getMutualsAndUpdateData(final String friendFacebookId) {
        FaceBookHelper.getMutualFriends(friendFacebookId, new FaceBookHelper.FriendsFaceBookCallBack() {
            @Override
            public void onObtainFriends(List<FacebookFriend> friends) {
                friendInfo.setFacebookMutualFriends(friends.size());
                fetchLastData();
            }
        });
    }

    /**
     * Returns the cached entry for the type, or creates one stamped with the current time and
     * linked to the current friend. This is called from both worker and main threads.
     */
    private SocialNetwork processMemoryCache(SocialType socialType) {
        SocialNetwork socialNetwork;
        if (memoryCache.containsKey(socialType)) {
            socialNetwork = memoryCache.get(socialType);
        } else {
            socialNetwork = new SocialNetwork();
            socialNetwork.setSocialType(socialType);
            socialNetwork.setTimeCreation(System.currentTimeMillis());
            socialNetwork.setProfileTable(friend);
            memoryCache.put(socialType, socialNetwork);
        }
        return socialNetwork;
    }

    /**
     * The back arrow clears all cached data before leaving, so opening this screen again fetches
     * everything anew.
     */
    @Override
    public void onBarEvent(BarEvent barEvent) {
        switch (barEvent) {
            case LeftButtonClicked:
                clearData();
                popFragmentFromStack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // mRecyclerView is deliberately left set, which makes isMustRecreate false when the view
        // is rebuilt from the back stack.
        super.onDestroyView();
    }

    /**
     * Resets the shared cache, lists and counter; isMustRecreate and isMustRemoveTwitter are left
     * as they are.
     */
    private void clearData() {
        memoryCache.clear();
        availableSocials.clear();
        generalPosts.clear();
        facebookPosts.clear();
        twitterPosts.clear();
        tumblrPosts.clear();
        completedSocialPosts = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FB_REQUEST and 30303 are compared with the request code, while FB_LIKE and TR_LIKE are
        // compared with the result code.
        if (requestCode == AggregatedAdapter.FB_REQUEST && data != null && data.getBooleanExtra("need_update", false)) {
            Log.e(TAG, "facebook need update comment -> not realized");
        }
        else if(requestCode == 30303) {
            Log.e(TAG, "twitter getReplyListener");
        }
        else if (resultCode == AggregatedAdapter.FB_LIKE && data != null) {
            // Repeats the like action by calling the adapter's click listener for the post at the
            // returned position with a null view. The position defaults to 0 when the extra is
            // missing.
            int position = data.getIntExtra("position", 0);
            AggregatedAdapter adapter = (AggregatedAdapter) mRecyclerView.getAdapter();
            SocialPost post = adapter.getItem(position);
            View.OnClickListener listener = adapter.getOnClickListener(post, position);
            listener.onClick(null);
        }
        else if (resultCode == AggregatedAdapter.TR_LIKE && data != null) {
            int position = data.getIntExtra("position", 0);
            AggregatedAdapter adapter = (AggregatedAdapter) mRecyclerView.getAdapter();
            SocialPost post = adapter.getItem(position);
            // Same as the Facebook case, but uses the adapter's Tumblr-style like listener, which
            // takes only the post.
            View.OnClickListener listener = adapter.getLikeListener(post);
            listener.onClick(null);
        }
    }

    /**
     * One-method callback that delivers the converted Facebook posts from the loading thread to
     * completeData.
     */
    private interface FaceBookPostsListener {
         void onFinish(List<SocialPost> posts);
    }
}
