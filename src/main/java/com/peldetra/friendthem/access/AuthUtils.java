package com.peldetra.friendthem.access;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.rest.Params;
import com.peldetra.friendthem.util.SharedPreferencesHelper;

/**
 * Helpers around the app's own session: the server access token and the user's display name.
 */
public final class AuthUtils {

    private static final String USER_PREF_FILE = "user_pref";
    private static final String USER_NAME = "user_name";

    private AuthUtils() {
    }

    /**
     * Returns url with "access_token=" and the stored app token appended, joined with "?" or "&"
     * depending on whether url already has a query. With no stored token the url comes back
     * unchanged, which BaseServerHelper.registerSocial reads as "a new token is needed".
     */
    public static String getAuthorizedUrl(String url) {
        String token = SharedPreferencesHelper.getAccessToken(BaseApplication.instance);
        if (url == null || TextUtils.isEmpty(token)) {
            return url;
        }
        String separator = url.contains("?") ? "&" : "?";
        return url + separator + Params.ACCESS_TOKEN + "=" + Uri.encode(token);
    }

    /**
     * The name of the signed-in user as last saved by setUserName, or null if none was saved.
     */
    public static String getUserName() {
        return getPreferences().getString(USER_NAME, null);
    }

    public static void setUserName(String userName) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(USER_NAME, userName);
        editor.apply();
    }

    private static SharedPreferences getPreferences() {
        return BaseApplication.instance.getSharedPreferences(USER_PREF_FILE, Context.MODE_PRIVATE);
    }
}
