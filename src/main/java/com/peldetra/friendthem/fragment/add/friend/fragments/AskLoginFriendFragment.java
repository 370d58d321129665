/*
 * Shows the signed-in user and one friend side by side for a single social network, marks with
 * lock icons which of them is logged in there, and offers buttons to log in or to ask the friend
 * to log in. onCreate reads the arguments, and onViewCreated binds the views, registers on the
 * event bus and calls initViews. initViews computes loggedStatus first and then wires the buttons
 * from it. A login comes back either through onLoginWithReadPermission (Facebook) or through an
 * AuthEvent on the bus, and both send a social registration to the server. A successful reply is
 * parsed into profileResponse, optionally followed by a token request or a profile refresh from
 * the network's own data, and then the fragment closes if both sides are connected or redraws
 * otherwise.
 */
package com.peldetra.friendthem.fragment.add.friend.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.getinch.retrogram.model.User;
import com.google.gson.Gson;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.activity.SignInActivity;
import com.peldetra.friendthem.activity.UserPhotoViewActivity;
import com.peldetra.friendthem.database.entity.FriendInfo;
import com.peldetra.friendthem.database.entity.ProfilePicturesTable;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.dialog.AskToLoginDialog;
import com.peldetra.friendthem.dialog.InstagramOAuthDialog;
import com.peldetra.friendthem.dialog.LinkedInOAuthDialog;
import com.peldetra.friendthem.dialog.TumblrOAuthDialog;
import com.peldetra.friendthem.event.AuthEvent;
import com.peldetra.friendthem.fragment.pager.AddFriendFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.interfaces.StatusCallBack;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.SocialConnectivityManager;
import com.peldetra.friendthem.model.ColorObject;
import com.peldetra.friendthem.model.LinkedInProfile;
import com.peldetra.friendthem.network.BaseServerHelper;
import com.peldetra.friendthem.network.ExtendedAsyncLoginResponseHandler;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.rest.entities.Profile;
import com.peldetra.friendthem.rest.entities.ProfileResponse;
import com.peldetra.friendthem.rest.entities.ProfileUpdateRequest;
import com.peldetra.friendthem.rest.entities.RegisterSocialRequest;
import com.peldetra.friendthem.util.DateUtils;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.util.TempConstants;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.peldetra.friendthem.widget.TwoRectanglesOverlayView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Implements ActionCallBack so that BaseServerHelper.updateProfile can return the updated profile
 * through onActionFinished.
 */
public class AskLoginFriendFragment extends BasePagerFragment implements ActionCallBack<ProfileResponse> {

    /**
     * Argument key; when it is present in any Bundle passed to setArguments, restoreOnResume is
     * set.
     */
    public static String RESTORE = "restore";
    public ColorObject colorObject;
    /**
     * Last network reported by an AuthEvent; it picks the provider name in failure handlers and
     * the data source in updateProfileFromSocial.
     */
    public SocialSite currentSocialNetwork;

    /**
     * Friend and the user's own profile are read from the arguments in onCreate and are assumed
     * non-null by initViews and the click handlers.
     */
    protected ProfileTable friend;
    protected boolean isSavedFriend;

    public SocialType socialType;
    /**
     * One of four combinations of "user logged in" and "friend logged in", recomputed on every
     * initViews and read by the button and tutorial setup.
     */
    protected AddFriendFragment.LOGGED_STATUS loggedStatus;
    private ImageView friendAvatar, myAvatar, friendLock, myLock;
    protected FriendInfo friendInfo;

    /**
     * Latest server profile, replaced by each successful registration or by the updateProfile
     * callback, and edited in place by the profile refresh paths.
     */
    protected ProfileResponse profileResponse;
    /**
     * Keeps each parsed registration response; a HashSet holds repeats only once, as far as
     * ProfileResponse equality allows.
     */
    protected Set<ProfileResponse> listProfiles = new HashSet<ProfileResponse>();

    protected ProfileTable myProfile;
    /**
     * Read once per view creation; cleared when the overlay is built so a later layout pass cannot
     * add a second one.
     */
    private boolean isMustShowTutorial;

    private TextView myLoggedStatus, friendLoggedStatus, friendNameTextView, myNameTextView, infoTextView;
    private LinearLayout myLockStatusLayout, friendLockStatusLayout;

    private Button friendThenNow, friendThenLater;
    /**
     * Told in closeFragment that both users are logged in; onBarEvent clears it first so that
     * backing out is not reported as a login.
     */
    private OnLoginListener onLoginListener;
    private boolean restoreOnResume;
    /**
     * Root view kept for the tutorial callbacks, which run after layout and need it to find the
     * status layouts.
     */
    private View view;
    /**
     * Shared by the registration handlers and onAuthEvent, which replaces it on every event.
     */
    private ProgressDialog progressDialog;

    /**
     * Handler for registrations started by the Facebook path and by its own retry button;
     * registerSocial uses a near copy of it with its own handler instance.
     */
    private ExtendedAsyncLoginResponseHandler responseHandler = new ExtendedAsyncLoginResponseHandler(null) {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {

                    // A body that Gson cannot parse ends the flow here with the progress dialog
                    // dismissed and the screen left as it was.
                    try {
                        profileResponse = new Gson().fromJson(new String(responseBody),
                                ProfileResponse.class);
                        listProfiles.add(profileResponse);
                        PrintLog.v("response", responseBody);
                    } catch (RuntimeException e) {
                        PrintLog.printIgnoreBuildType(ExtendedAsyncLoginResponseHandler.class.getSimpleName(), e);
                        tryDismissProgressDialog();
                        return;
                    }
                    // The handler's isNewToken flag sends the handler's stored request on as a
                    // token request; that path refreshes the profile once it succeeds.
                    if (isNewToken) {
                        sendTokenRequest(socialRequest);
                    } else {
                        // A first name counts as real unless it is empty or starts with "user" in
                        // any case: "Anna" just dismisses the dialog, while "User48213" lowers to
                        // "user48213" and triggers a refresh from the network.
                        if (!TextUtils.isEmpty(profileResponse.profile.first_name) && !profileResponse.profile.first_name.toLowerCase().startsWith("user")) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } else {
                            updateProfileFromSocial();
                        }
                    }
                    // we should close this fragment
                    if (isConnectedToSocial()) {
                        closeFragment();
                    } else {
                        // One side is still not logged in, so the locks, labels and buttons are
                        // rebuilt from fresh status checks.
                        initViews();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    // The retry/cancel dialog appears only while the fragment is visible; the body
                    // is logged in either case.
                    if (isVisible()) {
                        AlertDialogBuilder.showNotCompletedRequestDialog(getActivity(),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Retry sends the handler's stored request again through
                                        // this same handler, so a later success runs the same
                                        // flow.
                                        BaseServerHelper.registerSocial(socialRequest, responseHandler);
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Cancel first hides the progress dialog, then drops the
                                        // login for the failed network so the user is left logged
                                        // out of it.
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        if (currentSocialNetwork != null) {
                                            String provider = null;
                                            switch (currentSocialNetwork) {
                                                case Facebook:
                                                    provider = "facebook";
                                                    break;
                                                case Twitter:
                                                    provider = "twitter";
                                                    break;
                                                case LinkedIn:
                                                    provider = "linkedin";
                                                    break;
                                                case Instagram:
                                                    provider = "instagram";
                                                    break;
                                                case Tumblr:
                                                    provider = "tumblr";
                                                    break;
                                            }
                                            // Facebook is logged out through its SDK helper; every
                                            // other provider only has its stored token cleared
                                            // under the lowercase name chosen above.
                                            if (provider.equalsIgnoreCase("facebook")) {
                                                SocialConnectivityManager.callFacebookLogout(BaseApplication.instance);
                                            } else {
                                                SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, provider);
                                            }
                                        }
                                    }
                                }
                        );
                    }

                    if (responseBody != null) {
                        PrintLog.printIgnoreBuildType(AddFriendFragment.class.getSimpleName(), new String(responseBody));
                    }
                }
            };


    /**
     * Reads all five arguments; a missing key yields false or null, and a null friend or
     * my_profile makes initViews fail later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSavedFriend = getArguments().getBoolean("IsSavedFriend");
        friend = (ProfileTable) getArguments().getSerializable("FriendthemContact");
        socialType = (SocialType) getArguments().getSerializable("social_network");
        myProfile = (ProfileTable) getArguments().getSerializable("my_profile");
        friendInfo = (FriendInfo) getArguments().getSerializable("friend_info");
    }

    @Override
    public void setArguments(Bundle args) {
        // Only the first non-null Bundle is kept as the arguments; later calls can only switch on
        // restoreOnResume through the RESTORE key.
        if (getArguments() == null)
            super.setArguments(args);

        if (args == null) {
            return;
        }

        if (args.containsKey(RESTORE)) {
            restoreOnResume = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ask_login_friend_fragment, container, false);
    }

    /**
     * Unregistering from the Otto bus throws when the fragment was never registered, for example
     * if no view was created, so that case is logged and ignored.
     */
    @Override
    public void onDetach() {
        try {
            BaseApplication.bus.unregister(this);
        } catch (Exception e) {
            PrintLog.e(AddFriendFragment.class.getSimpleName(), e);
        }
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asked on each view creation; the overlay itself is built only after layout, from the
        // callbacks added in setupUIAndLogic.
        isMustShowTutorial = BaseApplication.TutorialScreenHelper.isMustAskLoginTutorialShow();
        infoTextView = (TextView) view.findViewById(R.id.info);

        myNameTextView = (TextView) view.findViewById(R.id.my_name);
        friendNameTextView = (TextView) view.findViewById(R.id.item_contact_name);
        myLoggedStatus = (TextView) view.findViewById(R.id.my_logged_status);
        friendLoggedStatus = (TextView) view.findViewById(R.id.item_contact_last_update);
        myAvatar = (ImageView) view.findViewById(R.id.my_avatar);
        friendAvatar = (ImageView) view.findViewById(R.id.item_contact_avatar);
        friendThenNow = (Button) view.findViewById(R.id.friend_then_now);
        friendThenLater = (Button) view.findViewById(R.id.friend_then_later);
        myLock = (ImageView) view.findViewById(R.id.my_lock);
        friendLock = (ImageView) view.findViewById(R.id.friend_lock);
        // Registered before initViews so that AuthEvents posted while the screen is shown reach
        // onAuthEvent.
        BaseApplication.bus.register(this);
        this.view = view;
        // Also called from the registration success handlers, which is why it runs again on the
        // stored view.
        initViews();
    }

    private void initViews() {
        // Success callbacks can arrive after the fragment lost its activity; without this check
        // getString and the view updates would run without a host.
        if (isDetached() || getActivity() == null || getActivity().isFinishing())
            return;
        String socialName = socialTypeToString(socialType);


        // Fills the friend's first name and the network name, such as "Twitter", into the header
        // sentence.
        String topInfoString = getString(R.string.my_your_friend_has_already_profile_ph, friend.getFirstName(), socialName);

        infoTextView.setText(topInfoString);

        friendNameTextView.setText(friend.getFullName());
        showProfileImage(friend, friendAvatar);
        myNameTextView.setText("You");
        // Both buttons are drawn selected, except that the "later" button stays unselected for a
        // saved friend.
        if (!isSavedFriend) {
            friendThenLater.setSelected(true);
        }
        friendThenNow.setSelected(true);

        String photoUrl = null;
        // Uses the first cover picture; until one is found each non-cover entry sets the main
        // profile URL, so pictures [plain, cover A] end with A, and a list with no cover ends with
        // the profile URL.
        if (myProfile.getPicturesUrls().size() > 0) {
            for (ProfilePicturesTable picture : myProfile.getPicturesUrls()) {
                if (picture.isCover()) {
                    photoUrl = picture.getUrl();
                    break;
                } else
                    photoUrl = myProfile.getProfilePictureUrl();
            }
        } else
            photoUrl = myProfile.getProfilePictureUrl();
        // Without any URL a generic anonymous image is shown in place of an empty avatar.
        if (TextUtils.isEmpty(photoUrl)) photoUrl = Utils.getAnonymusUrl();
        ImageLoader.getInstance().displayImage(photoUrl, myAvatar);
        // Must come before setupUIAndLogic, which switches on the loggedStatus computed here; it
        // also sets both status labels as a side effect.
        calculateLoggedStatus(socialType);
        setupUIAndLogic(socialType, friendInfo);

        initSocialNetworkViewTheme(view);
    }

    /**
     * Overlays a tutorial on the activity's tabs frame that highlights two areas of this screen;
     * it relies on measured positions, so it is only called from a layout callback.
     */
    private void setupContainerForTutorialScreens(View root) {
        // Cleared at once because each of the layout callbacks checks this flag before calling
        // here.
        isMustShowTutorial = false;
        final FrameLayout tabsFrameLayout = (FrameLayout) getActivity().findViewById(R.id.tabs_frame_layout);
        final FrameLayout tutorialScreenLayout = (FrameLayout) LayoutInflater.from(tabsFrameLayout.getContext()).inflate(R.layout.tutorial_screen, null, false);
        final TwoRectanglesOverlayView rectangleOverlayView = new TwoRectanglesOverlayView(tabsFrameLayout.getContext());
        tutorialScreenLayout.addView(rectangleOverlayView);
        tabsFrameLayout.addView(tutorialScreenLayout);

        // setupRectangleWithLoggedStatus must run before addTopScreen, since it assigns
        // myLockStatusLayout, which addTopScreen reads.
        setupRectangleWithButtons(rectangleOverlayView);
        setupRectangleWithLoggedStatus(rectangleOverlayView, root);
        rectangleOverlayView.invalidate();

        addTopScreen(tabsFrameLayout, tutorialScreenLayout);


    }

    /**
     * Adds the explanation text and the "got it" button, placed around the user's status layout.
     */
    private void addTopScreen(final FrameLayout tabsFrameLayout, final FrameLayout tutorialScreenLayout) {
        final RelativeLayout topScreen = (RelativeLayout) LayoutInflater.from(tabsFrameLayout.getContext()).inflate(R.layout.tutorial_top_screen_layer, tutorialScreenLayout, false);
        TextView textInfoView = (TextView) topScreen.findViewById(R.id.info_textview);
        String textResourse = getString(R.string.my_they_already_have_profile_with_included_photos_and_photos_library);
        String text = String.format(textResourse, friend.getFirstName());
        textInfoView.setText(text);
        final ImageView gotItButton = (ImageView) topScreen.findViewById(R.id.got_it_btn);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records that the tutorial was seen, so the helper can report it as not needed
                // next time, and removes the whole overlay.
                BaseApplication.TutorialScreenHelper.setAskLoginSkipped();
                if (tutorialScreenLayout != null) {
                    tabsFrameLayout.removeView(tutorialScreenLayout);
                }
            }
        });

        RelativeLayout topViews = (RelativeLayout) topScreen.findViewById(R.id.relative_layout_top_views);
        RelativeLayout.LayoutParams topViewsParams = (RelativeLayout.LayoutParams) topViews.getLayoutParams();
        int[] lockedLayoutLocation = new int[2];
        myLockStatusLayout.getLocationOnScreen(lockedLayoutLocation);
        // Bottom margin is screen height minus the status layout's top plus the status bar: with a
        // 1920 px screen, the layout at y 800 and a 72 px bar it is 1192, so the text ends above
        // the highlighted status area.
        topViewsParams.bottomMargin = Utils.getScreenSize(BaseApplication.instance)[1] - lockedLayoutLocation[1] + Utils.getStatusBarHeight();
        topViews.setLayoutParams(topViewsParams);

        RelativeLayout.LayoutParams gotItButtonParams = (RelativeLayout.LayoutParams) gotItButton.getLayoutParams();
        // Puts the button just below the status layout, e.g. 800 + 120 px height = 920; the params
        // object is the button's own, so the change takes effect when it is laid out.
        gotItButtonParams.topMargin = lockedLayoutLocation[1] + myLockStatusLayout.getHeight();
        tutorialScreenLayout.addView(topScreen);
    }

    /**
     * Computes the lower highlight box around the visible action buttons, in screen coordinates
     * minus the status bar height.
     */
    private void setupRectangleWithButtons(TwoRectanglesOverlayView rectangleOverlayView) {
        int topX = 0, topY = 0, bottomX = 0, bottomY = 0;
        int[] locationLeftButton = new int[2];
        int[] locationRightButton = new int[2];
        // NO_ONE_LOGGED spans from the left edge of the "now" button to the right edge of the
        // "later" button at the "now" button's height; the two single cases frame just the one
        // visible button.
        switch (loggedStatus) {
            case NO_ONE_LOGGED:
                friendThenNow.getLocationOnScreen(locationLeftButton);
                friendThenLater.getLocationOnScreen(locationRightButton);
                topX = locationLeftButton[0];
                topY = locationLeftButton[1] - Utils.getStatusBarHeight();
                bottomX = locationRightButton[0] + friendThenLater.getWidth();
                bottomY = topY + friendThenNow.getHeight();
                break;

            case USER_LOGGED_FRIEND_NOT:
                friendThenLater.getLocationOnScreen(locationRightButton);
                topX = locationRightButton[0];
                topY = locationRightButton[1] - Utils.getStatusBarHeight();
                bottomX = topX + friendThenLater.getWidth();
                bottomY = topY + friendThenLater.getHeight();
                break;

            case USER_NOT_LOGGED_FRIEND_LOGGED:
                friendThenNow.getLocationOnScreen(locationLeftButton);
                topX = locationLeftButton[0];
                topY = locationLeftButton[1] - Utils.getStatusBarHeight();
                bottomX = topX + friendThenNow.getWidth();
                bottomY = topY + friendThenNow.getHeight();
                break;
            // BOTH_LOGGED leaves all four values at 0, giving an empty box.
            case BOTH_LOGGED:
                break;
        }

        rectangleOverlayView.setLeftCoordBottomRect(topX);
        rectangleOverlayView.setTopCoordBottomRect(topY);
        rectangleOverlayView.setRightCoordBottomRect(bottomX);
        rectangleOverlayView.setBottomCoordBottomRect(bottomY);
    }

    /**
     * Computes the upper highlight box from the left of the user's status layout to the right of
     * the friend's, using the friend layout's height.
     */
    private void setupRectangleWithLoggedStatus(TwoRectanglesOverlayView rectangleOverlayView, View root) {
        int[] locationMyStatus = new int[2];
        int[] locationFriendStatus = new int[2];
        myLockStatusLayout = (LinearLayout) root.findViewById(R.id.my_status_layout);
        friendLockStatusLayout = (LinearLayout) root.findViewById(R.id.friend_status_layout);
        myLockStatusLayout.getLocationOnScreen(locationMyStatus);
        friendLockStatusLayout.getLocationOnScreen(locationFriendStatus);
        // Screen y minus the status bar height, the same shift used for the button box, so both
        // boxes share one origin.
        int topX = locationMyStatus[0], topY = locationMyStatus[1] - Utils.getStatusBarHeight();
        int bottomX = locationFriendStatus[0] + friendLockStatusLayout.getWidth(), bottomY = topY + friendLockStatusLayout.getHeight();

        rectangleOverlayView.setLeftCoordTopRect(topX);
        rectangleOverlayView.setTopCoordTopRect(topY);
        rectangleOverlayView.setRightCoordTopRect(bottomX);
        rectangleOverlayView.setBottomCoordTopRect(bottomY);
    }

    /**
     * Runs the listener once after the next global layout, when on-screen positions and sizes are
     * final, then removes itself.
     */
    private void createViewDrawFinishListener(final View view, final ViewCreateListener listener) {
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                listener.viewCreated();
                // The listener removal method has a different name before API 16, so the call is
                // chosen by SDK version.
                if (Build.VERSION.SDK_INT < 16) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Callback for createViewDrawFinishListener.
     */
    private interface ViewCreateListener {
        void viewCreated();
    }

    /**
     * Colors the header and the triangle below it for the network and sets the network icon and
     * name.
     */
    private void initSocialNetworkViewTheme(View view) {
        RelativeLayout topLayout = (RelativeLayout) view.findViewById(R.id.topLayout);
        View triangle = view.findViewById(R.id.bottomView);
        ImageView socialView = (ImageView) view.findViewById(R.id.mySocialImageView);
        TextView socialName = (TextView) view.findViewById(R.id.mySocialName);
        int color = 0;
        String name = "";
        int iconRes = 0;
        // Only Facebook, Twitter and Tumblr have a case; any other type keeps color 0, an empty
        // name and icon 0.
        switch (socialType) {

            case FACEBOOK:
                color = getResources().getColor(R.color.facebook);
                break;
            case TWITTER:
                iconRes = R.drawable.twitter_vector_bttn;
                color = getResources().getColor(R.color.twitter);
                name = getString(R.string.twitter);
                break;
            case TUMBLR:
                iconRes = R.drawable.tumblr_vector_bttn;
                color = getResources().getColor(R.color.tumblr);
                name = getString(R.string.tumblr);
                break;
        }
        ((LayerDrawable) triangle.getBackground()).getDrawable(0).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        topLayout.setBackgroundColor(color);
        // Facebook keeps the icon and name from the layout; every other type gets the values
        // chosen above.
        if (!socialType.equals(SocialType.FACEBOOK)) {
            socialName.setText(name);
            socialView.setImageResource(iconRes);
        }
    }

    /**
     * Sets locks, button texts, click actions and the tutorial trigger for the current
     * loggedStatus.
     */
    protected void setupUIAndLogic(final SocialType socialType, FriendInfo friendInfo) {

        // Both buttons serve NO_ONE_LOGGED; the single-sided states hide the button they don't
        // need, and BOTH_LOGGED changes nothing.
        switch (loggedStatus) {
            case NO_ONE_LOGGED:
                friendLock.setImageResource(R.drawable.lock_locked_sign);
                friendThenLater.setText(String.format(getString(R.string.ask_login_friendthem_then_later), friend.getFirstName()));
                friendThenLater.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the invitation dialog as a full-width sheet at the bottom, with
                        // its own animation and without dimming the screen behind it; the
                        // attributes are set after show().
                        AskToLoginDialog dialog = new AskToLoginDialog(getActivity(), friend, socialType, myProfile.getFullName());
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(dialog.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.gravity = Gravity.BOTTOM;
                        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        lp.windowAnimations = R.style.DialogAnimation;
                        dialog.show();
                        dialog.getWindow().setAttributes(lp);


                    }
                });
                // The tutorial needs measured button positions, so it waits for the first layout
                // pass after this setup.
                createViewDrawFinishListener(friendThenNow, new ViewCreateListener() {
                    @Override
                    public void viewCreated() {
                        if (isMustShowTutorial) {
                            setupContainerForTutorialScreens(view);
                        }
                    }
                });
                myLock.setImageResource(R.drawable.lock_locked_sign);
                // The "now" button starts the user's own login for this network through
                // LoginClickListener.
                friendThenNow.setText(getString(R.string.ask_login_login_then_later) + " " + socialTypeToString(socialType));
                friendThenNow.setOnClickListener(new LoginClickListener(socialType));
                break;
            case BOTH_LOGGED:
                break;
            case USER_LOGGED_FRIEND_NOT:

                friendLock.setImageResource(R.drawable.lock_locked_sign);
                friendThenLater.setText(String.format(getString(R.string.ask_login_friendthem_then_later), friend.getFirstName()));
                friendThenLater.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AskToLoginDialog dialog = new AskToLoginDialog(getActivity(), friend, socialType, myProfile.getFullName());
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(dialog.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.gravity = Gravity.BOTTOM;
                        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        lp.windowAnimations = R.style.DialogAnimation;
                        dialog.show();
                        dialog.getWindow().setAttributes(lp);


                    }
                });
                createViewDrawFinishListener(friendThenNow, new ViewCreateListener() {
                    @Override
                    public void viewCreated() {
                        if (isMustShowTutorial) {
                            setupContainerForTutorialScreens(view);
                        }
                    }
                });
                // Only the friend must still log in, so the user's lock is open and the login
                // button is hidden.
                myLock.setImageResource(R.drawable.lock_open_sign);
                friendThenNow.setVisibility(View.GONE);
                break;

            // The friend is already logged in, so only the user's login button stays, and the
            // "later" invite button is hidden.
            case USER_NOT_LOGGED_FRIEND_LOGGED:
                friendLock.setImageResource(R.drawable.lock_open_sign);
                myLock.setImageResource(R.drawable.lock_locked_sign);
                friendThenNow.setText(getString(R.string.ask_login_login_then_later) + " " + socialTypeToString(socialType));
                friendThenNow.setOnClickListener(new LoginClickListener(socialType));
                createViewDrawFinishListener(friendThenLater, new ViewCreateListener() {
                    @Override
                    public void viewCreated() {
                        if (isMustShowTutorial) {
                            setupContainerForTutorialScreens(view);
                        }
                    }
                });
                friendThenLater.setVisibility(View.GONE);
                break;
        }

    }


    /**
     * Receives the result of BaseServerHelper.updateProfile, which this fragment starts with
     * itself as the callback.
     */
    @Override
    public void onActionFinished(ProfileResponse object) {
        profileResponse = object;
    }

    /**
     * Posts the Facebook connect event before registering; while registered this fragment also
     * receives that event in onAuthEvent, which starts its own registration path.
     */
    @Override
    protected void onLoginWithReadPermission(LoginResult loginResult) {
        BaseApplication.bus.post(new AuthEvent(SocialSite.Facebook, true));
        BaseApplication.accessToken = loginResult.getAccessToken();

        // Requests the Facebook user's data and sends a registration built from it through
        // responseHandler.
        FaceBookHelper.getUserInfo(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                RegisterSocialRequest registerSocialRequest = new RegisterSocialRequest();
                if (jsonObject != null) {
                    registerSocialRequest.social.provider = "Facebook".toLowerCase();
                    // The token expiry is sent as an ISO-8601 date with a numeric zone offset.
                    registerSocialRequest.social.authTokenExpireDate = DateUtils.parseDateToString(loginResult.getAccessToken().getExpires(), "yyyy-MM-dd'T'HH:mm:ssZ");
                    try {
                        if (jsonObject.has("email")) {
                            registerSocialRequest.user.email = jsonObject.getString("email");
                        }
                        if (jsonObject.has("first_name")) {
                            registerSocialRequest.user.first_name = jsonObject.getString("first_name");
                        }
                        if (jsonObject.has("last_name")) {
                            registerSocialRequest.user.last_name = jsonObject.getString("last_name");
                        }
                        if (jsonObject.has("id")) {
                            registerSocialRequest.social.uid = jsonObject.getString("id");
                        }
                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(AddFriendFragment.class.getSimpleName(), e);
                    }
                }
                // The token is set even when the Graph call returned no JSON, in which case the
                // request carries no user fields.
                registerSocialRequest.social.authToken = loginResult.getAccessToken().getToken();
                BaseServerHelper.registerSocial(registerSocialRequest, responseHandler);
            }
        });
    }

    /**
     * Bus entry point for login results: a connect starts a server registration, a disconnect
     * clears stored web data.
     */
    @Subscribe
    public void onAuthEvent(AuthEvent event) {
        currentSocialNetwork = event.socialSite;
        // A new non-cancelable dialog is created on every event; any earlier one is dismissed
        // before its reference is replaced.
        tryDismissProgressDialog();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.data_loading));
        progressDialog.setCancelable(false);
        // The dialog is shown only when an activity exists, is not finishing and the fragment is
        // visible; posting to the UI thread keeps show() on the main thread.
        if (event.connected) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                try {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing() && isVisible())
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.show();
                            }
                        });
                } catch (Exception e) {
                    Log.e(AddFriendFragment.class.getSimpleName(), Utils.nullToEmpty(e.getMessage()));
                }
            }

            // The server helper assembles the registration request for the network and hands it
            // back before registerSocial sends it.
            BaseServerHelper.sendRegisterSocialRequest(currentSocialNetwork, new ActionCallBack<RegisterSocialRequest>() {
                @Override
                public void onActionFinished(RegisterSocialRequest object) {
                    registerSocial(object);
                }
            });
        } else {
            // A disconnect wipes WebView storage and cookies, so a later web-based login does not
            // reuse a stored session; failures here are only logged.
            try {
                new WebView(BaseApplication.instance);
                WebStorage.getInstance().deleteAllData();
                CookieManager.getInstance().removeAllCookie();
            } catch (Exception e) {
                Log.e(AddFriendFragment.class.getSimpleName(), Utils.nullToEmpty(e.getMessage()));
            }
        }
    }

    /**
     * Sends a prepared registration with a new handler; success follows the same parse, token or
     * refresh, then close or redraw flow as responseHandler.
     */
    private void registerSocial(RegisterSocialRequest object) {
        BaseServerHelper.registerSocial(object, new ExtendedAsyncLoginResponseHandler(null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                try {
                    profileResponse = new Gson().fromJson(new String(responseBody),
                            ProfileResponse.class);
                    listProfiles.add(profileResponse);
                } catch (RuntimeException e) {
                    PrintLog.printIgnoreBuildType(AddFriendFragment.class.getSimpleName(), e);
                    tryDismissProgressDialog();
                    return;
                }
                // Same rule as responseHandler: the isNewToken flag goes to a token request,
                // otherwise a missing or "user…" first name starts a refresh.
                if (isNewToken) {
                    sendTokenRequest(socialRequest);
                } else {
                    if (!TextUtils.isEmpty(profileResponse.profile.first_name) && !profileResponse.profile.first_name.toLowerCase().startsWith("user")) {
                        tryDismissProgressDialog();
                    } else {
                        updateProfileFromSocial();
                    }
                }
                // we should close this fragment
                if (isConnectedToSocial()) {
                    closeFragment();
                } else {
                    initViews();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                if (isVisible()) {
                    // Here the progress dialog is dismissed before the retry/cancel dialog
                    // appears, so cancel does not need to dismiss it.
                    tryDismissProgressDialog();
                    AlertDialogBuilder.showNotCompletedRequestDialog(getActivity(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retry calls this method again with the handler's stored
                                    // request, creating a fresh handler.
                                    registerSocial(socialRequest);
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Cancel logs out of Facebook, or clears the stored token of
                                    // any other provider, for the last network reported by an
                                    // AuthEvent.
                                    if (currentSocialNetwork != null) {
                                        String provider = null;
                                        switch (currentSocialNetwork) {
                                            case Facebook:
                                                provider = "facebook";
                                                break;
                                            case Twitter:
                                                provider = "twitter";
                                                break;
                                            case LinkedIn:
                                                provider = "linkedin";
                                                break;
                                            case Instagram:
                                                provider = "instagram";
                                                break;
                                            case Tumblr:
                                                provider = "tumblr";
                                                break;
                                        }
                                        if (provider.equalsIgnoreCase("facebook")) {
                                            SocialConnectivityManager.callFacebookLogout(BaseApplication.instance);
                                        } else {
                                            SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, provider);
                                        }
                                    }
                                }
                            }
                    );
                }

            }
        });
    }

    /**
     * Dismissing can throw once the host window is gone, so errors are only logged.
     */
    private void tryDismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            PrintLog.printIgnoreBuildType(AddFriendFragment.class.getSimpleName(), e);
        }
    }

    /**
     * True only for Facebook, Twitter and Tumblr when both the user and the friend are connected;
     * every other type returns false, so the success handlers redraw instead of closing.
     */
    private boolean isConnectedToSocial() {
        boolean isAllUsersLogged = false;
        switch (socialType) {
            case FACEBOOK:
                if (SocialConnectivityManager.isConnectedToFacebook() && friend.isConnectedToFb()) {
                    isAllUsersLogged = true;
                }
                break;
            case TWITTER:
                if (SocialConnectivityManager.isConnectedToTwitter() && friend.isConnectedToTw()) {
                    isAllUsersLogged = true;
                }
                break;
            case TUMBLR:
                if (SocialConnectivityManager.isConnectedToTumblr() && friend.isConnectedToTb()) {
                    isAllUsersLogged = true;
                }
                break;
        }
        return isAllUsersLogged;
    }

    /**
     * Fetches the full Facebook profile and sends it to the server; the reply comes back through
     * onActionFinished.
     */
    protected void updateProfileFromFacebook() {
        FaceBookHelper.getFullUserInfo(AccessToken.getCurrentAccessToken(), new FaceBookHelper.FaceBookUserCallBack() {
            @Override
            public void onReceiveResult(FaceBookHelper.UserFacebookModel userFacebookModel) {

                // A null model or one without an id sends nothing.
                if (userFacebookModel != null && userFacebookModel.id != null) {
                    if (profileResponse == null) {
                        profileResponse = new ProfileResponse();
                    }
                    // A fresh Profile starts with no authentications; an existing one gets the
                    // Facebook id and the token's granted and declined permissions on each
                    // Facebook entry.
                    if (profileResponse.profile == null) {
                        profileResponse.profile = new Profile();
                    } else {
                        for (AuthenticationTable aut : profileResponse.profile.authentications) {
                            if (aut.provider.equalsIgnoreCase("facebook")) {
                                aut.uid = userFacebookModel.id;
                                try {
                                    ArrayList<String> permissionsDeclined = new ArrayList<String>(AccessToken.getCurrentAccessToken().getDeclinedPermissions());
                                    aut.setDeclinedPermissions(permissionsDeclined);
                                    ArrayList<String> permissionsGranted = new ArrayList<String>(AccessToken.getCurrentAccessToken().getPermissions());
                                    aut.setGrantedPermissions(permissionsGranted);
                                } catch (Exception e) {
                                    Log.e(AddFriendFragment.class.getSimpleName(), e.getMessage());
                                }
                            }
                        }
                    }
                    // Name, avatar URL, work, education and hometown are taken from Facebook; the
                    // last three use empty strings in place of null.
                    profileResponse.profile.first_name = userFacebookModel.firstName;
                    profileResponse.profile.last_name = userFacebookModel.lastName;
                    profileResponse.profile.pictureUrl = FaceBookHelper.getFacebookProfileAvatar(userFacebookModel.id);
                    profileResponse.profile.work = Utils.nullToEmpty(userFacebookModel.work);
                    profileResponse.profile.education = Utils.nullToEmpty(userFacebookModel.education);
                    profileResponse.profile.home = Utils.nullToEmpty(userFacebookModel.hometown);

                    ProfileUpdateRequest request = new ProfileUpdateRequest();
                    request.profile = profileResponse.profile;
                    BaseServerHelper.updateProfile(AskLoginFriendFragment.this, request, false, AskLoginFriendFragment.this);
                }
            }
        });
    }

    private void updateProfileFromSocial() {
        // Runs the per-network lookups on a worker thread, then sends the filled profile to the
        // server from onPostExecute.
        AsyncTask<Object, ProfileUpdateRequest, ProfileUpdateRequest> profileTask = new AsyncTask<Object, ProfileUpdateRequest, ProfileUpdateRequest>() {

            boolean isCanceled = false;

            @Override
            protected ProfileUpdateRequest doInBackground(Object... params) {
                // Each branch writes into profileResponse.profile, which must already exist for
                // every network but Facebook.
                switch (currentSocialNetwork) {
                    case Facebook:
                        // Facebook sends its own update from its Graph callback, which is why
                        // onPostExecute skips Facebook.
                        updateProfileFromFacebook();
                        break;
                    case Twitter:
                        if (BaseApplication.twitterUser != null && BaseApplication.getTwitterSession() != null) {
                            // The display name is split on spaces and only the first two parts are
                            // used: "Ada Lovelace King" gives first "Ada", last "Lovelace"; a
                            // single word leaves the last name empty.
                            String[] nparts = BaseApplication.twitterUser.name.split(" ");
                            profileResponse.profile.first_name = nparts[0];
                            if (nparts.length > 1) {
                                profileResponse.profile.last_name = nparts[1];
                            } else {
                                profileResponse.profile.last_name = "";
                            }
                            profileResponse.profile.pictureUrl = BaseApplication.twitterUser.profileImageUrl;
                            if (TextUtils.isEmpty(profileResponse.profile.first_name)) {
                                profileResponse.profile.first_name = BaseApplication.twitterUser.screenName;
                            }
                        }
                        break;
                    case LinkedIn:
                        // LinkedIn data comes from the profile saved in preferences; without it,
                        // isCanceled stops the update.
                        LinkedInProfile linkedInProfile = SharedPreferencesHelper.getLinkedInProfileFromPreference();
                        if (linkedInProfile != null) {
                            profileResponse.profile.first_name = linkedInProfile.getFirstName();
                            profileResponse.profile.last_name = linkedInProfile.getLastName();
                            if (linkedInProfile.getProfilePictureUrl() != null) {
                                profileResponse.profile.pictureUrl = linkedInProfile.getProfilePictureUrl();
                            } else if (linkedInProfile.getPublicProfileUrl() != null) {
                                profileResponse.profile.pictureUrl = linkedInProfile.getPublicProfileUrl();
                            }
                            profileResponse.profile.work = linkedInProfile.getIndustry();
                        } else {
                            isCanceled = true;
                        }
                        break;
                    case Instagram:
                        // The Instagram call runs here on the worker thread; the username becomes
                        // the first name, with the full name used if it is empty.
                        User userInstagram = BaseApplication.instagram.getUsersEndpoint().getSelf();
                        profileResponse.profile.first_name = userInstagram.getUsername();
                        profileResponse.profile.last_name = "";
                        profileResponse.profile.pictureUrl = userInstagram.getProfilePicture();
                        if (TextUtils.isEmpty(profileResponse.profile.first_name))
                            profileResponse.profile.first_name = userInstagram.getFullName();
                        break;
                    // Without a Tumblr client the first name becomes an empty string and nothing
                    // else is filled.
                    case Tumblr:
                        com.tumblr.jumblr.types.User userTumblr = null;
                        if (BaseApplication.jumblrClient != null)
                            userTumblr = BaseApplication.jumblrClient.user();
                        profileResponse.profile.first_name = userTumblr != null ? userTumblr.getName() : "";
                        profileResponse.profile.last_name = "";
                        break;
                }

                ProfileUpdateRequest request = new ProfileUpdateRequest();
                request.profile = profileResponse.profile;
                return request;
            }

            @Override
            protected void onPostExecute(ProfileUpdateRequest o) {
                super.onPostExecute(o);
                // Sends the update for every network except Facebook unless LinkedIn data was
                // missing; a Twitter branch that found no user still sends the unchanged profile.
                if (currentSocialNetwork != SocialSite.Facebook && !isCanceled) {
                    BaseServerHelper.updateProfile(AskLoginFriendFragment.this, o, false, AskLoginFriendFragment.this);
                }
            }
        };
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool is
        // chosen to avoid waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            profileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentSocialNetwork);
        else
            profileTask.execute(currentSocialNetwork);
    }

    /**
     * Sends a token request and refreshes the profile when it succeeds; a progress timer covers
     * the request.
     */
    private void sendTokenRequest(final RegisterSocialRequest registerSocialRequest) {
        BaseServerHelper.sendTokenRequest(getActivity(), registerSocialRequest, new StatusCallBack() {
            @Override
            public void onSuccess() {
                updateProfileFromSocial();
            }

            @Override
            public void onFailure() {
                if (isVisible()) {
                    AlertDialogBuilder.showNotCompletedRequestDialog(getActivity(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendTokenRequest(registerSocialRequest);
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (currentSocialNetwork != null) {
                                        // Cancel posts a disconnect event, so onAuthEvent clears
                                        // the stored WebView data.
                                        BaseApplication.bus.post(new AuthEvent(currentSocialNetwork, false));
                                    }
                                }
                            }
                    );
                }
            }
        }, new DialogCallBack() {
            @Override
            public void onStartDataLoading() {
                ProgressTimer.showProgressTimer(getActivity());
            }

            @Override
            public void onFinishDataLoading(boolean isSuccess) {
                ProgressTimer.closeProgressTimer();
            }
        });
    }

    /**
     * Maps the network to the matching FriendInfo flag; a type without a case returns false.
     */
    protected boolean isAlreadyConnected(FriendInfo friendInfo, SocialType socialType) {
        boolean isAlreadyConnected = false;
        switch (socialType) {
            case FACEBOOK:
                isAlreadyConnected = friendInfo.isFriendOnFacebook();
                break;
            case TWITTER:
                isAlreadyConnected = friendInfo.isFriendOnTwitter();
                break;
            case TUMBLR:
                isAlreadyConnected = friendInfo.isFriendOnTumblr();
                break;
            case INSTAGRAM:
                isAlreadyConnected = friendInfo.isFriendOnInstagram();
                break;
            case LINKEDIN:
                isAlreadyConnected = friendInfo.isFriendOnLinkedIn();
                break;
        }
        return isAlreadyConnected;
    }

    /**
     * The four checks cover every combination of the two flags, so exactly one status is set; both
     * helpers also update the status labels.
     */
    protected void calculateLoggedStatus(SocialType socialType) {
        boolean usered;
        boolean friended;
        usered = isSelfSocialConnected(socialType);
        friended = isFriendSocialConnected(friend, socialType);
        if (usered && friended)
            loggedStatus = AddFriendFragment.LOGGED_STATUS.BOTH_LOGGED;
        if (!usered && friended)
            loggedStatus = AddFriendFragment.LOGGED_STATUS.USER_NOT_LOGGED_FRIEND_LOGGED;
        if (usered && !friended)
            loggedStatus = AddFriendFragment.LOGGED_STATUS.USER_LOGGED_FRIEND_NOT;
        if (!usered && !friended)
            loggedStatus = AddFriendFragment.LOGGED_STATUS.NO_ONE_LOGGED;
    }

    /**
     * Sets the friend's label to "already logged in" or "should log in" as it decides; any network
     * the friend lacks returns false.
     */
    protected boolean isFriendSocialConnected(ProfileTable friend, SocialType socialType) {
        boolean friended = true;
        if (socialType == SocialType.FACEBOOK && friend.isConnectedToFb()) {
            friendLoggedStatus.setText(R.string.i_already_logged_in);
        } else if (socialType == SocialType.TWITTER && friend.isConnectedToTw()) {
            friendLoggedStatus.setText(R.string.i_already_logged_in);
        } else if (socialType == SocialType.INSTAGRAM && friend.isConnectedToIg()) {
            friendLoggedStatus.setText(R.string.i_already_logged_in);
        } else if (socialType == SocialType.LINKEDIN && friend.isConnectedToLi()) {
            friendLoggedStatus.setText(R.string.i_already_logged_in);
        } else if (socialType == SocialType.TUMBLR && friend.isConnectedToTb()) {
            friendLoggedStatus.setText(R.string.i_already_logged_in);
        } else {
            friendLoggedStatus.setText(R.string.i_should_log_in);
            friended = false;
        }
        return friended;
    }

    /**
     * Same check for the user, based on the app's current connections, updating the user's label.
     */
    protected boolean isSelfSocialConnected(SocialType socialType) {
        boolean usered = true;
        if (socialType == SocialType.FACEBOOK && SocialConnectivityManager.isConnectedToFacebook()) {
            myLoggedStatus.setText(R.string.i_already_logged_in);
        } else if (socialType == SocialType.TWITTER && SocialConnectivityManager.isConnectedToTwitter()) {
            myLoggedStatus.setText(R.string.i_already_logged_in);
        } else if (socialType == SocialType.INSTAGRAM && SocialConnectivityManager.isConnectedToInstagram()) {
            myLoggedStatus.setText(R.string.i_already_logged_in);
        } else if (socialType == SocialType.LINKEDIN && SocialConnectivityManager.isConnectedToLinkedIn()) {
            myLoggedStatus.setText(R.string.i_already_logged_in);
        } else if (socialType == SocialType.TUMBLR && SocialConnectivityManager.isConnectedToTumblr()) {
            myLoggedStatus.setText(R.string.i_already_logged_in);
        } else {
            myLoggedStatus.setText(R.string.i_should_log_in);
            usered = false;
        }
        return usered;
    }

    @Override
    protected String socialTypeToString(SocialType socialType) {
        // Keeps the first letter of the enum name and lowercases the rest: FACEBOOK gives
        // "Facebook", LINKEDIN gives "Linkedin".
        return socialType.toString().charAt(0) + socialType.toString().substring(1, socialType.toString().length()).toLowerCase();
    }

    @Override
    public String getTitle() {
        return AskLoginFriendFragment.class.getSimpleName();
    }

    /**
     * Shows a friend's avatar, chosen like the user's in initViews, and makes it open the photo
     * gallery when there is a photo.
     */
    @Override
    protected void showProfileImage(ProfileTable friend, ImageView imgAvatar) {
        String photoUrl = null;
        // Unlike initViews this also accepts a null picture list, falling back to the main profile
        // URL.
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
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFriendPhoto();
            }
        });
        // With no URL the bundled placeholder drawable is loaded by resource URI and the avatar
        // stops reacting to taps.
        if (photoUrl == null || photoUrl.equals("")) {
            photoUrl = Uri.parse("android.resource://" + BaseApplication.instance.getPackageName() + "/" + R.drawable.no_friend_avatar).toString();
            imgAvatar.setClickable(false);
        } else {
            imgAvatar.setClickable(true);
        }
        ImageLoader.getInstance().displayImage(photoUrl, imgAvatar);
    }

    /**
     * Opens the photo viewer with every picture URL of the friend plus the main avatar.
     */
    private void showFriendPhoto() {
        Intent intent = new Intent(getActivity(), UserPhotoViewActivity.class);
        // A HashSet drops a URL that appears both as a picture and as the avatar, and does not
        // keep their order.
        Set<String> stringArrayList = new HashSet<String>();
        String avatar = friend.getProfilePictureUrl();
        if (friend.getPicturesUrls() != null) {
            for (ProfilePicturesTable picture : friend.getPicturesUrls()) {
                stringArrayList.add(picture.getUrl());
            }
        }
        // An empty avatar URL is left out of the gallery.
        if (!TextUtils.isEmpty(avatar))
            stringArrayList.add(avatar);
        intent.putStringArrayListExtra("gallery_urls", new ArrayList<String>(stringArrayList));
        startActivity(intent);
    }


    @Override
    public void onBarEvent(BarEvent barEvent) {
        // Only the left bar button is handled; it closes the screen as a plain back action.
        switch (barEvent) {
            case LeftButtonClicked:
                onLoginListener = null;
                closeFragment();
                break;
        }
    }

    /**
     * Does nothing once detached. The fragment is removed and the back stack popped before
     * the listener is told that both users are logged in.
     */
    private void closeFragment() {
        if (getActivity() == null)
            return;
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.remove(this);
        trans.commit();
        // Pops the back stack after removing this fragment, so the entry that added it is also
        // undone.
        manager.popBackStack();
        if (onLoginListener != null) {
            onLoginListener.usersLogged();
        }
    }

    /**
     * Called by the code that shows this fragment to be told when both users are logged in.
     */
    public void setOnLoginListener(OnLoginListener onLoginListener) {
        this.onLoginListener = onLoginListener;
    }

    /**
     * Starts the user's login for the given network when the "now" button is tapped.
     */
    public class LoginClickListener implements View.OnClickListener {
        SocialType socialType;

        public LoginClickListener(SocialType socialType) {
            this.socialType = socialType;
        }

        @Override
        public void onClick(View v) {
            // A null type does nothing; a type without a case also does nothing.
            if (socialType != null) {
                switch (socialType) {
                    case FACEBOOK:
                        // Facebook logs in through the base class, and its result arrives in
                        // onLoginWithReadPermission.
                        loginWithReadPermissions(null);
                        break;
                    case TWITTER:
                        // Twitter login is run by the host activity, so it only starts when the
                        // host is a SignInActivity or a MainActivity.
                        if (getActivity() instanceof SignInActivity) {
                            ((SignInActivity) getActivity()).authorizeToTwitter();
                        } else if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).authorizeToTwitter();
                        }
                        break;
                    case TUMBLR:
                        // Tumblr, Instagram and LinkedIn each open their OAuth dialog fragment
                        // under the same shared dialog tag.
                        new TumblrOAuthDialog().show(getFragmentManager().beginTransaction(), TempConstants.getWebViewDialogTag());
                        break;
                    case INSTAGRAM:
                        new InstagramOAuthDialog().show(getFragmentManager().beginTransaction(), TempConstants.getWebViewDialogTag());
                        break;
                    case LINKEDIN:
                        new LinkedInOAuthDialog().show(getFragmentManager().beginTransaction(), TempConstants.getWebViewDialogTag());
                        break;
                }
            }
        }
    }

    /**
     * Callback fired by closeFragment after a successful registration once both users are
     * connected to the network.
     */
    public interface OnLoginListener {
        void usersLogged();
    }
}
