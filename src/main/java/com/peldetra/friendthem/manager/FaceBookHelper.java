/*
 * Wraps Facebook Android SDK Graph requests for profile lookup, friends, mutual friends, feeds,
 * likes, comments, app invites and link sharing, and also stores granted and declined permission
 * sets on disk. Each request method builds a GraphRequest from a path, an optional parameter
 * Bundle and an HTTP method, then runs it. Most requests run asynchronously and hand either the
 * raw GraphResponse or a parsed model to a small callback interface; getFeed instead runs on the
 * calling thread. Tokens come either from the SDK's current token or are rebuilt from stored
 * strings through the createAccessToken overloads and getAccessToken, which reads the permission
 * sets that savePermissions wrote. The SDK is initialised lazily by initFaceBookSdkIfNeed, which
 * the permission checks and the friend-status query call; the other requests do not call it
 * themselves.
 */
package com.peldetra.friendthem.manager;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.gson.Gson;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.fragment.AggregatedFeedFragment;
import com.peldetra.friendthem.fragment.BaseFaceBookLoginFragment;
import com.peldetra.friendthem.fragment.pager.FeedListFragment;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.rest.FacebookFriend;
import com.peldetra.friendthem.util.DateUtils;
import com.peldetra.friendthem.util.PrintLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceBookHelper {


    /**
     * Graph user field names kept as public constants for callers; the request methods below spell
     * the same names out as literals in their "fields" strings.
     */
    public static final String email = "email";
    public static final String id = "id";
    public static final String first_name = "first_name";
    public static final String last_name = "last_name";
    public static final String name = "name";
    public static final String education = "education";
    public static final String hometown = "hometown";
    public static final String work = "work";


    /**
     * Names of files in the app's private files directory; savePermissions writes them,
     * getPermissions reads them, and getAccessToken loads both when it rebuilds a token.
     */
    public static final String FACEBOOK_PERMISSION_FILE_NAME = "permissions";
    public static final String FACEBOOK_DECLINED_PERMISSION_FILE_NAME = "declined_permissions";



    /**
     * Flattened profile built by getFullUserInfo and getMutualFriendInfo; any field left unset
     * stays null, and work and education hold single display strings rather than the nested JSON
     * arrays.
     */
    public static class UserFacebookModel {
        public String name;
        public String id;
        public String email;
        public String firstName;
        public String lastName;
        public String education;
        public String hometown;
        public String work;

    }


    /**
     * Receives the parsed profile, or null when the Graph response carried no JSON object.
     */
    public interface FaceBookUserCallBack {
        public void onReceiveResult(UserFacebookModel user);
    }

    /**
     * Reports whether the friends lookup returned a first entry, plus the total_count from its
     * summary, which is 0 when absent.
     */
    public interface FriendFaceBookStatus {
        public void isFriendsOnFaceBook(boolean result, int count);
    }

    /**
     * Minimal friend entry produced by getUserFriends; id and name stay null when the JSON row
     * lacks them.
     */
    public static class FaceBookFriend {
        public String id;
        public String name;
    }

    /**
     * Always receives a list, which is empty when the response is missing or cannot be parsed.
     */
    public interface FriendFaceBookCallBack {
        public void friendsFromFaceBook(List<FaceBookFriend> friends);
    }

    /**
     * Receives friends of the rest-layer FacebookFriend type built by getMutualFriends, which
     * fills facebook_id and name.
     */
    public interface FriendsFaceBookCallBack {
        public void onObtainFriends(List<FacebookFriend> friends);
    }



    /**
     * Gson target for the raw feed response in getFeed. Field names are the snake_case JSON keys
     * because Gson matches by field name and no annotations are used, so renaming a field silently
     * stops it from being filled.
     */
    public static class RootPostParseModel {

        public List<FacebookPost> data;

        /**
         * One feed item. JSON keys without a matching field are ignored, and missing keys leave
         * fields at null, false or 0.
         */
        public static class FacebookPost {
            public boolean is_expired;
            public String status_type;
            public String object_id;
            public String id;
            public String message;
            public String story;
            public String caption;
            public String description;
            public boolean is_hidden;
            public List<Actions> actions;

            public boolean subscribed;
            public String source;
            public Likes likes;
            public Comments comments;
            public String name;
            public String link;

            /**
             * Timestamps stay as the raw strings from the JSON; no date parsing happens here.
             */
            public String updated_time;
            public String type;
            public String icon;
            public String picture;
            public From from;
            public String created_time;
            public Privacy privacy;

            public static class Privacy {

                public String value;
                public String deny;
                public String description;
                public String allow;
                public String friends;

            }

            /**
             * Comments and likes each arrive as a JSON object wrapping a data array, hence the
             * extra holder class around each list.
             */
            public static class Comments {

                public List<CommentModel> data;

                public static class CommentModel {

                    public String id;
                    public String message;
                    public boolean can_remove;
                    public int like_count;
                    public From from;
                    public String created_time;
                    public boolean user_likes;

                }
            }

            public static class Likes {

                public List<LikesModel> data;

                public static class LikesModel {
                    public String id;
                    public String name;
                }

            }

            public static class From {
                public String name;
                public String id;

            }

            public static class Actions {

                public String name;
                public String link;

            }

        }
    }


    /**
     * Receives the parsed feed, or null when no raw response came back or Gson parsing threw.
     */
    public interface FaceBookPostCallBack {
        public void onReceiveResult(RootPostParseModel posts);
    }



    /**
     * Used by addLike, comment and getFullImage to pass the raw GraphResponse back untouched, so
     * the caller must check it for errors.
     */
    public static interface FaceBookSimpleCallBack {
        public void onCompleted(Object object);
    }




    /**
     * Requests the current user's profile fields and hands the raw JSONObject and GraphResponse
     * straight to the caller's callback without parsing them.
     */
    public static void getUserInfo(AccessToken accessToken, GraphRequest.GraphJSONObjectCallback callback) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, callback);
        Bundle parameters = new Bundle();
        // The field list goes out as one comma-separated string; the same list is sent by
        // getFullUserInfo and by the permitted path of the four-argument overload.
        parameters.putString("fields", "id,first_name,last_name,name,email, education,hometown,work");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * Makes the same profile request as getUserInfo but parses the JSON into a UserFacebookModel.
     * Each field is read in its own try block, so a bad value is only logged and leaves that one
     * field null while the others still fill.
     */
    public static void getFullUserInfo(AccessToken accessToken, final FaceBookUserCallBack callback) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        // Stays null when the response has no JSON object, and the callback then
                        // receives that null.
                        UserFacebookModel user = null;
                        if (object != null) {
                            user = new UserFacebookModel();
                            if (object.has("first_name")) {
                                try {
                                    user.firstName = object.getString("first_name");
                                } catch (JSONException jsonException) {
                                    Log.e(FaceBookHelper.class.getSimpleName(), jsonException.getMessage());
                                }
                            }

                            if (object.has("last_name")) {
                                try {
                                    user.lastName = object.getString("last_name");
                                } catch (JSONException jsonException) {
                                    Log.e(FaceBookHelper.class.getSimpleName(), jsonException.getMessage());
                                }
                            }

                            if (object.has("name")) {
                                try {
                                    user.name = object.getString("name");
                                } catch (JSONException jsonException) {
                                    Log.e(FaceBookHelper.class.getSimpleName(), jsonException.getMessage());
                                }
                            }

                            if (object.has("email")) {
                                try {
                                    user.email = object.getString("email");
                                } catch (JSONException jsonException) {
                                    Log.e(FaceBookHelper.class.getSimpleName(), jsonException.getMessage());
                                }
                            }
                            if (object.has("id")) {
                                try {
                                    user.id = object.getString("id");
                                } catch (JSONException jsonException) {
                                    Log.e(FaceBookHelper.class.getSimpleName(), jsonException.getMessage());
                                }
                            }

                            // Only the first work entry is used, with its position name and
                            // employer name joined by " at ". For example, position "Teacher" and
                            // employer "City School" give "Teacher at City School". Only an
                            // employer gives " at City School", only a position gives "Teacher",
                            // and neither gives "".
                            if (object.has("work")) {
                                try {
                                    JSONArray array = object.getJSONArray("work");
                                    if (array != null && array.length() > 0) {
                                        JSONObject model = array.getJSONObject(0);
                                        String experience = null;
                                        String company = null;
                                        if (model.has("position")) {
                                            JSONObject work = model.getJSONObject("position");
                                            if (work != null && work.has("name")) {
                                                experience = work.getString("name");
                                            }
                                        }

                                        if (model.has("employer")) {
                                            JSONObject work = model.getJSONObject("employer");
                                            if (work != null && work.has("name")) {
                                                company = work.getString("name");
                                            }
                                        }
                                        // Missing parts become empty strings so the concatenation
                                        // below never produces the text "null".
                                        if (experience == null) {
                                            experience = "";
                                        }

                                        if (company == null) {
                                            company = "";
                                        } else {
                                            company = " at " + company;
                                        }
                                        user.work = (experience + company);

                                    }
                                } catch (JSONException jsonException) {
                                    Log.e(FaceBookHelper.class.getSimpleName(), jsonException.getMessage());
                                }
                            }

                            if (object.has("education")) {
                                try {
                                    JSONArray array = object.getJSONArray("education");
                                    if (array != null && array.length() > 0) {
                                        // Takes the last education entry, not the first, and keeps
                                        // only its school name.
                                        JSONObject model = array.getJSONObject(array.length() - 1);
                                        if (model.has("school")) {
                                            JSONObject work = model.getJSONObject("school");
                                            if (work != null && work.has("name")) {
                                                user.education = work.getString("name");
                                            }
                                        }
                                    }
                                } catch (JSONException jsonException) {
                                    Log.e(FaceBookHelper.class.getSimpleName(), jsonException.getMessage());
                                }
                            }


                            // hometown is a nested object, and only its name is kept.
                            if (object.has("hometown")) {
                                try {
                                    JSONObject work = object.getJSONObject("hometown");
                                    if (work != null && work.has("name")) {
                                        user.hometown = work.getString("name");
                                    }
                                } catch (JSONException jsonException) {
                                    Log.e(FaceBookHelper.class.getSimpleName(), jsonException.getMessage());
                                }
                            }


                        }

                        // The callback runs for a parsed user and for a null user alike.
                        if (callback != null) {
                            callback.onReceiveResult(user);
                        }

                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,name,email, education,hometown,work");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Fetches the profile of the given user id with the given token when a read permission is
     * already granted. Otherwise it first runs the fragment's read-permission login and then
     * requests a shorter field list. In both cases the caller's GraphRequest.Callback receives the
     * raw response.
     */
    public static void getFullUserInfo(final AccessToken accessToken,
                                       final String userId,
                                       final GraphRequest.Callback callback,
                                       BaseFaceBookLoginFragment baseFaceBookLoginFragment) {
        // isHasReadPermissions checks the SDK's current token, not the accessToken argument, so
        // the branch depends on the signed-in session.
        if (isHasReadPermissions()) {
            GraphRequest request = new GraphRequest(
                    accessToken,
                    "/" + userId,
                    null,
                    HttpMethod.GET,
                    callback
            );
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,first_name,last_name,name,email, education,hometown,work");
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            // ask for read permissions first, then request the basic profile fields
            baseFaceBookLoginFragment.loginWithReadPermissions(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    GraphRequest request = new GraphRequest(
                            accessToken,
                            "/" + userId,
                            null,
                            HttpMethod.GET,
                            callback
                    );
                    Bundle parameters = new Bundle();
                    // After a fresh login the request leaves out education, hometown and work, so
                    // the callback gets only the basic fields on this path.
                    parameters.putString("fields", "id,first_name,last_name,name,email");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    // On cancel or error no request is made and the callback receives null instead
                    // of a GraphResponse, so callers must handle a null response.
                    callback.onCompleted(null);
                }

                @Override
                public void onError(FacebookException error) {
                    callback.onCompleted(null);
                }
            });
        }
    }

    /**
     * POSTs to the post's likes edge with the SDK's current token; the raw response, including any
     * error, goes to the optional callback.
     */
    public static void addLike(String posId, final FaceBookSimpleCallBack simpleCallBack) {
        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                if (simpleCallBack != null) {
                    simpleCallBack.onCompleted(graphResponse);
                }
            }
        };

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + posId + "/likes",
                null,
                HttpMethod.POST,
                callback
        );
        request.executeAsync();
    }

    /**
     * POSTs the text as the "message" parameter to the post's comments edge using the current
     * token; handling the result is left to the optional callback.
     */
    public static void comment(String comment, String postId, final FaceBookSimpleCallBack simpleCallBack) {
        Bundle params = new Bundle();
        params.putString("message", comment);

        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                if (simpleCallBack != null) {
                    simpleCallBack.onCompleted(graphResponse);
                }
            }
        };

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + postId + "/comments",
                params,
                HttpMethod.POST,
                callback
        );
        request.executeAsync();
    }

    /**
     * Initialises the SDK with the application instance only once; later calls see isInitialized()
     * as true and skip it.
     */
    public static void initFaceBookSdkIfNeed() {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(BaseApplication.instance);
        }
    }

    /**
     * Returns true as soon as any permission on the current token equals any entry of the
     * Permission_To_ReadPublic string array, so a token granting just one listed permission
     * already counts. Returns false when there is no current token or it carries no permissions.
     */
    public static boolean isHasReadPermissions() {
        initFaceBookSdkIfNeed();
        if (AccessToken.getCurrentAccessToken() != null) {
            Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
            if (permissions != null && permissions.size() > 0) {
                Iterator<String> permIter = permissions.iterator();
                String[] permLib = BaseApplication.instance.getResources().getStringArray(R.array.Permission_To_ReadPublic);
                int permLibSize = permLib.length;
                while (permIter.hasNext()) {
                    String perm = permIter.next();
                    for (int k = 0; k < permLibSize; k++) {
                        if (perm.equals(permLib[k])) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same matching as isHasReadPermissions but against the Permission_To_Post array, so
     * one matching publish permission is enough.
     */
    public static boolean isHasPublishPermissions() {
        initFaceBookSdkIfNeed();
        if (AccessToken.getCurrentAccessToken() != null) {
            Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
            if (permissions != null && permissions.size() > 0) {
                Iterator<String> permIter = permissions.iterator();
                String[] permLib = BaseApplication.instance.getResources().getStringArray(R.array.Permission_To_Post);
                int permLibSize = permLib.length;
                while (permIter.hasNext()) {
                    String perm = permIter.next();
                    for (int k = 0; k < permLibSize; k++) {
                        if (perm.equals(permLib[k])) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Queries the friends edge of the first id, narrowed to the second id, using the current
     * token; a data array with a first entry means the two are friends. Both arguments go into the
     * path exactly as given.
     */
    public static void IsFriendOnFaceBook(String facebookTokenId, String facebookUser, final FriendFaceBookStatus friendFaceBookStatus) {
        initFaceBookSdkIfNeed();

        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                boolean isFriend = false;
                int count = 0;
                if (graphResponse != null) {
                    JSONObject object = graphResponse.getJSONObject();
                    if (null != object) {
                        if (object.has("data")) {
                            try {
                                JSONArray data = object.getJSONArray("data");
                                // JSONArray.isNull(0) is true for an empty array as well as for a
                                // null first element, so an empty result reports not friends.
                                if (!data.isNull(0)) {
                                    isFriend = true;
                                }
                            } catch (JSONException jsonException) {
                                Log.e(FaceBookHelper.class.getSimpleName(), jsonException.getMessage());
                            }
                        }

                        // count comes from summary.total_count and stays 0 when the summary or key
                        // is missing; a parse failure in one block does not affect the other.
                        if (object.has("summary")) {
                            try {
                                JSONObject data = object.getJSONObject("summary");
                                if (data != null && data.has("total_count")) {
                                    count = data.getInt("total_count");
                                }
                            } catch (JSONException jsonException) {
                                Log.e(FaceBookHelper.class.getSimpleName(), jsonException.getMessage());
                            }
                        }
                    }
                }
                // The callback still fires on a null response, with false and 0.
                if (friendFaceBookStatus != null) {
                    friendFaceBookStatus.isFriendsOnFaceBook(isFriend, count);
                }
            }
        };

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + facebookTokenId + "/friends" + "/" + facebookUser,
                null,
                HttpMethod.GET,
                callback
        );
        request.executeAsync();
    }


    /**
     * Fetches the current user's friends with a limit of 500 and turns each JSON row into a
     * FaceBookFriend; only this single page is read, with no request for further pages.
     */
    public static void getUserFriends(final FriendFaceBookCallBack friendFaceBookCallBack) {

        Bundle params = new Bundle();
        params.putString("limit", "500");

        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                List<FaceBookFriend> friends = new ArrayList<>();
                if (graphResponse != null) {
                    JSONObject object = graphResponse.getJSONObject();
                    if (null != object) {
                        if (object.has("data")) {
                            try {
                                JSONArray data = object.getJSONArray("data");
                                final int count = data.length();
                                // isNull(0) also covers the empty array, so the loop only runs
                                // when a first entry exists.
                                if (!data.isNull(0)) {
                                    JSONObject contact;

                                    for (int i = 0; i < count; i++) {
                                        contact = (JSONObject) data.get(i);
                                        if (contact != null) {
                                            FaceBookFriend friend = new FaceBookFriend();
                                            if (contact.has("id")) {
                                                friend.id = contact.getString("id");
                                            }
                                            if (contact.has("name")) {
                                                friend.name = contact.getString("name");
                                            }
                                            friends.add(friend);
                                        }
                                    }

                                }

                            } catch (JSONException jsonException) {
                                // If a JSONException stops the loop partway, the rows already
                                // added are still delivered below.
                                Log.e(FaceBookHelper.class.getSimpleName(), jsonException.getMessage());
                            }
                        }

                    }
                }
                if (friendFaceBookCallBack != null) {
                    friendFaceBookCallBack.friendsFromFaceBook(friends);
                }
            }
        };

        GraphRequest graphRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends",
                params,
                HttpMethod.GET,
                callback
        );

        graphRequest.setParameters(params);
        graphRequest.executeAsync();
    }



    /**
     * Looks up one user by id and returns a model holding only name and id. The id is copied from
     * the argument even when the name could not be read, and nothing is delivered when the
     * response or callback is null.
     */
    public static void getMutualFriendInfo(final String id, final FaceBookUserCallBack faceBookUserCallBack) {
        GraphRequest facebookMutualFriendRequest;
        facebookMutualFriendRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + id,
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response != null && faceBookUserCallBack != null) {
                            UserFacebookModel mutual = new UserFacebookModel();
                            // A missing name leaves mutual.name null while the model is still
                            // delivered.
                            if (response.getJSONObject() != null && response.getJSONObject().has("name")) {
                                try {
                                    mutual.name = response.getJSONObject().getString("name");
                                } catch (JSONException jsonException) {
                                    Log.e(FaceBookHelper.class.getSimpleName(), "getMutualFriendInfo",jsonException);
                                }
                            }

                            mutual.id = id;

                            faceBookUserCallBack.onReceiveResult(mutual);
                        }

                    }
                }
        );
        facebookMutualFriendRequest.executeAsync();

    }


    /**
     * Requests the user node with the context field expanded to mutual_friends, then walks
     * context.mutual_friends.data into rest-layer FacebookFriend objects.
     */
    public static void getMutualFriends(String userID, final FriendsFaceBookCallBack friendsFaceBookCallBack) {

        Bundle bundle = new Bundle();
        bundle.putString("fields", "context.fields(mutual_friends)");
        GraphRequest facebookMutualFriendsRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + userID,
                bundle,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        List<FacebookFriend> friends = new ArrayList<>();
                        // A missing raw response is only logged; the empty list is still delivered
                        // below.
                        if (response.getRawResponse() == null) {
                            Log.e(FaceBookHelper.class.getSimpleName(), "response.getRawResponse()==null");
                        } else if ((response.getJSONObject() != null) && (response.getJSONObject().has("context"))) {
                            try {
                                JSONObject context = response.getJSONObject().getJSONObject("context");
                                // Each level is checked with has() before descending, so a user
                                // with no mutual-friend data yields an empty list rather than an
                                // exception.
                                if (context.has("mutual_friends")) {
                                    JSONObject jsonObject = context.getJSONObject("mutual_friends");
                                    if (jsonObject.has("data")) {
                                        JSONArray dataObject = jsonObject.getJSONArray("data");
                                        if (dataObject.length() > 0)
                                            for (int i = 0; i < dataObject.length(); i++) {
                                                FacebookFriend faceBookData = new FacebookFriend();
                                                JSONObject jsonDataRow = dataObject.getJSONObject(i);
                                                if (jsonDataRow.has("id")) {
                                                    faceBookData.facebook_id = jsonDataRow.getString("id");
                                                }
                                                if (jsonDataRow.has("name")) {
                                                    faceBookData.name = jsonDataRow.getString("name");
                                                }

                                                friends.add(faceBookData);
                                            }
                                    }
                                }
                            } catch (JSONException jsonException) {
                                Log.e(FaceBookHelper.class.getSimpleName(), "getMutualFriends",jsonException);
                            }
                        }

                        // An error on the response is only logged, and the callback still runs
                        // with whatever list was parsed, so an empty list can mean either no
                        // mutual friends or a failed request.
                        if (response.getError() != null) {
                            Log.e(FaceBookHelper.class.getSimpleName(), "response.getError()!=null");
                        }

                        if (friendsFaceBookCallBack!=null){
                            friendsFaceBookCallBack.onObtainFriends(friends);
                        }

                    }
                }
        );
        facebookMutualFriendsRequest.executeAsync();
    }


    /**
     * Rebuilds a token from the stored token string and user id, requests that user's feed edge
     * and parses the raw JSON with Gson into RootPostParseModel.
     */
    public static void getFeed(String facebookTokenId, String userId, final FaceBookPostCallBack faceBookPostCallBack) {

        AccessToken accessToken = FaceBookHelper.createAccessToken(facebookTokenId,
                userId,
                null,
                null,
                null);
        GraphRequest request = new GraphRequest(
                accessToken,
                "/" + userId + "/feed",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        RootPostParseModel model = null;
                        // A null response and a missing raw body both skip parsing and deliver
                        // null.
                        if (response != null && response.getRawResponse() != null) {
                            try {
                                // Any exception from Gson, including one caused by malformed JSON,
                                // is caught so the callback still runs, with null.
                                Gson gson = new Gson();
                                model = gson.fromJson(response.getRawResponse(), RootPostParseModel.class);
                                Log.e(FaceBookHelper.class.getSimpleName(), "response.getError()!=null");
                            } catch (Exception e) {
                                Log.e(FaceBookHelper.class.getSimpleName(), "getFeed",e);
                            }
                        }


                        if (faceBookPostCallBack!=null)faceBookPostCallBack.onReceiveResult(model);
                    }
                }
        );
        // executeAndWait runs the request on the calling thread, and the callback fires before
        // this method returns, so the caller blocks for the whole network round trip.
        request.executeAndWait();
    }

    /**
     * Shows the app invite dialog with an app link and a preview image taken from string
     * resources; when AppInviteDialog.canShow() is false nothing happens and no feedback is given.
     */
    public static void showInviteDialog(Activity activity) {
        String appLinkUrl, previewImageUrl;

        appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
        previewImageUrl = activity.getString(R.string.facebook_invite_pic);

        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog.show(activity, content);
        }
    }


    /**
     * Fetches the Graph node at posUrl, which is placed after a leading slash unchanged, using a
     * token rebuilt from the stored strings; the raw response goes to the callback.
     */
    public static void getFullImage(String facebookTokenId,
                                    String userId,
                                    String posUrl,
                                    final FaceBookSimpleCallBack faceBookSimpleCallBack) {
        AccessToken accessToken = FaceBookHelper.createAccessToken(facebookTokenId, userId, null, null, null);
        new GraphRequest(
                accessToken,
                "/" + posUrl,
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        if (faceBookSimpleCallBack != null) {
                            faceBookSimpleCallBack.onCompleted(graphResponse);
                        }
                    }
                }
        ).executeAsync();
    }


    /**
     * The createAccessToken overloads build an SDK AccessToken whose app id comes from the
     * facebook_app_id string resource; this form sets only an expiry besides the token and user
     * id.
     */
    public static AccessToken createAccessToken(String authToken,
                                                String userId,
                                                Date expireTime) {


        return new AccessToken(authToken,
                BaseApplication.instance.getString(R.string.facebook_app_id),
                userId,
                null,
                null, null, expireTime, null);
    }

    /**
     * Adds permission and declined-permission sets; getFeed and getFullImage call it with all
     * three optional arguments null.
     */
    public static AccessToken createAccessToken(String authToken,
                                                String userId,
                                                Date expireTime,
                                                Set<String> permissions,
                                                Set<String> declined_permissions) {


        return new AccessToken(authToken,
                BaseApplication.instance.getString(R.string.facebook_app_id),
                userId,
                permissions,
                declined_permissions,
                null, expireTime, null);
    }


    /**
     * Leaves permissions, expiry and every other optional argument null.
     */
    public static AccessToken createAccessToken(String authToken,
                                                String userId) {


        return new AccessToken(authToken,
                BaseApplication.instance.getString(R.string.facebook_app_id),
                userId,
                null,
                null, null, null, null);
    }

    /**
     * Rebuilds the signed-in token from a SocialTokenData record. The token string and user id
     * come from the record, the permission sets from the two saved files, and the expiry is parsed
     * with the pattern yyyy-MM-dd'T'HH:mm:ssZ. When a permission file is missing, getPermissions
     * supplies an empty set.
     */
    public static AccessToken getAccessToken(SocialTokenData socialTokenData) {

        Set<String> perms = FaceBookHelper.getPermissions(FACEBOOK_PERMISSION_FILE_NAME);
        Set<String> declined_perms = FaceBookHelper.getPermissions(FACEBOOK_DECLINED_PERMISSION_FILE_NAME);

        return new AccessToken(
                socialTokenData.getAuthToken(),
                BaseApplication.instance.getString(R.string.facebook_app_id),
                String.valueOf(socialTokenData.getUserId()),
                perms,
                declined_perms,
                null,
                new Date(DateUtils.parseStringToTime(socialTokenData.getExpireAt(),
                        "yyyy-MM-dd'T'HH:mm:ssZ")),
                null);
    }


    /**
     * Replaces the stored set under fileName: an existing file is first truncated to zero length,
     * a missing one is created, and the set is then written with Java serialization. IO failures
     * at each step are only logged.
     */
    public static void savePermissions(Set<String> permissions, String fileName){
        File file = new File(BaseApplication.instance.getFilesDir(), fileName);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                Log.e(FaceBookHelper.class.getSimpleName(), ex.getMessage());
            }
        }else {
            //clear
            try {
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rwd");
                try {
                    randomAccessFile.setLength(0);
                } finally {
                    randomAccessFile.close();
                }
            } catch (IOException ex) {
                Log.e(FaceBookHelper.class.getSimpleName(), ex.getMessage());
            }
        }


        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(permissions);
        } catch (IOException ex) {
            Log.e(FaceBookHelper.class.getSimpleName(), ex.getMessage());
        } finally {
            if (null != oos) {
                try {
                    oos.close();
                } catch (IOException ioException) {
                    Log.e(FaceBookHelper.class.getSimpleName(), ioException.getMessage());
                }
            }
        }
    }

    /**
     * Reads back a set written by savePermissions. Any exception, such as a missing file, an
     * unreadable stream or a stored object that is not a Set, yields an empty HashSet, so callers
     * never receive null.
     */
    public static Set<String> getPermissions(String fileName){

        Set<String> permissions;

        try {
            FileInputStream fis = new FileInputStream(
                    new File(BaseApplication.instance.getFilesDir(),
                            fileName));
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                // The cast checks only that the object is a Set; the String element type is not
                // verified at runtime.
                permissions = (Set<String>)ois.readObject();
            } finally {
                fis.close();
            }
        } catch (Exception ex) {
            permissions = new HashSet<String>();
            Log.e(FaceBookHelper.class.getSimpleName(), ex.getMessage());
        }

        return permissions;
    }


    /**
     * Builds the large-size profile picture URL; for id "123" the path becomes
     * /123/picture?type=large on the Graph host.
     */
    public static String getFacebookProfileAvatar(String facebookId) {
        return getFacebookProfileAvatarByType(facebookId, "large");
    }

    /**
     * type is appended after "type=" without encoding, as is the id in the path.
     */
    public static String getFacebookProfileAvatarByType(String facebookId, String type) {
        return "https://graph.facebook.com/" + facebookId + "/picture?type=" + type;
    }

    /**
     * Same picture path with no type parameter.
     */
    public static String getFacebookPicture(String facebookId) {
        return "https://graph.facebook.com/" + facebookId + "/picture";
    }


    /**
     * Builds a ShareLinkContent from a SocialPost and clicks the share button of the fragment. The
     * fragment must be a FeedListFragment or an AggregatedFeedFragment hosted in MainActivity; in
     * any other case nothing is shared.
     */
    public static void SharePostContent(final Fragment fragment, SocialPost model) {

        // The image prefers source over picture, the title falls back from name to title to
        // message, and the link prefers link over source, so a post with only a source uses it as
        // both link and image.
        String img =  null;
        if (model.getSource()!=null){
            img = model.getSource();
        }else {
            img = model.getPicture();
        }

        String title = null;
        if (model.getName()!=null){
            title = model.getName();
        }else if (model.getTitle()!=null){
            title = model.getTitle();
        }else {
            title = model.getMessage();
        }

        String link = null;

        if (model.getLink()!=null){
            link = model.getLink();
        }else {
            link = model.getSource();
        }

        Uri urlLink = null;
        Uri urlImaUri=null;
        // If either parse throws, the error is logged, any Uri not yet set stays null, and the
        // content is still built with it.
        try {
            urlLink = Uri.parse(link);
            urlImaUri = Uri.parse(img);
        }catch (Exception e){
            Log.e(FaceBookHelper.class.getSimpleName(), "SharePostContent",e);
        }

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(urlLink)
                .setContentDescription(model.getDescription())
                .setContentTitle(title)
                .setImageUrl(urlImaUri)
                .build();
        if (fragment != null) {
            if (fragment.getActivity() != null && fragment.getActivity() instanceof MainActivity && (fragment instanceof FeedListFragment)) {
                try {
                    ((FeedListFragment) fragment).shareButton.setShareContent(content);
                    // A fresh CallbackManager is created for each share and handed to MainActivity
                    // through setFbManager. The callback is registered before performClick, so it
                    // is in place when the share flow starts.
                    CallbackManager fbManager = CallbackManager.Factory.create();
                    ((FeedListFragment) fragment).shareButton.registerCallback(fbManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {

                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError(FacebookException error) {
                            // Only errors reach the user; success and cancel are ignored.
                            BaseApplication.showUnifiedSocialError();
                        }
                    });
                    ((MainActivity) fragment.getActivity()).setFbManager(fbManager);
                    ((FeedListFragment) fragment).shareButton.performClick();
                } catch (Exception e) {
                    // Any exception during setup, such as one from a null shareButton, is only
                    // logged.
                    PrintLog.printIgnoreBuildType(FaceBookHelper.class.getSimpleName(), e);
                }
            } else if (fragment.getActivity() != null && fragment.getActivity() instanceof MainActivity && (fragment instanceof AggregatedFeedFragment)) {
                // Same sequence as above, using the aggregated feed fragment's own shareButton.
                try {
                    ((AggregatedFeedFragment) fragment).shareButton.setShareContent(content);
                    CallbackManager fbManager = CallbackManager.Factory.create();
                    ((AggregatedFeedFragment) fragment).shareButton.registerCallback(fbManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {

                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError(FacebookException error) {
                            BaseApplication.showUnifiedSocialError();
                        }
                    });
                    ((MainActivity) fragment.getActivity()).setFbManager(fbManager);
                    ((AggregatedFeedFragment) fragment).shareButton.performClick();
                } catch (Exception e) {
                    PrintLog.printIgnoreBuildType(FaceBookHelper.class.getSimpleName(), e);
                }
            }
        }
    }

}
