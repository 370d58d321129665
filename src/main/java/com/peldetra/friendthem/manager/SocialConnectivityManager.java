/*
 * Turns provider tokens saved in shared preferences into live SDK sessions or clients, and reports
 * whether each provider is connected. SocialRegisterAsync applies one provider's token on a
 * background thread: Facebook through migrateFbTokenToSession, Twitter by building a
 * TwitterSession and loading user info, and Instagram and Tumblr by building their clients.
 * LinkedIn needs no setup because its calls read the stored token per request. Most isConnectedTo*
 * checks rest only on isSessionDataValid of the stored data. The Tumblr check also builds
 * BaseApplication.jumblrClient and counts as connected only if that client exists. init restores
 * the Twitter session and the Tumblr client, and all live state is held in static fields of
 * BaseApplication.
 */
package com.peldetra.friendthem.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.getinch.retrogram.Instagram;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.dialog.TumblrOAuthDialog;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.util.DateUtils;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.Date;
import java.util.Set;

/**
 * Manages a connection between FriendThem and committed social providers
 */
public final class SocialConnectivityManager {

    /**
     * Raw AsyncTask that is started with no arguments; its work is done entirely from the
     * constructor fields.
     */
    static class SocialRegisterAsync extends AsyncTask {
        private SocialTokenData socialTokenData;
        private String provider;

        public SocialRegisterAsync(SocialTokenData socialTokenData, String provider) {
            this.socialTokenData = socialTokenData;
            this.provider = provider;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // Null or invalid token data makes the task do nothing.
            if (socialTokenData != null && socialTokenData.isSessionDataValid()) {

                // provider must be non-null, because switching on a null String throws
                // NullPointerException.
                switch (provider) {
                    case "facebook":
                        // The expiry text must match this pattern, which includes a numeric zone
                        // offset such as +0000. The result is used as epoch milliseconds for a
                        // Date.
                        long settingTime = DateUtils.parseStringToTime(socialTokenData.getExpireAt(), "yyyy-MM-dd'T'HH:mm:ssZ");
                        // The user id is converted with String.valueOf because the Facebook path
                        // takes it as text.
                        migrateFbTokenToSession(socialTokenData.getAuthToken(), String.valueOf(socialTokenData.getUserId()), settingTime, socialTokenData.getPermissions(), socialTokenData.getPermissionsDeclined());
                        break;
                    case "twitter":
                        TwitterAuthToken twitterAuthToken = new TwitterAuthToken(socialTokenData.getAuthToken(), socialTokenData.getAuthSecret());
                        // The session is stored first because initUserInfo is given the session
                        // read back from BaseApplication.
                        BaseApplication.setTwitterSession(new TwitterSession(twitterAuthToken, socialTokenData.getUserId(), socialTokenData.getUserName()));
                        TwitterManager.initUserInfo(BaseApplication.getTwitterSession());
                        break;
                    case "instagram":
                        try {
                            BaseApplication.instagram = new Instagram(socialTokenData.getAuthToken());
                        } catch (Exception e) {
                            // Failures are only logged, leaving BaseApplication.instagram as it
                            // was.
                            PrintLog.printIgnoreBuildType(SocialConnectivityManager.class.getSimpleName(), e.getMessage());
                        }
                        break;
                    case "tumblr":
                        try {
                            TumblrOAuthDialog.initTumblrClient(socialTokenData.getAuthToken(),
                                    socialTokenData.getAuthSecret());
                        } catch (Exception e) {
                            PrintLog.printIgnoreBuildType(SocialConnectivityManager.class.getSimpleName(), e.getMessage());
                        }
                        break;
                    case "linkedin":
                        // LinkedIn needs no session object; its requests read the token from
                        // preferences.
                        break;
                    default:
                        break;
                }
            }

            return null;
        }
    }

    /**
     * Returns at once while the work runs in the background. A new task is built on each call
     * because an AsyncTask instance can execute only once.
     */
    public static void updateSocialConnect(SocialTokenData socialTokenData, String provider) {
        new SocialRegisterAsync(socialTokenData, provider).execute();
    }

    public static void callFacebookLogout(Context context) {
        // The SDK must be initialized before LoginManager is used.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context);
        }

        LoginManager.getInstance().logOut();

        // Removing the stored token after the SDK logout keeps later isConnectedToFacebook checks
        // from reusing it.
        SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, "facebook");
    }

    public static void init() {
        restoreTwitterSessionFromToken();
        // Called for its side effect of building the Tumblr client; the returned value is ignored.
        isConnectedToTumblr();
    }

    public static synchronized boolean isConnectedToSocial() {
        // The checks short-circuit in this order, so the Tumblr check, and the client it builds,
        // runs only when the four checks before it are all false.
        return isConnectedToFacebook()
                || isConnectedToLinkedIn()
                || isConnectedToTwitter()
                || isConnectedToInstagram()
                || isConnectedToTumblr();
    }

    public static synchronized boolean isConnectedToFacebook() {
        SocialTokenData socialTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "facebook");
        return socialTokenData.isSessionDataValid();
    }

    public static boolean isConnectedToInstagram() {
        SocialTokenData socialTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "instagram");
        return socialTokenData.isSessionDataValid();
    }

    public static synchronized boolean isConnectedToTumblr() {
        SocialTokenData socialTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "tumblr");
        boolean isValid = false;
        if (socialTokenData.isSessionDataValid()) {
            // Rebuilds the client on every check. The result depends on whether this call leaves
            // BaseApplication.jumblrClient non-null.
            TumblrOAuthDialog.initTumblrClient(socialTokenData.getAuthToken(),
                    socialTokenData.getAuthSecret());
            if (BaseApplication.jumblrClient != null) {
                isValid = true;
            }
        }
        return isValid;
    }

    public static synchronized boolean isConnectedToLinkedIn() {
        SocialTokenData socialTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "linkedin");
        return socialTokenData.isSessionDataValid();
    }

    public static void migrateFbTokenToSession(String token, String fbCurrentUserId, long expiresAt, Set<String> permissions, Set<String> permissionsDeclined) {
        // Initializing the SDK and logging out first means the restored token replaces any current
        // Facebook session rather than sitting beside it.
        FacebookSdk.sdkInitialize(BaseApplication.instance);
        LoginManager.getInstance().logOut();

        // expiresAt is treated as epoch milliseconds by the Date constructor.
        AccessToken prevAccess = FaceBookHelper.createAccessToken(token, fbCurrentUserId, new Date(expiresAt), permissions, permissionsDeclined);
        AccessToken.setCurrentAccessToken(prevAccess);
    }

    public static void resetTwitterSession() {
        BaseApplication.setTwitterSession(null);
        // Clears both the session and the cached user so no stale Twitter identity remains.
        BaseApplication.twitterUser = null;
    }

    public static synchronized boolean isConnectedToTwitter() {
        SocialTokenData socialTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "twitter");
        return socialTokenData.isSessionDataValid();
    }

    public static TwitterSession restoreTwitterSessionFromToken() {

        TwitterSession session = null;
        SocialTokenData socialTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "twitter");
        // With no valid stored token this returns null and leaves any existing BaseApplication
        // session untouched.
        if (socialTokenData.isSessionDataValid()) {
            TwitterAuthToken twitterAuthToken = new TwitterAuthToken(socialTokenData.getAuthToken(), socialTokenData.getAuthSecret());
            session = new TwitterSession(twitterAuthToken, socialTokenData.getUserId(), socialTokenData.getUserName());
            BaseApplication.setTwitterSession(session);
        }

        return session;
    }

    public static void resetTumblr() {
        // Dropping the client makes the next isConnectedToTumblr call rebuild it from preferences.
        BaseApplication.jumblrClient = null;
    }

}
