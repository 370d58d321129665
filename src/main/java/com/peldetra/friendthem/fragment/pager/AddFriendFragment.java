/*
 * Shows one social network's page in a pager that compares the user with a friend. It works out
 * whether each of them is signed in to that network, then sets the status texts, lock icons, the
 * two action buttons, a hint banner and the page title. Signing in from this page posts an auth
 * event on the event bus. The account is then registered with the server, which leads to a token
 * request or a profile refill from the network, and the page is redrawn through
 * onSocialNetworkChange. The async callbacks share state through profileResponse, listProfiles,
 * currentSocialNetwork, progressDialog and continueAfterSocialUpdate, and the bus registration
 * made when the view is created is undone on detach.
 */
package com.peldetra.friendthem.fragment.pager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import com.peldetra.friendthem.R;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.getinch.retrogram.model.User;
import com.google.gson.Gson;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.activity.FacebookLinkActivity;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.activity.SignInActivity;
import com.peldetra.friendthem.database.entity.FriendInfo;
import com.peldetra.friendthem.database.entity.ProfilePicturesTable;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.dialog.AskToLoginDialog;
import com.peldetra.friendthem.dialog.InstagramOAuthDialog;
import com.peldetra.friendthem.dialog.LinkedInOAuthDialog;
import com.peldetra.friendthem.dialog.TumblrOAuthDialog;
import com.peldetra.friendthem.event.AuthEvent;
import com.peldetra.friendthem.event.FriendingEvent;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.interfaces.StatusCallBack;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.SocialConnectivityManager;
import com.peldetra.friendthem.model.ColorObject;
import com.peldetra.friendthem.model.LinkedInProfile;
import com.peldetra.friendthem.network.BaseServerHelper;
import com.peldetra.friendthem.network.ExtendedAsyncLoginResponseHandler;
import com.peldetra.friendthem.network.Ut8StringEntity;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.rest.entities.HistoryRequest;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * Implements ActionCallBack<ProfileResponse> so it can pass itself to
 * BaseServerHelper.updateProfile both as the fragment and as the callback; onActionFinished then
 * stores whatever profile that call returns.
 */
public class AddFriendFragment extends BasePagerFragment implements ActionCallBack<ProfileResponse> {

    /**
     * Argument key whose mere presence in any bundle given to setArguments makes the next onResume
     * redraw the page once from the stored profiles; the value under the key is never read.
     */
    public static String RESTORE = "restore";
    private ImageView myAvatar;
    private ImageView friendAvatar;
    private Button friendThenNow;
    private Button friendThenLater;
    /**
     * The user's own profile, stored by onSocialNetworkChange and read later by click listeners,
     * picture selection and onResume's restore path.
     */
    protected ProfileTable myProfile;
    protected ProfileTable friend;
    /**
     * Per-friend flags saying on which networks the two are already connected; isAlreadyConnected
     * reads them and onFriendingEvent sets them to true.
     */
    protected FriendInfo friendInfo;
    public ColorObject colorObject;
    /**
     * Read from the "IsSavedFriend" argument in onCreate and false when the key is absent; when
     * false, onSocialNetworkChange marks the later button as selected.
     */
    protected boolean isSavedFriend;
    private TextView myNameTextView;

    private TextView friendNameTextView;
    private TextView myLoggedStatus;
    private TextView friendLoggedStatus;
    public BasePagerFragment.SocialType socialType;

    private ImageView friendLock;
    private ImageView myLock;
    /**
     * Null until calculateLoggedStatus first runs; setupUIAndLogic and updateTitle switch on it
     * directly, so they must run after it, while onResume checks it for null first.
     */
    protected LOGGED_STATUS loggedStatus;
    private TextView infoTextView;
    /**
     * Set by setArguments when the RESTORE key is present and cleared by the first onResume that
     * acts on it, so the restore redraw happens once per flag.
     */
    private boolean restoreOnResume;
    /**
     * Network of the most recent AuthEvent; it decides which source updateProfileFromSocial reads
     * and which provider's token the cancel buttons clear.
     */
    public SocialSite currentSocialNetwork;
    /**
     * Every successfully parsed registration response is added here and continueToNextView merges
     * them; as a HashSet it holds one entry per distinct ProfileResponse by its equals and
     * hashCode, with no iteration order, and this class only ever adds to it.
     */
    protected Set<ProfileResponse> listProfiles = new HashSet<>();
    /**
     * Replaced by a new dialog on every AuthEvent and dismissed through several paths, most of
     * which check it for null first.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by a successful token request when the host is MainActivity, then read and reset in the
     * refill task's onPostExecute, which is what triggers continueToNextView.
     */
    private boolean continueAfterSocialUpdate;

    /**
     * The four combinations of user and friend being signed in to the current network;
     * calculateLoggedStatus assigns exactly one of them.
     */
    public enum LOGGED_STATUS {
        NO_ONE_LOGGED,
        USER_LOGGED_FRIEND_NOT,
        USER_NOT_LOGGED_FRIEND_LOGGED,
        BOTH_LOGGED
    }

    /**
     * Latest server profile; registration replaces it, the refill code edits its profile fields in
     * place, and onActionFinished replaces it with the server's answer to an update.
     */
    protected ProfileResponse profileResponse;
    /**
     * Handler used for the Facebook registration sent from onLoginWithReadPermission; its retry
     * button sends socialRequest through this same handler.
     */
    private ExtendedAsyncLoginResponseHandler responseHandler = new ExtendedAsyncLoginResponseHandler(null) {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // The body is decoded with the platform default charset; malformed JSON makes Gson
                // throw a RuntimeException, which is logged below, and the branch that follows
                // then sees the previous profileResponse.
                profileResponse = new Gson().fromJson(new String(responseBody), ProfileResponse.class);
                listProfiles.add(profileResponse);
                PrintLog.v("response", responseBody);
            } catch (RuntimeException e) {
                PrintLog.printIgnoreBuildType(ExtendedAsyncLoginResponseHandler.class.getSimpleName(), e);
            }
            // A new token is sent to the server first. Otherwise a first name that is empty or
            // starts with "user" (case-insensitive) is treated as a placeholder and refilled from
            // the social network. Only a real name, or a missing response, ends the progress dialog
            // here. If parsing threw, profileResponse still holds its previous value.
            if (profileResponse == null) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } else if (isNewToken) {
                sendTokenRequest(socialRequest);
            } else if (TextUtils.isEmpty(profileResponse.profile.first_name)
                    || profileResponse.profile.first_name.toLowerCase().startsWith("user")) {
                updateProfileFromSocial();
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
            // Runs after every branch above, so the page is redrawn even while a token request or
            // refill is still pending; the SocialType is derived from currentSocialNetwork.
            updateSocialStateAfterLogin(BasePagerFragment.SocialType.valueOff(currentSocialNetwork));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // The retry dialog appears only while the fragment is visible, but the error body is
            // logged in every case.
            if (isVisible()) {
                // The first listener retries registration with the same request and handler. The
                // second closes the progress dialog and signs out of the current network: Facebook
                // through its logout call, every other provider by clearing its stored token.
                AlertDialogBuilder.showNotCompletedRequestDialog(getActivity(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseServerHelper.registerSocial(socialRequest, responseHandler);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (currentSocialNetwork != null) {
                            // Maps the SocialSite to the lowercase provider key used when clearing
                            // stored tokens, for example Instagram to "instagram".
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
                                default:
                                    break;
                            }
                            if (provider.equalsIgnoreCase("facebook")) {
                                SocialConnectivityManager.callFacebookLogout(BaseApplication.instance);
                            } else {
                                SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, provider);
                            }
                        }
                    }
                });
            }
            // The body can be null on a failure without a response, so it is only decoded and
            // logged when present.
            if (responseBody != null) {
                PrintLog.printIgnoreBuildType(AddFriendFragment.class.getSimpleName(), new String(responseBody));
            }
        }
    };


    /**
     * The fragment must be created with an arguments bundle, because getArguments() is
     * dereferenced here without a check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key reads as false, which lets the later button be marked selected in
        // onSocialNetworkChange.
        isSavedFriend = getArguments().getBoolean("IsSavedFriend");
    }

    /**
     * The first non-null bundle is kept and later ones never replace it. Any later bundle can
     * still raise restoreOnResume: for example, a second call with {RESTORE: ...} keeps the
     * original arguments but makes the next onResume redraw the page.
     */
    @Override
    public void setArguments(Bundle args) {
        //Don't override arguments if fragments is reinitialized
        if (getArguments() == null) {
            super.setArguments(args);
        }
        if (args != null) {
            if (args.containsKey(RESTORE)) {
                restoreOnResume = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, as a fragment must; the container is passed only so the
        // root's layout parameters are resolved.
        return inflater.inflate(2130903110, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        infoTextView = (TextView) view.findViewById(R.id.info);
        myNameTextView = (TextView) view.findViewById(R.id.i_name_tv);
        friendNameTextView = (TextView) view.findViewById(R.id.f_name_tv);
        myLoggedStatus = (TextView) view.findViewById(R.id.i_logged_status_tv);
        friendLoggedStatus = (TextView) view.findViewById(R.id.f_logged_status_tv);
        myAvatar = (ImageView) view.findViewById(R.id.i_avatar_iv);
        friendAvatar = (ImageView) view.findViewById(R.id.f_avatar_iv);
        friendThenNow = (Button) view.findViewById(R.id.friend_now);
        friendThenLater = (Button) view.findViewById(R.id.friend_later);
        myLock = (ImageView) view.findViewById(R.id.i_lock_iv);
        friendLock = (ImageView) view.findViewById(R.id.f_lock_iv);
        // Registering here rather than in onCreate means the bus handlers onAuthEvent and
        // onColorWasChanges only fire once the views they touch exist.
        BaseApplication.bus.register(this);
    }

    @Override
    public void onDetach() {
        try {
            // Otto throws IllegalArgumentException when an object that was never registered is
            // unregistered, for example when the fragment detaches before its view was created;
            // the catch only logs that case.
            BaseApplication.bus.unregister(this);
        } catch (Exception e) {
            PrintLog.e(AddFriendFragment.class.getSimpleName(), e);
        }

        super.onDetach();
    }

    @Override
    public String getTitle() {
        // Returns the title last built by updateTitle, or the inherited initial value before the
        // first network change.
        return title;
    }

    /**
     * Entry point for drawing the page for one network. The arguments are stored before the
     * lifecycle check so that a later onResume restore or post-login redraw can reuse them even if
     * this call returns early.
     */
    @Override
    public void onSocialNetworkChange(BasePagerFragment.SocialType socialType,
                                      ProfileTable friend,
                                      ProfileTable myProfile,
                                      FriendInfo friendInfo) {
        this.friend = friend;
        this.myProfile = myProfile;
        this.friendInfo = friendInfo;
        this.socialType = socialType;

        // Returns without touching views while detached or while the host is missing or finishing,
        // which keeps late network callbacks from updating dead views.
        if (isDetached() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        String socialName = socialTypeToString(socialType);

        // Formats a string resource with the friend's first name and the network's display name.
        String topInfoString = getString(2131099838, friend.getFirstName(), socialName);
        infoTextView.setText(topInfoString);

        friendNameTextView.setText(friend.getFullName());
        showProfileImage(friend, friendAvatar);

        myNameTextView.setText("You");
        // Both buttons are marked selected, except that a friend who was already saved leaves the
        // later button unselected.
        if (!isSavedFriend) {
            friendThenLater.setSelected(true);
        }
        friendThenNow.setSelected(true);

        // Chooses the user's avatar. The first cover picture in the list wins; a non-cover entry
        // sets the profile picture URL as a fallback until a cover is found. For example, pictures
        // [A non-cover, B cover] give B's URL, while [A non-cover] or an empty list gives the
        // profile picture URL.
        String photoUrl = null;
        if (myProfile.getPicturesUrls().size() > 0) {
            for (ProfilePicturesTable profile : myProfile.getPicturesUrls()) {
                if (profile.isCover()) {
                    photoUrl = profile.getUrl();
                    break;
                } else {
                    photoUrl = myProfile.getProfilePictureUrl();
                }
            }
        } else {
            photoUrl = myProfile.getProfilePictureUrl();
        }

        // Covers both null and empty, so the avatar view is always given some URL.
        if (TextUtils.isEmpty(photoUrl)) {
            photoUrl = Utils.getAnonymusUrl();
        }

        ImageLoader.getInstance().displayImage(photoUrl, myAvatar);


        // The order matters: calculateLoggedStatus fills loggedStatus and the status texts before
        // setupUIAndLogic and updateTitle switch on it.
        calculateLoggedStatus(socialType);
        setupUIAndLogic(socialType, friendInfo);
        updateTitle(BasePagerFragment.SocialType.nameSocial(socialType));
    }

    /**
     * Compares the display name against exact strings, so a name matching none of the five leaves
     * the title unchanged and shows no banner. Each branch picks one of two titles by whether the
     * pair is already connected on that network, and one of two banner texts by whether both are
     * signed in.
     */
    private void updateTitle(String social) {
        if (social.equals("Facebook")) {
            title = friendInfo.isFriendOnFacebook() ? "You and " + friend.getAvailableName() + " are friends on Facebook"
                    : "Friend " + friend.getAvailableName() + " on Facebook";
            // Any status other than BOTH_LOGGED falls to the default banner, which asks both
            // people to sign in.
            switch (loggedStatus) {
                case BOTH_LOGGED:
                    showPopupWindow("Swipe LEFT to see " + friend.getAvailableName() + "'s FEED, swipe RIGHT to see MUTUAL FRIENDS");
                    break;
                default:
                    showPopupWindow("You and " + friend.getAvailableName() + " should BOTH be logged into Friendthem with Facebook");
                    break;
            }
        } else if (social.equals("Twitter")) {
            title = friendInfo.isFriendOnTwitter() ? "You are following " + friend.getAvailableName() + " on Twitter"
                    : "Follow " + friend.getAvailableName() + " on Twitter";
            switch (loggedStatus) {
                case BOTH_LOGGED:
                    showPopupWindow("Swipe LEFT to see " + friend.getAvailableName() + "'s FEED, swipe RIGHT to see "
                            + friend.getAvailableName() + "'s FOLLOWERS");
                    break;
                default:
                    showPopupWindow("You and " + friend.getAvailableName() + " should BOTH be logged into Friendthem with Twitter");
                    break;
            }
        } else if (social.equals("Tumblr")) {
            title = friendInfo.isFriendOnTumblr() ? "You are following " + friend.getAvailableName() + " on Tumblr"
                    : "Follow " + friend.getFullName() + " on Tumblr";
            switch (loggedStatus) {
                case BOTH_LOGGED:
                    showPopupWindow("Swipe RIGHT to see " + friend.getAvailableName() + "'s DATA FEED, swipe LEFT to see "
                            + friend.getAvailableName() + "'s FOLLOWERS");
                    break;
                default:
                    showPopupWindow("You and " + friend.getFullName() + " should BOTH be logged into Friendthem with Tumblr");
                    break;
            }
        } else if (social.equals("Instagram")) {
            title = friendInfo.isFriendOnInstagram() ? "You are following " + friend.getAvailableName() + " on Instagram"
                    : "Follow " + friend.getAvailableName() + " on Instagram";
            switch (loggedStatus) {
                case BOTH_LOGGED:
                    showPopupWindow("Swipe LEFT to see " + friend.getAvailableName() + "'s FEED, swipe RIGHT to see "
                            + friend.getAvailableName() + "'s FOLLOWERS");
                    break;
                default:
                    showPopupWindow("You and " + friend.getFullName() + " should BOTH be logged into Friendthem with Instagram");
                    break;
            }
        } else if (social.equals("LinkedIn")) {
            title = friendInfo.isFriendOnLinkedIn() ? friend.getAvailableName() + " is a LinkedIn contact"
                    : "Connect with " + friend.getAvailableName() + " on LinkedIn";
            switch (loggedStatus) {
                case BOTH_LOGGED:
                    showPopupWindow("Swipe LEFT to see " + friend.getAvailableName() + "'s FEED, swipe RIGHT to see "
                            + friend.getAvailableName() + "'s LinkedIn PROFILE");
                    break;
                default:
                    showPopupWindow("You and " + friend.getAvailableName() + " should BOTH be logged into Friendthem with LinkedIn");
                    break;
            }
        }
        // The title is rebuilt on every change, but it is only pushed to the screen when this page
        // is the current one in the pager.
        if (isCurrentFragment) {
            invalidateTitle();
        }
    }

    /**
     * Redraws with the stored friend, profile and info; only the network type comes from the
     * caller, here the network that just finished signing in.
     */
    private void updateSocialStateAfterLogin(BasePagerFragment.SocialType socialType) {
        this.socialType = socialType;
        onSocialNetworkChange(socialType, friend, myProfile, friendInfo);
    }

    /**
     * Does nothing when the fragment has no view yet. If the banner container is missing,
     * findViewById returns null and the next call throws, which the catch only logs.
     */
    private void showPopupWindow(String text) {
        try {
            View rootView = getView();
            if (rootView != null) {
                View view = rootView.findViewById(R.id.popup_message);
                TextView textViewTitle = (TextView) view.findViewById(R.id.popup_message_text);
                if (textViewTitle != null) {
                    textViewTitle.setText(text);
                    view.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e(AddFriendFragment.class.getSimpleName(), Utils.nullToEmpty(e.getMessage()));
        }
    }

    /**
     * Wires both buttons for the current loggedStatus. Each case sets only the views it needs, so
     * visibility, text and listeners left by an earlier call stay in place unless the new case
     * overwrites them.
     */
    protected void setupUIAndLogic(final BasePagerFragment.SocialType socialType, final FriendInfo friendInfo) {
        switch (loggedStatus) {
            // Both signed in: both buttons are shown, then painted as hidden, disabled or active
            // depending on whether the pair is already connected on this network.
            case BOTH_LOGGED:
                friendThenNow.setVisibility(View.VISIBLE);
                friendThenLater.setVisibility(View.VISIBLE);
                // An existing Facebook friendship hides the buttons entirely, while an existing
                // connection on any other network leaves them visible but painted as disabled.
                if (isAlreadyConnected(friendInfo, socialType)) {
                    switch (socialType) {
                        case FACEBOOK:
                            paintFriendThemButtonsToInvisible();
                            break;
                        default:
                            paintFriendThemButtonsToDisabled();
                            break;
                    }

                } else {
                    paintFriendThemButtons();
                }

                friendLock.setImageResource(2130837750);
                friendThenLater.setText(getString(2131099787));
                // The connection state is checked again at click time, since onFriendingEvent may
                // have set it after the listener was attached.
                friendThenLater.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isAlreadyConnected(friendInfo, socialType)) {
                            // sendRequests acts only for FACEBOOK, so on other networks this click
                            // has no effect beyond the check.
                            sendRequests(true, socialType, friend);
                        } else {
                            BaseApplication.showToast(getString(2131099947));
                        }
                    }
                });
                myLock.setImageResource(2130837750);
                friendThenNow.setText(getString(2131099788));
                friendThenNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isAlreadyConnected(friendInfo, socialType)) {
                            sendRequests(false, socialType, friend);
                        } else {
                            BaseApplication.showToast(getString(2131099947));
                        }
                    }
                });
                break;
            // Neither is signed in: the later button invites the friend through AskToLoginDialog
            // and the now button starts the user's own login for this network.
            case NO_ONE_LOGGED:
                friendLock.setImageResource(2130837751);
                friendThenLater.setText(String.format(getString(2131099755), friend.getFirstName()));
                friendThenLater.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AskToLoginDialog dialog = new AskToLoginDialog(getActivity(), friend, socialType,
                                myProfile.getFullName());
                        // Copies the dialog window's current attributes, then overrides them to
                        // full width, content height, bottom gravity and no dimming, and applies
                        // them after show().
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(dialog.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.gravity = Gravity.BOTTOM;
                        // Clears only the dim flag bit and keeps every other flag copied from the
                        // window.
                        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        lp.windowAnimations = 2131362019;
                        dialog.show();
                        dialog.getWindow().setAttributes(lp);
                    }
                });

                myLock.setImageResource(2130837751);
                friendThenNow.setText(getString(2131099870) + " " + socialTypeToString(socialType));
                friendThenNow.setOnClickListener(new LoginClickListener(socialType));
                friendThenNow.setVisibility(View.VISIBLE);
                break;
            // Only the friend is missing, so the later button invites them and the now button is
            // hidden.
            case USER_LOGGED_FRIEND_NOT:
                friendLock.setImageResource(2130837751);
                friendThenLater.setText(String.format(getString(2131099755), friend.getFirstName()));
                friendThenLater.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AskToLoginDialog dialog = new AskToLoginDialog(getActivity(), friend, socialType,
                                myProfile.getFullName());
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(dialog.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.gravity = Gravity.BOTTOM;
                        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        lp.windowAnimations = 2131362019;
                        dialog.show();
                        dialog.getWindow().setAttributes(lp);
                    }
                });

                myLock.setImageResource(2130837750);
                // A button set to GONE here becomes VISIBLE again through the other branches.
                friendThenNow.setVisibility(View.GONE);
                break;
            // Only the user is missing, so only the login button stays visible and the later
            // button is hidden.
            case USER_NOT_LOGGED_FRIEND_LOGGED:
                myLock.setImageResource(2130837751);
                friendThenNow.setText(getString(2131099870) + " " + socialTypeToString(socialType));
                friendThenNow.setOnClickListener(new LoginClickListener(socialType));
                friendThenNow.setVisibility(View.VISIBLE);
                friendThenLater.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Besides returning the result, sets the friend's status text to one of two string resources.
     * It is true only when the given type matches a network whose connected flag is set on the
     * friend's profile; a null type falls to the false branch.
     */
    protected boolean isFriendSocialConnected(ProfileTable friend, final BasePagerFragment.SocialType socialType) {
        if (socialType == BasePagerFragment.SocialType.FACEBOOK && friend.isConnectedToFb()) {
            friendLoggedStatus.setText(2131099864);
            return true;
        } else if (socialType == BasePagerFragment.SocialType.TWITTER && friend.isConnectedToTw()) {
            friendLoggedStatus.setText(2131099864);
            return true;
        } else if (socialType == BasePagerFragment.SocialType.INSTAGRAM && friend.isConnectedToIg()) {
            friendLoggedStatus.setText(2131099864);
            return true;
        } else if (socialType == BasePagerFragment.SocialType.LINKEDIN && friend.isConnectedToLi()) {
            friendLoggedStatus.setText(2131099864);
            return true;
        } else if (socialType == BasePagerFragment.SocialType.TUMBLR && friend.isConnectedToTb()) {
            friendLoggedStatus.setText(2131099864);
            return true;
        } else {
            friendLoggedStatus.setText(2131099885);
            return false;
        }
    }

    /**
     * Same check as isFriendSocialConnected, but for the current user through
     * SocialConnectivityManager, and it writes to the user's status label instead.
     */
    protected boolean isSelfSocialConnected(final BasePagerFragment.SocialType socialType) {
        if (socialType == BasePagerFragment.SocialType.FACEBOOK && SocialConnectivityManager.isConnectedToFacebook()) {
            myLoggedStatus.setText(2131099864);
            return true;
        } else if (socialType == BasePagerFragment.SocialType.TWITTER && SocialConnectivityManager.isConnectedToTwitter()) {
            myLoggedStatus.setText(2131099864);
            return true;
        } else if (socialType == BasePagerFragment.SocialType.INSTAGRAM && SocialConnectivityManager.isConnectedToInstagram()) {
            myLoggedStatus.setText(2131099864);
            return true;
        } else if (socialType == BasePagerFragment.SocialType.LINKEDIN && SocialConnectivityManager.isConnectedToLinkedIn()) {
            myLoggedStatus.setText(2131099864);
            return true;
        } else if (socialType == BasePagerFragment.SocialType.TUMBLR && SocialConnectivityManager.isConnectedToTumblr()) {
            myLoggedStatus.setText(2131099864);
            return true;
        } else {
            myLoggedStatus.setText(2131099885);
            return false;
        }
    }

    /**
     * The four independent checks cover every pair of booleans, and exactly one of them assigns.
     * For example, user signed in and friend not gives USER_LOGGED_FRIEND_NOT. Both helpers are
     * called before any test, so both status labels are always refreshed.
     */
    protected void calculateLoggedStatus(final BasePagerFragment.SocialType socialType) {
        boolean userLogged = isSelfSocialConnected(socialType);
        boolean friendLogged = isFriendSocialConnected(friend, socialType);
        if (userLogged && friendLogged) {
            loggedStatus = LOGGED_STATUS.BOTH_LOGGED;
        }
        if (!userLogged && friendLogged) {
            loggedStatus = LOGGED_STATUS.USER_NOT_LOGGED_FRIEND_LOGGED;
        }
        if (userLogged && !friendLogged) {
            loggedStatus = LOGGED_STATUS.USER_LOGGED_FRIEND_NOT;
        }
        if (!userLogged && !friendLogged) {
            loggedStatus = LOGGED_STATUS.NO_ONE_LOGGED;
        }

    }


    /**
     * later=true saves the friend to history on the server, and false opens the friend's Facebook
     * page; the friend parameter is not used, and sendAddToHistoryRequest reads the field instead.
     */
    private void sendRequests(boolean later, final BasePagerFragment.SocialType socialType, ProfileTable friend) {
        switch (socialType) {
            case FACEBOOK:
                if (later) {
                    sendAddToHistoryRequest();
                } else {
                    sendAddRequestNow();
                }
                break;
        }
    }

    /**
     * A type that matches no case returns false, so such a network is treated as not yet
     * connected.
     */
    protected boolean isAlreadyConnected(FriendInfo friendInfo, BasePagerFragment.SocialType socialType) {
        boolean isAlreadyConnected = false;
        switch (socialType) {
            case FACEBOOK:
                isAlreadyConnected = friendInfo.isFriendOnFacebook();
                break;
            case INSTAGRAM:
                isAlreadyConnected = friendInfo.isFriendOnInstagram();
                break;
            case LINKEDIN:
                isAlreadyConnected = friendInfo.isFriendOnLinkedIn();
                break;
            case TWITTER:
                isAlreadyConnected = friendInfo.isFriendOnTwitter();
                break;
            case TUMBLR:
                isAlreadyConnected = friendInfo.isFriendOnTumblr();
                break;
        }
        return isAlreadyConnected;
    }

    /**
     * Sends a SAVE_LATER history entry with the friend's Facebook id as JSON to an authorized URL.
     * On success it marks the pair as Facebook friends through a later-type FriendingEvent, and on
     * failure it shows an error dialog with the error's message.
     */
    private void sendAddToHistoryRequest() {
        HistoryRequest friendRequest = new HistoryRequest();
        friendRequest.social.status = "SAVE_LATER";
        friendRequest.social.uid = friend.getFacebookID();
        friendRequest.social.provider = "facebook";
        AsyncHttpClient httpClient = AsyncHttp.getDefaultClient(false);
        try {
            // Jackson serializes the request; a serialization or encoding error is only logged,
            // and no request is sent.
            Ut8StringEntity jsonParam = new Ut8StringEntity((new ObjectMapper().writeValueAsString(friendRequest)));
            jsonParam.setContentType(new BasicHeader("Content-Type", TempConstants.getApplicationJson()));
            String url = AuthUtils.getAuthorizedUrl("https://dev.app.example/1/me/history");
            PrintLog.v("post +" + url, jsonParam.toString());
            httpClient.post(null, url, jsonParam, TempConstants.getApplicationJson(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    PrintLog.v("response", responseBody);
                    // network 0 with later=true sets the Facebook flag and, while the fragment is
                    // visible, shows the history dialog and disables the buttons.
                    onFriendingEvent(new FriendingEvent(true, 0));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The message is empty when the error has none; getActivity() is used without
                    // a null check here.
                    AlertDialogBuilder.showDialogWithButton(getActivity(), getActivity().getString(2131099825),
                            Utils.nullToEmpty(error.getMessage()), getActivity().getString(2131099765), null);
                }
            });
        } catch (JsonProcessingException | UnsupportedEncodingException e1) {
            PrintLog.printIgnoreBuildType(AddFriendFragment.class.getSimpleName(), e1);
        }

    }

    /**
     * Without a Facebook id nothing happens. Otherwise the pair is marked as Facebook friends and
     * the buttons are hidden before the page opens, so the local state changes even if the
     * activity then fails to start.
     */
    private void sendAddRequestNow() {
        String facebookId = friend.getFacebookID();
        if (facebookId != null) {
            onFriendingEvent(new FriendingEvent(false, 0));
            try {
                Intent intent = new Intent(getActivity(), FacebookLinkActivity.class);
                intent.putExtra("url", "http://www.facebook.com/" + facebookId);
                startActivity(intent);
            } catch (Exception e) {
                BaseApplication.showToast(getString(2131099801));
                PrintLog.printIgnoreBuildType(AddFriendFragment.class.getSimpleName(), e);
            }
        }
    }


    /**
     * Sets the matching per-network flag from the event's numeric code; codes outside 0 to 4
     * change nothing.
     */
    public void onFriendingEvent(FriendingEvent event) {
        // network: 0 Facebook, 1 Twitter, 2 Instagram, 3 LinkedIn, 4 Tumblr
        switch (event.network) {
            case 0:
                friendInfo.setIsFriendOnFacebook(true);
                break;
            case 1:
                friendInfo.setIsFriendOnTwitter(true);
                break;
            case 2:
                friendInfo.setIsFriendOnInstagram(true);
                break;
            case 3:
                friendInfo.setIsFriendOnLinkedIn(true);
                break;
            case 4:
                friendInfo.setIsFriendOnTumblr(true);
        }

        // && binds tighter than ||, so the dialog and disabled buttons appear for a Facebook
        // save-later or any other network while visible. A Facebook "now" event, or any event
        // while hidden, hides the buttons instead; for example network 0 with later=false goes to
        // the else branch.
        if (isVisible() && (event.network == 0 && event.later || event.network != 0)) {
            AlertDialogBuilder.showFriendThemDialog(getActivity(),
                    friend.getFullName() + " is now in your History Screen");
            paintFriendThemButtonsToDisabled();
        } else {
            paintFriendThemButtonsToInvisible();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Safe to call at any time; a null or hidden dialog is skipped, and an exception from dismiss
     * (for example when the window has already gone) is logged.
     */
    private void tryDismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        } catch (Exception e) {
            PrintLog.printIgnoreBuildType(AddFriendFragment.class.getSimpleName(), e);
        }
    }

    /**
     * Registers a social account for the network chosen in onAuthEvent. It follows the same
     * success branches as responseHandler, but it dismisses the dialog through
     * tryDismissProgressDialog, and its retry button resends socialRequest through this method.
     */
    private void registerSocial(final RegisterSocialRequest object) {
        BaseServerHelper.registerSocial(object, new ExtendedAsyncLoginResponseHandler(null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    profileResponse = new Gson().fromJson(new String(responseBody), ProfileResponse.class);
                    listProfiles.add(profileResponse);
                } catch (RuntimeException e) {
                    PrintLog.printIgnoreBuildType(AddFriendFragment.class.getSimpleName(), e);
                }
                // Same choice as in responseHandler: no profile or a real first name ends the
                // wait, a new token goes to the server first, and an empty or "user"-prefixed
                // first name triggers a refill from the network.
                if (profileResponse == null) {
                    tryDismissProgressDialog();
                } else if (isNewToken) {
                    sendTokenRequest(socialRequest);
                } else if (TextUtils.isEmpty(profileResponse.profile.first_name)
                        || profileResponse.profile.first_name.toLowerCase().startsWith("user")) {
                    updateProfileFromSocial();
                } else {
                    tryDismissProgressDialog();
                }
                // The page is redrawn after every branch, for the network of the last AuthEvent.
                updateSocialStateAfterLogin(BasePagerFragment.SocialType.valueOff(currentSocialNetwork));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The progress dialog is dismissed, and the retry dialog shown, only while the
                // fragment is visible; nothing is logged on this path.
                if (isVisible()) {
                    tryDismissProgressDialog();
                    AlertDialogBuilder.showNotCompletedRequestDialog(getActivity(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            registerSocial(socialRequest);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
                                    default:
                                        break;
                                }
                                if (provider.equalsIgnoreCase("facebook")) {
                                    SocialConnectivityManager.callFacebookLogout(BaseApplication.instance);
                                } else {
                                    SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, provider);
                                }
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * A new ProgressDialog replaces the field on every event; any earlier one is dismissed
     * first. It is shown only while the activity is alive and this fragment is visible.
     */
    @Subscribe
    public void onAuthEvent(AuthEvent event) {
        // Records the network before anything else, because the registration callbacks and the
        // refill read currentSocialNetwork later.
        currentSocialNetwork = event.socialSite;
        // Any dialog from an earlier event is dismissed first, because the field is overwritten on
        // the next line.
        tryDismissProgressDialog();
        progressDialog = new ProgressDialog(getActivity());

        progressDialog.setMessage(getResources().getString(2131099866));
        progressDialog.setCancelable(false);

        // A connected event shows the progress dialog on the UI thread, provided the activity is
        // alive and the fragment visible, then asks BaseServerHelper to build the registration
        // request and hands it to registerSocial. A disconnected event wipes web storage and
        // cookies instead.
        if (event.connected) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                try {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing() && isVisible()) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.show();
                            }
                        });

                    }
                } catch (Exception e) {
                    Log.e(AddFriendFragment.class.getSimpleName(), Utils.nullToEmpty(e.getMessage()));
                }
            }
            // Registration starts even when the progress dialog could not be shown.
            BaseServerHelper.sendRegisterSocialRequest(currentSocialNetwork, new ActionCallBack<RegisterSocialRequest>() {
                @Override
                public void onActionFinished(RegisterSocialRequest object) {
                    registerSocial(object);
                }
            });
        } else {
            try {
                // Clears client cookeies so next auth will prompt user for
                // username and password
                new WebView(BaseApplication.instance);
                WebStorage.getInstance().deleteAllData();
                CookieManager.getInstance().removeAllCookie();

            } catch (Exception e) {
                Log.e(AddFriendFragment.class.getSimpleName(), Utils.nullToEmpty(e.getMessage()));
            }
        }
    }

    /**
     * Sends the new social token to the server, with a progress timer shown while it loads.
     * Success continues to the profile refill; failure offers a retry or posts a disconnected
     * AuthEvent, which lands in onAuthEvent's else branch and clears web storage and cookies.
     */
    private void sendTokenRequest(final RegisterSocialRequest registerSocialRequest) {
        BaseServerHelper.sendTokenRequest(getActivity(), registerSocialRequest, new StatusCallBack() {

            @Override
            public void onSuccess() {
                // Only a MainActivity host moves on to the merge and profile update in
                // continueToNextView, once the social refill has finished.
                if (getActivity() instanceof MainActivity) {
                    continueAfterSocialUpdate = true;
                }
                // The refill always runs after a successful token request, whatever the host
                // activity.
                updateProfileFromSocial();

            }

            @Override
            public void onFailure() {
                if (isVisible()) {
                    AlertDialogBuilder.showNotCompletedRequestDialog(getActivity(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendTokenRequest(registerSocialRequest);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (currentSocialNetwork != null) {
                                // Nothing is posted when no network has been recorded yet.
                                BaseApplication.bus.post(new AuthEvent(currentSocialNetwork, false));
                            }
                        }
                    });
                }
            }
        }, new DialogCallBack() {

            @Override
            public void onStartDataLoading() {
                ProgressTimer.showProgressTimer(getActivity());
            }

            @Override
            public void onFinishDataLoading(boolean isSuccess) {
                // The timer is closed whether loading succeeded or not.
                ProgressTimer.closeProgressTimer();
            }
        });

    }

    /**
     * just a function that helps move to the next view
     */
    private void continueToNextView() {
        // Merges every collected response into one profile and sends it as a single update. With
        // an empty set, it instead closes the progress dialog, starts MainActivity in a new task
        // and finishes the current host.
        if (listProfiles.size() > 0) {
            // Because HashSet iteration order is unspecified, the base profile is whichever
            // response comes out first; the loop then visits the base itself as well, and those
            // comparisons change nothing.
            ProfileResponse profileResponse = listProfiles.iterator().next();
            Profile oldProfile;
            Profile profile;
            for (ProfileResponse response : listProfiles) {
                profile = response.profile;
                oldProfile = profileResponse.profile;
                // A placeholder first name is replaced by the next response's first name, even a
                // null one; for example base "user12" and other "Ana" give "Ana". A real first
                // name is never replaced.
                if (oldProfile.first_name == null || oldProfile.first_name.toLowerCase().startsWith("user")) {
                    oldProfile.first_name = profile.first_name;
                }
                // For the string fields below, the base takes the other value whenever it is
                // non-null and differs ignoring case, or when the base value is null, so the last
                // differing response in iteration order wins.
                if (oldProfile.pictureUrl == null || (profile.pictureUrl != null && !oldProfile.pictureUrl.equalsIgnoreCase(profile.pictureUrl))) {
                    oldProfile.pictureUrl = profile.pictureUrl;
                }
                if (oldProfile.last_name == null || (profile.last_name != null && !oldProfile.last_name.equalsIgnoreCase(profile.last_name))) {
                    oldProfile.last_name = profile.last_name;
                }
                // The picture list is replaced only by a longer one. For example, a base with 2
                // pictures and another with 3 takes the list of 3, but not a list of 1.
                if (oldProfile.profilePictures == null || (profile.profilePictures != null && oldProfile.profilePictures.size() < profile.profilePictures.size())) {
                    oldProfile.profilePictures = profile.profilePictures;
                }
                if (oldProfile.home == null || (profile.home != null && !oldProfile.home.equalsIgnoreCase(profile.home))) {
                    oldProfile.home = profile.home;
                }
                if (oldProfile.education == null || (profile.education != null && !oldProfile.education.equalsIgnoreCase(profile.education))) {
                    oldProfile.education = profile.education;
                }
                if (oldProfile.work == null || (profile.work != null && !oldProfile.work.equalsIgnoreCase(profile.work))) {
                    oldProfile.work = profile.work;
                }
            }
            ProfileUpdateRequest profileUpdateRequest = new ProfileUpdateRequest();
            profileUpdateRequest.profile = profileResponse.profile;
            // This is the only update call in this class that passes true as the third argument;
            // the answer returns through onActionFinished.
            BaseServerHelper.updateProfile(this, profileUpdateRequest, true, this);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Intent intent = new Intent(BaseApplication.instance, MainActivity.class);
            // NEW_TASK is set because the intent is built from the application instance rather
            // than an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            getActivity().finish();
        }

    }

    /**
     * Callback for every updateProfile call made with this fragment; the server's answer replaces
     * the working profileResponse.
     */
    @Override
    public void onActionFinished(ProfileResponse object) {
        profileResponse = object;
    }

    /**
     * Refills profileResponse.profile on a background thread from the last signed-in network's
     * user data, then sends it as a profile update on the main thread. Every branch except
     * Facebook needs profileResponse to be non-null already. Facebook only starts an asynchronous
     * fetch here, and that callback sends its own update.
     */
    private void updateProfileFromSocial() {
        AsyncTask<Object, ProfileUpdateRequest, ProfileUpdateRequest> profileTask = new AsyncTask<Object, ProfileUpdateRequest, ProfileUpdateRequest>() {
            boolean isCanceled = false;

            @Override
            protected ProfileUpdateRequest doInBackground(Object... params) {
                switch (currentSocialNetwork) {
                    case Facebook:
                        updateProfileFromFacebook();
                        break;
                    case Twitter:
                        if (BaseApplication.twitterUser != null) {
                            if (BaseApplication.getTwitterSession() != null) {
                                // Splits on single spaces and keeps only the first two parts: "Ana
                                // Maria Lopez" gives first "Ana" and last "Maria", "Ana" gives
                                // last "". An empty name splits to [""], so the first name falls
                                // back to the screen name.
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
                        }
                        break;
                    case LinkedIn:
                        // Reads the stored LinkedIn profile; its picture URL falls back to the
                        // public profile URL when absent, and the industry is stored as work.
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
                            // With no stored LinkedIn profile the fields are left as they were,
                            // and the request below is still built from the unchanged profile.
                            isCanceled = true;
                        }
                        break;
                    case Instagram:
                        // The username becomes the first name, with the full name as a fallback
                        // when it is empty; the last name is always cleared.
                        User userInstagram = BaseApplication.instagram.getUsersEndpoint().getSelf();
                        profileResponse.profile.first_name = userInstagram.getUsername();
                        profileResponse.profile.last_name = "";
                        profileResponse.profile.pictureUrl = userInstagram.getProfilePicture();
                        if (TextUtils.isEmpty(profileResponse.profile.first_name)) {
                            profileResponse.profile.first_name = userInstagram.getFullName();
                        }
                        break;
                    case Tumblr:
                        // Without a client or user the first name becomes empty, and in either
                        // case the last name is cleared.
                        com.tumblr.jumblr.types.User userTumblr = null;
                        if (BaseApplication.jumblrClient != null) {
                            userTumblr = BaseApplication.jumblrClient.user();
                        }
                        profileResponse.profile.first_name = userTumblr != null ? userTumblr.getName() : "";
                        profileResponse.profile.last_name = "";
                        break;
                }
                // The request shares the same Profile object as profileResponse, so later edits to
                // either are seen by both.
                ProfileUpdateRequest request = new ProfileUpdateRequest();
                request.profile = profileResponse.profile;
                return request;
            }

            @Override
            protected void onPostExecute(ProfileUpdateRequest o) {
                super.onPostExecute(o);
                // Facebook is skipped here because updateProfileFromFacebook sends its own update
                // when the Graph result arrives, which may be after this point.
                if (currentSocialNetwork != SocialSite.Facebook) {
                    BaseServerHelper.updateProfile(AddFriendFragment.this, o, false, AddFriendFragment.this);
                }
                // The flag is cleared before continuing, so a later refill does not run the merge
                // again unless another token success sets it.
                if (continueAfterSocialUpdate) {
                    continueAfterSocialUpdate = false;
                    continueToNextView();
                }
            }
        };
        // From Honeycomb on, execute() runs tasks serially, so the thread pool executor lets this
        // task run alongside others; older versions use plain execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            profileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentSocialNetwork);
        } else {
            profileTask.execute(currentSocialNetwork);
        }
    }

    /**
     * Fetches the full Facebook user for the current access token and copies it into
     * profileResponse, creating the response or profile when missing. It then sends the update
     * itself. A null model or id leaves everything untouched and sends nothing.
     */
    protected void updateProfileFromFacebook() {
        FaceBookHelper.getFullUserInfo(AccessToken.getCurrentAccessToken(), new FaceBookHelper.FaceBookUserCallBack() {
            @Override
            public void onReceiveResult(FaceBookHelper.UserFacebookModel userFacebookModel) {
                if (userFacebookModel == null || userFacebookModel.id == null) {
                    return;
                }
                if (profileResponse == null) {
                    profileResponse = new ProfileResponse();
                }
                if (profileResponse.profile == null) {
                    profileResponse.profile = new Profile();
                } else {
                    // An existing profile must have a non-null authentications list. Each Facebook
                    // entry gets the Graph id and copies of the token's declined and granted
                    // permissions.
                    for (AuthenticationTable aut : profileResponse.profile.authentications) {
                        if (aut.provider.equalsIgnoreCase("facebook")) {
                            aut.uid = userFacebookModel.id;
                            try {
                                // Copies the SDK's permission sets into new lists; any failure,
                                // such as no current token, is logged and the uid change above is
                                // kept.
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

                profileResponse.profile.first_name = userFacebookModel.firstName;
                profileResponse.profile.last_name = userFacebookModel.lastName;
                // The avatar URL is built from the Facebook id rather than taken from the model.
                profileResponse.profile.pictureUrl = FaceBookHelper.getFacebookProfileAvatar(userFacebookModel.id);
                // Missing work, education and hometown become empty strings, so the update clears
                // them rather than leaving them null.
                profileResponse.profile.work = Utils.nullToEmpty(userFacebookModel.work);
                profileResponse.profile.education = Utils.nullToEmpty(userFacebookModel.education);
                profileResponse.profile.home = Utils.nullToEmpty(userFacebookModel.hometown);

                ProfileUpdateRequest request = new ProfileUpdateRequest();
                request.profile = profileResponse.profile;
                BaseServerHelper.updateProfile(AddFriendFragment.this, request, false, AddFriendFragment.this);
            }
        });
    }

    /**
     * Bus handler that reskins both buttons. Each of the five known color ids maps to one drawable
     * used for both buttons, and any other id or a null event changes nothing. The event is not
     * stored in the colorObject field.
     */
    @Subscribe
    public void onColorWasChanges(ColorObject colorObject) {
        if (colorObject != null) {
            Resources resources = getResources();
            switch (colorObject.colorId) {
                case 2131558551:
                    if (friendThenNow != null) {
                        // View.setBackground exists from API 16; older versions use the deprecated
                        // setBackgroundDrawable, which does the same.
                        if (Build.VERSION.SDK_INT >= 16) {
                            friendThenNow.setBackground(resources.getDrawable(2130837703));
                        } else {
                            friendThenNow.setBackgroundDrawable(resources.getDrawable(2130837703));
                        }
                    }
                    if (friendThenLater != null) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            friendThenLater.setBackground(resources.getDrawable(2130837703));
                        } else {
                            friendThenLater.setBackgroundDrawable(resources.getDrawable(2130837703));
                        }
                    }
                    break;
                case 2131558552:
                    if (friendThenNow != null) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            friendThenNow.setBackground(resources.getDrawable(2130837755));
                        } else {
                            friendThenNow.setBackgroundDrawable(resources.getDrawable(2130837755));
                        }
                    }
                    if (friendThenLater != null) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            friendThenLater.setBackground(resources.getDrawable(2130837755));
                        } else {
                            friendThenLater.setBackgroundDrawable(resources.getDrawable(2130837755));
                        }
                    }
                    break;
                case 2131558553:
                    if (friendThenNow != null) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            friendThenNow.setBackground(resources.getDrawable(2130837759));
                        } else {
                            friendThenNow.setBackgroundDrawable(resources.getDrawable(2130837759));
                        }
                    }
                    if (friendThenLater != null) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            friendThenLater.setBackground(resources.getDrawable(2130837759));
                        } else {
                            friendThenLater.setBackgroundDrawable(resources.getDrawable(2130837759));
                        }
                    }
                    break;
                case 2131558554:
                    if (friendThenNow != null) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            friendThenNow.setBackground(resources.getDrawable(2130837835));
                        } else {
                            friendThenNow.setBackgroundDrawable(resources.getDrawable(2130837835));
                        }
                    }
                    if (friendThenLater != null) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            friendThenLater.setBackground(resources.getDrawable(2130837835));
                        } else {
                            friendThenLater.setBackgroundDrawable(resources.getDrawable(2130837835));
                        }
                    }
                    break;
                case 2131558555:
                    if (friendThenNow != null) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            friendThenNow.setBackground(resources.getDrawable(2130837956));
                        } else {
                            friendThenNow.setBackgroundDrawable(resources.getDrawable(2130837956));
                        }
                    }
                    if (friendThenLater != null) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            friendThenLater.setBackground(resources.getDrawable(2130837956));
                        } else {
                            friendThenLater.setBackgroundDrawable(resources.getDrawable(2130837956));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Active style: the now and later buttons get two different drawables, and clickability is
     * left as it is.
     */
    private void paintFriendThemButtons() {
        Resources resources = getResources();
        if (friendThenNow != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                friendThenNow.setBackground(resources.getDrawable(2130837710));
            } else {
                friendThenNow.setBackgroundDrawable(resources.getDrawable(2130837710));
            }
        }
        if (friendThenLater != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                friendThenLater.setBackground(resources.getDrawable(2130837708));
            } else {
                friendThenLater.setBackgroundDrawable(resources.getDrawable(2130837708));
            }
        }
    }

    /**
     * Both buttons get the same drawable and stop being clickable; View.setOnClickListener turns
     * clickability back on, so this holds only until a listener is set again.
     */
    private void paintFriendThemButtonsToDisabled() {
        Resources resources = getResources();
        if (friendThenNow != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                friendThenNow.setBackground(resources.getDrawable(2130837713));
            } else {
                friendThenNow.setBackgroundDrawable(resources.getDrawable(2130837713));
            }
            friendThenNow.setClickable(false);
        }
        if (friendThenLater != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                friendThenLater.setBackground(resources.getDrawable(2130837713));
            } else {
                friendThenLater.setBackgroundDrawable(resources.getDrawable(2130837713));
            }
            friendThenLater.setClickable(false);
        }
    }

    /**
     * GONE also frees the buttons' layout space; setupUIAndLogic or onFriendingEvent can later
     * show or repaint them.
     */
    private void paintFriendThemButtonsToInvisible() {
        if (friendThenNow != null) {
            friendThenNow.setVisibility(View.GONE);
        }
        if (friendThenLater != null) {
            friendThenLater.setVisibility(View.GONE);
        }
    }

    /**
     * First redraws the page if a restore was requested. When both are signed in, it repaints the
     * buttons by connection state and returns early, so the stored color is applied only for other
     * statuses or before any status exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (restoreOnResume) {
            restoreOnResume = false;
            onSocialNetworkChange(socialType, friend, myProfile, friendInfo);
        }
        if (loggedStatus != null) {
            switch (loggedStatus) {
                case BOTH_LOGGED:
                    if (isAlreadyConnected(friendInfo, socialType)) {
                        switch (socialType) {
                            case FACEBOOK:
                                paintFriendThemButtonsToInvisible();
                                // Returning here also skips the colorObject reskin at the end of
                                // the method.
                                return;
                            default:
                                paintFriendThemButtonsToDisabled();
                                return;
                        }

                    } else {
                        paintFriendThemButtons();
                    }
                    return;
                default:
                    break;
            }
        }
        // Reapplies the public colorObject field, which is set outside onColorWasChanges, so a
        // color chosen while paused is shown on resume.
        if (colorObject != null) {
            onColorWasChanges(colorObject);
        }
    }

    /**
     * Posts a connected Facebook AuthEvent first, which shows the progress dialog and starts the
     * registration path in onAuthEvent. It then stores the token and asks the Graph API for the
     * user, sending a second registration through responseHandler.
     */
    @Override
    protected void onLoginWithReadPermission(final LoginResult loginResult) {
        BaseApplication.bus.post(new AuthEvent(SocialSite.Facebook, true));
        BaseApplication.accessToken = loginResult.getAccessToken();
        FaceBookHelper.getUserInfo(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                RegisterSocialRequest registerSocialRequest = new RegisterSocialRequest();

                // With no Graph JSON, only the access token below is sent, and the provider, uid,
                // names and email stay unset.
                if (jsonObject != null) {
                    registerSocialRequest.social.provider = "Facebook".toLowerCase();
                    // The expiry is formatted with pattern letter Z, which writes the zone as a
                    // numeric offset such as +0100.
                    registerSocialRequest.social.authTokenExpireDate = DateUtils.parseDateToString(loginResult
                            .getAccessToken().getExpires(), "yyyy-MM-dd'T'HH:mm:ssZ");

                    // Each field is copied only when present; a JSONException from one getString
                    // skips the fields after it, and the rest of the request is still sent.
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
                registerSocialRequest.social.authToken = loginResult.getAccessToken().getToken();

                BaseServerHelper.registerSocial(registerSocialRequest, responseHandler);
            }
        });
    }

    /**
     * Starts the sign-in flow for the network it was built with; a null type does nothing.
     */
    public class LoginClickListener implements View.OnClickListener {
        SocialType socialType;

        public LoginClickListener(SocialType socialType) {
            this.socialType = socialType;
        }

        @Override
        public void onClick(View v) {
            if (socialType != null) {
                switch (socialType) {
                    case FACEBOOK:
                        // Facebook uses the inherited login with read permissions, which takes
                        // null here.
                        loginWithReadPermissions(null);
                        break;
                    case INSTAGRAM:
                        // Instagram, LinkedIn and Tumblr open their OAuth dialogs as dialog
                        // fragments under one shared tag.
                        new InstagramOAuthDialog().show(getFragmentManager().beginTransaction(),
                                TempConstants.getWebViewDialogTag());
                        break;
                    case LINKEDIN:
                        new LinkedInOAuthDialog().show(getFragmentManager().beginTransaction(),
                                TempConstants.getWebViewDialogTag());
                        break;
                    case TWITTER:
                        // Twitter sign-in is delegated to the host activity, and a host that is
                        // neither SignInActivity nor MainActivity ignores the click.
                        if (getActivity() instanceof SignInActivity) {
                            ((SignInActivity) getActivity()).authorizeToTwitter();
                        } else if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).authorizeToTwitter();
                        }
                        break;
                    case TUMBLR:
                        new TumblrOAuthDialog().show(getFragmentManager().beginTransaction(),
                                TempConstants.getWebViewDialogTag());
                        break;
                }
            }

        }
    }
}
