/*
 * Shows one friend's posts from a single social network in a list, and paints a background colour
 * for that network. setData checks the posts held in the shared static socialNetwork: if the list
 * is non-empty and under 24 hours old, those posts are shown; otherwise they are fetched again.
 * Fetches run off the main thread and map each service's model into SocialPost rows. The rows go
 * to an adapter on the UI thread and are saved through updateSocialNetwork. A scroll listener
 * loads further pages, and onActivityResult reloads or replays actions. While the pager tutorial
 * is pending, sample rows and a highlight overlay replace the real feed.
 */
package com.peldetra.friendthem.fragment.friend.pager;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareButton;
import com.getinch.retrogram.model.Comment;
import com.getinch.retrogram.model.Media;
import com.getinch.retrogram.model.Videos;
import com.google.gson.Gson;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.BaseApplication.TutorialScreenHelper;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.adapter.FacebookFeedListAdapter;
import com.peldetra.friendthem.adapter.InstagramFeedAdapter;
import com.peldetra.friendthem.adapter.LinkedInFeedAdapter;
import com.peldetra.friendthem.adapter.PostsTutorialAdapter;
import com.peldetra.friendthem.adapter.PostsTutorialAdapter.PostTutorial;
import com.peldetra.friendthem.adapter.TumblerFeedAdapter;
import com.peldetra.friendthem.adapter.TwitterFeedListAdapter;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.ChatContent;
import com.peldetra.friendthem.database.entity.CommentEntity;
import com.peldetra.friendthem.database.entity.ImageContent;
import com.peldetra.friendthem.database.entity.LikeEntity;
import com.peldetra.friendthem.database.entity.LinkContent;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.database.entity.QuoteContent;
import com.peldetra.friendthem.database.entity.SocialNetwork;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.database.entity.TextContent;
import com.peldetra.friendthem.database.entity.VideoContent;
import com.peldetra.friendthem.fragment.pager.AddFriendFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment.SocialType;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.FaceBookHelper.RootPostParseModel;
import com.peldetra.friendthem.manager.TwitterManager;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.model.facebook.FacebookFeed;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.peldetra.friendthem.widget.SpecificRectangleOverlayView;
import com.peldetra.friendthem.widget.SwipableViewPager;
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
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import retrofit.RetrofitError;

import static com.peldetra.friendthem.fragment.FriendDetailsFragment.memoryCache;
import static com.peldetra.friendthem.fragment.FriendDetailsFragment.socialNetwork;

/**
 * Implements DialogCallBack so the fragment can be passed to TwitterManager.getUserTimeLines next
 * to feedCallback. The two DialogCallBack methods at the end drive the progress indicator and
 * isDataLoaded.
 */
public class FeedFragment extends BaseFriendFragment implements DialogCallBack {

    /**
     * These are static, so every FeedFragment instance shares one value. Each onCreate overwrites
     * them with that fragment's arguments, and the last fragment created wins. Background threads
     * and callbacks read these fields later, not the arguments.
     */
    public static ProfileTable friend;
    public static BasePagerFragment.SocialType socialType;
    public static ProfileTable myProfile;
    /**
     * Filled by the Instagram fetch on a background thread. onPostExecute reads it to spot posts
     * the current user already liked and to record the user's picture on each post.
     */
    public static com.getinch.retrogram.model.User selfUser;
    private static final String TAG = FeedFragment.class.getSimpleName();
    protected FrameLayout root;
    protected ListView listView;
    public ShareButton shareButton;
    protected FacebookFeedListAdapter facebookFeedAdapter;
    private TwitterFeedListAdapter twitterFeedListAdapter = null;
    /**
     * Becomes true once the real feed has been requested. tryShowTutorial checks it so the feed is
     * not requested a second time.
     */
    private boolean isRealDataSetted = false;
    private FrameLayout frameLayout;
    private FrameLayout tutorialScreenLayout;
    /**
     * Set when the progress indicator could not be shown because the fragment had no view.
     * onResume shows it then, as long as isDataLoaded is still false.
     */
    private boolean isMustShowIndicator = false;
    /**
     * Starts true, so onResume shows nothing before any Twitter load. getTweets sets it to false
     * in onPreExecute, and onFinishDataLoading sets it back.
     */
    private boolean isDataLoaded = true;
    /**
     * Kept so onDetach can cancel a running fetch. A cancelled AsyncTask does not reach
     * onPostExecute.
     */
    private AsyncTask<String, Object, List<Media>> instagramTask;
    private AsyncTask<String, Object, List<Post>> tumblerTask;
    /**
     * Snapshot of the tutorial flag taken in onViewCreated. tryShowTutorial compares it with the
     * helper's current answer, and the skip button clears it.
     */
    private boolean isMustShowTutorial;

    /**
     * The three values go into the arguments Bundle as Serializable under fixed keys, so they
     * survive recreation of the fragment. onCreate reads them back with the same keys, so both
     * places must stay in step.
     */
    public static FeedFragment newInstance(final ProfileTable data, final ProfileTable myProfile, SocialType soType) {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putSerializable(ProfileTable.class.getName(), data);
        args.putSerializable("social_network", soType);
        args.putSerializable("my_profile", myProfile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, so the SDK is set up before onCreateView inflates the ShareButton from
        // the layout.
        FacebookSdk.sdkInitialize(BaseApplication.instance);
        // These are static fields, so a FeedFragment created later replaces these values for this
        // instance as well.
        friend = (ProfileTable) getArguments().getSerializable(ProfileTable.class.getName());
        socialType = (SocialType) getArguments().getSerializable("social_network");
        myProfile = (ProfileTable) getArguments().getSerializable("my_profile");
    }

    @Override
    public void tryShowTutorial() {
        // A mismatch means the helper's answer changed since onViewCreated took its snapshot. In
        // that case the real feed is loaded once, after the tutorial adapter is cleared. When the
        // two match, setupContainerForTutorialScreens is called, and it builds the overlay only
        // while the snapshot is true.
        if (isMustShowTutorial != TutorialScreenHelper.isMustScreenOfPagerTutorialShow()) {
            if (!isRealDataSetted) {
                // Clearing the adapter makes setData take its "no adapter" branches and build a
                // fresh feed adapter. Otherwise setData would cast the PostsTutorialAdapter to a
                // feed adapter.
                listView.setAdapter(null);
                setDataToListView();
            }
        } else {
            setupContainerForTutorialScreens();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The local variable named root shadows the field. The field is set from the inner
        // feed_container, not from the inflated layout.
        View root = inflater.inflate(R.layout.fragment_feed, container, false);
        listView = (ListView) root.findViewById(R.id.feed_content_list_view);
        // The container is kept in a field because setData and showPostsForTutorial paint it in
        // the network's colour.
        this.root = (FrameLayout) root.findViewById(R.id.feed_container);
        shareButton = (ShareButton) root.findViewById(R.id.share_button);
        return root;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The snapshot is taken before branching, so tryShowTutorial can later tell whether the
        // helper's answer has changed.
        isMustShowTutorial = TutorialScreenHelper.isMustScreenOfPagerTutorialShow();
        if (TutorialScreenHelper.isMustScreenOfPagerTutorialShow()) {
            showPostsForTutorial();
        } else {
            setDataToListView();
        }
    }

    private void setDataToListView() {
        // Set before the data is requested, so even a failed fetch counts as real data for
        // tryShowTutorial.
        isRealDataSetted = true;
        setData();
    }

    private void setData() {
        // A ListView keeps a single scroll listener, so listViewScrollListener passes the scroll
        // events on to the image loader's.
        listView.setOnScrollListener(listViewScrollListener);

        boolean needUpdate = true;
        Calendar expiredTime = Calendar.getInstance();
        // Worked example for needUpdate: the network was saved at 10:00 on day one, so it expires
        // at 10:00 on day two. At 09:00 on day two, expiredTime is not before now, so the stored
        // posts are shown if there is at least one. An empty post list, or a check at 10:01,
        // triggers a refetch. updateSocialNetwork moves timeCreation to the save time.
        expiredTime.setTimeInMillis(socialNetwork.getTimeCreation());
        expiredTime.add(Calendar.HOUR, 24);  // number of hours to add
        if (socialNetwork.getSocialPost() != null && socialNetwork.getSocialPost().size() != 0 && !expiredTime.before(Calendar.getInstance())) {
            needUpdate = false;
        }
        switch (socialType) {
            case FACEBOOK:
                root.setBackgroundColor(getResources().getColor(R.color.tw__blue_default));
                if (needUpdate) {
                    completeData();
                } else {
                    // The adapter gets its own copy of the list. Later changes that background
                    // saves make to the network's post collection do not reach the rows directly.
                    ArrayList<SocialPost> socialPosts = new ArrayList<>(socialNetwork.getSocialPost());
                    // A null adapter means a first load or a cleared tutorial adapter. Otherwise
                    // the existing adapter is refilled in place, and the cast assumes it already
                    // belongs to this network.
                    if (listView.getAdapter() == null) {
                        facebookFeedAdapter = new FacebookFeedListAdapter(this, socialPosts, listView);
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
                root.setBackgroundColor(getResources().getColor(R.color.twitter_blue));
                // Twitter ignores needUpdate and always refetches. Database deletes run on a plain
                // thread. getTweets is posted back to the main looper because it creates and
                // executes an AsyncTask, which has to be started from the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        removeTwitterSocial();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                getTweets();
                            }
                        });
                    }
                }).start();
                break;
            case INSTAGRAM:
                root.setBackgroundColor(getResources().getColor(R.color.instagram_gradient2));
                if (needUpdate) {
                    // retrieveInstagram installs or refills the adapter itself once the media
                    // arrive, so no adapter is set here.
                    retrieveInstagram(friend);
                } else {
                    if (listView.getAdapter() == null) {
                        InstagramFeedAdapter twitterFeedListAdapter = new InstagramFeedAdapter(this, new ArrayList<>(socialNetwork.getSocialPost()));
                        listView.setAdapter(twitterFeedListAdapter);
                    } else {
                        InstagramFeedAdapter adapter = (InstagramFeedAdapter) listView.getAdapter();
                        adapter.medias.clear();
                        adapter.medias.addAll(socialNetwork.getSocialPost());
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case LINKEDIN:
                root.setBackgroundColor(getResources().getColor(R.color.linked_in_post_color));
                if (needUpdate) {
                    retrieveLinkedIn(friend);
                } else {
                    if (listView.getAdapter() == null) {
                        LinkedInFeedAdapter twitterFeedListAdapter = new LinkedInFeedAdapter(this, new ArrayList<>(socialNetwork.getSocialPost()), listView);
                        listView.setAdapter(twitterFeedListAdapter);
                    } else {
                        LinkedInFeedAdapter adapter = (LinkedInFeedAdapter) listView.getAdapter();
                        adapter.updateList.clear();
                        adapter.updateList.addAll(socialNetwork.getSocialPost());
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case TUMBLR:
                root.setBackgroundColor(getResources().getColor(R.color.tumbler_color));
                if (needUpdate) {
                    // retrieveTumbler sets or refills the adapter itself when its task finishes.
                    // It also resets the Tumblr page counter kept in nextPageInfo.
                    retrieveTumbler(friend);
                } else {
                    if (listView.getAdapter() == null) {
                        TumblerFeedAdapter twitterFeedListAdapter = new TumblerFeedAdapter(this, new ArrayList<>(socialNetwork.getSocialPost()));
                        listView.setAdapter(twitterFeedListAdapter);
                    } else {
                        TumblerFeedAdapter adapter = (TumblerFeedAdapter) listView.getAdapter();
                        adapter.posts.clear();
                        adapter.posts.addAll(socialNetwork.getSocialPost());
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    /**
     * Runs on a worker thread started from setData. It deletes each stored post row, then the
     * network row itself. It then replaces the shared static socialNetwork with a fresh object of
     * the same type, stamped with the current time and linked to friend. The new object is saved
     * at once so later posts have a stored network to point at.
     */
    private void removeTwitterSocial() {
        if (socialNetwork != null) {
            try {
                for (SocialPost item : socialNetwork.getSocialPost()) {
                    try {
                        DatabaseManager.getInstance().getHelper().getSocialPostDAO().delete(item);
                    } catch (SQLException e) {
                        Log.e(FeedFragment.class.getSimpleName(), "remove cache", e);
                    }
                }
            } catch (ConcurrentModificationException e) {
                // If another thread changes the post list during the loop, the method returns
                // early. The old network object and any rows not yet deleted stay in place, and
                // getTweets still runs afterwards.
                Log.e(FeedFragment.class.getSimpleName(), "ConcurrentModificationException: " + e.getMessage());
                return;
            } catch (Exception e) {
                Log.e(FeedFragment.class.getSimpleName(), "Exception" + e.getMessage());
                return;
            }
            socialNetwork.getSocialPost().clear();
            // The old type is read before the object is replaced, so the new network keeps it.
            SocialType socialType = socialNetwork.getSocialType();
            if (socialNetwork != null) {
                try {
                    DatabaseManager.getInstance().getHelper().getSocialNetworkDAO().delete(socialNetwork);
                } catch (SQLException e) {
                    Log.e(FeedFragment.class.getSimpleName(), e.getMessage());
                }
            }
            // Reassigning the static field swaps the network for every later reader. Code that
            // already captured the old reference keeps working on the old object.
            socialNetwork = new SocialNetwork();
            socialNetwork.setSocialType(socialType);
            socialNetwork.setTimeCreation(System.currentTimeMillis());
            socialNetwork.setProfileTable(friend);
            try {
                DatabaseManager.getInstance().getHelper().getSocialNetworkDAO().createOrUpdate(socialNetwork);
            } catch (SQLException e) {
                // ignore, if we can't create data in database
                Log.e(AddFriendFragment.class.getCanonicalName(), "create social network", e);
            }
        }
    }

    /**
     * Only the background colour depends on the network, and LINKEDIN and INSTAGRAM keep the
     * layout's own colour. Two fixed screenshots are shown as sample rows through
     * PostsTutorialAdapter, with no network access.
     */
    private void showPostsForTutorial() {
        switch (socialType) {
            case LINKEDIN:
                break;
            case INSTAGRAM:
                break;
            case FACEBOOK:
                root.setBackgroundColor(getResources().getColor(R.color.tw__blue_default));
                break;
            case TWITTER:
                root.setBackgroundColor(getResources().getColor(R.color.twitter_blue));
                break;
            case TUMBLR:
                root.setBackgroundColor(getResources().getColor(R.color.tumbler_color));
                break;
        }
        List<PostTutorial> list = new ArrayList<>();
        list.add(new PostTutorial(R.drawable.screenshot14));
        list.add(new PostTutorial(R.drawable.screenshot13));
        PostsTutorialAdapter adapter = new PostsTutorialAdapter(this, socialType, list);
        listView.setAdapter(adapter);
    }

    private void setupContainerForTutorialScreens() {
        // Needs the activity's main_container, tabs and pager views, so it acts only while
        // attached and while the snapshot says the tutorial is pending. The overlay is added to
        // the activity's container rather than to this fragment's view, so it can cover the tab
        // bar. The tab highlighted is the one at index 1.
        if (isMustShowTutorial && getActivity() != null) {
            frameLayout = (FrameLayout) getActivity().findViewById(R.id.main_container);
            tutorialScreenLayout = (FrameLayout) LayoutInflater.from(frameLayout.getContext()).inflate(R.layout.fragment_base_tutorial, null, false);
            SpecificRectangleOverlayView rectangleOverlayView = new SpecificRectangleOverlayView(frameLayout.getContext());
            tutorialScreenLayout.addView(rectangleOverlayView);
            frameLayout.addView(tutorialScreenLayout);
            TabLayout tabLayout = ((TabLayout) getActivity().findViewById(R.id.tabs));
            final TabLayout.Tab tab = tabLayout.getTabAt(1);
            View tabView = tab.getCustomView();
            // Measuring with UNSPECIFIED gives getMeasuredHeight a value even before a layout
            // pass. Both rectangle setups and addTopScreen use that value as the tab bar height.
            tabLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            setupTopRectangle(rectangleOverlayView, tabView, tabLayout);
            setupBottomRectangle(rectangleOverlayView, tabView, tabLayout);
            // Order matters here. The rectangle bounds are set before invalidate, so the redraw
            // uses them. addTopScreen runs last, so its text and buttons are added after the
            // overlay view and drawn above it in the FrameLayout.
            rectangleOverlayView.invalidate();
            addTopScreen(frameLayout, tutorialScreenLayout, tabView, tabLayout);
        }
    }

    /**
     * Builds the text panel with its three buttons. Back and next only remove the overlay and move
     * the pager to page 0 or page 2, leaving the tutorial pending. Skip records the skip, unlocks
     * swiping, drops the sample adapter and loads the real feed.
     */
    private void addTopScreen(FrameLayout frameLayout, FrameLayout tutorialScreenLayout, View tabView, TabLayout tabLayout) {
        RelativeLayout topScreen = (RelativeLayout) LayoutInflater.from(frameLayout.getContext()).inflate(R.layout.tutorial_screen_layout_pager, tutorialScreenLayout, false);
        TextView textInfoView = (TextView) topScreen.findViewById(R.id.description);
        String textResourse = getString(R.string.this_will_show_you_all_the_posts_thru_other_social_network);
        String text = String.format(textResourse, friend.getFirstName());
        textInfoView.setText(text);
        final SwipableViewPager mViewPager = (SwipableViewPager) getActivity().findViewById(R.id.pager);
        ImageView backButton = (ImageView) topScreen.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                removeTutorialScreen();
                mViewPager.setCurrentItem(0);
            }
        });
        ImageView skipButton = (ImageView) topScreen.findViewById(R.id.skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cleared before setDataToListView, so a later tryShowTutorial sees the tutorial
                // as done and does not rebuild the overlay.
                isMustShowTutorial = false;
                mViewPager.setCanSwipe(true);
                TutorialScreenHelper.setScreenOfPagerSkipped();
                // Dropping the tutorial adapter lets setData create the real adapter instead of
                // casting PostsTutorialAdapter.
                listView.setAdapter(null);
                setDataToListView();
                removeTutorialScreen();
            }
        });
        ImageView nextButton = (ImageView) topScreen.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                removeTutorialScreen();
                mViewPager.setCurrentItem(2);
            }
        });
        int[] locationTab = new int[2];
        tabView.getLocationOnScreen(locationTab);
        RelativeLayout bottomLayout = (RelativeLayout) topScreen.findViewById(R.id.bottom_layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        // Worked example: the tab sits at screen y 210, the status bar is 60 px high, the tab bar
        // measures 96 px and margin_ten resolves to 20 px. The panel's top margin is then 210 + 96
        // - 60 + 20 = 266, just below the highlighted strip.
        layoutParams.topMargin = (int) (locationTab[1] + tabLayout.getMeasuredHeight() - Utils.getStatusBarHeight() + getResources().getDimension(R.dimen.margin_ten));
        bottomLayout.setLayoutParams(layoutParams);
        tutorialScreenLayout.addView(topScreen);
    }

    /**
     * The status bar height is subtracted from the tab's screen y. Worked example: with the tab at
     * (180, 210), width 200, a 96 px bar and a 60 px status bar, the top rectangle spans left 180,
     * top 150, right 380 and bottom 246.
     */
    private void setupTopRectangle(SpecificRectangleOverlayView rectangleOverlayView, View tabView, TabLayout tabLayout) {
        int[] locationTab = new int[2];
        tabView.getLocationOnScreen(locationTab);
        int topX = locationTab[0];
        int topY = locationTab[1] - Utils.getStatusBarHeight();
        int bottomX = topX + tabView.getWidth();
        int bottomY = topY + tabLayout.getMeasuredHeight();
        rectangleOverlayView.setLeftCoordTopRect(topX);
        rectangleOverlayView.setTopCoordTopRect(topY);
        rectangleOverlayView.setRightCoordTopRect(bottomX);
        rectangleOverlayView.setBottomCoordTopRect(bottomY);
    }

    /**
     * Only the top edge of the lower rectangle is set, at the bottom of the tab bar. With the
     * numbers above that is 210 + 96 - 60 = 246, the same line as the top rectangle's bottom.
     */
    private void setupBottomRectangle(SpecificRectangleOverlayView rectangleOverlayView, View tabView, TabLayout tabLayout) {
        int[] locationTab = new int[2];
        tabView.getLocationOnScreen(locationTab);
        int tabHeight = tabLayout.getMeasuredHeight();
        int topY = locationTab[1] + tabHeight - Utils.getStatusBarHeight();
        rectangleOverlayView.setTopCoordBottomRect(topY);
    }

    /**
     * A one-shot hook: the listener fires on the view's next global layout and then removes
     * itself, so viewCreated runs once per call. The paging code uses it to close the progress
     * timer after the list has laid out the newly added rows.
     */
    private void createViewDrawFinishListener(final View view, final ViewCreateListener listener) {
        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                listener.viewCreated();
                // Below API 16 only removeGlobalOnLayoutListener exists. The newer
                // removeOnGlobalLayoutListener is used from 16 on.
                if (Build.VERSION.SDK_INT < 16) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private void removeTutorialScreen() {
        // Does nothing when the overlay was never built, because both fields stay null until
        // setupContainerForTutorialScreens runs.
        if (frameLayout != null && tutorialScreenLayout != null) {
            frameLayout.removeView(tutorialScreenLayout);
        }
    }

    /**
     * Both callbacks first go to the shared image-loader listener. onScroll also starts paging
     * when four conditions hold: the last adapter position is visible, the list is not empty, the
     * last child's bottom lies within the list height, and no page load is running. Worked
     * example: with 10 rows, last visible position 9 and the last child's bottom at 1180 in a 1200
     * px list, the next page is requested.
     */
    protected AbsListView.OnScrollListener listViewScrollListener = new AbsListView.OnScrollListener() {
        // Guards against repeated onScroll callbacks starting several page loads at once. It is
        // set before a load starts and cleared by the result handlers below.
        private boolean isUpdate;

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            BaseApplication.imageLoaderScrollListener.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            BaseApplication.imageLoaderScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            if (listView.getAdapter() != null && listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1 && listView.getAdapter().getCount() != 0 &&
                listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight() && !isUpdate) {
                isUpdate = true;
                switch (socialType) {
                    case FACEBOOK:
                        FacebookFeedListAdapter adapter = (FacebookFeedListAdapter) listView.getAdapter();
                        // nextPageInfo holds the paging "next" address saved from the previous
                        // page. When none is stored, no request is made.
                        if (socialNetwork.getNextPageInfo() != null) {
                            AsyncHttpClient client = new AsyncHttpClient();
                            client.get(socialNetwork.getNextPageInfo(), null, new AsyncHttpResponseHandler() {
                                private int likesCompleted;
                                private int commentsCompleted;
                                private boolean isMeCompleted;

                                @Override
                                public void onStart() {
                                    super.onStart();
                                    ProgressTimer.showProgressTimer(getActivity());
                                }

                                @Override
                                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                                    // The body is parsed with Gson into FacebookFeed. The loop
                                    // ensures each post has non-null likes and comments with a
                                    // summary, so the mapping below can call getData() on both
                                    // without null checks.
                                    FacebookFeed feed = new Gson().fromJson(new String(responseBody), FacebookFeed.class);
                                    if (feed != null) {
                                        for (final FacebookFeed.Data data : feed.getData()) {
                                            if (data.getLikes() != null) {
                                                fetchPostLikes(data);
                                            } else {
                                                // When the response has no likes block, an empty one
                                                // with totalCount 0 is attached, and the post counts
                                                // as done for likes.
                                                data.setLikes(new FacebookFeed.Data.Likes());
                                                data.getLikes().setData(new ArrayList<FacebookFeed.Data.Likes.DataLikes>());
                                                data.getLikes().summary = new FacebookFeed.Data.Likes.Summary();
                                                data.getLikes().summary.totalCount = data.getLikes().getData().size();
                                                likesCompleted++;
                                            }
                                            // Posts with more than 0x0a (10) inline comments go to
                                            // fetchPostComments. The rest get a summary that
                                            // counts the inline comments; for example, 4 comments
                                            // give totalCount 4.
                                            if (data.getComments() != null && data.getComments().getData().size() > 0x0a) {
                                                fetchPostComments(data);
                                            } else {
                                                if (data.getComments() == null) {
                                                    data.setComments(new FacebookFeed.Data.Comments());
                                                    data.getComments().setData(new ArrayList<FacebookFeed.Data.Comments.DataComment>());
                                                }
                                                data.getComments().summary = new FacebookFeed.Data.Comments.Summary();
                                                data.getComments().summary.totalCount = data.getComments().getData().size();
                                                commentsCompleted++;
                                            }
                                        }
                                        int feedsCount = feed.getData().size();
                                        while (likesCompleted != feedsCount && commentsCompleted != feedsCount && isMeCompleted) {
                                            // busy-wait for likes and comments to be fetched
                                        }

                                        // A missing paging block stores null. Later scrolls then
                                        // make no request, because the listener only calls out
                                        // when nextPageInfo is non-null.
                                        if (feed.getPaging() != null) {
                                            socialNetwork.setNextPageInfo(feed.getPaging().getNext());
                                        } else {
                                            socialNetwork.setNextPageInfo(null);
                                        }
                                        try {
                                            // The new next-page value is written to the network
                                            // row so the stored network carries it. A failed
                                            // update is only logged.
                                            DatabaseManager.getInstance().getHelper().getSocialNetworkDAO().update(socialNetwork);
                                        } catch (SQLException e) {
                                            Log.e(FeedFragment.class.getName(), "update(FriendDetailsFragment.socialNetwork)", e);
                                        }
                                        // Rows are built only while the fragment is attached,
                                        // since the list and the activity are needed below.
                                        if (getActivity() != null && isAdded()) {
                                            List<SocialPost> socialPosts = new ArrayList<SocialPost>();
                                            for (FacebookFeed.Data feedData : feed.getData()) {
                                                SocialPost socialPost = new SocialPost();
                                                socialPost.setPostType(SocialPost.PostType.valueOff(feedData.getType()));
                                                socialPost.setSimplePostID(feedData.getId());
                                                socialPost.setPostID(feedData.getObjectId());
                                                socialPost.setTitle(feedData.getName());
                                                socialPost.setCreationDate(System.currentTimeMillis());
                                                socialPost.setPostStory(feedData.getStory());
                                                socialPost.setIsHasCommentPermission(feedData.isHasCommentPermission());
                                                socialPost.setIsHasLikePermission(feedData.isHasLikePermission());
                                                socialPost.setUserID(feedData.getFrom().getId());
                                                socialPost.setSocialNetwork(socialNetwork);
                                                socialPost.setPostCreationDate(feedData.getCreatedTime());
                                                socialPost.setUserName(feedData.getFrom().getName());
                                                // Each post stores the user's own Facebook id. If
                                                // that id is among the likers, like permission is
                                                // set to false for that post.
                                                socialPost.setMyProfileData(myProfile.getFacebookID());
                                                List<FacebookFeed.Data.Likes.DataLikes> dataLikes = feedData.getLikes().getData();
                                                for (FacebookFeed.Data.Likes.DataLikes like : dataLikes) {
                                                    if (like.getId().equals(myProfile.getFacebookID())) {
                                                        socialPost.setIsHasLikePermission(false);
                                                    }
                                                    LikeEntity likeEntity = new LikeEntity();
                                                    likeEntity.setLikerName(like.getName());
                                                    socialPost.addLike(likeEntity);
                                                }
                                                List<FacebookFeed.Data.Comments.DataComment> dataComments = feedData.getComments().getData();
                                                for (FacebookFeed.Data.Comments.DataComment comment : dataComments) {
                                                    CommentEntity commentEntity = new CommentEntity();
                                                    commentEntity.setName(comment.getFrom().getName());
                                                    commentEntity.setText(comment.getMessage());
                                                    socialPost.addComment(commentEntity);
                                                }
                                                // Only VIDEO, LINK and IMAGE get extra content;
                                                // other post types keep just the shared fields.
                                                switch (socialPost.getPostType()) {
                                                    case VIDEO:
                                                        VideoContent videoContent = new VideoContent();
                                                        videoContent.setVideoUrl(feedData.getLink());
                                                        socialPost.setVideoContent(videoContent);
                                                        break;
                                                    case LINK:
                                                        LinkContent linkContent = new LinkContent();
                                                        linkContent.setUrl(feedData.getLink());
                                                        socialPost.setLinkContent(linkContent);
                                                        break;
                                                    case IMAGE:
                                                        ImageContent imageContent = new ImageContent();
                                                        imageContent.setImageUrl(feedData.getPicture());
                                                        socialPost.addImage(imageContent);
                                                        break;
                                                }
                                                socialPosts.add(socialPost);
                                            }

                                            // New rows are appended rather than replacing the
                                            // list. The progress timer closes only after the list
                                            // lays out the grown data, through the one-shot layout
                                            // listener registered before notifyDataSetChanged.
                                            if (isAdded()) {
                                                adapter.feed.addAll(socialPosts);
                                                createViewDrawFinishListener(listView, new ViewCreateListener() {
                                                    @Override
                                                    public void viewCreated() {
                                                        ProgressTimer.closeProgressTimer();
                                                    }
                                                });
                                                adapter.notifyDataSetChanged();
                                                // Saves the new page on a background thread and adds
                                                // its rows to the shared network's post collection.
                                                updateSocialNetwork(socialPosts);
                                            }
                                        }
                                        isUpdate = false;
                                    }
                                }

                                protected void fetchPostLikes(final FacebookFeed.Data data) {

                                }

                                protected void fetchPostComments(final FacebookFeed.Data data2) {

                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // A failed request closes the timer and clears isUpdate, so
                                    // the next scroll to the bottom asks for the same page again.
                                    ProgressTimer.closeProgressTimer();
                                    isUpdate = false;
                                }
                            });

                        }
                        break;
                    case TUMBLR:
                        // Tumblr paging uses a counter string in nextPageInfo: retrieveTumbler
                        // sets it to "1", and it becomes "-1" once a page comes back empty.
                        // Network calls run on a plain thread, and results come back through
                        // runOnUiThread.
                        ProgressTimer.showProgressTimer(getActivity());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int nextPage = Integer.valueOf(socialNetwork.getNextPageInfo());
                                // A negative counter means an earlier page came back empty, so no
                                // request is made and only the timer is closed.
                                if (nextPage < 0) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressTimer.closeProgressTimer();
                                        }
                                    });
                                    Thread.currentThread().interrupt();
                                    return;
                                }
                                Map<String, Object> requestParams = new HashMap<>();
                                requestParams.put("notes_info", true);
                                requestParams.put("limit", 10);
                                // The offset is nextPage times the limit, so it counts every
                                // fetched post, shown or not. On page 1 the request asks for
                                // posts 10 to 19.
                                requestParams.put("offset", nextPage * 10);
                                final String avatar;
                                final List<Post> nextPagePosts;
                                try {
                                    // The avatar is fetched once per page and set on each post of
                                    // that page. Any exception from either call ends this load,
                                    // and isUpdate is cleared on the UI thread so a later scroll
                                    // can retry.
                                    avatar = BaseApplication.jumblrClient.blogAvatar(friend.getTumblrID());
                                    nextPagePosts = BaseApplication.jumblrClient.blogPosts(friend.getTumblrID(), requestParams);
                                } catch (Exception e) {
                                    Log.e(FeedFragment.class.getSimpleName(), "load tumblr page", e);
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
                                        // Audio posts have no case in the switch below and are
                                        // dropped before mapping.
                                        if (!post.getType().equals("audio")) {
                                            final SocialPost socialPost = new SocialPost();
                                            socialPost.setPostType(SocialPost.PostType.valueOff(post.getType()));
                                            socialPost.setUserName(post.getBlogName());
                                            socialPost.setAvatar(avatar);
                                            if (post.getNotes() != null) {
                                                for (Note note : post.getNotes()) {
                                                    // Only notes of type "like" become LikeEntity rows;
                                                    // other note types are ignored.
                                                    if (note.getType().equals("like")) {
                                                        LikeEntity likeEntity = new LikeEntity();
                                                        likeEntity.setLikerName(note.getBlogName());
                                                        socialPost.addLike(likeEntity);
                                                    }
                                                }
                                            }
                                            socialPost.setSimplePostID(String.valueOf(post.getId()));
                                            socialPost.setPostID(post.getReblogKey());
                                            // A post the current account already liked, as
                                            // reported by isLiked, gets like permission false.
                                            socialPost.setIsHasLikePermission(!post.isLiked());
                                            socialPost.setPostCreationDate(post.getDateGMT());
                                            // Each case casts the post to the jumblr subclass that
                                            // matches its type string. The cast depends on
                                            // PostType.valueOff mapping that string to the
                                            // matching constant.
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
                                    // Counter example: after page 1 returns posts, the counter
                                    // becomes "2", so the next offset is 20. An empty page writes
                                    // "-1", which the check at the top of this thread treats as
                                    // the end.
                                    if (nextPagePosts.size() > 0) {
                                        socialNetwork.setNextPageInfo(String.valueOf(nextPage + 1));
                                    } else {
                                        socialNetwork.setNextPageInfo(String.valueOf(-1));
                                    }
                                    // Posts are saved before the list shows them. The save adds
                                    // them to the network on another thread.
                                    updateSocialNetwork(socialPosts);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The adapter is looked up when the runnable runs and
                                            // must be a TumblerFeedAdapter. Rows are appended, and
                                            // isUpdate is cleared only here, after the list has
                                            // changed.
                                            TumblerFeedAdapter adapter = (TumblerFeedAdapter) listView.getAdapter();
                                            adapter.posts.addAll(socialPosts);
                                            adapter.notifyDataSetChanged();
                                            isUpdate = false;
                                            ProgressTimer.closeProgressTimer();
                                        }
                                    });
                                }
                            }
                        }).start();
                        break;
                }
            }
        }
    };

    public void retrieveLinkedIn(ProfileTable profileTable) {

    }

    /**
     * Runs as an AsyncTask. The background step deletes this network's stored posts and loads the
     * current user and the friend's recent media. onPostExecute maps them, saves them and fills
     * the list. A fetch error returns null, which leaves the list unchanged but still closes the
     * timer.
     */
    public void retrieveInstagram(final ProfileTable friend) {

        instagramTask = new AsyncTask<String, Object, List<Media>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ProgressTimer.showProgressTimer(getActivity());
            }

            @Override
            protected List<Media> doInBackground(String... params) {
                List<Media> list = null;
                try {
                    if (!isCancelled()) {
                        // Stored rows are deleted one by one before the request. A failed delete
                        // is logged and the loop goes on, and the in-memory list is cleared
                        // afterwards in either case.
                        if (socialNetwork.getSocialPost().size() > 0) {
                            for (SocialPost item : socialNetwork.getSocialPost()) {
                                try {
                                    DatabaseManager.getInstance().getHelper().getSocialPostDAO().delete(item);
                                } catch (SQLException e) {
                                    Log.e(FeedFragment.class.getName(), "remove cache", e);
                                }
                            }
                            socialNetwork.getSocialPost().clear();
                        }

                        // selfUser is kept in the static field so onPostExecute can compare liker
                        // ids and record the current user's picture.
                        selfUser = BaseApplication.instagram.getUsersEndpoint().getSelf();
                        list = BaseApplication.instagram.getUsersEndpoint().getRecent(friend.getInstagramID()).getMediaList();
                    }
                } catch (RetrofitError retrofitError) {
                    Log.e(FeedFragment.class.getCanonicalName(), "retrieve instagram feed", retrofitError);
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Media> medias) {
                super.onPostExecute(medias);
                if (!isCancelled()) {
                    // Nothing is mapped once the fragment is detached, or when the fetch failed
                    // and returned null.
                    if (getActivity() != null && isAdded() && medias != null) {
                        List<SocialPost> socialPosts = new ArrayList<>();
                        for (Media data : medias) {
                            SocialPost socialPost = new SocialPost();
                            // Any media type other than "video" is treated as an image.
                            if (data.getType().equals("video")) {
                                socialPost.setPostType(SocialPost.PostType.VIDEO);
                            } else {
                                socialPost.setPostType(SocialPost.PostType.IMAGE);
                            }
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
                            socialPost.setMyProfileData(selfUser.getProfilePicture());
                            // The video URL is read by reflection from Media's declared "videos"
                            // field. Any failure there is logged, and the post stays typed VIDEO
                            // without a VideoContent.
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
                            // Each media item, videos included, gets its standard-resolution image
                            // as an ImageContent.
                            ImageContent imageContent = new ImageContent();
                            imageContent.setImageUrl(data.getImages().getStandardResolution().getUrl());
                            socialPost.addImage(imageContent);
                            // If the current user's id appears among the likers, like permission
                            // is turned off for that post.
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
                        // Saving starts on its own thread before the adapter is filled. The
                        // adapter receives socialPosts itself, not a copy.
                        updateSocialNetwork(socialPosts);

                        if (listView.getAdapter() == null) {
                            InstagramFeedAdapter twitterFeedListAdapter = new InstagramFeedAdapter(FeedFragment.this, socialPosts);
                            listView.setAdapter(twitterFeedListAdapter);
                        } else {
                            InstagramFeedAdapter adapter = (InstagramFeedAdapter) listView.getAdapter();
                            adapter.medias.clear();
                            adapter.medias.addAll(socialPosts);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    ProgressTimer.closeProgressTimer();
                }
            }
        };
        // From Honeycomb on, execute() runs tasks one after another on a single serial thread. The
        // pool executor lets this fetch run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            instagramTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, friend.getTumblrID());
        } else {
            instagramTask.execute(friend.getTumblrID());
        }
    }

    /**
     * Works like retrieveInstagram but needs stored Tumblr credentials; without valid session data
     * the task returns null and only the timer closes. A first load stores "1" as the page
     * counter, so the first scroll to the bottom asks for offset 10.
     */
    public void retrieveTumbler(final ProfileTable friend) {
        tumblerTask = new AsyncTask<String, Object, List<Post>>() {
            private String avatar;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ProgressTimer.showProgressTimer(getActivity());
            }

            @Override
            protected List<Post> doInBackground(String... params) {
                List<Post> list = null;
                // The token and secret are read from shared preferences under "tumblr" and set on
                // the shared jumblr client before any call.
                SocialTokenData socialTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "tumblr");
                if (socialTokenData.isSessionDataValid()) {
                    BaseApplication.jumblrClient.setToken(socialTokenData.getAuthToken(), socialTokenData.getAuthSecret());
                    if (!isCancelled()) {
                        if (socialNetwork.getSocialPost().size() > 0) {
                            for (SocialPost item : socialNetwork.getSocialPost()) {
                                try {
                                    DatabaseManager.getInstance().getHelper().getSocialPostDAO().delete(item);
                                } catch (SQLException e) {
                                    Log.e(FeedFragment.class.getName(), "remove cache", e);
                                }
                            }
                            socialNetwork.getSocialPost().clear();
                        }

                        // params[0] is the friend's Tumblr id, passed to execute at the end of
                        // this method.
                        avatar = BaseApplication.jumblrClient.blogAvatar(params[0]);
                        Map<String, Object> requestParams = new HashMap<>();
                        requestParams.put("notes_info", true);
                        requestParams.put("limit", 10);
                        requestParams.put("offset", 0);
                        // Written before the request, so paging restarts from page 1 whatever the
                        // result.
                        socialNetwork.setNextPageInfo("1");
                        list = BaseApplication.jumblrClient.blogPosts(params[0], requestParams);
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Post> posts) {
                super.onPostExecute(posts);
                if (getActivity() != null && isAdded() || !isCancelled()) {
                    if (posts != null) {
                        List<SocialPost> socialPosts = new ArrayList<>();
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
                        // Saving starts in the background first. An existing adapter is cleared
                        // and refilled, so rows from an earlier load go away.
                        updateSocialNetwork(socialPosts);
                        if (listView.getAdapter() == null) {
                            TumblerFeedAdapter twitterFeedListAdapter = new TumblerFeedAdapter(FeedFragment.this, socialPosts);
                            listView.setAdapter(twitterFeedListAdapter);
                        } else {
                            TumblerFeedAdapter adapter = (TumblerFeedAdapter) listView.getAdapter();
                            adapter.posts.clear();
                            adapter.posts.addAll(socialPosts);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                // Reached in every case, so the timer shown in onPreExecute is always closed.
                ProgressTimer.closeProgressTimer();
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tumblerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, friend.getTumblrID());
        } else {
            tumblerTask.execute(friend.getTumblrID());
        }
    }

    /**
     * Loads the friend's Facebook feed using the token stored on the friend's profile; without a
     * token, only a toast appears. Otherwise FaceBookHelper.getFeed is called from a worker
     * thread. Its callback maps the posts, and postsListener moves to the UI thread to install a
     * new adapter and save the posts.
     */
    public void completeData() {
        final String facebookToken = friend.getProviderToken("facebook");
        final FaceBookPostsListener postsListener = new FaceBookPostsListener() {
            @Override
            public void onFinish(final List<SocialPost> posts) {
                // The result is dropped if the fragment has lost its activity by the time it
                // arrives.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new adapter always replaces whatever was set, unlike the refill
                            // path in setData.
                            facebookFeedAdapter = new FacebookFeedListAdapter(FeedFragment.this, posts, listView);
                            listView.setAdapter(facebookFeedAdapter);
                            // Posting to the list's queue runs the close after the current UI
                            // message, so the timer stays up until the adapter has been set.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressTimer.closeProgressTimer();
                                }
                            });
                            updateSocialNetwork(posts);
                        }
                    });
                }
            }
        };
        if (TextUtils.isEmpty(facebookToken)) {
            ProgressTimer.closeProgressTimer();
            // The toast text is built from two string resources placed around the friend's full
            // name.
            BaseApplication.showToast(getString(R.string.has_no_facebook_token) + " " + friend.getFullName() + " " + getString(R.string.dot_sign));
        } else {
            ProgressTimer.showProgressTimer(getActivity());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ProgressTimer.showProgressTimer(getActivity());
                    FaceBookHelper.getFeed(facebookToken, friend.getFacebookID(), new FaceBookHelper.FaceBookPostCallBack() {
                        @Override
                        public void onReceiveResult(final RootPostParseModel rootPostParseModel) {
                            List<SocialPost> socialPosts = new ArrayList<>();
                            if (rootPostParseModel != null && rootPostParseModel.data != null) {
                                for (RootPostParseModel.FacebookPost facebookPost : rootPostParseModel.data) {
                                    // A show request is queued on the UI thread for each post
                                    // while mapping continues on this thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressTimer.showProgressTimer(getActivity());
                                        }
                                    });
                                    SocialPost socialPost = new SocialPost();
                                    socialPost.setPostType(SocialPost.PostType.valueOff(facebookPost.type));
                                    socialPost.setSimplePostID(facebookPost.id);
                                    socialPost.setPostID(facebookPost.id);
                                    socialPost.setTitle(facebookPost.name);
                                    socialPost.setCreationDate(System.currentTimeMillis());
                                    socialPost.setPostStory(facebookPost.story);
                                    // Both permissions start true. Only the like permission is
                                    // turned off below, when the user's own id is among the
                                    // likers.
                                    socialPost.setIsHasCommentPermission(true);
                                    socialPost.setIsHasLikePermission(true);
                                    socialPost.setDescription(facebookPost.description);
                                    socialPost.setPicture(facebookPost.picture);
                                    socialPost.setObjectId(facebookPost.object_id);
                                    socialPost.setName(facebookPost.name);
                                    socialPost.setLink(facebookPost.link);
                                    socialPost.setMessage(facebookPost.message);
                                    socialPost.setSource(facebookPost.source);
                                    // from, likes, comments and comment authors may be null in the
                                    // parsed model; in that case the matching fields are left
                                    // unset.
                                    if (facebookPost.from != null) {
                                        socialPost.setUserID(facebookPost.from.id);
                                        socialPost.setUserName(facebookPost.from.name);
                                    }
                                    socialPost.setSocialNetwork(socialNetwork);
                                    socialPost.setPostCreationDate(facebookPost.created_time);
                                    socialPost.setMyProfileData(myProfile.getFacebookID());
                                    if (facebookPost.likes != null && facebookPost.likes.data != null) {
                                        for (RootPostParseModel.FacebookPost.Likes.LikesModel like : facebookPost.likes.data) {
                                            if (like.id.equals(myProfile.getFacebookID())) {
                                                socialPost.setIsHasLikePermission(false);
                                            }
                                            LikeEntity likeEntity = new LikeEntity();
                                            likeEntity.setLikerName(like.name);
                                            socialPost.addLike(likeEntity);
                                        }
                                    }
                                    if (facebookPost.comments != null && facebookPost.comments.data != null) {
                                        for (RootPostParseModel.FacebookPost.Comments.CommentModel comment : facebookPost.comments.data) {
                                            CommentEntity commentEntity = new CommentEntity();
                                            if (comment.from != null) {
                                                commentEntity.setName(comment.from.name);
                                            }
                                            commentEntity.setText(comment.message);
                                            socialPost.addComment(commentEntity);
                                        }
                                    }
                                    // Every post carries the picture as an image, whatever its
                                    // type. VIDEO and LINK posts also get their source or link.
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
                            // Called even when the model or its data is null, with an empty list,
                            // so an adapter is still installed and the timer closed.
                            postsListener.onFinish(socialPosts);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Each call saves on a new thread, so several saves may overlap. socialNetwork is read when
     * the thread runs, not when this method is called. With no network, only the timer is closed.
     */
    protected void updateSocialNetwork(final Collection<SocialPost> socialPosts) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (socialNetwork == null) {
                    ProgressTimer.closeProgressTimer();
                } else {
                    try {
                        // The network row is saved first: a post row takes its network's id,
                        // which is 0 until the network is stored.
                        try {
                            // Stamping the current time restarts the 24-hour freshness window that
                            // setData checks.
                            socialNetwork.setTimeCreation(System.currentTimeMillis());
                            DatabaseManager.getInstance().getHelper().getSocialNetworkDAO().createOrUpdate(socialNetwork);
                        } catch (SQLException e) {
                            // ignore, if we can't create data in database
                            Log.e(FeedFragment.class.getName(), "update social", e);
                        }
                        // An exception in this loop, including a change to the post list from
                        // another thread, is logged and ends the save. Posts added before the
                        // failure stay added.
                        for (SocialPost data : socialPosts) {
                            socialNetwork.addSocialPost(data);
                        }
                    } catch (ConcurrentModificationException e) {
                        Log.e(FeedFragment.class.getSimpleName(), "ConcurrentModificationException: " + e.getMessage());
                    } catch (Exception e) {
                        Log.e(FeedFragment.class.getSimpleName(), "Exception: " + e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Looks up the network for a type in the shared memoryCache and falls back to the database on
     * a miss. Only non-null results are cached, so a missing network is queried again on the next
     * call.
     */
    protected SocialNetwork processMemoryCache(SocialType socialType, ProfileTable friend) {
        SocialNetwork socialNetworkT;
        if (memoryCache.containsKey(socialType)) {
            socialNetworkT = memoryCache.get(socialType);
        } else {
            socialNetworkT = DatabaseManager.getInstance().getHelper().getSocialNetworkDAO()
                    .getSocialNetworkByType(socialType, friend);
            if (socialNetworkT != null) {
                memoryCache.put(socialType, socialNetworkT);
            }
        }
        return socialNetworkT;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each reload branch first drops the cached network for its type, so processMemoryCache
        // reads it again from the database, then refills the current adapter. The casts assume the
        // list shows that network. Code 20202 needs need_update to be true, while 40404 only needs
        // the extra to be present.
        if (requestCode == 20202 && data != null && data.getBooleanExtra("need_update", false)) {
            memoryCache.remove(SocialType.FACEBOOK);
            socialNetwork = processMemoryCache(SocialType.FACEBOOK, friend);
            List<SocialPost> socialPosts = new ArrayList<SocialPost>(socialNetwork.getSocialPost());
            FacebookFeedListAdapter adapter = (FacebookFeedListAdapter) listView.getAdapter();
            adapter.feed.clear();
            adapter.feed.addAll(socialPosts);
            adapter.notifyDataSetChanged();
        } else if (requestCode != 30303) {
            if (requestCode == 40404 && data != null && data.hasExtra("need_update")) {
                memoryCache.remove(SocialType.INSTAGRAM);
                socialNetwork = processMemoryCache(SocialType.INSTAGRAM, friend);
                List<SocialPost> socialPosts = new ArrayList<SocialPost>(socialNetwork.getSocialPost());
                InstagramFeedAdapter adapter = (InstagramFeedAdapter) listView.getAdapter();
                adapter.medias.clear();
                adapter.medias.addAll(socialPosts);
                adapter.notifyDataSetChanged();
            } else if (resultCode == 50505) {
                memoryCache.remove(SocialType.LINKEDIN);
                socialNetwork = processMemoryCache(SocialType.LINKEDIN, friend);
                List<SocialPost> socialPosts = new ArrayList<SocialPost>(socialNetwork.getSocialPost());
                LinkedInFeedAdapter adapter = (LinkedInFeedAdapter) listView.getAdapter();
                adapter.updateList.clear();
                adapter.updateList.addAll(socialPosts);
                adapter.notifyDataSetChanged();
            } else if (resultCode == 60606 && data != null) {
                // position defaults to 0 when the extra is missing. The adapter's click listener
                // for that row is invoked with a null view to repeat the action.
                int pos = data.getIntExtra("position", 0);
                SocialPost fData = facebookFeedAdapter.getItem(pos);
                facebookFeedAdapter.getOnClickListener(fData, pos).onClick(null);
            } else if (resultCode == 63 && data != null) {
                int pos = data.getIntExtra("position", 0);
                // Same replay pattern for the Instagram like listener; the row is taken from the
                // adapter's medias list.
                InstagramFeedAdapter adapter = (InstagramFeedAdapter) listView.getAdapter();
                SocialPost media = adapter.medias.get(pos);
                adapter.getLikeListener(media).onClick(null);
            } else if (resultCode == 11111 && data != null) {
                int pos = data.getIntExtra("position", 0);
                // Same replay pattern for the LinkedInFeedAdapter like listener, using its
                // updateList.
                LinkedInFeedAdapter adapter = (LinkedInFeedAdapter) listView.getAdapter();
                SocialPost media = adapter.updateList.get(pos);
                adapter.getLikeListener(media).onClick(null);
            } else if (resultCode == 22222 && data != null) {
                int pos = data.getIntExtra("position", 0);
                // Same replay pattern for TumblerFeedAdapter, reading the row through getItem.
                TumblerFeedAdapter tumblerFeedAdapter = (TumblerFeedAdapter) listView.getAdapter();
                SocialPost post = tumblerFeedAdapter.getItem(pos);
                tumblerFeedAdapter.getLikeListener(post).onClick(null);
            }
        }
    }

    @Override
    public void onPause() {
        // Stops Facebook playback before the fragment pauses. Twitter playback is stopped
        // separately through stopTwitterPlaying.
        stopPlayer();
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cancel(true) may interrupt the background thread. A cancelled AsyncTask does not call
        // onPostExecute, so no adapter is set on a detached fragment.
        if (instagramTask != null) {
            instagramTask.cancel(true);
        }
        if (tumblerTask != null) {
            tumblerTask.cancel(true);
        }
    }

    public void stopPlayer() {
        if (facebookFeedAdapter != null) {
            facebookFeedAdapter.stopPlaying();
        }
    }

    public void stopTwitterPlaying() {
        // twitterFeedListAdapter is only assigned in feedCallback, so this does nothing before
        // tweets arrive.
        if (twitterFeedListAdapter != null) {
            twitterFeedListAdapter.pausePlayer();
        }
    }

    private void dissmissDialogIndicator() {
        // Closes any open timer and clears the pending flag, so a deferred indicator is not shown
        // later.
        ProgressTimer.closeProgressTimer();
        isMustShowIndicator = false;
    }

    private void showDialogIndicator() {
        // Any open timer is closed first. If the fragment is visible, the timer is shown now. If
        // it has a view but is not visible, the show is posted to the view's queue. With no view,
        // or on an exception, isMustShowIndicator records the request for onResume.
        dissmissDialogIndicator();
        try {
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
                } else {
                    isMustShowIndicator = true;
                }
            }
        } catch (Exception e) {
            isMustShowIndicator = true;
            Log.e(FeedFragment.class.getSimpleName(), "Exception ", e);
        }
    }


    @Override
    public void onStartDataLoading() {
        // DialogCallBack entry for the start of a load; it only raises the indicator.
        showDialogIndicator();
    }

    @Override
    public void onFinishDataLoading(boolean isSuccess) {
        dissmissDialogIndicator();
        // Marks loading as finished, so onResume no longer shows a deferred indicator. The
        // isSuccess flag is not read.
        isDataLoaded = true;
    }

    /**
     * Twitter flow: the background step deletes stored post rows, and onPreExecute raises the
     * indicator and marks loading in progress. onPostExecute then requests the friend's timeline
     * with feedCallback and this fragment as callbacks, or shows a toast when no session exists.
     */
    public void getTweets() {
        AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                if (socialNetwork != null && socialNetwork.getSocialPost().size() > 0) {
                    try {
                        for (SocialPost item : socialNetwork.getSocialPost()) {
                            try {
                                DatabaseManager.getInstance().getHelper().getSocialPostDAO().delete(item);
                            } catch (SQLException e) {
                                Log.e(FeedFragment.class.getName(), "remove cache", e);
                            }
                        }
                        socialNetwork.getSocialPost().clear();
                    } catch (ConcurrentModificationException e) {
                        Log.e(FeedFragment.class.getSimpleName(), "ConcurrentModificationException: " + e.getMessage());
                    } catch (Exception e) {
                        Log.e(FeedFragment.class.getSimpleName(), "Exception: " + e.getMessage());
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                FeedFragment.this.showDialogIndicator();
                FeedFragment.this.isDataLoaded = false;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (BaseApplication.getTwitterSession() != null) {
                    // friend.getTwitterID() must hold a numeric string, since Long.valueOf throws
                    // on anything else.
                    TwitterManager.getUserTimeLines(BaseApplication.getTwitterSession(), Long.valueOf(friend.getTwitterID()), feedCallback, FeedFragment.this);
                } else {
                    Toast.makeText(BaseApplication.instance, "Session not instantiated", Toast.LENGTH_LONG).show();
                }
            }
        };
        // Same executor choice as the other tasks, but this check is SDK above 11, so API 11
        // itself uses execute().
        if (Build.VERSION.SDK_INT > 11) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }

    }

    /**
     * Maps each tweet into a SocialPost, saves the list and shows it while the fragment is
     * attached.
     */
    private Callback<List<Tweet>> feedCallback = new Callback<List<Tweet>>() {
        @Override
        public void success(final Result<List<Tweet>> tweets) {
            if (tweets != null) {
                List<SocialPost> socialPosts = new ArrayList<>();
                for (Tweet tweet : tweets.data) {
                    SocialPost socialPost = new SocialPost();
                    User user = tweet.user;
                    if (user != null) {
                        // The simple post id falls back to the screen name when the display name
                        // is null.
                        if (tweet.user.name == null) {
                            socialPost.setSimplePostID(tweet.user.screenName);
                        } else {
                            socialPost.setSimplePostID(tweet.user.name);
                        }
                        socialPost.setAvatar(tweet.user.profileImageUrl);
                        socialPost.setUserName(tweet.user.name);
                        socialPost.setUserID(String.valueOf(tweet.user.getId()));
                    }
                    socialPost.setPostID(String.valueOf(tweet.id));
                    socialPost.setTitle(tweet.text);
                    socialPost.setCreationDate(System.currentTimeMillis());
                    socialPost.setSocialNetwork(socialNetwork);
                    socialPost.setPostCreationDate(tweet.createdAt);
                    socialPost.setMyProfileData(myProfile.getFacebookID());
                    socialPost.setRetweetCount(tweet.retweetCount);
                    socialPost.setFavoritesCount(tweet.favoriteCount);

                    // Media entities take precedence over URL entities. Each media URL becomes an
                    // image, and when an expanded URL contains "/video" the whole tweet is kept on
                    // the post. Only tweets without media have their first URL checked for one of
                    // the two video hosts.
                    if (tweet.entities != null && tweet.entities.media != null) {
                        for (MediaEntity mediaEntity : tweet.entities.media) {
                            ImageContent imageContent = new ImageContent();
                            imageContent.setImageUrl(mediaEntity.mediaUrl);
                            socialPost.addImage(imageContent);

                            if (mediaEntity.expandedUrl != null && !mediaEntity.expandedUrl.isEmpty()) {
                                if (mediaEntity.expandedUrl.contains("/video")) {
                                    socialPost.setTweet(tweet);
                                }
                            }
                        }
                    } else if (tweet.entities != null && tweet.entities.urls != null && tweet.entities.urls.size() > 0) {
                        // Worked example: an expanded URL ending in watch?v=abc123&t=30 gives the
                        // last segment "watch?v=abc123&t=30". That segment contains "v=", so the
                        // id is "abc123". A short form ending in abc123?t=30 has no "v=" but has a
                        // "?", which also gives "abc123". A bare abc123 is used as is. The id, not
                        // a full address, is stored as the video URL.
                        String urlFromTweet = tweet.entities.urls.get(0).expandedUrl;
                        if (urlFromTweet.contains("www.youtube.com") || urlFromTweet.contains("youtu.be")) {
                            String url;
                            int index = urlFromTweet.lastIndexOf("/");
                            String id = urlFromTweet.substring((index + 1), urlFromTweet.length());
                            if (id.contains("v=")) {
                                url = id.substring((id.indexOf("v=") + 2), (id.length())).split("&")[0];
                            } else if (id.contains("?")) {
                                int index1 = id.lastIndexOf("?");
                                url = id.substring(0, index1);
                            } else {
                                url = id;
                            }
                            VideoContent videoContent = new VideoContent();
                            videoContent.setVideoUrl(url);
                            socialPost.setVideoContent(videoContent);
                        }
                    }

                    socialPosts.add(socialPost);
                }
                // Saving starts in the background first. The adapter is created or refilled only
                // while the fragment is attached, and the reference is kept in
                // twitterFeedListAdapter for stopTwitterPlaying.
                updateSocialNetwork(socialPosts);
                if (getActivity() != null && isAdded()) {
                    if (listView.getAdapter() == null) {
                        twitterFeedListAdapter = new TwitterFeedListAdapter(FeedFragment.this, socialPosts);
                        listView.setAdapter(twitterFeedListAdapter);
                    } else {
                        twitterFeedListAdapter = (TwitterFeedListAdapter) listView.getAdapter();
                        twitterFeedListAdapter.tweets.clear();
                        twitterFeedListAdapter.tweets.addAll(socialPosts);
                        twitterFeedListAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public void failure(TwitterException e) {

        }

    };

    @Override
    public void onResume() {
        super.onResume();
        // Shows an indicator that showDialogIndicator deferred while Twitter data is still
        // loading. The flag is cleared first, so showDialogIndicator decides again.
        if (isMustShowIndicator && !isDataLoaded) {
            isMustShowIndicator = false;
            showDialogIndicator();
        }
    }

    /**
     * Called from the result callback of FaceBookHelper.getFeed. The implementation in
     * completeData moves to the UI thread itself before touching the list.
     */
    private interface FaceBookPostsListener {

        void onFinish(List<SocialPost> data);
    }

    /**
     * Callback for createViewDrawFinishListener, run once on the view's next global layout.
     */
    private interface ViewCreateListener {
        void viewCreated();
    }
}
