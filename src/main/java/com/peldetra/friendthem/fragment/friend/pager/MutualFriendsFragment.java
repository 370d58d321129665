/*
 * Shows the people a contact shares with the user on one social network: Facebook mutual friends,
 * or Twitter or Tumblr followers. While the pager tutorial is pending, it shows sample entries
 * under a highlighted overlay instead. newInstance packs the contact and network type into
 * arguments, onCreate unpacks them into the inherited friend and socialType fields, and
 * onViewCreated picks the tutorial path or the real-data path. Real data comes from the static
 * FriendTabsFragment.socialNetwork cache when it holds entries, and from a network request when it
 * is empty. The static isJustCreated and tutorial flags are shared across instances and decide
 * which page builds the overlay.
 */
package com.peldetra.friendthem.fragment.friend.pager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.adapter.MutualFriendsAdapter;
import com.peldetra.friendthem.database.entity.MutualFriend;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.event.CloseFragmentEvent;
import com.peldetra.friendthem.fragment.add.friend.fragments.FriendTabsFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.TumblrOperationsManager;
import com.peldetra.friendthem.manager.TwitterManager;
import com.peldetra.friendthem.rest.FacebookFriend;
import com.peldetra.friendthem.rx.AbstractObserver;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.peldetra.friendthem.widget.SpecificRectangleOverlayView;
import com.peldetra.friendthem.widget.SwipableViewPager;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import rx.android.schedulers.AndroidSchedulers;

public class MutualFriendsFragment extends BaseFriendFragment implements DialogCallBack {

    /**
     * Tag for the lifecycle log lines at the bottom of the class.
     */
    private static final String TAG = MutualFriendsFragment.class.getSimpleName();

    /**
     * Static, so every instance sees it; it records whether the tutorial was pending when an
     * overlay was set up, and tryShowTutorial compares it with the helper's current answer.
     */
    private static boolean isMustShowTutorialAfterReopenFragment = false;

    private RecyclerView friendsRecycler;
    private TextView noMutualFriendsTextView;
    private RelativeLayout noMutualFriendsIcon;

    /**
     * Set at the start of setMutualFriendsData, before any async work, so tryShowTutorial does not
     * start a second load for the same view.
     */
    private boolean isRealDataSetted = false;

    /**
     * Both overlay fields are assigned only in setupContainerForTutorialScreens;
     * removeTutorialScreen checks them for null, so it does nothing when this instance never built
     * an overlay.
     */
    private FrameLayout tutorialScreenLayout;
    private FrameLayout frameLayout;
    private boolean isMustShowTutorial = false;

    /**
     * Kept so the skip handler and tryShowTutorial can load real data after onViewCreated has
     * returned.
     */
    private View view;

    /**
     * The two argument keys written here must match the ones onCreate reads back; the contact is
     * keyed by the ProfileTable class name.
     */
    public static MutualFriendsFragment newInstance(ProfileTable contact, BasePagerFragment.SocialType socialType) {
        MutualFriendsFragment fragment = new MutualFriendsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ProfileTable.class.getName(),contact);
        args.putSerializable("social_network", socialType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set through newInstance; friend and socialType are fields of the base
        // class that setData and the tutorial code read.
        friend = (ProfileTable) getArguments().getSerializable(ProfileTable.class.getName());
        socialType = (BasePagerFragment.SocialType) getArguments().getSerializable("social_network");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mutual_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        friendsRecycler = (RecyclerView) view.findViewById(R.id.mutual_friends_recyclerview);
        friendsRecycler.setHasFixedSize(true);
        noMutualFriendsIcon = (RelativeLayout) view.findViewById(R.id.no_data_friend_empty_list);
        noMutualFriendsTextView = (TextView) view.findViewById(R.id.no_mutual_friends);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        friendsRecycler.setLayoutManager(layoutManager);

        // The helper is asked again in the inner block, so both tutorial flags take the value it
        // returns at this moment.
        if(BaseApplication.TutorialScreenHelper.isMustScreenOfPagerTutorialShow()){
            // Only the first page to get here after the tabs fragment is created builds the
            // overlay; clearing the flag stops the other pages from stacking a second overlay on
            // the same container.
            if(FriendTabsFragment.isJustCreated){
                isMustShowTutorial = BaseApplication.TutorialScreenHelper.isMustScreenOfPagerTutorialShow();
                MutualFriendsFragment.isMustShowTutorialAfterReopenFragment = BaseApplication.TutorialScreenHelper.isMustScreenOfPagerTutorialShow();
                setupContainerForTutorialScreens();
                FriendTabsFragment.isJustCreated = false;
            }
            // Sample entries are bound even on pages that did not build the overlay, so no page
            // shows real data while the tutorial is pending.
            setTutorialFriends(friendsRecycler, view);
        }else {
            setMutualFriendsData(friendsRecycler, view);
        }

    }

    /**
     * Colors the header by network and binds the sample list; with three samples the Twitter label
     * reads "3 Twitter Followers".
     */
    private void setTutorialFriends(RecyclerView friendsRecycler, View view){
        RelativeLayout topLayout = (RelativeLayout) view.findViewById(R.id.mutual_friends_top_layout);
        switch (socialType){
            case FACEBOOK:
                topLayout.setBackgroundColor(getResources().getColor(R.color.facebook_color));
                break;
            case TWITTER:
                topLayout.setBackgroundColor(getResources().getColor(R.color.twitter_color));
                break;
            case TUMBLR:
                topLayout.setBackgroundColor(getResources().getColor(R.color.tumblr_color));
                break;
        }
        List<MutualFriend> contacts = getTutorialFriends();
        friendsRecycler.setAdapter(new MutualFriendsAdapter(contacts));
        TextView friendsInfo = (TextView) view.findViewById(R.id.mutual_friends_info);

        // Any network other than Facebook or Twitter falls through to the Tumblr wording.
        String label = socialType == BasePagerFragment.SocialType.FACEBOOK ? " Facebook Mutual Friends" : socialType == BasePagerFragment.SocialType.TWITTER ? " Twitter Followers" : " Tumblr Followers";
        friendsInfo.setText(String.valueOf(contacts.size())+label);
    }

    /**
     * Builds three fixed sample entries whose photos are android.resource URIs into this app's
     * drawables, so getContext() must be non-null and the fragment attached.
     */
    private List<MutualFriend> getTutorialFriends(){
        List<MutualFriend> contacts = new ArrayList<>();
        MutualFriend friend1 = new MutualFriend();
        friend1.setFullName("Jimmy Spencer");
        friend1.setPhotoURL("android.resource://" + getContext().getPackageName() + "/drawable/jimmy_icon");
        contacts.add(friend1);
        MutualFriend friend2 = new MutualFriend();
        friend2.setFullName("Alejandra Molina");
        friend2.setPhotoURL("android.resource://" + getContext().getPackageName() + "/drawable/alejandra_icon");
        contacts.add(friend2);
        MutualFriend friend3 = new MutualFriend();
        friend3.setFullName("Amber Scott");
        friend3.setPhotoURL("android.resource://" + getContext().getPackageName() + "/drawable/amber_icon");
        contacts.add(friend3);
        return contacts;
    }

    /**
     * Loads real data once the shared cache object exists; when it is still null, a progress timer
     * shows until a background thread sees it assigned.
     */
    private void setMutualFriendsData(final RecyclerView friendsRecycler, final View view){
        isRealDataSetted = true;
        final RelativeLayout topLayout = (RelativeLayout) view.findViewById(R.id.mutual_friends_top_layout);
        final TextView friendsInfo = (TextView) view.findViewById(R.id.mutual_friends_info);
        if(FriendTabsFragment.socialNetwork == null){
            ProgressTimer.showProgressTimer(getActivity());
            // The loop spins on the static field off the main thread, then posts back to the main
            // looper because view changes must run on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Wait until the social network data becomes available
                    while (FriendTabsFragment.socialNetwork == null);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressTimer.closeProgressTimer();
                            // The fragment may have been detached while waiting, and setData needs
                            // resources and an attached fragment.
                            if(isAdded()){
                                setData(topLayout, friendsInfo, friendsRecycler);
                            }
                        }
                    });
                }
            }).start();
        }else {
            setData(topLayout, friendsInfo, friendsRecycler);
        }
    }

    /**
     * Per network, when the shared cache exists but is empty, the list is fetched remotely;
     * otherwise the cache is copied into a new list for the adapter. A null cache reaches the else
     * branch, where Facebook only logs and Twitter and Tumblr leave the view unchanged.
     */
    private void setData(RelativeLayout topLayout, final TextView friendsInfo, final RecyclerView friendsRecycler){

        switch (socialType){
            case FACEBOOK:
                topLayout.setBackgroundColor(getResources().getColor(R.color.facebook_color));
                if(FriendTabsFragment.socialNetwork != null && FriendTabsFragment.socialNetwork.getMutualFriend().size() == 0){
                    ProgressTimer.showProgressTimer(getActivity());
                    // Two stages: the first call returns ids, and each id is resolved by a
                    // separate call. Here the entries are kept only in the local list, so the
                    // shared cache stays empty for Facebook.
                    FaceBookHelper.getMutualFriends(friend.getFacebookID(), new FaceBookHelper.FriendsFaceBookCallBack() {
                        @Override
                        public void onObtainFriends(List<FacebookFriend> friends) {
                            final List<MutualFriend> contacts = new ArrayList<>();
                            // The adapter is bound before any entry arrives, and a redraw is
                            // requested after each resolved entry is added.
                            friendsRecycler.setAdapter(new MutualFriendsAdapter(contacts));
                            if (friends.size() > 0) {

                                for (int i = 0; i < friends.size(); i++) {
                                    FaceBookHelper.getMutualFriendInfo(friends.get(i).facebook_id, new FaceBookHelper.FaceBookUserCallBack() {
                                        @Override
                                        public void onReceiveResult(FaceBookHelper.UserFacebookModel userFacebookModel) {
                                            // Lookups with no model or no name add nothing, so
                                            // fewer rows than ids can appear.
                                            if (userFacebookModel != null && userFacebookModel.name != null) {
                                                MutualFriend contact = new MutualFriend();
                                                contact.setFullName(userFacebookModel.name);
                                                contact.setPhotoURL(FaceBookHelper.getFacebookPicture(userFacebookModel.id));
                                                contacts.add(contact);
                                                friendsRecycler.getAdapter().notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }


                                // Visibility follows the id count, not the resolved count, because
                                // resolution is still running.
                                friendsRecycler.setVisibility(View.VISIBLE);
                                noMutualFriendsIcon.setVisibility(View.GONE);
                            } else {
                                friendsRecycler.setVisibility(View.INVISIBLE);
                                noMutualFriendsIcon.setVisibility(View.VISIBLE);
                                // getString needs the fragment attached, so the empty-state text
                                // is set only then.
                                if(isAdded()){
                                    noMutualFriendsTextView.setText(String.format(getString(R.string.dont_have_any_mutual_friends), friend.getFirstName()));
                                }
                            }
                            // The header count comes from the id list; with 5 ids and 2 failed
                            // lookups it still reads "5 Facebook Mutual Friends".
                            friendsInfo.setText(String.valueOf(friends.size()) + " Facebook Mutual Friends");
                            ProgressTimer.closeProgressTimer();
                        }
                    });
                }else{
                    // Reached when the cache already has entries, or when it is null.
                    if(FriendTabsFragment.socialNetwork != null){
                        List<MutualFriend> friends = new ArrayList<MutualFriend>();
                        friends.addAll(FriendTabsFragment.socialNetwork.getMutualFriend());
                        friendsRecycler.setAdapter(new MutualFriendsAdapter(friends));
                        friendsInfo.setText(String.valueOf(friends.size())+" Facebook Mutual Friends");
                        if(friends.size() > 0){
                            friendsRecycler.setVisibility(View.VISIBLE);
                            noMutualFriendsIcon.setVisibility(View.GONE);
                        }else{
                            friendsRecycler.setVisibility(View.INVISIBLE);
                            noMutualFriendsIcon.setVisibility(View.VISIBLE);
                            noMutualFriendsTextView.setText(String.format(getString(R.string.dont_have_any_mutual_friends), friend.getFirstName()));
                        }

                    }else {
                        Log.e(MutualFriendsFragment.class.getSimpleName(), "Invalide data");
                    }
                }
                break;
            case TWITTER:
                topLayout.setBackgroundColor(getResources().getColor(R.color.twitter_color));
                if(FriendTabsFragment.socialNetwork != null && FriendTabsFragment.socialNetwork.getMutualFriend().size() == 0) {
                    // The Twitter id string is parsed with Long.valueOf, which throws
                    // NumberFormatException for non-numeric text. This fragment is passed as the
                    // DialogCallBack, whose start and finish methods below show and close the
                    // progress timer.
                    TwitterManager.getSomeUserFollowers(BaseApplication.getTwitterSession(), Long.valueOf(friend.getTwitterID()), new Callback<Object>() {
                        @Override
                        public void success(Result<Object> result) {
                            Log.e(MutualFriendsFragment.class.getSimpleName(), "success");
                            Object data = result.data;
                            // The body is an untyped JSON map; only a "users" key holding a list
                            // is handled, and any other shape leaves the view as it was.
                            if(data != null && data instanceof Map){
                                if(((Map) data).containsKey("users")){
                                    Object usersObject = ((Map)data).get("users");
                                    if(usersObject instanceof List){
                                        // The unchecked cast relies on Gson building JSON arrays
                                        // as ArrayList and objects as LinkedTreeMap when it
                                        // deserializes into Object.
                                        ArrayList<LinkedTreeMap> usersList = (ArrayList<LinkedTreeMap>)usersObject;
                                        for(LinkedTreeMap twitterProfile:usersList){
                                            MutualFriend mutualFriend = new MutualFriend();
                                            // A profile missing "name" or "profile_image_url" is
                                            // still added, with that field left unset.
                                            if(twitterProfile.containsKey("name")){
                                                mutualFriend.setFullName(twitterProfile.get("name").toString());
                                            }
                                            if(twitterProfile.containsKey("profile_image_url")){
                                                mutualFriend.setPhotoURL(twitterProfile.get("profile_image_url").toString());
                                            }
                                            // Appends to the shared cache; this branch runs only
                                            // when the cache was empty, so it then holds exactly
                                            // this response's users.
                                            FriendTabsFragment.socialNetwork.addMutualFriend(mutualFriend);
                                        }

                                        // The adapter gets a copy of the cache, so later additions
                                        // to the cache do not change the rows shown.
                                        friendsRecycler.setAdapter(new MutualFriendsAdapter(new ArrayList<MutualFriend>(FriendTabsFragment.socialNetwork.getMutualFriend())));
                                        friendsInfo.setText(String.valueOf(FriendTabsFragment.socialNetwork.getMutualFriend().size()) + " " + "Twitter Followers");
                                        if (FriendTabsFragment.socialNetwork.getMutualFriend().size() > 0) {
                                            friendsRecycler.setVisibility(View.VISIBLE);
                                            noMutualFriendsIcon.setVisibility(View.GONE);
                                        } else {
                                            friendsRecycler.setVisibility(View.INVISIBLE);
                                            noMutualFriendsIcon.setVisibility(View.VISIBLE);
                                            if(isAdded()){
                                                noMutualFriendsTextView.setText(String.format(getString(R.string.dont_have_some_mutual_friends), friend.getFirstName(), "Twitter"));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(TwitterException e) {
                            Log.e(MutualFriendsFragment.class.getSimpleName(), "failure");
                            // On failure the list is shown as empty, with a "0 Twitter Followers"
                            // header and the empty-state view.
                            friendsRecycler.setAdapter(new MutualFriendsAdapter(new ArrayList<MutualFriend>()));
                            friendsInfo.setText("0 "+"Twitter Followers");
                            friendsRecycler.setVisibility(View.INVISIBLE);
                            noMutualFriendsIcon.setVisibility(View.VISIBLE);
                            if(isAdded()){
                                noMutualFriendsTextView.setText(String.format(getString(R.string.dont_have_some_mutual_friends), friend.getFirstName(), "Twitter"));
                            }
                        }
                    }, MutualFriendsFragment.this);
                }else {
                    if(FriendTabsFragment.socialNetwork != null){
                        List<MutualFriend> friends = new ArrayList<MutualFriend>();
                        friends.addAll( FriendTabsFragment.socialNetwork.getMutualFriend());
                        friendsRecycler.setAdapter(new MutualFriendsAdapter(friends));
                        friendsInfo.setText(String.valueOf(friends.size()) + " " + "Twitter Followers");
                        if (friends.size() > 0) {
                            friendsRecycler.setVisibility(View.VISIBLE);
                            noMutualFriendsIcon.setVisibility(View.GONE);
                        } else {
                            friendsRecycler.setVisibility(View.INVISIBLE);
                            noMutualFriendsIcon.setVisibility(View.VISIBLE);
                            noMutualFriendsTextView.setText(String.format(getString(R.string.dont_have_some_mutual_friends), friend.getFirstName(), "Twitter"));
                        }
                    }
                }
                break;
            case TUMBLR:
                topLayout.setBackgroundColor(getResources().getColor(R.color.tumblr_color));
                // As for the other networks, the followers are fetched while none are cached.
                if(FriendTabsFragment.socialNetwork != null && FriendTabsFragment.socialNetwork.getMutualFriend().size() == 0) {
                    ProgressTimer.showProgressTimer(getActivity());
                    // observeOn moves onNext and onError to the main thread, so both callbacks can
                    // touch views directly.
                    TumblrOperationsManager.getFollowers(friend.getTumblrID())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new AbstractObserver<List<MutualFriend>>() {
                                @Override
                                public void onNext(final List<MutualFriend> result) {
                                    // The adapter gets the result list, and the shared cache is
                                    // cleared and refilled from it, with each entry linked to this
                                    // contact through setFriend.
                                    friendsRecycler.setAdapter(new MutualFriendsAdapter(result));
                                    FriendTabsFragment.socialNetwork.getMutualFriend().clear();
                                    for(MutualFriend mutualFriend:result){
                                        mutualFriend.setFriend(friend);
                                        FriendTabsFragment.socialNetwork.addMutualFriend(mutualFriend);
                                    }
                                    friendsInfo.setText(String.valueOf(FriendTabsFragment.socialNetwork.getMutualFriend().size()) + " " + "Tumblr Followers");
                                    if(FriendTabsFragment.socialNetwork.getMutualFriend().size() > 0){
                                        friendsRecycler.setVisibility(View.VISIBLE);
                                        noMutualFriendsIcon.setVisibility(View.GONE);
                                    }else {
                                        friendsRecycler.setVisibility(View.INVISIBLE);
                                        noMutualFriendsIcon.setVisibility(View.VISIBLE);
                                        if(isAdded()){
                                            noMutualFriendsTextView.setText(String.format(getString(R.string.dont_have_some_mutual_friends), friend.getFirstName(), "Tumblr"));
                                        }
                                    }
                                    // The timer opened before the request is closed on both the
                                    // success and the error path.
                                    ProgressTimer.closeProgressTimer();
                                }
                                @Override
                                public void onError(Throwable throwable) {
                                    // The base observer's handling runs first, then the view is
                                    // reset to an empty state.
                                    super.onError(throwable);
                                    // With an empty list the count is 0, so the else branch runs
                                    // and the empty-state view is shown.
                                    List<MutualFriend> result = Collections.emptyList();
                                    friendsRecycler.setAdapter(new MutualFriendsAdapter(result));
                                    friendsInfo.setText(String.valueOf(result.size()) + " " + "Tumblr Followers");
                                    if(result.size() > 0){
                                        friendsRecycler.setVisibility(View.VISIBLE);
                                        noMutualFriendsIcon.setVisibility(View.GONE);
                                    }else {
                                        friendsRecycler.setVisibility(View.INVISIBLE);
                                        noMutualFriendsIcon.setVisibility(View.VISIBLE);
                                        if(isAdded()){
                                            noMutualFriendsTextView.setText(String.format(getString(R.string.dont_have_some_mutual_friends), friend.getFirstName(), "Tumblr"));
                                        }
                                    }
                                    ProgressTimer.closeProgressTimer();
                                }
                            });
                }else {
                    if(FriendTabsFragment.socialNetwork != null){
                        List<MutualFriend> friends = new ArrayList<MutualFriend>();
                        friends.addAll(FriendTabsFragment.socialNetwork.getMutualFriend());
                        friendsRecycler.setAdapter(new MutualFriendsAdapter(friends));
                        friendsInfo.setText(String.valueOf(friends.size())+" "+"Tumblr Followers");
                        if (friends.size() > 0) {
                            friendsRecycler.setVisibility(View.VISIBLE);
                            noMutualFriendsIcon.setVisibility(View.GONE);
                        } else {
                            friendsRecycler.setVisibility(View.INVISIBLE);
                            noMutualFriendsIcon.setVisibility(View.VISIBLE);
                            noMutualFriendsTextView.setText(String.format(getString(R.string.dont_have_some_mutual_friends), friend.getFirstName(), "Tumblr"));
                        }
                    }
                }
                break;
        }


    }


    /**
     * Builds the overlay on the activity's main container: it stops pager swipes, inflates the
     * tutorial frame, adds the rectangle overlay, positions the rectangles from the first tab,
     * then adds the text screen last so it draws above the overlay.
     */
    private void setupContainerForTutorialScreens(){
        if(BaseApplication.TutorialScreenHelper.isMustScreenOfPagerTutorialShow() && getActivity()!= null){

            final SwipableViewPager mViewPager = (SwipableViewPager)getActivity().findViewById(R.id.pager);
            mViewPager.setCanSwipe(false);

            frameLayout = (FrameLayout) getActivity().findViewById(R.id.main_container);
            // Inflated with no parent, so the frame gets the container's default layout params
            // when addView runs.
            tutorialScreenLayout = (FrameLayout) LayoutInflater.from(frameLayout.getContext()).inflate(R.layout.tutorial_layout, null, false);

            SpecificRectangleOverlayView rectangleOverlayView = new SpecificRectangleOverlayView((frameLayout.getContext()));
            tutorialScreenLayout.addView(rectangleOverlayView);

            frameLayout.addView(tutorialScreenLayout);

            TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            // Measuring with UNSPECIFIED gives getMeasuredHeight a value for the rectangle and
            // margin math, even before layout has run.
            tabLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            // The first tab must have a custom view; the rectangle and margin code measures it and
            // reads its position on screen.
            View tabView = tab.getCustomView();
            setupTopRectangle(rectangleOverlayView, tabView, tabLayout);
            setupBottomRectangle(rectangleOverlayView, tabView, tabLayout);
            rectangleOverlayView.invalidate();

            addTopScreen(frameLayout, tutorialScreenLayout, tabView, tabLayout);
        }
    }
    /**
     * Inflates the tutorial text screen, fills in the contact's first name, wires the back, skip
     * and next buttons, and places the bottom block just below the tab strip.
     */
    private void addTopScreen(final FrameLayout frameLayout, final FrameLayout tutorialScreenLayout, View tabView, final TabLayout tabLayout){

        RelativeLayout topScreen =  (RelativeLayout) LayoutInflater.from(frameLayout.getContext()).inflate(R.layout.tutorial_top_friend_screen, tutorialScreenLayout, false);
        TextView textInfoView = (TextView) topScreen.findViewById(R.id.top_info_tutorial_screen);


        tabView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        String textResourse;
        switch (socialType){
            case FACEBOOK:
                textResourse = getString(R.string.facebook_text_info_tutorial_screen);
                break;
            default:
                textResourse = getString(R.string.twitter_tumblr_text_info_tutorial_screen);
                break;
        }
        String text = String.format(textResourse, friend.getFirstName());
        textInfoView.setText(text);

        ImageView backButton = (ImageView) topScreen.findViewById(R.id.top_bar_back_button);

        // Back removes the overlay, then posts CloseFragmentEvent on the default EventBus for
        // whichever subscriber closes the screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTutorialScreen();
                closeFragment();
            }
        });

        final SwipableViewPager mViewPager = (SwipableViewPager)getActivity().findViewById(R.id.pager);

        ImageView skipButton = (ImageView) topScreen.findViewById(R.id.top_bar_skip_button);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip clears both tutorial flags, re-enables swiping, records the skip with the
                // helper, removes the overlay, clears the sample rows and starts the real-data
                // load.
                isMustShowTutorial = false;
                MutualFriendsFragment.isMustShowTutorialAfterReopenFragment = false;
                mViewPager.setCanSwipe(true);
                BaseApplication.TutorialScreenHelper.setScreenOfPagerSkipped();
                removeTutorialScreen();
                ((MutualFriendsAdapter)friendsRecycler.getAdapter()).clearAll();
                setMutualFriendsData(friendsRecycler, view);
            }
        });

        ImageView nextButton = (ImageView) topScreen.findViewById(R.id.top_bar_next_button);

        // Next only removes the overlay and moves the pager to page 1; swiping stays disabled
        // here.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTutorialScreen();
                mViewPager.setCurrentItem(1);
            }
        });
        int locationTab[] = new int[2];
        tabView.getLocationOnScreen(locationTab);

        RelativeLayout bottomLayout = (RelativeLayout) topScreen.findViewById(R.id.bottom_info_and_button_layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        // Converts the tab's screen Y into container coordinates by subtracting the status bar.
        // With the tab at 200, a tab strip 150 high, a status bar of 75 and a dimension of 30, the
        // margin is 200 + 150 - 75 + 30 = 305.
        layoutParams.topMargin = (int) (locationTab[1] + tabLayout.getMeasuredHeight() - Utils.getStatusBarHeight() + getResources().getDimension(R.dimen.bottom_info_and_button_layout_top_margin));
        bottomLayout.setLayoutParams(layoutParams);

        tutorialScreenLayout.addView(topScreen);

    }

    /**
     * The top rectangle covers the tab strip. Left is the tab's screen X, top is its Y minus the
     * status bar, and bottom is top plus the strip height. Right is half the screen width for
     * Facebook and the tab's right edge for the other networks: on a 1080-wide screen Facebook
     * gets 540, while a tab at X 0 that is 360 wide gets 360.
     */
    private void setupTopRectangle(SpecificRectangleOverlayView rectangleOverlayView, View tabView, TabLayout tabLayout){
        tabView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int locationTab[] = new int[2];
        tabView.getLocationOnScreen(locationTab);

        int topX = locationTab[0];
        int topY = locationTab[1] - Utils.getStatusBarHeight();
        int bottomX = topX + tabView.getMeasuredWidth();
        int bottomY = topY + tabLayout.getMeasuredHeight();

        rectangleOverlayView.setLeftCoordTopRect(topX);
        rectangleOverlayView.setTopCoordTopRect(topY);

        // The first element of the returned size is used as the screen width.
        int dim[] = Utils.getScreenSize(BaseApplication.instance);
        if(socialType == BasePagerFragment.SocialType.FACEBOOK){
            rectangleOverlayView.setRightCoordTopRect(dim[0]/2);
        }else {
            rectangleOverlayView.setRightCoordTopRect(bottomX);
        }
        rectangleOverlayView.setBottomCoordTopRect(bottomY);
    }

    /**
     * Only the top edge of the bottom rectangle is set, just under the tab strip, using the same
     * status-bar adjustment as the top rectangle.
     */
    private void setupBottomRectangle(SpecificRectangleOverlayView rectangleOverlayView, View tabView, TabLayout tabLayout){
        tabView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int locationTab[] = new int[2];
        tabView.getLocationOnScreen(locationTab);

        int tabHeight = tabLayout.getMeasuredHeight();

        int topY = locationTab[1] + tabHeight - Utils.getStatusBarHeight();

        rectangleOverlayView.setTopCoordBottomRect(topY);
    }

    /**
     * Closes any open timer first so only one is on screen. When the fragment is not visible,
     * showing is posted to the view's queue, and a null view skips it. Any exception is logged
     * rather than thrown.
     */
    private void showProgressTimer() {
        try {
            ProgressTimer.closeProgressTimer();
            if (isVisible()) {
                ProgressTimer.showProgressTimer(getActivity());
            }else  {
                if(getView() != null){
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressTimer.showProgressTimer(getActivity());
                        }
                    });
                }
            }
        }catch (Exception e){
            Log.e(MutualFriendsFragment.class.getSimpleName(), "showProgressTime", e);
        }
    }

    private void closeProgressTimer() {
        ProgressTimer.closeProgressTimer();
    }

    /**
     * Callbacks of the DialogCallBack passed to the Twitter request; they show and close the
     * shared progress timer.
     */
    @Override
    public void onStartDataLoading() {
        showProgressTimer();
    }

    @Override
    public void onFinishDataLoading(boolean isSuccess) {
        closeProgressTimer();
    }

    /**
     * The helper's current answer is compared with the static flag saved when the overlay was set
     * up. If they differ, for example saved true and now false after a skip, real data loads
     * unless it already has. If both are true, the overlay is rebuilt. If both are false, nothing
     * happens.
     */
    @Override
    public void tryShowTutorial() {

        isMustShowTutorial = BaseApplication.TutorialScreenHelper.isMustScreenOfPagerTutorialShow();
        if(MutualFriendsFragment.isMustShowTutorialAfterReopenFragment != isMustShowTutorial){
            if(!isRealDataSetted){
                setMutualFriendsData(friendsRecycler, view);
            }
        }else if(BaseApplication.TutorialScreenHelper.isMustScreenOfPagerTutorialShow()){
            setupContainerForTutorialScreens();
        }

    }

    /**
     * Detaches the whole tutorial frame, including the rectangles and the text screen, from the
     * activity container.
     */
    private void removeTutorialScreen(){
        if(frameLayout != null && tutorialScreenLayout != null){
            frameLayout.removeView(tutorialScreenLayout);
        }
    }

    private void closeFragment(){
        EventBus.getDefault().post(new CloseFragmentEvent());
    }

    /**
     * These lifecycle overrides only log the transition under TAG, at error level.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "onDetach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }
}
