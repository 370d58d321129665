/*
 * Shows a friend's profile (name, work, education, hometown, photo and virtual details) and a list
 * of the friend's social networks, and sends taps on that list to login, tab, web-view, email,
 * Skype or Snapchat screens. On the first view it resolves the friend's Twitter and Facebook names
 * and saves the friend. After that it loads the user's own profile from the database or the
 * server, then the friend's handles and per-network relationship data, which it collects into a
 * FriendInfo. Database, HTTP, Facebook, Twitter and background-task callbacks post back to the
 * main looper and call setup again as results arrive. An optional three-step tutorial overlay
 * highlights parts of the screen using view positions measured after layout.
 */
package com.peldetra.friendthem.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.getinch.retrogram.model.Relationship;
import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.UserPhotoViewActivity;
import com.peldetra.friendthem.adapter.SocialNetworksAdapter;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.dao.ProfileDAO;
import com.peldetra.friendthem.database.entity.FriendInfo;
import com.peldetra.friendthem.database.entity.ProfilePicturesTable;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.database.entity.SocialNetwork;
import com.peldetra.friendthem.database.entity.VirtualProfileTable;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.fragment.add.friend.fragments.AskLoginFriendFragment;
import com.peldetra.friendthem.fragment.add.friend.fragments.FriendTabsFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.interfaces.CompleteCallback;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.SocialConnectivityManager;
import com.peldetra.friendthem.manager.TwitterManager;
import com.peldetra.friendthem.network.BaseServerHelper;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.FacebookFriend;
import com.peldetra.friendthem.rest.entities.HandleResponse;
import com.peldetra.friendthem.rest.entities.HandlesResponse;
import com.peldetra.friendthem.rest.entities.ProfileResponse;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.peldetra.friendthem.widget.RectangleOverlayView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tumblr.jumblr.types.Blog;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

import retrofit.RetrofitError;

/**
 * Screen state lives in instance fields that asynchronous callbacks fill in, so setup can run
 * several times and must rebuild every view from the current values of friend and friendInfo.
 */
public final class FriendDetailsFragment extends BaseActionBarFragment implements View.OnClickListener {

    private static final String TAG = FriendDetailsFragment.class.getName();

    /**
     * Handle of the profile HTTP request started in checkConnection, kept so onDestroyView can
     * cancel it if it is still running.
     */
    protected RequestHandle requestHandle;
    /**
     * The friend being shown. It is read from the "FriendthemContact" argument in onCreate and
     * filled in further by the name and handle lookups.
     */
    protected ProfileTable friend;
    /**
     * The signed-in user's own profile. It is volatile because checkConnection can assign it on a
     * worker thread while the main thread reads it later in getUserHandles and startFetchData.
     */
    protected volatile ProfileTable myProfile;
    protected TextView textName;
    protected TextView textOccupation;
    protected TextView textEducation;
    protected TextView textHometown;
    protected ImageView imgAvatar;
    protected RecyclerView socialNetworksRecycler;
    protected View mRoot;
    /**
     * Relationship data between the user and this friend. It is either taken from myProfile's
     * cache or built fresh in startFetchData and then filled by Facebook, Twitter, Tumblr and
     * Instagram lookups.
     */
    protected FriendInfo friendInfo;
    private LinearLayoutManager layoutManager;
    /**
     * Read from the tutorial helper in onViewCreated. While it is true, setup builds the overlay
     * and some network taps do nothing. The Skip buttons set it to false.
     */
    private boolean isMustShowTutorial;
    private FrameLayout tutorialScreenLayout;
    private FrameLayout frameLayout;
    /**
     * Stays true until the user taps a network entry during the tutorial. After that, a rebuilt
     * screen resumes the tutorial at the arrows step instead of the profile step.
     */
    private boolean isFirstStart = true;
    /**
     * Starts true so the first onViewCreated fetches Twitter and Facebook names. Any network tap
     * clears it, so returning from the pushed screen goes straight to startInitViews.
     */
    private boolean isMustGetSocialNames = true;
    /**
     * Set to true when the arrows tutorial step shows and to false when the handles step shows.
     */
    private boolean isArrowIconClicked = false;

    /**
     * Survives view recreation because the fragment instance stays on the back stack. After the
     * first full load, later onViewCreated calls only rerun setup.
     */
    private boolean mAlreadyLoaded = false;

    /**
     * Number of data sources that have reported back. It is reset to 0 in onCreate and in
     * checkConnection, and it is raised from both the main thread and the background task, hence
     * volatile.
     */
    private volatile int fetchedSocials = 0;

    /**
     * Read from the "IsSavedFriend" argument and passed on unchanged to FriendTabsFragment.
     */
    protected boolean isSavedFriend;

    /**
     * Static, so it is shared by every instance. It is cleared in onDestroy.
     */
    public static volatile HashMap<BasePagerFragment.SocialType,SocialNetwork>  memoryCache = new HashMap<>();
    /**
     * Static holder for the SocialNetwork built in showAllUsersLoggedScreen. It is also put into
     * the arguments as "social_network_static" and set to null in onDestroy.
     */
    public static volatile SocialNetwork socialNetwork;

    public TextView centeredTitle;

    /**
     * One-shot callback that createViewDrawFinishListener fires after the next global layout pass,
     * when view positions can be measured.
     */
    private interface ViewCreateListener {
        public void viewCreated();
    }

    /**
     * Result callback for the name lookups. onViewCreated sends both outcomes of the Twitter
     * lookup on to the Facebook lookup.
     */
    private interface CompleteListener{
        public void complete();
        public void error();
    }



    // Rebuilds the screen once all social data sources have reported back.
    private synchronized void onSocialDataFetched() {
        // Synchronized because it is called both on the main thread and from the AsyncTask's
        // worker thread. setup is posted to the main looper only once the count reaches five and
        // the fragment is still attached, since setup touches views and resources.
        fetchedSocials++;
        if (fetchedSocials >= 5 && isAdded()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setup(mRoot);
                }
            });
        }
    }


    /**
     * Rebuilds the whole screen from friend. The order matters: the tutorial container is created
     * first so it sits over the content, and the adapter is attached only after the friend has
     * been saved.
     */
    private void setup(final View root) {

        // A first start with the tutorial enabled builds the profile step right away. The resume
        // case further down instead waits for the recycler to lay out.
        if (isMustShowTutorial && isFirstStart) {
            setupContainerForTutorialScreens(root);
        }

        textName = (TextView) root.findViewById(R.id.textName);

        textOccupation = (TextView) root.findViewById(R.id.textOccupation);
        textEducation = (TextView) root.findViewById(R.id.textEducation);
        textHometown = (TextView) root.findViewById(R.id.textHometown);
        imgAvatar = (ImageView) root.findViewById(R.id.imgProfileInfo);


        // Virtual friends get one text line per VirtualProfileTable. The holder is emptied first
        // so repeated setup calls do not stack duplicate rows.
        if (friend.isVirtual()) {
            LinearLayout virtualDetailsHolder = (LinearLayout) root.findViewById(R.id.virtual_details_holder);
            virtualDetailsHolder.removeAllViews();
            for (VirtualProfileTable info : friend.getVirtualDetails()) {
                TextView virtualText = new TextView(getActivity());
                virtualText.setTextColor(Color.WHITE);
                virtualDetailsHolder.addView(virtualText);
                // The label is element 0 only when there are at least two elements, and the value
                // is element 1 only when there are exactly two. For example {"Age","30"} shows
                // "Age: 30", while a one-element array shows just ": ".
                String label = String.valueOf(info.getVirtualDetails().length > 1 ? info.getVirtualDetails()[0] : "");
                String value = String.valueOf(info.getVirtualDetails().length == 2 ? info.getVirtualDetails()[1] : "");
                SpannableStringBuilder builder =
                        new SpannableStringBuilder();

                builder.append(createLabel(label + ": "));
                if (!Strings.isNullOrEmpty(value))
                    builder.append(value);

                virtualText.setText(builder);
            }
        }

        textName.setTypeface(BaseApplication.fontBold);
        textOccupation.setTypeface(BaseApplication.fontRegular);
        textEducation.setTypeface(BaseApplication.fontRegular);
        textHometown.setTypeface(BaseApplication.fontRegular);

        TextView socialCompassText = (TextView) root.findViewById(R.id.textAllSocialMediaInfo);

        String socialCompassTextRes = getString(R.string.all_social_compass_label);
        String socialCompassTextInfo;
        // Prefers the first name, then the last name, then the full name, each followed by the
        // compass label text. If all three are null it shows the friend label on its own.
        if (friend.getFirstName() != null) {
            socialCompassTextInfo = friend.getFirstName() + socialCompassTextRes;
        } else if (friend.getLastName() != null) {
            socialCompassTextInfo = friend.getLastName() + socialCompassTextRes;
        } else if (friend.getFullName() != null) {
            socialCompassTextInfo = friend.getFullName() + socialCompassTextRes;
        } else {
            socialCompassTextInfo = getString(R.string.friend_label);
        }

        socialCompassText.setText(socialCompassTextInfo);

        imgAvatar.setOnClickListener(this);

        String photoUrl = null;
        // Picks the URL of the first picture marked as cover. Each non-cover picture seen before
        // it sets the profile picture URL, so with no cover at all the profile picture URL is the
        // result.
        if (friend.getPicturesUrls() != null && friend.getPicturesUrls().size() > 0) {
            for (ProfilePicturesTable picture : friend.getPicturesUrls()) {
                if (picture.isCover()) {
                    photoUrl = picture.getUrl();
                    break;
                } else {
                    photoUrl = friend.getProfilePictureUrl();
                }
            }
        } else {
            photoUrl = friend.getProfilePictureUrl();
        }
        // An empty URL shows the anonymous placeholder and turns off clicks, so onClick never
        // opens an empty gallery.
        if (TextUtils.isEmpty(photoUrl)) {
            photoUrl = Utils.getAnonymusUrl();
            imgAvatar.setClickable(false);
        } else {
            imgAvatar.setClickable(true);
        }
        ImageLoader.getInstance().displayImage(photoUrl, imgAvatar);

        textName.setText(friend.getFullName());
        // Each detail row is a bold, tinted label from createLabel, followed by the value only
        // when the value is not null or empty.
        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(createLabel(getString(R.string.education) + ": "));

        if (!Strings.isNullOrEmpty(friend.getEducation())) {
            Log.e(FriendDetailsFragment.class.getName(), "Education - " + friend.getEducation());
            builder.append(friend.getEducation());
        }
        textEducation.setText(builder);

        SpannableStringBuilder builder2 = new SpannableStringBuilder();

        builder2.append(createLabel(getString(R.string.work) + ": "));
        if (!Strings.isNullOrEmpty(friend.getWork()))
            builder2.append(friend.getWork());
        textOccupation.setText(builder2);

        SpannableStringBuilder builder4 = new SpannableStringBuilder();

        builder4.append(createLabel(getString(R.string.hometown) + ": "));
        if (!Strings.isNullOrEmpty(friend.getHometowm()))
            builder4.append(friend.getHometowm());
        textHometown.setText(builder4);


        socialNetworksRecycler = (RecyclerView) root.findViewById(R.id.socialNetworksRecycler);
        socialNetworksRecycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        socialNetworksRecycler.setLayoutManager(layoutManager);

        // The adapter is built now but attached only in the save callback below, so the list
        // appears after the friend is stored.
        final SocialNetworksAdapter adapter = new SocialNetworksAdapter(friend);

        adapter.setSocialNetworkListener(new SocialNetworksAdapter.SocialNetworkListener() {
            @Override
            public void facebookClicked() {
                // Every handler clears isMustGetSocialNames, so coming back from the opened screen
                // skips the name lookups.
                isMustGetSocialNames = false;
                // Clearing isFirstStart during the tutorial means the tutorial resumes at the
                // arrows step when this screen is rebuilt.
                if (isMustShowTutorial) {
                    isFirstStart = false;
                }
                showFacebookScreen();
            }

            @Override
            public void twitterClicked() {
                isMustGetSocialNames = false;
                if (isMustShowTutorial) {
                    isFirstStart = false;
                }
                showTwitterScreen();
            }

            @Override
            public void tumblerClicked() {
                isMustGetSocialNames = false;
                if (isMustShowTutorial) {
                    isFirstStart = false;
                }
                showTumblrScreen();
            }

            // Skype and Snapchat go through a confirmation dialog before an external app or the
            // store is opened.
            @Override
            public void skypeClicked() {
                isMustGetSocialNames = false;
                if (isMustShowTutorial) {
                    isFirstStart = false;
                }
                showConfirmEnterDialog(true);
            }

            @Override
            public void snapchatClicked() {
                isMustGetSocialNames = false;
                if (isMustShowTutorial) {
                    isFirstStart = false;
                }
                showConfirmEnterDialog(false);
            }

            // Unlike the Facebook, Twitter and Tumblr paths, whose show methods remove the overlay
            // themselves, the overlay is removed here before EmailAndPhoneFragment is pushed.
            @Override
            public void emailClicked() {
                isMustGetSocialNames = false;
                if (isMustShowTutorial) {
                    isFirstStart = false;
                    removeTutorialScreen();
                }
                showEmailScreen();
            }

            @Override
            public void instagramClicked(String userName) {
                isMustGetSocialNames = false;
                // The web-view handles are ignored while the tutorial is active.
                if (!isMustShowTutorial)
                    showSocialWebView(BasePagerFragment.SocialType.INSTAGRAM, userName);
            }

            @Override
            public void pinterestClicked(String userName) {
                isMustGetSocialNames = false;
                if (!isMustShowTutorial)
                    showSocialWebView(BasePagerFragment.SocialType.PINTEREST, userName);
            }

            @Override
            public void linkedinClicked(String userName) {
                isMustGetSocialNames = false;
                if (!isMustShowTutorial)
                    showSocialWebView(BasePagerFragment.SocialType.LINKEDIN, userName);
            }

            // Called for a network with no handle. It shows an OK-only dialog titled with the
            // network name.
            @Override
            public void noHandleFound(String socialName) {
                showAlertDialog(socialName);
            }
        });

        // Resuming the tutorial needs measured recycler children, so the arrows step is built only
        // after the recycler's next layout pass.
        if (isMustShowTutorial && !isFirstStart) {
            createViewDrawFinishListener(socialNetworksRecycler, new ViewCreateListener() {
                @Override
                public void viewCreated() {
                    setupContainerForTutorialScreens(root);
                }
            });
        }

        final DatabaseManager manager = DatabaseManager.getInstance();
        ProfileDAO profileDAO = manager.getHelper().getProfileDAO();
        // Saving the friend persists any names and handles set so far. The adapter and the closing
        // of the progress timer wait for the save to complete.
        profileDAO.createOrUpdateProfile(friend, new CompleteCallback() {
            @Override
            public void onCompleted() {
                socialNetworksRecycler.setAdapter(adapter);
                ProgressTimer.closeProgressTimer();

            }
        });
    }




    /**
     * Looks up the friend's Facebook first and last name. This needs both a Facebook ID and a
     * stored Facebook provider token on the friend; otherwise it completes at once.
     */
    private void setFacebookName(final CompleteListener completeListener){

        if (friend.getFacebookID() != null && friend.getProviderToken("facebook") != null) {


            // The access token is built from the friend's own stored token and Facebook ID, not
            // from the current user's session.
            AccessToken accessToken = FaceBookHelper.createAccessToken(friend.getProviderToken("facebook"), friend.getFacebookID());

            FaceBookHelper.getFullUserInfo(accessToken, new FaceBookHelper.FaceBookUserCallBack() {
                @Override
                public void onReceiveResult(FaceBookHelper.UserFacebookModel userFacebookModel) {
                    // Joins whichever name parts are present: "First" and "Last" give "First
                    // Last", while a missing first name gives " Last". complete runs even when the
                    // model is null.
                    String fullName = "";
                    if (userFacebookModel != null) {
                        if (!TextUtils.isEmpty(userFacebookModel.firstName)) {
                            fullName += userFacebookModel.firstName;
                        }

                        if (!TextUtils.isEmpty(userFacebookModel.lastName)) {
                            fullName += " " + userFacebookModel.lastName;
                        }
                        Log.e("Facebook name: ", fullName);
                        friend.setFacebookName(fullName);
                    }
                    if (completeListener != null){
                        completeListener.complete();
                    }
                }
            });
        }else {
            if (completeListener != null){
                completeListener.complete();
            }
        }

    }

    /**
     * Resolves the friend's Twitter screen name when a Twitter ID exists, and completes
     * immediately when there is none.
     */
    private void setTwitterName(final CompleteListener completeListener) {

        if (friend.getTwitterID() != null){
            TwitterManager.getUserScreenName(friend, new Callback<Object>() {
                @Override
                public void success(Result<Object> result) {

                    // The result arrives as an untyped Gson map, so the code checks the type and
                    // the presence of the key before casting the "screen_name" value to String.
                    if (result.data != null) {
                        if (result.data instanceof Map) {
                            LinkedTreeMap map = (LinkedTreeMap) result.data;
                            if (map.size() > 0) {

                                if (map.containsKey("screen_name")) {

                                    String screenName = (String) map.get("screen_name");
                                    Log.e("Twitter name:", screenName);
                                    friend.setTwitterName(screenName);
                                    if (completeListener != null) {

                                        completeListener.complete();
                                    }


                                }

                            }
                        }
                    }

                }

                @Override
                public void failure(TwitterException e) {
                    // A failure is logged and reported through error, which onViewCreated treats
                    // like success and moves on to the Facebook lookup.
                    if (e != null) {
                        Log.e(FriendDetailsFragment.class.getSimpleName(), e.getMessage());
                    }
                    if (completeListener != null){
                        completeListener.error();
                    }
                }
            });
        }else {
            if (completeListener != null){
                completeListener.complete();
            }
        }



    }

    /**
     * Reuses the incompatible-version alert layout, with the network name as the title and the
     * info text hidden. It cannot be cancelled, so OK is the only way to close it.
     */
    private void showAlertDialog(String socialName) {


        LayoutInflater alertInflater = getActivity().getLayoutInflater();
        View alertLayout = alertInflater.inflate(R.layout.alert_incompatible_version, null);
        TextView textView = (TextView) alertLayout.findViewById(R.id.text_alert_title);
        textView.setText(socialName);
        TextView textInfo = (TextView) alertLayout.findViewById(R.id.textInfo);
        textInfo.setVisibility(View.GONE);


        AlertDialog.Builder alert = new AlertDialog.Builder(alertLayout.getContext(),
                R.style.FullHeightDialog);

        alert.setCancelable(false);
        alert.setView(alertLayout);
        final AlertDialog dialog = alert.create();

        Button tryAgainButton = (Button) alertLayout.findViewById(R.id.btnOk);
        tryAgainButton.setText(getString(R.string.ok));
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();


    }

    /**
     * Both the app session and the friend must be connected for the direct route. Otherwise
     * socialNetworkChoosed goes through AskLoginFriendFragment first.
     */
    private void showFacebookScreen() {
        boolean z = (SocialConnectivityManager.isConnectedToFacebook() && friend.isConnectedToFb());
        socialNetworkChoosed(BasePagerFragment.SocialType.FACEBOOK, z);
        removeTutorialScreen();
    }

    private void showTwitterScreen() {
        boolean z = (SocialConnectivityManager.isConnectedToTwitter() && friend.isConnectedToTw());
        socialNetworkChoosed(BasePagerFragment.SocialType.TWITTER, z);
        removeTutorialScreen();
    }

    private void showTumblrScreen() {
        boolean z = (SocialConnectivityManager.isConnectedToTumblr() && friend.isConnectedToTb());
        socialNetworkChoosed(BasePagerFragment.SocialType.TUMBLR, z);
        removeTutorialScreen();
    }

    /**
     * The null checks matter because the tutorial container exists only if
     * setupContainerForTutorialScreens has run.
     */
    private void removeTutorialScreen() {
        if (frameLayout != null && tutorialScreenLayout != null) {
            frameLayout.removeView(tutorialScreenLayout);
        }
    }

    /**
     * Puts the friend into this fragment's own arguments Bundle and hands that same Bundle to
     * EmailAndPhoneFragment, which replaces R.id.root and is added to the back stack.
     */
    private void showEmailScreen() {
        String fragmentName = EmailAndPhoneFragment.class.getName();
        Bundle args = getArguments();
        args.putSerializable("FriendthemContact", friend);
        EmailAndPhoneFragment fragment =
                (EmailAndPhoneFragment) Fragment.instantiate(BaseApplication.instance, fragmentName);
        fragment.setArguments(args);
        getFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.root,
                        fragment,
                        null)
                .addToBackStack(fragmentName)
                .commit();
    }

    /**
     * Inflates the tutorial layer into the activity's holder and adds a RectangleOverlayView that
     * starts with an empty rectangle. It then opens the profile step on a first start, or the
     * arrows step when resuming.
     */
    private void setupContainerForTutorialScreens(View root) {
        frameLayout = (FrameLayout) getActivity().findViewById(R.id.friend_details_tutorial_holder);
        tutorialScreenLayout = (FrameLayout) LayoutInflater.from(frameLayout.getContext()).inflate(R.layout.friend_details_tutorial, null, false);
        RectangleOverlayView rectangleOverlayView = new RectangleOverlayView(frameLayout.getContext(), 0, 0, 0, 0);
        tutorialScreenLayout.addView(rectangleOverlayView);
        frameLayout.addView(tutorialScreenLayout);
        if (isFirstStart) {
            setupTutorialProfileScreen(rectangleOverlayView, root);
        } else {
            setupTutorialArrowsForOptions(rectangleOverlayView, root, false);

        }
    }

    /**
     * Step one highlights the upper profile container. Any earlier "top_screen" view is removed
     * first so only one step's controls are shown at a time.
     */
    private void setupTutorialProfileScreen(final RectangleOverlayView rectangleOverlayView, final View root) {

        View view = tutorialScreenLayout.findViewWithTag("top_screen");
        if (view != null) {
            tutorialScreenLayout.removeView(view);
        }

        final RelativeLayout friendDetailsUpper = (RelativeLayout) root.findViewById(R.id.friend_details_upper_container);
        int[] location = new int[2];
        friendDetailsUpper.getLocationOnScreen(location);
        // getLocationOnScreen includes the status bar, while the overlay's holder starts below it.
        // Subtracting the status bar height converts the position to holder coordinates.
        location[1] -= getStatusBarHeight();
        int width = friendDetailsUpper.getWidth();
        int height = friendDetailsUpper.getHeight();
        // The overlay is not touchable on this step, unlike the two later steps, which make it
        // touchable.
        rectangleOverlayView.setTouchable(false);
        rectangleOverlayView.setLeftCoord(location[0]);
        rectangleOverlayView.setTopCoord(location[1]);
        rectangleOverlayView.setRightCoord(location[0] + width);
        rectangleOverlayView.setBottomCoord(location[1] + height);
        rectangleOverlayView.invalidate();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        rectangleOverlayView.setLayoutParams(lp);

        RelativeLayout topScreen = (RelativeLayout) LayoutInflater.from(frameLayout.getContext()).inflate(R.layout.container_top_for_tutorial, tutorialScreenLayout, false);
        topScreen.setTag("top_screen");
        ImageView backButton = (ImageView) topScreen.findViewById(R.id.tutorialBackButton);
        // This is the first step, so there is no Back button.
        backButton.setVisibility(View.GONE);
        ImageView nextButton = (ImageView) topScreen.findViewById(R.id.tutorialNextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupTutorialNetworkHandlesScreen(rectangleOverlayView, root);
            }
        });

        ImageView skipButton = (ImageView) topScreen.findViewById(R.id.tutorialSkipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMustShowTutorial = false;
                BaseApplication.TutorialScreenHelper.setFriendDetailsSkipped();
                removeTutorialScreen();
            }
        });

        TextView textInfoView = (TextView) topScreen.findViewById(R.id.tutorialInfoTextView);
        String textResourse = getString(R.string.friend_details_tutorial_first_text);
        // The tutorial text is a format string filled with the friend's first name.
        String text = String.format(textResourse, friend.getFirstName());
        textInfoView.setText(text);

        RelativeLayout bottomLayout = (RelativeLayout) topScreen.findViewById(R.id.layout_bottom);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        // Places the bottom text block just under the highlighted area. For example, a container
        // at y=100 with height 300 gives a top margin of 400.
        layoutParams.topMargin = location[1] + height;
        bottomLayout.setLayoutParams(layoutParams);

        tutorialScreenLayout.addView(topScreen);
    }

    /**
     * Registers a global layout listener that runs the callback once and then removes itself. API
     * levels below 16 need the older removal method name.
     */
    private void createViewDrawFinishListener(final View view, final ViewCreateListener listener) {
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                listener.viewCreated();
                if (Build.VERSION.SDK_INT < 16) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Step two highlights the area from the "all social media" text down to a list row. The
     * listener is registered before scrollToPosition(0), so it measures the list after the
     * scroll's layout pass.
     */
    private void setupTutorialNetworkHandlesScreen(final RectangleOverlayView rectangleOverlayView, final View root) {


        createViewDrawFinishListener(socialNetworksRecycler, new ViewCreateListener() {
            @Override
            public void viewCreated() {
                isArrowIconClicked = false;
                View view = tutorialScreenLayout.findViewWithTag("top_screen");
                tutorialScreenLayout.removeView(view);
                View socialCompassTextView = root.findViewById(R.id.textAllSocialMediaInfo);
                int[] locationSocialCompassTextView = new int[2];
                socialCompassTextView.getLocationOnScreen(locationSocialCompassTextView);
                locationSocialCompassTextView[1] -= getStatusBarHeight();
                // After scrolling to the top, adapter positions match child indexes, so getChildAt
                // can take the position. If the last row is visible, the row before it is used
                // instead, so with 5 rows all visible the highlight ends at index 3.
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                int itemsCount = socialNetworksRecycler.getAdapter().getItemCount();
                if (lastVisiblePosition == itemsCount - 1) {
                    lastVisiblePosition--;
                }
                View lastVisibleItem = socialNetworksRecycler.getChildAt(lastVisiblePosition);
                int[] locationSocialNetworkRecycler = new int[2];
                lastVisibleItem.getLocationOnScreen(locationSocialNetworkRecycler);
                locationSocialNetworkRecycler[1] -= getStatusBarHeight();

                rectangleOverlayView.setTouchable(true);
                // The highlight spans from the left edge of the screen to the right edge of the
                // compass text, and from the top of that text to the bottom of the chosen row.
                rectangleOverlayView.setLeftCoord(0);
                rectangleOverlayView.setTopCoord(locationSocialCompassTextView[1]);
                rectangleOverlayView.setRightCoord(socialCompassTextView.getRight());
                rectangleOverlayView.setBottomCoord(locationSocialNetworkRecycler[1] + lastVisibleItem.getHeight());
                rectangleOverlayView.invalidate();

                RelativeLayout topScreen = (RelativeLayout) LayoutInflater.from(frameLayout.getContext()).inflate(R.layout.container_top_second_for_tutorial, tutorialScreenLayout, false);
                topScreen.setTag("top_screen");

                ImageView backButton = (ImageView) topScreen.findViewById(R.id.tutorialBackButton);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setupTutorialProfileScreen(rectangleOverlayView, root);
                    }
                });

                ImageView nextButton = (ImageView) topScreen.findViewById(R.id.tutorialNextButton);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setupTutorialArrowsForOptions(rectangleOverlayView, root, true);
                    }
                });


                ImageView skipButton = (ImageView) topScreen.findViewById(R.id.tutorialSkipButton);
                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isMustShowTutorial = false;
                        BaseApplication.TutorialScreenHelper.setFriendDetailsSkipped();
                        removeTutorialScreen();
                    }
                });

                TextView textView = (TextView) topScreen.findViewById(R.id.tutorialInfoTextView);
                String textResourse = getString(R.string.friend_details_tutorial_second_text);
                String text = String.format(textResourse, friend.getFirstName());
                textView.setText(text);
                tutorialScreenLayout.addView(topScreen);
            }
        });
        layoutManager.scrollToPosition(0);

    }

    /**
     * Coming from step two, the list is scrolled to the top and measured after layout. When
     * resuming from setup, the recycler has already laid out, so the arrow step is drawn directly.
     */
    private void setupTutorialArrowsForOptions(final RectangleOverlayView rectangleOverlayView, final View root, boolean isFromPreviousTutorial) {
        if (isFromPreviousTutorial) {

            createViewDrawFinishListener(socialNetworksRecycler, new ViewCreateListener() {
                @Override
                public void viewCreated() {
                    showArrowScreen(rectangleOverlayView, root);
                }
            });

            layoutManager.scrollToPosition(0);
        } else {
            showArrowScreen(rectangleOverlayView, root);
        }
    }

    /**
     * Step three highlights the column of profile arrows, from just below the compass icon down
     * through the visible rows.
     */
    private void showArrowScreen(final RectangleOverlayView rectangleOverlayView, final View root) {
        isArrowIconClicked = true;
        View view = tutorialScreenLayout.findViewWithTag("top_screen");
        if (view != null) {
            tutorialScreenLayout.removeView(view);
        }
        View socialCompassView = root.findViewById(R.id.socialCompassIcon);
        int[] locationSocialCompassTextView = new int[2];
        socialCompassView.getLocationOnScreen(locationSocialCompassTextView);
        // The top edge is the bottom of the compass icon, converted to holder coordinates by
        // subtracting the status bar height.
        locationSocialCompassTextView[1] += socialCompassView.getHeight();
        locationSocialCompassTextView[1] -= getStatusBarHeight();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int itemsCount = socialNetworksRecycler.getAdapter().getItemCount();
        // Child indexes are taken from layout positions, which match only while the first visible
        // position is 0, as after scrollToPosition(0).
        View firstVisibleItem = socialNetworksRecycler.getChildAt(firstVisiblePosition);
        View lastVisibleItem = socialNetworksRecycler.getChildAt(lastVisiblePosition);
        View arrowView = firstVisibleItem.findViewById(R.id.social_media_profile_arrow);
        int[] locationArrowView = new int[2];
        arrowView.getLocationOnScreen(locationArrowView);
        int[] locationFirstItemNetworkRecycler = new int[2];
        firstVisibleItem.getLocationOnScreen(locationFirstItemNetworkRecycler);
        locationFirstItemNetworkRecycler[1] -= getStatusBarHeight();
        int[] locationLastItemNetworkRecycler = new int[2];
        lastVisibleItem.getLocationOnScreen(locationLastItemNetworkRecycler);
        locationLastItemNetworkRecycler[1] -= getStatusBarHeight();
        float bottomCoords;
        // If the list continues past the screen, the highlight runs to the bottom of the screen
        // minus the status bar. If the last row is visible, it stops at that row's bottom.
        if (lastVisiblePosition != itemsCount - 1) {
            bottomCoords = getScreenHeight() - getStatusBarHeight();
        } else {
            bottomCoords = locationLastItemNetworkRecycler[1] + lastVisibleItem.getHeight();
        }

        rectangleOverlayView.setTouchable(true);
        rectangleOverlayView.setLeftCoord(locationArrowView[0]);
        rectangleOverlayView.setTopCoord(locationSocialCompassTextView[1]);
        rectangleOverlayView.setRightCoord(locationArrowView[0] + arrowView.getWidth());
        rectangleOverlayView.setBottomCoord(bottomCoords);
        rectangleOverlayView.invalidate();

        RelativeLayout topScreen = (RelativeLayout) LayoutInflater.from(frameLayout.getContext()).inflate(R.layout.container_top_third_for_tutorial, tutorialScreenLayout, false);
        topScreen.setTag("top_screen");

        View skipButton = topScreen.findViewById(R.id.tutorialSkipButton);
        skipButton.setVisibility(View.GONE);

        ImageView backButton = (ImageView) topScreen.findViewById(R.id.tutorialBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupTutorialNetworkHandlesScreen(rectangleOverlayView, root);
            }
        });

        // Finishing the last step records the tutorial as done through the same helper call the
        // Skip buttons use, then removes the overlay.
        View nextImageView = topScreen.findViewById(R.id.tutorialNextButtonImageView);
        nextImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseApplication.TutorialScreenHelper.setFriendDetailsSkipped();
                removeTutorialScreen();
            }
        });
        // The instruction block is placed at the top of the second visible row, converted to
        // holder coordinates.
        View secondVisibleItem = socialNetworksRecycler.getChildAt(firstVisiblePosition + 1);
        int[] locationsecondVisibleItem = new int[2];
        secondVisibleItem.getLocationOnScreen(locationsecondVisibleItem);
        RelativeLayout bottomView = (RelativeLayout) topScreen.findViewById(R.id.layout_bottom);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
        layoutParams.topMargin = locationsecondVisibleItem[1] - getStatusBarHeight();
        bottomView.setLayoutParams(layoutParams);
        tutorialScreenLayout.addView(topScreen);
    }

    /**
     * Returns the default display's height in pixels and is used as the lower bound for the arrows
     * highlight.
     */
    private int getScreenHeight() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * Looks up the platform "status_bar_height" dimension by name. It returns 0 if the resource id
     * is not found, which leaves the tutorial coordinates unadjusted.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * One dialog serves both networks: isSkype picks the network name used in the formatted
     * message and the icon. OK launches the matching app or store page, and Cancel only closes the
     * dialog.
     */
    private void showConfirmEnterDialog(final boolean isSkype) {

        LayoutInflater alertInflater = getActivity().getLayoutInflater();
        View alertLayout = alertInflater.inflate(R.layout.alert_confirm_enter_dialog, null);
        TextView textInfo = (TextView) alertLayout.findViewById(R.id.textInfo);
        String stringDefault = getString(R.string.account_not_owned_text_info);
        String socialName;
        if (isSkype) {
            socialName = getString(R.string.Skype);
        } else {
            socialName = getString(R.string.Snapchat);
        }

        textInfo.setText(String.format(stringDefault, socialName));
        ImageView icon = (ImageView) alertLayout.findViewById(R.id.iconSocialNetwork);
        if (isSkype) {
            icon.setImageResource(R.drawable.front_skype);
        } else {
            icon.setImageResource(R.drawable.front_snapchat);
        }

        Button negativeButton = (Button) alertLayout.findViewById(R.id.btnCancel);
        AlertDialog.Builder alert = new AlertDialog.Builder(alertLayout.getContext());
        alert.setCancelable(false);
        alert.setView(alertLayout);
        final AlertDialog dialog = alert.create();

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button okButton = (Button) alertLayout.findViewById(R.id.btnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isSkype) {
                    startSkypeApplication();
                } else {
                    startSnapchatApplication();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Without Snapchat installed, the store page is opened. Because it is started from the
     * application context rather than an activity, FLAG_ACTIVITY_NEW_TASK is required.
     */
    private void startSnapchatApplication() {
        if (!isSnapchatInstalled()) {
            Uri marketUri = Uri.parse("market://details?id=com.snapchat.android");
            Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().getApplicationContext().startActivity(myIntent);
        } else {
            String userName = friend.getSnapchatName();
            Log.e(FriendDetailsFragment.class.getSimpleName(), "friend snapchat name: " + userName);
            // With Snapchat installed, a VIEW intent for the add-friend web link with the friend's
            // Snapchat name is started from this fragment.
            Intent nativeAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://snapchat.com/add/" + userName));
            startActivity(nativeAppIntent);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * is the only way this returns false.
     */
    private boolean isSnapchatInstalled() {
        PackageManager myPackageMgr = getActivity().getApplicationContext().getPackageManager();
        try {
            myPackageMgr.getPackageInfo("com.snapchat.android", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }

    private void startSkypeApplication() {
        String userName = friend.getSkypeName();
        String skypeURI = "skype:";
        // Builds a chat URI from the friend's Skype name. For example, "user1" becomes
        // "skype:user1?chat".
        skypeURI = skypeURI += userName + "?chat";
        initiateSkypeUri(getActivity().getApplicationContext(), skypeURI);
    }

    /**
     * Opens the store page when Skype is missing. Otherwise it sends the URI to Skype's main
     * activity through an explicit component, with a new-task flag because the context passed in
     * is the application context.
     */
    public void initiateSkypeUri(Context myContext, String mySkypeUri) {
        if (!isSkypeClientInstalled(myContext)) {
            goToMarket(myContext);
        } else {
            Uri skypeUri = Uri.parse(mySkypeUri);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
            myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myContext.startActivity(myIntent);
        }
    }

    public boolean isSkypeClientInstalled(Context myContext) {
        PackageManager myPackageMgr = myContext.getPackageManager();
        try {
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }

    public void goToMarket(Context myContext) {
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }

    /**
     * When both sides are logged in it opens the tabs directly. Otherwise it pushes
     * AskLoginFriendFragment with the user's profile, friendInfo and network type, and its login
     * callback opens the tabs afterwards.
     */
    private void socialNetworkChoosed(final BasePagerFragment.SocialType socialType, boolean isAllUsersLogged) {
        if (isAllUsersLogged) {
            showAllUsersLoggedScreen(socialType);
        } else {
            // getArguments returns this fragment's own Bundle, so the values put here also stay in
            // this fragment's arguments.
            Bundle bundle = getArguments();
            bundle.putSerializable("my_profile", myProfile);
            bundle.putSerializable("friend_info", friendInfo);
            bundle.putSerializable("social_network", socialType);
            String fragmentName = AskLoginFriendFragment.class
                    .getName();
            AskLoginFriendFragment askLoginFriendFragment = (AskLoginFriendFragment) Fragment
                    .instantiate(BaseApplication.instance, fragmentName);
            askLoginFriendFragment.setArguments(bundle);
            askLoginFriendFragment
                    .setOnLoginListener(new AskLoginFriendFragment.OnLoginListener() {
                        @Override
                        public void usersLogged() {
                            showAllUsersLoggedScreen(socialType);
                        }
                    });
            getFragmentManager()
                    .beginTransaction()
                    .replace(
                            R.id.root,
                            askLoginFriendFragment,
                            null)
                    .addToBackStack(fragmentName).commit();
        }

    }

    /**
     * Builds a new SocialNetwork stamped with the current time and the friend's profile. It stores
     * it in the static field and in the arguments, then pushes FriendTabsFragment onto the back
     * stack.
     */
    private void showAllUsersLoggedScreen(BasePagerFragment.SocialType socialType) {
        Bundle bundle = getArguments();
        bundle.putSerializable("social_network", socialType);
        bundle.putSerializable("my_profile", myProfile);
        bundle.putSerializable("friend_info", friendInfo);


        socialNetwork = new SocialNetwork();
        socialNetwork.setSocialType(socialType);
        socialNetwork.setTimeCreation(System.currentTimeMillis());
        socialNetwork.setProfileTable(friend);
        bundle.putSerializable("social_network_static", socialNetwork);
        bundle.putBoolean("IsSavedFriend", isSavedFriend);

        FriendTabsFragment friendTabsFragment = new FriendTabsFragment();

        String fragmentName = FriendTabsFragment.class.getName();
        friendTabsFragment.setArguments(bundle);
        getFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.root,
                        friendTabsFragment,
                        null)
                .addToBackStack(fragmentName)
                .commit();

    }

    /**
     * Applies bold style and a fixed colour to the whole label string. The exclusive-exclusive
     * spans do not grow over text appended after the label.
     */
    private SpannableString createLabel(String label) {
        SpannableString spannableString = new SpannableString(label);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#819AB9")), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The count starts at zero for each new fragment instance, before any fetch begins.
        fetchedSocials = 0;

        // The friend must be supplied as a Serializable under "FriendthemContact". The Facebook
        // token is only logged as present or absent, never printed.
        friend = (ProfileTable) getArguments().getSerializable("FriendthemContact");
        String facebookToken = friend.getProviderToken("facebook");
        if (facebookToken != null) {
            Log.e(FriendDetailsFragment.class.getSimpleName(), "facebookToken != null");
        } else {
            Log.e(FriendDetailsFragment.class.getSimpleName(), "facebookToken = null");
        }

        isSavedFriend = getArguments().getBoolean("IsSavedFriend", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friendthem_contact, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRoot = view;
        // The tutorial flag is read again on every view creation, so a tutorial skipped elsewhere
        // takes effect when the screen is rebuilt.
        isMustShowTutorial = BaseApplication.TutorialScreenHelper.isMustFriendDetailsTutorialShow();

        // On the first pass the Twitter name is resolved, then the Facebook name, then the friend
        // is saved, and only then are views initialised. Once a network tap has cleared the flag,
        // the lookups are skipped.
        if (isMustGetSocialNames) {
            ProgressTimer.showProgressTimer(getActivity());

            setTwitterName(new CompleteListener() {
                @Override
                public void complete() {

                    checkFacebookName(view, savedInstanceState);

                }

                @Override
                public void error() {
                    checkFacebookName(view, savedInstanceState);
                }
            });
        } else {
            startInitViews(view, savedInstanceState);
        }

    }

    /**
     * After the Facebook name step, the friend is saved so both resolved names are stored before
     * the progress timer closes and startInitViews runs.
     */
    private void checkFacebookName(final View view, final Bundle savedInstanceState){

        setFacebookName(new CompleteListener() {
            @Override
            public void complete() {

                final DatabaseManager manager = DatabaseManager.getInstance();
                ProfileDAO profileDAO = manager.getHelper().getProfileDAO();

                profileDAO.createOrUpdateProfile(friend, new CompleteCallback() {
                    @Override
                    public void onCompleted() {
                        ProgressTimer.closeProgressTimer();
                        startInitViews(view, savedInstanceState);
                    }
                });
            }

            @Override
            public void error() {

            }
        });

    }


    /**
     * A full load runs only once per fragment instance and only without saved state. Restored or
     * returning views are rebuilt from the data already held.
     */
    private void startInitViews(View view, Bundle savedInstanceState) {
        if (savedInstanceState == null && !mAlreadyLoaded) {
            mAlreadyLoaded = true;
            checkConnection();
        } else {
            setup(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10101 reruns the whole connection and data load. The result is also
        // forwarded to the first AskLoginFriendFragment found in the activity's fragment manager.
        if (requestCode == 10101) {
            checkConnection();
        }
        AskLoginFriendFragment fragme = null;
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof AskLoginFriendFragment) {
                fragme = (AskLoginFriendFragment) fragment;
                fragme.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }


    }

    /**
     * Loads the current user's profile and then the friend's handles. It resets fetchedSocials so
     * the count starts again for this load.
     */
    public void checkConnection() {
        ProgressTimer.showProgressTimer(getActivity());
        fetchedSocials = 0;
        final ProfileDAO profileDAO = DatabaseManager.getInstance().getHelper()
                .getProfileDAO();
        profileDAO.getUserProfile(new ActionCallBack<ProfileTable>() {
            @Override
            public void onActionFinished(ProfileTable profile) {
                // With no stored user profile, it fetches one from the server using the token
                // request params.
                if (profile == null) {
                    AsyncHttpClient asyncHttpClient = AsyncHttp.getDefaultClient(false);
                    RequestParams requestParams = AsyncHttp.getTokenParams();
                    PrintLog.v("get + https://dev.service.example/1/me", requestParams.toString());
                    requestHandle = asyncHttpClient.get("https://dev.service.example/1/me", requestParams, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, final byte[] responseBody) {
                            // Parsing runs on a new thread. The profile is converted through
                            // addOldModelProfile and marked as this user, then work returns to the
                            // main looper for getUserHandles.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final String response = new String(responseBody);
                                    Log.e(TAG, "response: " + response);

                                    ProfileResponse profileResponse = new Gson().fromJson(response, ProfileResponse.class);
                                    ProfileTable profileTable = new ProfileTable();
                                    profileTable.addOldModelProfile(profileResponse.profile);
                                    myProfile = profileTable;
                                    myProfile.setIsThisUser(true);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            getUserHandles(profileDAO);
                                        }
                                    });
                                }
                            }).start();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // Error handling runs only while attached. The dialog's first button
                            // retries checkConnection and the second pops this fragment off the
                            // back stack.
                            if (isAdded()) {
                                ProgressTimer.closeProgressTimer();
                                AlertDialogBuilder.showNotCompletedRequestDialog(getActivity(), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        checkConnection();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getFragmentManager().popBackStack();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    myProfile = profile;
                    getUserHandles(profileDAO);

                }
            }
        });
    }

    /**
     * Fetches the friend's handles by profile ID and copies each known handle name onto the
     * friend. Unknown names and entries with a null name are skipped.
     */
    private void getUserHandles(final ProfileDAO profileDAO) {
        String userID = friend.getProfileID();
        BaseServerHelper.getHandlesForUserById(this, userID, new ActionCallBack<HandlesResponse>() {
            @Override
            public void onActionFinished(HandlesResponse object) {

                for (HandleResponse handleResponse : object.handles) {
                    if (handleResponse.socialNetworkName != null) {
                        if (handleResponse.socialNetworkName.equals("skype_handle")) {
                            friend.setSkypeName(handleResponse.userName);
                        } else if (handleResponse.socialNetworkName.equals("snapchat_handle")) {
                            friend.setSnapchatName(handleResponse.userName);
                        } else if (handleResponse.socialNetworkName.equals("phone_handle")) {
                            friend.setPhoneHandle(handleResponse.userName);
                        } else if (handleResponse.socialNetworkName.equals("email_handle")) {
                            friend.setEmailHandle(handleResponse.userName);
                        } else if (handleResponse.socialNetworkName.equals("camera_handle")) {
                            friend.setInstagramHandle(handleResponse.userName);
                        } else if (handleResponse.socialNetworkName.equals("pinterest_handle")) {
                            friend.setPinterestHandle(handleResponse.userName);
                        } else if (handleResponse.socialNetworkName.equals("linkedin_handle")) {
                            friend.setLinkedinHandle(handleResponse.userName);
                        }
                    }
                }
                // A null sharing status is stored as an empty string.
                friend.setEmailSharingStatus(object.emailPhoneHandles.emailSharingStatus != null ? object.emailPhoneHandles.emailSharingStatus : "");
                friend.setPhoneSharingStatus(object.emailPhoneHandles.phoneSharingStatus != null ? object.emailPhoneHandles.phoneSharingStatus : "");


                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                // Relationship fetching starts on the main thread, and the user's
                                // profile is saved with no completion callback.
                                startFetchData();
                                profileDAO.createOrUpdateProfile(myProfile, null);
                            }
                        });
            }
        });
    }

    /**
     * A cached FriendInfo for this friend skips all network lookups: the count is bumped once and
     * setup runs directly.
     */
    private void startFetchData() {
        friendInfo = myProfile
                .getCurrentFriendInfo(friend.getProfileID());
        if (friendInfo != null) {
            onSocialDataFetched();
            setup(mRoot);
            return;
        }

        friendInfo = new FriendInfo(friend.getProfileID());

        String myFacebookId = myProfile.getFacebookID();
        final String friendFacebookId = friend.getFacebookID();
        // Both Facebook IDs must be non-empty to check friendship and count mutual friends.
        // Otherwise the friendship is false, the mutual count is 0, and the code goes straight to
        // the remaining sources.
        if (!TextUtils.isEmpty(myFacebookId) && !TextUtils.isEmpty(friendFacebookId)) {
            FaceBookHelper.IsFriendOnFaceBook(myFacebookId, friendFacebookId, new FaceBookHelper.FriendFaceBookStatus() {
                @Override
                public void isFriendsOnFaceBook(boolean isFriends, int countFriends) {
                    friendInfo.setIsFriendOnFacebook(isFriends);
                    getMutualsAndUpdateData(friendFacebookId);

                }
            });
        } else {
            friendInfo.setIsFriendOnFacebook(false);
            friendInfo.setFacebookMutualFriends(0);
            fetchLastData();
        }


    }

    /**
     * Posts to the main looper so the count and the Twitter, Tumblr and Instagram fetch start from
     * the main thread, whichever thread the Facebook callback used.
     */
    private void fetchLastData() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                onSocialDataFetched();
                fetchDataAboutFriend();

            }
        });
    }

    /**
     * Stores the number of mutual friends returned, then moves on to the remaining sources.
     */
    private void getMutualsAndUpdateData(String friendFacebookId) {

        FaceBookHelper.getMutualFriends(friendFacebookId, new FaceBookHelper.FriendsFaceBookCallBack() {
            @Override
            public void onObtainFriends(List<FacebookFriend> friends) {
                friendInfo.setFacebookMutualFriends(friends.size());
                fetchLastData();
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (requestHandle != null) {
            // Passing true lets the client interrupt the request if it is already running, so no
            // response handler runs against a view that no longer exists.
            requestHandle.cancel(true);
        }
    }

    /**
     * Runs the Twitter follow check through a callback and, at the same time, a background task
     * for Tumblr and Instagram. Each Twitter outcome reruns setup on the main thread while
     * attached.
     */
    private void fetchDataAboutFriend() {

        // The Twitter check needs the friend's Twitter ID, an active Twitter session and the
        // user's own Twitter ID.
        if (!TextUtils.isEmpty(friend.getTwitterID())
                && BaseApplication.getTwitterSession() != null
                    && myProfile.getTwitterID() != null) {

           TwitterManager.checkFollowStatus(myProfile.getTwitterID(),friend.getTwitterID(), new Callback<Object>() {
               @Override
               public void success(Result<Object> objectResult) {

                   // Follows the nested response maps relationship, then source, then following.
                   // Only a non-null Boolean "following" value updates friendInfo and reruns
                   // setup.
                   if (objectResult.data != null) {
                        if (objectResult.data instanceof  Map ){
                            LinkedTreeMap relationShip = (LinkedTreeMap) objectResult.data;
                            if (relationShip.size() > 0){

                                LinkedTreeMap relationShipsTypes =  (LinkedTreeMap) relationShip.get("relationship");

                                if (relationShipsTypes.size() > 0){
                                    if (relationShipsTypes.containsKey("source")){

                                        LinkedTreeMap sourceData = (LinkedTreeMap) relationShipsTypes.get("source");

                                        if (sourceData.size() > 0){
                                            if (sourceData.containsKey("following")){

                                                Boolean value = (Boolean) sourceData.get("following");
                                                if (value != null){
                                                    friendInfo.setIsFriendOnTwitter(value);
                                                    if (isAdded()){
                                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                setup(mRoot);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }


                        }
                   }

               }

               @Override
               public void failure(TwitterException e) {

                   // A Twitter failure sets the Twitter follower count to 0 and still rebuilds the
                   // screen.
                   friendInfo.setTwitterFollowers(0);
                   if (isAdded()) {
                       new Handler(Looper.getMainLooper()).post(new Runnable() {
                           @Override
                           public void run() {
                               setup(mRoot);
                           }
                       });
                   }
               }
           });

        } else {
            friendInfo.setTwitterFollowers(0);
            if (isAdded()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setup(mRoot);
                    }
                });
            }

        }

        // The Tumblr and Instagram calls block on network I/O, so they run in doInBackground.
        // onSocialDataFetched posts setup back to the main thread when its threshold is reached.
        AsyncTask getFollowersInfoTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                // The friend counts as a Tumblr friend only if a blog the user follows has a name
                // equal to the friend's Tumblr ID. Without that ID or a Tumblr client, the Tumblr
                // follower count is 0.
                if (!Strings.isNullOrEmpty(friend.getTumblrID()) && BaseApplication.jumblrClient != null) {
                    List<Blog> blogs = BaseApplication.jumblrClient.userFollowing();
                    for (int i = 0; i < blogs.size(); i++) {
                        if (blogs.get(i).getName().equals(friend.getTumblrID())) {
                            friendInfo.setIsFriendOnTumblr(true);
                            break;
                        }
                    }
                } else {
                    friendInfo.setTumblrFollowers(0);

                }
                // These two calls each add one to fetchedSocials.
                onSocialDataFetched();
                onSocialDataFetched();
                // The friend counts as an Instagram friend only when the incoming status is
                // followed_by. A relationship error is treated as none, and a failed follower
                // lookup is logged while the count keeps its previous value.
                if (BaseApplication.instagram != null && !Strings.isNullOrEmpty(friend.getInstagramID())) {
                    Relationship.IncomingStatus incomingStatus;
                    try {
                        Relationship relationship = BaseApplication.instagram.getRelationshipsEndpoint()
                                .getRelationship(friend.getInstagramID());
                        incomingStatus = relationship.getIncomingStatus();
                    } catch (RetrofitError exception) {
                        incomingStatus = Relationship.IncomingStatus.none;
                        Log.e(FriendDetailsFragment.class.getName(), "get friend incoming status", exception);
                    }
                    friendInfo.setIsFriendOnInstagram(incomingStatus == Relationship.IncomingStatus.followed_by);
                    try {
                        friendInfo.setInstagramFollowers(BaseApplication.instagram.getRelationshipsEndpoint()
                                .getFollowedBy(friend.getInstagramID()).getUsers().size());
                    } catch (RetrofitError exception) {
                        Log.e(FriendDetailsFragment.class.getName(), "get instagram followers", exception);
                    }

                } else {
                    friendInfo.setIsFriendOnInstagram(false);
                }
                onSocialDataFetched();


                // Attaches friendInfo to myProfile and writes both to the database, so the next
                // visit finds the cached FriendInfo in startFetchData. SQL errors are only logged.
                try {
                    myProfile.addFriendInfo(friendInfo);
                    DatabaseManager.getInstance().getHelper().getProfileDAO().update(myProfile);
                    DatabaseManager.getInstance().getHelper().getFriendInfoDAO().createOrUpdate(friendInfo);
                } catch (SQLException e) {
                    Log.e(FriendDetailsFragment.class.getSimpleName(), "create or update friendInfo", e);
                }
                return null;
            }
        };
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
        // executor is chosen explicitly to run this task in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getFollowersInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getFollowersInfoTask.execute();
        }
    }

    /**
     * Puts the network type and user name into this fragment's own arguments Bundle and pushes
     * SocialWebViewFragment onto the back stack with it.
     */
    private void showSocialWebView(BasePagerFragment.SocialType socialType, String userName) {
        String fragmentName = SocialWebViewFragment.class.getName();
        Bundle args = getArguments();
        args.putSerializable("social_type", socialType);
        args.putString("user_name", userName);
        SocialWebViewFragment fragment =
                (SocialWebViewFragment) Fragment.instantiate(BaseApplication.instance, fragmentName);
        fragment.setArguments(args);
        getFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.root,
                        fragment,
                        null)
                .addToBackStack(fragmentName)
                .commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgProfileInfo:
                Intent intent = new Intent(getActivity(), UserPhotoViewActivity.class);
                // Collects every picture URL plus the avatar into a HashSet, so duplicates are
                // dropped and the gallery order is not kept.
                Set<String> stringArrayList = new HashSet<>();
                String avatar = friend.getProfilePictureUrl();
                if (friend.getPicturesUrls() != null) {
                    for (ProfilePicturesTable picture : friend.getPicturesUrls()) {
                        stringArrayList.add(picture.getUrl());
                    }
                }
                if (!TextUtils.isEmpty(avatar)) {
                    stringArrayList.add(avatar);
                }
                intent.putStringArrayListExtra("gallery_urls", new ArrayList<String>(stringArrayList));
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // baseActivity is inherited from the base fragment. The left bar button shows the gear
        // icon here, and onBarEvent pops this fragment when it is pressed.
        baseActivity.setLeftIconResourse(R.drawable.gear);
        baseActivity.hideRightMenuItems();
    }

    @Override
    public void onBarEvent(BarEvent barEvent) {
        switch (barEvent) {

            case LeftButtonClicked:
                popFragmentFromStack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static cache and the static SocialNetwork are cleared only when the fragment itself
        // is destroyed, not when only its view is destroyed.
        memoryCache.clear();
        socialNetwork = null;
    }
}
