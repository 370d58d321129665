/*
 * Shows which of five social sites (Facebook, Twitter, LinkedIn, Instagram, Tumblr) are linked,
 * with one check row per site, and lets the user link or unlink each. Unlinking clears local
 * state, calls the server logout and posts a disconnected AuthEvent. Linking starts that site's
 * login, and the result comes back to onAuthEvent over the Otto bus. On connect, onAuthEvent
 * registers the login with the server through asyncHttpResponseHandler, which either syncs stored
 * tokens from the returned profile or fills the profile from the social site. In INSIDE_APP_MODE
 * the rows wait for server auth data. Otherwise the next button merges the collected profiles into
 * one update, or opens MainActivity directly.
 */
package com.peldetra.friendthem.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.CheckedTextView;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.activity.SignInActivity;
import com.peldetra.friendthem.activity.SplashActivity;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.dialog.InstagramOAuthDialog;
import com.peldetra.friendthem.dialog.LinkedInOAuthDialog;
import com.peldetra.friendthem.dialog.TumblrOAuthDialog;
import com.peldetra.friendthem.event.AuthEvent;
import com.peldetra.friendthem.interfaces.ActionBarObserver;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.interfaces.StatusCallBack;
import com.peldetra.friendthem.manager.DataBuilder;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.SocialConnectivityManager;
import com.peldetra.friendthem.manager.TumblrOperationsManager;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.network.AuthDataHandler;
import com.peldetra.friendthem.network.BaseServerHelper;
import com.peldetra.friendthem.network.ExtendedAsyncLoginResponseHandler;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.rest.entities.Profile;
import com.peldetra.friendthem.rest.entities.ProfilePicture;
import com.peldetra.friendthem.rest.entities.ProfileResponse;
import com.peldetra.friendthem.rest.entities.ProfileUpdateRequest;
import com.peldetra.friendthem.rest.entities.RegisterSocialRequest;
import com.peldetra.friendthem.util.DateUtils;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.util.TempConstants;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

public final class AccountsFragment extends BaseFaceBookLoginFragment implements View.OnClickListener, ActionBarObserver, DialogCallBack {
    /**
     * Mode value passed to setMode for use inside the app. Any other value means the onboarding
     * flow, where rows are filled when the view is created and the next button can be shown.
     */
    public static final int INSIDE_APP_MODE = -5;

    /**
     * Site of the most recent AuthEvent. The failure dialogs use it to undo that site, and
     * updateProfileFromSocial uses it to choose between Facebook and non-Facebook profile filling.
     */
    protected SocialSite mLastSN;
    protected CheckedTextView textFacebook, textTwitter, textLinkedIn, textInstagram, textTumblr;
    protected View nextButton;
    /**
     * Latest profile parsed from a registration response or returned by a profile update. Each
     * callback overwrites it, so it holds whichever response arrived last.
     */
    protected ProfileResponse profileResponse;
    /**
     * Makes onStart load server auth data only once in INSIDE_APP_MODE, so returning to the screen
     * does not fetch again.
     */
    private boolean isDataLoaded = false;
    /**
     * Single listener for all five rows. The row's checked state at tap time decides whether the
     * tap unlinks the site or starts its login.
     */
    protected final View.OnClickListener onAccountClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            // Read before anything in this listener changes the row. The check mark is updated
            // later by onAuthEvent, once the disconnect or login event is posted.
            boolean isConnected = ((CheckedTextView) v).isChecked();
            switch (id) {

                case R.id.text_account_facebook:

                    if (isConnected) {
                        SocialConnectivityManager.callFacebookLogout(getActivity());

                        // logOut goes first: Otto delivers posts synchronously, and for the last
                        // site onAuthEvent clears the access token the logout request needs.
                        logOut(SocialSite.Facebook);
                        BaseApplication.bus.post(new AuthEvent(SocialSite.Facebook, false));
                    } else {
                        // Facebook link: the stored token is cleared and any SDK session logged
                        // out first, so loginWithReadPermissions starts fresh. The success result
                        // arrives in onLoginWithReadPermission.
                        isFromFacebook = true;
                        SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, "facebook");

                        SocialConnectivityManager.callFacebookLogout(getActivity());
                        loginWithReadPermissions(null);

                    }
                    break;

                case R.id.text_account_twitter:
                    if (isConnected) {
                        // Twitter unlink drops both the stored token and the Twitter session
                        // before the server logout and the disconnected event.
                        SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, "twitter");
                        SocialConnectivityManager.resetTwitterSession();

                        logOut(SocialSite.Twitter);
                        BaseApplication.bus.post(new AuthEvent(SocialSite.Twitter, false));

                    } else {
                        isFromFacebook = false;
                        // Twitter authorization is delegated to the host activity. Only
                        // SignInActivity and MainActivity hosts are handled, so under any other
                        // host the tap does nothing.
                        if (getActivity() instanceof SignInActivity) {
                            ((SignInActivity) getActivity()).authorizeToTwitter();
                        } else if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).authorizeToTwitter();
                        }
                    }
                    break;
                case R.id.text_account_instagram:
                    if (isConnected) {
                        SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, "instagram");
                        logOut(SocialSite.Instagram);
                        BaseApplication.bus.post(new AuthEvent(SocialSite.Instagram, false));

                    } else {
                        // Instagram login runs in a dialog shown under the shared web-view dialog
                        // tag. Nothing here waits for its result.
                        InstagramOAuthDialog dialog = new InstagramOAuthDialog();
                        dialog.show(getFragmentManager().beginTransaction(), TempConstants.getWebViewDialogTag());
                    }
                    break;
                case R.id.text_account_linkedin:
                    // The LinkedIn token is cleared before the branch, so this runs on both link
                    // and unlink. Unlink also removes the cached LinkedIn profile.
                    SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, "linkedin");
                    if (isConnected) {
                        SharedPreferencesHelper.removeLinkedInProfileFromPreference();

                        logOut(SocialSite.LinkedIn);
                        BaseApplication.bus.post(new AuthEvent(SocialSite.LinkedIn, false));
                    } else {
                        LinkedInOAuthDialog dialog = new LinkedInOAuthDialog();
                        dialog.show(getFragmentManager().beginTransaction(), TempConstants.getWebViewDialogTag());
                    }
                    break;
                case R.id.text_account_tumblr:
                    // Tumblr state is reset on every tap, link or unlink, before either branch
                    // runs.
                    SocialConnectivityManager.resetTumblr();
                    if (isConnected) {
                        TumblrOperationsManager.clearConnection();
                        logOut(SocialSite.Tumblr);
                        BaseApplication.bus.post(new AuthEvent(SocialSite.Tumblr, false));
                    } else {
                        TumblrOAuthDialog dialog = new TumblrOAuthDialog();
                        dialog.show(getFragmentManager().beginTransaction(), TempConstants.getWebViewDialogTag());
                    }
                    break;

            }
        }
    };
    /**
     * Screen mode from setMode, compared only against INSIDE_APP_MODE. Its default of 0 means the
     * onboarding flow.
     */
    private int mode;

    /**
     * Shared handler for every registerSocial call in this class. The retry button in its own
     * failure dialog reuses this same handler, so a retried success follows the same path.
     */
    private ExtendedAsyncLoginResponseHandler asyncHttpResponseHandler = new ExtendedAsyncLoginResponseHandler(null) {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // Gson throws a RuntimeException on a malformed body. That case is logged and
                // profileResponse keeps its earlier value, which the rest of onSuccess then uses.
                profileResponse = new Gson().fromJson(new String(responseBody), ProfileResponse.class);
                // Collected for continueToNextView. The HashSet drops a response only when it is
                // equal to one already stored, under ProfileResponse's own equality.
                listProfiles.add(profileResponse);
                PrintLog.v("response", responseBody);
            } catch (RuntimeException e) {
                PrintLog.printIgnoreBuildType(ExtendedAsyncLoginResponseHandler.class.getSimpleName(), e);
            }

            // New-token path: the token is sent to the server, then each authentication in the
            // returned profile is checked against the locally stored token and its row is checked.
            if (isNewToken) {
                sendTokenRequest(AccountsFragment.this.getActivity(), socialRequest);
                if (profileResponse != null && profileResponse.profile != null) {
                    int sizeAuth = profileResponse.profile.authentications.size();
                    if (sizeAuth > 0) {
                        SocialTokenData socialTokenData;
                        AuthenticationTable authentication;
                        boolean mustRecreate;
                        List<AuthenticationTable> authenticationTableList = profileResponse.profile.authentications;
                        for (int i = 0; i < sizeAuth; i++) {
                            mustRecreate = false;
                            authentication = authenticationTableList.get(i);
                            if (!TextUtils.isEmpty(authentication.authToken)) {
                                // Looked up before the provider checks. A provider outside the
                                // five known names still has its stored token compared and
                                // possibly rewritten, but no row is checked for it.
                                SocialTokenData socialTokenDataTemp = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, authentication.provider);

                                if (authentication.provider.equals("facebook")) {
                                    textFacebook.setChecked(true);
                                } else if (authentication.provider.equals("instagram")) {
                                    textInstagram.setChecked(true);
                                } else if (authentication.provider.equals("twitter")) {
                                    textTwitter.setChecked(true);
                                } else if (authentication.provider.equals("linkedin")) {
                                    textLinkedIn.setChecked(true);
                                } else if (authentication.provider.equals("tumblr")) {
                                    textTumblr.setChecked(true);
                                }

                                // The local token is rebuilt from the server row when its session
                                // data is invalid or its token differs. For example, local "abc"
                                // against server "xyz" saves a new SocialTokenData and pushes it
                                // to SocialConnectivityManager.
                                if (! socialTokenDataTemp.isSessionDataValid()) {
                                    mustRecreate = true;
                                } else if (!socialTokenDataTemp.getAuthToken().equals(authentication.authToken)) {
                                    mustRecreate = true;
                                }

                                if (mustRecreate) {
                                    socialTokenData = new SocialTokenData();
                                    socialTokenData.setAuthSecret(authentication.getAuthSecret());
                                    socialTokenData.setAuthToken(authentication.getAuthToken());
                                    socialTokenData.setExpireAt(authentication.getAuthTokenExpiresAt());
                                    socialTokenData.setPermissions(authentication.grantedPermissions);
                                    socialTokenData.setPermissionsDeclined(authentication.declinedPermissions);
                                    // A uid that is not a decimal long makes Long.valueOf throw.
                                    // The error is logged and the token is still saved, without a
                                    // user id.
                                    try {
                                        socialTokenData.setUserId(Long.valueOf(authentication.uid));
                                    } catch (Exception e) {
                                        PrintLog.printIgnoreBuildType(AccountsFragment.class.getSimpleName(), e);
                                    }

                                    SharedPreferencesHelper.setSocialToken(AccountsFragment.this.getActivity(), authentication.provider, socialTokenData);
                                    SocialConnectivityManager.updateSocialConnect(socialTokenData, authentication.provider);
                                }
                            } else {
                                // A server authentication with an empty token removes the matching
                                // local token.
                                SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, authentication.provider);
                            }
                        }
                    }
                }
            } else {
                // Existing-token path: the progress timer closes when there is no profile, or when
                // the first name is set and does not start with "user" in any case. For instance,
                // "User42" or an empty name triggers filling from the social site, and the timer
                // is not closed here.
                if (profileResponse == null || profileResponse.profile == null) {
                    ProgressTimer.closeProgressTimer();
                } else if (!TextUtils.isEmpty(profileResponse.profile.first_name) && !profileResponse.profile.first_name.toLowerCase().startsWith("user")) {
                    ProgressTimer.closeProgressTimer();
                } else {
                    updateProfileFromSocial();
                }
            }
            // In onboarding mode, a successful registration reveals the next button that onStart
            // may have hidden.
            if (mode != INSIDE_APP_MODE) {
                nextButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            // Status code 3 goes to the splash page instead of showing the retry dialog.
            if (statusCode == 3) {
                BaseApplication.reDirectToSplashPage(AccountsFragment.this.getActivity());
            } else {

                // The dialog is only shown while the fragment is visible, so a failure that
                // arrives later is only logged. Retry re-sends the same socialRequest, and the
                // second button undoes the last site.
                if (AccountsFragment.this.isVisible()) {
                    AlertDialogBuilder.showNotCompletedRequestDialog(AccountsFragment.this.getActivity(), (new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    BaseServerHelper.registerSocial(socialRequest, asyncHttpResponseHandler);


                                }
                            }), (new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ProgressTimer.closeProgressTimer();
                                    // The cancel button maps the last site to its provider key.
                                    // Facebook is logged out through the SDK and the others by
                                    // clearing their stored token. The disconnected AuthEvent then
                                    // runs onAuthEvent's disconnect path for that site.
                                    if (mLastSN != null) {
                                        String provider = null;
                                        switch (mLastSN) {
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
                                        BaseApplication.bus.post(new AuthEvent(mLastSN, false));

                                    }
                                }
                            })
                    );
                }
                if (responseBody != null) {
                    PrintLog.printIgnoreBuildType(AccountsFragment.class.getSimpleName(), new String(responseBody));
                }

            }

        }
    };
    /**
     * Every profile parsed by a successful registration during this fragment's life.
     * continueToNextView merges them.
     */
    protected Set<ProfileResponse> listProfiles = new HashSet<>();

    /**
     * Merges all collected profiles into whichever profile the set iterator returns first, then
     * sends that profile as one update. A HashSet gives no fixed order, so later profiles can
     * overwrite any base value. With nothing collected, there is no update and the host goes
     * straight to MainActivity.
     */
    private void continueToNextView() {

        if (listProfiles.size() > 0) {
            ProfileResponse profileMain = listProfiles.iterator().next();
            Profile profile;
            // The loop also visits profileMain itself. Comparing each of its fields with itself
            // changes nothing.
            for (ProfileResponse profileResponse : listProfiles) {
                profile = profileResponse.profile;
                Profile oldProfile = profileMain.profile;

                // While the base first name is null or starts with "user", it takes the other
                // profile's value, even a null one. For example, base "User7" against "Ann"
                // becomes "Ann".
                if (oldProfile.first_name == null || oldProfile.first_name.toLowerCase().startsWith("user")) // not set or set by auth to user
                {
                    oldProfile.first_name = profile.first_name;
                }
                // For picture URL, last name, home, education and work, a non-null value that
                // differs ignoring case replaces the base value, and a null one keeps it. For
                // example, base home "Paris" stays against null but becomes "Rome" against "Rome".
                if (oldProfile.pictureUrl == null) {
                    oldProfile.pictureUrl = profile.pictureUrl;
                } else if (profile.pictureUrl != null && !oldProfile.pictureUrl.equalsIgnoreCase(profile.pictureUrl)) {
                    oldProfile.pictureUrl = profile.pictureUrl;
                }
                if (oldProfile.last_name == null) {
                    oldProfile.last_name = profile.last_name;
                } else if (profile.last_name != null && !oldProfile.last_name.equalsIgnoreCase(profile.last_name)) {
                    oldProfile.last_name = profile.last_name;
                }

                // The whole picture list is adopted when the base has none or has fewer pictures.
                // For example, a base with 2 pictures takes another profile's 3, each URL first
                // passed through Utils.getEncryptedUrl.
                int profilePictureCount = profile.profilePictures == null ? 0 : profile.profilePictures.size();
                if (oldProfile.profilePictures == null || oldProfile.profilePictures.size() < profilePictureCount) {
                    if(profile.profilePictures!=null) {
                        for (ProfilePicture picture : profile.profilePictures) {
                            picture.setPictureURL(Utils.getEncryptedUrl(picture.getPictureURL()));
                        }
                    }
                    oldProfile.profilePictures = profile.profilePictures;
                }
                if (oldProfile.home == null) {
                    oldProfile.home = profile.home;
                } else if (profile.home != null && !oldProfile.home.equalsIgnoreCase(profile.home)) {
                    oldProfile.home = profile.home;
                }
                if (oldProfile.education == null) {
                    oldProfile.education = profile.education;
                } else if (profile.education != null && !oldProfile.education.equalsIgnoreCase(profile.education)) {
                    oldProfile.education = profile.education;
                }
                if (oldProfile.work == null) {
                    oldProfile.work = profile.work;
                } else if (profile.work != null && !oldProfile.work.equalsIgnoreCase(profile.work)) {
                    oldProfile.work = profile.work;
                }

            }
            ProfileUpdateRequest profileUpdateRequest = new ProfileUpdateRequest();
            profileUpdateRequest.profile = profileMain.profile;
            // The merged profile goes out as a single update, and its result becomes the new
            // profileResponse.
            BaseServerHelper.updateProfile(this, profileUpdateRequest, true, new ActionCallBack<ProfileResponse>() {
                @Override
                public void onActionFinished(ProfileResponse object) {
                    profileResponse = object;
                }
            });
        } else {
            // No profile was collected: the timer closes and MainActivity starts in a new task
            // before the host finishes.
            ProgressTimer.closeProgressTimer();
            Intent intent = new Intent(BaseApplication.instance, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Runs for every link change, including events this class posts itself. It records the site
     * and syncs that row. On connect, it shows progress and, for all sites but Facebook, builds
     * and sends the registration. Facebook registers from onLoginWithReadPermission. On
     * disconnect, it clears WebView history, web storage and cookies, so web-based logins do not
     * reuse an earlier session.
     */
    @Subscribe
    public void onAuthEvent(AuthEvent event) {
        mLastSN = event.socialSite;
        switch (event.socialSite) {
            case Facebook:
                textFacebook.setChecked(event.connected);
                break;
            case Instagram:
                textInstagram.setChecked(event.connected);
                break;
            case LinkedIn:
                textLinkedIn.setChecked(event.connected);
                break;
            case Twitter:
                textTwitter.setChecked(event.connected);
                break;
            case Tumblr:
                textTumblr.setChecked(event.connected);
                break;

        }
        if (event.connected) {
            showProgressTimer();
            if (mLastSN != SocialSite.Facebook) {
                BaseServerHelper.sendRegisterSocialRequest((mLastSN), new ActionCallBack<RegisterSocialRequest>() {
                    @Override
                    public void onActionFinished(RegisterSocialRequest request) {

                        // A null request sends nothing.
                        if (request != null) {
                            BaseServerHelper.registerSocial(request, asyncHttpResponseHandler);
                        }


                    }
                });

            }
        } else {
            try {
                WebView webView = new WebView(BaseApplication.instance);
                webView.clearHistory();
                WebStorage.getInstance().deleteAllData();
                // API level above 20 uses the asynchronous removeAllCookies. Older levels fall
                // back to the synchronous removeAllCookie.
                if (android.os.Build.VERSION.SDK_INT > 20) {
                    CookieManager.getInstance().removeAllCookies(null);
                } else {
                    CookieManager.getInstance().removeAllCookie();
                }
            } catch (Exception e) {
                PrintLog.printIgnoreBuildType(AccountsFragment.class.getSimpleName(), e);
            }


        }


        // If a disconnect leaves no site linked, the session is torn down: the app access token,
        // the potential socials, the stored AccountId and the nearby values are cleared, the host
        // is finished and sign-in opens.
        if (!SocialConnectivityManager.isConnectedToSocial() && !event.connected) {
            // user has no social connect. we must navigate to login again
            SharedPreferencesHelper.clearAccessToken(getActivity());
            SplashActivity.clearPotentialsSocials();
            PreferenceManager.getDefaultSharedPreferences(BaseApplication.instance).edit().remove("AccountId").commit();
            getActivity().finish();
            SharedPreferencesHelper.clearNearByValues();
            navigateToSignIn();
        }

    }

    private void navigateToSignIn() {
        Intent intent = new Intent(BaseApplication.instance, SignInActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK exists from API 11. Below that, sign-in only gets a new task,
        // and older activities stay underneath.
        if (Build.VERSION.SDK_INT >= 11) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(intent);
    }

    /**
     * The timer is shown only while the fragment is attached, its activity is not finishing and
     * the fragment is visible. A call from off the main looper is posted to the UI thread, because
     * the timer is a view operation. Any error is logged rather than thrown.
     */
    private void showProgressTimer() {
        try {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing() && isVisible()) {

                if (Looper.myLooper() == Looper.getMainLooper()) {
                    ProgressTimer.showProgressTimer(activity);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressTimer.showProgressTimer(activity);
                        }
                    });

                }
            }
        } catch (Exception e) {
            PrintLog.printIgnoreBuildType(AccountsFragment.class.getSimpleName(), e);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the timer so one started by this fragment does not outlive it.
        ProgressTimer.closeProgressTimer();
    }


    public AccountsFragment() {
    }

    public static AccountsFragment newInstance() {
        return new AccountsFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with unregister in onDetach. onAuthEvent uses the row views that initViews
        // assigns just below.
        BaseApplication.bus.register(this);
        initViews(view);
        // In INSIDE_APP_MODE the rows get their check states and click listeners only from
        // onFinishDataLoading, so they cannot be tapped until the server auth data arrives.
        if (mode != INSIDE_APP_MODE)
            setDataToViews();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BaseApplication.bus.unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("OnStart", "onStart");
        baseActivity.setBarVisibility(View.VISIBLE);

        // Inside the app: hamburger icon and a hidden next button, and the server auth data is
        // requested once per fragment instance.
        if (mode == INSIDE_APP_MODE) {
            baseActivity.setLeftIconResourse(R.drawable.actionbar_mymenu_hamberger);
            nextButton.setVisibility(View.INVISIBLE);
            if (!isDataLoaded) {
                isDataLoaded = true;
                AuthDataHandler.getServerAuthDataAndManage(this);
            }
        } else {
            baseActivity.setLeftIconResourse(R.drawable.back_icon);
            // Onboarding: back icon, and the next button is visible only when at least one site is
            // already linked.
            if (SocialConnectivityManager.isConnectedToSocial()) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
            }
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        Log.e(AccountsFragment.class.getSimpleName(), "onResume");
    }


    private void initViews(View fragment) {
        textFacebook = (CheckedTextView) fragment.findViewById(R.id.text_account_facebook);
        textFacebook.setTypeface(BaseApplication.fontRegular);
        textTwitter = (CheckedTextView) fragment.findViewById(R.id.text_account_twitter);
        textTwitter.setTypeface(BaseApplication.fontRegular);
        textLinkedIn = (CheckedTextView) fragment.findViewById(R.id.text_account_linkedin);
        textLinkedIn.setTypeface(BaseApplication.fontRegular);
        textInstagram = (CheckedTextView) fragment.findViewById(R.id.text_account_instagram);
        textInstagram.setTypeface(BaseApplication.fontRegular);
        textTumblr = (CheckedTextView) fragment.findViewById(R.id.text_account_tumblr);
        textTumblr.setTypeface(BaseApplication.fontRegular);
        nextButton = fragment.findViewById(R.id.text_next);
    }

    /**
     * Reads each site's linked state from SocialConnectivityManager, then attaches the listeners.
     * A second call, such as after a retried load, only sets the same states and listeners again.
     */
    private void setDataToViews() {
        textFacebook.setChecked(SocialConnectivityManager.isConnectedToFacebook());
        textTwitter.setChecked(SocialConnectivityManager.isConnectedToTwitter());
        textLinkedIn.setChecked(SocialConnectivityManager.isConnectedToLinkedIn());
        textInstagram.setChecked(SocialConnectivityManager.isConnectedToInstagram());
        textTumblr.setChecked(SocialConnectivityManager.isConnectedToTumblr());

        setClickEventsOnViews();
    }

    private void setClickEventsOnViews() {
        textFacebook.setOnClickListener(onAccountClickedListener);
        textTwitter.setOnClickListener(onAccountClickedListener);
        textLinkedIn.setOnClickListener(onAccountClickedListener);
        textInstagram.setOnClickListener(onAccountClickedListener);
        textTumblr.setOnClickListener(onAccountClickedListener);
        nextButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.text_next:
                // Next requires at least one linked site. Otherwise a toast asks the user to
                // choose one.
                if (SocialConnectivityManager.isConnectedToSocial()) {
                    continueToNextView();
                } else {
                    BaseApplication.showToast(getString(R.string.account_please_choose_one_account));
                }
                break;
        }
    }

    /**
     * Server logout for one site. On success, if no site remains linked, clearAllTables wipes the
     * local data. On failure while visible, a dialog offers a retry that calls logOut again for
     * the same site.
     */
    private void logOut(final SocialSite socialSite) {
        BaseServerHelper.logOut(socialSite, new StatusCallBack() {
            @Override
            public void onSuccess() {
                if (!SocialConnectivityManager.isConnectedToSocial()) {
                    BaseApplication.instance.clearAllTables();
                }
            }

            @Override
            public void onFailure() {
                if (AccountsFragment.this.isVisible()) {
                    AlertDialogBuilder.showNotCompletedRequestDialog(AccountsFragment.this.getActivity(), (new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    logOut(socialSite);


                                }
                            })
                    );
                }
            }
        });

    }

    /**
     * Sends the registration token to the server. On success it fills the profile from the social
     * site and, only under a MainActivity host, also merges and updates through
     * continueToNextView. On failure, retry resends the same request and cancel posts a
     * disconnected event for mLastSN.
     */
    private void sendTokenRequest(final Activity activity, final RegisterSocialRequest registerSocialRequest) {
        BaseServerHelper.sendTokenRequest(activity, registerSocialRequest, new StatusCallBack() {
            @Override
            public void onSuccess() {
                updateProfileFromSocial();
                if (AccountsFragment.this.getActivity() instanceof MainActivity) {
                    continueToNextView();
                }

            }

            @Override
            public void onFailure() {
                if (AccountsFragment.this.isVisible()) {
                    AlertDialogBuilder.showNotCompletedRequestDialog(AccountsFragment.this.getActivity(), (new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    sendTokenRequest(activity, registerSocialRequest);

                                }
                            }), (new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (mLastSN != null) {
                                        BaseApplication.bus.post(new AuthEvent(mLastSN, false));

                                    }
                                }
                            })
                    );
                }

            }
        }, null);
    }


    protected void updateProfileFromFacebook() {
        // DataBuilder fills profileResponse in place. The update then sends
        // profileResponse.profile, not the callback argument, and the returned profile replaces
        // profileResponse.
        DataBuilder.fillFacebookProfileResponse(profileResponse, new ActionCallBack<ProfileResponse>() {
            @Override
            public void onActionFinished(ProfileResponse object) {
                ProfileUpdateRequest request = new ProfileUpdateRequest();

                request.profile = profileResponse.profile;
                BaseServerHelper.updateProfile(AccountsFragment.this, request, false, new ActionCallBack<ProfileResponse>() {
                    @Override
                    public void onActionFinished(ProfileResponse object) {
                        profileResponse = object;
                    }
                });
            }
        });
    }


    private void updateProfileFromSocial() {
        if (mLastSN == SocialSite.Facebook) {
            // The return value of this check is ignored.
            FacebookSdk.isInitialized();
            updateProfileFromFacebook();
        } else {
            // Unlike the Facebook path, the update sends the profile of the object passed to the
            // callback.
            DataBuilder.fillNonFacebookProfileResponse(profileResponse, mLastSN, new ActionCallBack<ProfileResponse>() {
                @Override
                public void onActionFinished(ProfileResponse object) {
                    ProfileUpdateRequest request = new ProfileUpdateRequest();

                    request.profile = object.profile;
                    BaseServerHelper.updateProfile(AccountsFragment.this, request, false, new ActionCallBack<ProfileResponse>() {
                        @Override
                        public void onActionFinished(ProfileResponse object) {
                            profileResponse = object;
                        }
                    });
                }
            });

        }

    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onStartDataLoading() {
        showProgressTimer();
    }

    @Override
    public void onFinishDataLoading(boolean isSuccess) {
        // Success fills the rows and enables taps. Failure while visible shows a dialog whose
        // button asks AuthDataHandler to load again.
        ProgressTimer.closeProgressTimer();
        if (isSuccess) {
            setDataToViews();
        } else {
            if (isVisible()) {
                AlertDialogBuilder.showNotCompletedRequestDialog(AccountsFragment.this.getActivity(), (new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AuthDataHandler.getServerAuthDataAndManage(AccountsFragment.this);
                            }
                        })
                );
            }
        }
    }


    @Override
    protected void onLoginWithReadPermission(final LoginResult loginResult) {
        // Posted before the user info request, so the row is checked and progress shows right
        // away. onAuthEvent skips the server request for Facebook because registration happens
        // below.
        BaseApplication.bus.post(new AuthEvent(SocialSite.Facebook, true));
        BaseApplication.accessToken = loginResult.getAccessToken();
        // Fields missing from the Graph JSON stay unset. A null or failing JSON object is caught
        // and logged, and the request is still sent with the access token.
        FaceBookHelper.getUserInfo(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                RegisterSocialRequest registerSocialRequest = new RegisterSocialRequest();
                registerSocialRequest.social.provider = "Facebook".toLowerCase();
                // Expiry is formatted with seconds and a numeric zone offset, such as +0000, as
                // pattern yyyy-MM-dd'T'HH:mm:ssZ.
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
                    Log.e(AccountsFragment.class.getSimpleName(), e.toString());
                }


                registerSocialRequest.social.authToken = loginResult.getAccessToken().getToken();
                BaseServerHelper.registerSocial(registerSocialRequest, asyncHttpResponseHandler);


            }
        });

    }


    @Override
    public void onBarEvent(BarEvent barEvent) {
        switch (barEvent) {
            case LeftButtonClicked:
                if (mode != INSIDE_APP_MODE) {
                    baseActivity.onBackPressed();
                    baseActivity.setBarVisibility(View.GONE);
                } else {
                    callDrawer();
                }
                break;
        }
    }
}
