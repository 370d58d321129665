/*
 * Wraps Android SharedPreferences for app settings, reaching the context through
 * BaseApplication.instance except in the token methods, which take a Context. Tutorial skip
 * counters, the registration token and the last location live in PREF_FILE; social profile JSON,
 * local profile fields, per-account social button switches and access tokens use other preference
 * files. Each method opens its file, reads or edits, and returns, so this class holds no state and
 * calls have no required order. Most writes use commit, which blocks and reports success, while
 * the location clear and button switches use apply.
 */
package com.peldetra.friendthem.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.model.LinkedInProfile;
import com.peldetra.friendthem.model.SocialTokenData;

public class SharedPreferencesHelper {

    /**
     * Site codes embedded in the per-account button preference file names built by setSocialData.
     */
    public static final String LINKED_IN = "L_I";
    public static final String FACEBOOK = "FB";

    /**
     * Field IDs understood by saveLocalProfileField, getLocalProfileInfoValue and setSocialData;
     * any other value leaves the preferences untouched.
     */
    public static final int HOMETOWN = 100;
    public static final int EDUCATION = 200;
    public static final int OCCUPATION = 300;

    /**
     * Shared file for the tutorial counters, registration token and location values below.
     */
    public static final String PREF_FILE = "pref_file";
    public static final String COUNT_SHOWING_TUTORIAL_EMAIL_AND_PHONE = "count_showing_email_and_phone";
    public static final String COUNT_SHOWING_TUTORIAL_FRIEND_DETAILS = "count_showing_friend_details";
    public static final String COUNT_SHOWING_TUTORIAL_ASK_LOGIN_FRIEND = "count_showing_ask_login_friend";
    public static final String COUNT_SHOWING_TUTORIAL_PAGER_FRIENDS = "count_showing_pager_friends";
    public static final String COUNT_SHOWING_TUTORIAL_EDIT_PROFILE = "count_showing_edit_profile";
    public static final String COUNT_SHOWING_TUTORIAL_EDIT_HANDLES = "count_showing_edit_handles";
    /**
     * Counters are stored as plain ints; this class increments them without comparing against this
     * limit.
     */
    public static final int MAX_COUNT_SHOWING_TUTORIALS = 1;
    public static final String REGISTRATION_TOKEN_KEY = "registration_token";

    public static final String IS_MUST_SHOW_TUTORIAL_SCREEN = "is_must_show_tutorial_screen";
    public static final String COUNT_SHOWING_TUTORIAL = "count_showing_tutorial";

    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String LAST_UPDATED_AT = "last_updated_at";

    /**
     * Key names used inside each caller-named social token file by setSocialToken and
     * getSomeSocialTokenData.
     */
    public static final String auth_token = "auth_token";
    public static final String auth_token_expires_at = "expires";
    public static final String auth_secret = "auth_secret";
    public static final String userName = "name";
    public static final String userId = "userId";

    /**
     * Key in the "social_profiles" file holding the LinkedIn profile as a JSON string.
     */
    public static final String linked_profile = "linked_profile";

    /**
     * Each skip method reads the current counter, adds one and writes it back with commit,
     * returning whether the write succeeded; the first skip stores 1.
     */
    public static boolean skipFriendDetailsTutorial() {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        int countShowingFriendDetailsTutorials = getCountShowingFriendDetailsTutorial();
        countShowingFriendDetailsTutorials++;

        editor.putInt(COUNT_SHOWING_TUTORIAL_FRIEND_DETAILS, countShowingFriendDetailsTutorials);
        return editor.commit();
    }

    /**
     * Returns 0 when the counter has never been written.
     */
    public static int getCountShowingFriendDetailsTutorial() {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preferences.getInt(COUNT_SHOWING_TUTORIAL_FRIEND_DETAILS, 0);
    }

    public static boolean skipEmailAndPhoneTutorial() {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        int countShowingEmailAndPhoneTutorials = getCountShowingEmailAndPhoneTutorial();
        countShowingEmailAndPhoneTutorials++;

        editor.putInt(COUNT_SHOWING_TUTORIAL_EMAIL_AND_PHONE, countShowingEmailAndPhoneTutorials);
        return editor.commit();
    }

    public static int getCountShowingEmailAndPhoneTutorial() {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preferences.getInt(COUNT_SHOWING_TUTORIAL_EMAIL_AND_PHONE, 0);
    }

    public static boolean skipAskLoginTutorial() {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        int countShoingTutorialAskLoginFriend = getCountShowingAskLoginTutorial();
        countShoingTutorialAskLoginFriend++;

        editor.putInt(COUNT_SHOWING_TUTORIAL_ASK_LOGIN_FRIEND, countShoingTutorialAskLoginFriend);
        return editor.commit();
    }

    public static int getCountShowingAskLoginTutorial() {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preferences.getInt(COUNT_SHOWING_TUTORIAL_ASK_LOGIN_FRIEND, 0);
    }

    public static boolean skipPagerFriendsTutorial() {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        int countShowingTutorialPagerFriends = getCountShowingPagerFriendsTutorial();
        countShowingTutorialPagerFriends++;

        editor.putInt(COUNT_SHOWING_TUTORIAL_PAGER_FRIENDS, countShowingTutorialPagerFriends);
        return editor.commit();
    }

    public static int getCountShowingPagerFriendsTutorial() {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preferences.getInt(COUNT_SHOWING_TUTORIAL_PAGER_FRIENDS, 0);
    }

    // edit profile
    public static int getCountShowingEditProfileTutorial(){
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE , Context.MODE_PRIVATE);
        return preferences.getInt(COUNT_SHOWING_TUTORIAL_EDIT_PROFILE , 0);
    }

    public static int getCountShowingEditHandlesTutorial(){
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE , Context.MODE_PRIVATE);
        return preferences.getInt(COUNT_SHOWING_TUTORIAL_EDIT_HANDLES , 0);
    }

    public static boolean skipEditProfileTutorial(){
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int count = getCountShowingEditProfileTutorial();
        count ++ ;
        editor.putInt(COUNT_SHOWING_TUTORIAL_EDIT_PROFILE , count);
        return editor.commit();

    }

    public static boolean skipEditHandlesTutorial(){
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int count = getCountShowingEditHandlesTutorial();
        count ++ ;
        editor.putInt(COUNT_SHOWING_TUTORIAL_EDIT_HANDLES , count);
        return editor.commit();
    }

    /**
     * Passing null stores nothing for the key, so getRegistrationTokenKey then returns null.
     */
    public static boolean saveRegistrationToken(String registrationToken) {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(REGISTRATION_TOKEN_KEY, registrationToken);
        return editor.commit();
    }

    public static String getRegistrationTokenKey() {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE , Context.MODE_PRIVATE);
        return preferences.getString(REGISTRATION_TOKEN_KEY, null);
    }

    /**
     * Coordinates are stored as strings, for example 12.5 becomes "12.5", and the getters return
     * that string or null when unset, so callers parse it themselves.
     */
    public static boolean saveLongitude(double longitude) {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LONGITUDE, String.valueOf(longitude));
        return editor.commit();
    }

    public static String getLongitude() {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE , Context.MODE_PRIVATE);
        return preferences.getString(LONGITUDE, null);
    }

    public static boolean saveLatitude(double latitude) {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LATITUDE, String.valueOf(latitude));
        return editor.commit();
    }

    public static String getLatitude() {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE , Context.MODE_PRIVATE);
        return preferences.getString(LATITUDE, null);
    }

    /**
     * The timestamp is stored exactly as the caller formats it.
     */
    public static boolean saveLastUpdatedAt(String lastUpdatedAt) {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAST_UPDATED_AT, lastUpdatedAt);
        return editor.commit();
    }

    public static String getLastUpdatedAt() {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE , Context.MODE_PRIVATE);
        return preferences.getString(LAST_UPDATED_AT, null);
    }

    /**
     * Removes all three nearby values together; apply writes to disk asynchronously, unlike the
     * commit calls elsewhere, so there is no success result.
     */
    public static void clearNearByValues() {
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences(PREF_FILE , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(LONGITUDE);
        editor.remove(LATITUDE);
        editor.remove(LAST_UPDATED_AT);
        editor.apply();
    }

    /**
     * Uses the separate "social_profiles" file and stores the string without validating it as
     * JSON.
     */
    public static void saveLinkedInProfileToPreference(String profile){
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences("social_profiles" , Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(linked_profile , profile);
        editor.commit();
    }

    public static void removeLinkedInProfileFromPreference(){
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences("social_profiles" , Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(linked_profile);
        editor.commit();
    }

    /**
     * Returns null both when nothing is stored and when Gson fails to parse the stored string; the
     * parse failure is logged with its message.
     */
    public static LinkedInProfile getLinkedInProfileFromPreference(){
        String profile_json = null;
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences("social_profiles" , Context.MODE_PRIVATE);
        profile_json = preferences.getString(linked_profile , null);
        LinkedInProfile linkedInProfile = null;
        if (profile_json!=null)
        {
            try {
                linkedInProfile = new Gson().fromJson(profile_json , LinkedInProfile.class);
            }catch (Exception e){
                PrintLog.printIgnoreBuildType(SharedPreferencesHelper.class.getSimpleName(), e.getMessage());
            }
        }

        return linkedInProfile;
    }


    /**
     * A Facebook change writes the same switch into both the Facebook and LinkedIn files for that
     * account, a LinkedIn change writes only the LinkedIn one, and a null site returns without
     * writing.
     */
    public static void writeSocialButtonState(String accountId, boolean enable, int ID , SocialSite social) {
        if (social == null) {
            return;
        }
        switch (social) {
            case Facebook:
                setSocialData(accountId, FACEBOOK,ID , enable);
                setSocialData(accountId, LINKED_IN,ID , enable);
                break;
            case LinkedIn:
                setSocialData(accountId, LINKED_IN,ID , enable);
                break;
            default:
                break;
        }
    }


    /**
     * Values go to the "socialsInfo" file under fixed keys; an unknown ID commits an empty edit.
     */
    public static void saveLocalProfileField(int ID, String value){
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences("socialsInfo",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        switch (ID){
            case HOMETOWN:editor.putString("homeTown",value);break;
            case EDUCATION:editor.putString("education",value);break;
            case OCCUPATION:editor.putString("occupation",value);break;
            default:break;
        }
        editor.commit();
    }

    /**
     * Returns an empty string both for an unknown ID and for a field never saved.
     */
    public static String getLocalProfileInfoValue(int ID){
        String value = "";
        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences("socialsInfo",Context.MODE_PRIVATE);
        switch (ID){
            case HOMETOWN:value = preferences.getString("homeTown","");break;
            case EDUCATION:value = preferences.getString("education","");break;
            case OCCUPATION:value = preferences.getString("occupation","");break;
            default:break;
        }
        return value;
    }


    /**
     * One file per site and account, so accountId "42" with FACEBOOK uses "socialsToButton_FB42";
     * an unknown ID applies an empty edit.
     */
    private static void setSocialData(String accountId, String socialType, int ID , boolean enable) {

        SharedPreferences preferences = BaseApplication.instance.getSharedPreferences("socialsToButton_" + socialType + accountId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        switch (ID){
            case HOMETOWN: editor.putBoolean("homeTown",enable);break;
            case EDUCATION:editor.putBoolean("education",enable);break;
            case OCCUPATION:editor.putBoolean("occupation",enable);
               break;
            default:break;
        }
        editor.apply();
    }


    /**
     * Context, file name and token data must all be non-null, otherwise only a log line is
     * written; all five fields go out in a single commit.
     */
    public static void setSocialToken(final Context context, final String socialPreferenceName, final SocialTokenData tokenData) {
        if (tokenData != null && socialPreferenceName != null && context != null) {
            SharedPreferences preferences = context.getSharedPreferences(socialPreferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(auth_secret, tokenData.getAuthSecret());
            editor.putString(auth_token, tokenData.getAuthToken());
            editor.putString(auth_token_expires_at, tokenData.getExpireAt());
            editor.putString(userName, tokenData.getUserName());
            editor.putLong(userId , tokenData.getUserId());
            editor.commit();
        } else {
            PrintLog.printIgnoreBuildType(SharedPreferencesHelper.class.getSimpleName(), "setSocialToken data null");
        }
    }


    /**
     * Clears by overwriting every field with whatever a newly constructed SocialTokenData holds,
     * rather than removing the keys.
     */
    public static void clearSocialToken(final Context context, final String socialPreferenceName) {
        SocialTokenData tokenData = new SocialTokenData();
        setSocialToken(context, socialPreferenceName, tokenData);
    }

    /**
     * Always returns a non-null object; with a null context or name it comes back unfilled, and
     * missing keys give null strings and a user id of -1.
     */
    public static SocialTokenData getSomeSocialTokenData(final Context context, final String socialPreferenceName) {
        SocialTokenData tokenData = new SocialTokenData();
        if (context != null && socialPreferenceName != null) {
            SharedPreferences preferences = context.getSharedPreferences(socialPreferenceName, Context.MODE_PRIVATE);
            String authToken = preferences.getString(auth_token, null);
            String authSecret = preferences.getString(auth_secret, null);
            String authExpire = preferences.getString(auth_token_expires_at, null);
            tokenData.setAuthSecret(authSecret);
            tokenData.setAuthToken(authToken);
            tokenData.setExpireAt(authExpire);
            tokenData.setUserId(preferences.getLong(userId , -1));
            tokenData.setUserName(preferences.getString(userName , null));

        } else {
            PrintLog.printIgnoreBuildType(SharedPreferencesHelper.class.getSimpleName(), "getSomeSocialTokenData  null");
        }

        return tokenData;
    }

    /**
     * Saving null through the editor removes the access token key, so getAccessToken then returns
     * null.
     */
    public static void clearAccessToken(final Context context) {
        saveAccessToken(context, null);
    }

    /**
     * Access tokens live in their own "token_pref" file, separate from PREF_FILE and the social
     * token files.
     */
    public static String getAccessToken(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences("token_pref", Context.MODE_PRIVATE);
        return preferences.getString("access_token", null);
    }

    public static void saveAccessToken(final Context context, final String token) {
        SharedPreferences preferences = context.getSharedPreferences("token_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("access_token", token);
        editor.commit();
    }
}
