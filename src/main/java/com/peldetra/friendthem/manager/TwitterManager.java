package com.peldetra.friendthem.manager;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.fragment.friend.pager.FriendFragment;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.interfaces.TwitterCallBack;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.rest.BasicManager;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.util.TempConstants;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Static helpers for the Twitter REST API 1.1. Every request runs on
 * BaseApplication.executorService and its result is delivered on the main thread through
 * BaseApplication.handler.
 * <p>
 * A DialogCallBack, when given, hears onStartDataLoading at once and onFinishDataLoading before
 * the Callback. onFinishDataLoading(true) means Twitter answered: the Callback then gets
 * success, or failure for an error answer. onFinishDataLoading(false) means Twitter could not be
 * asked (no session, no connection); the Callback is then left alone, so a caller that counts
 * both does not count twice. Without a DialogCallBack every failure goes to the Callback.
 */
public final class TwitterManager {

    private static final String TAG = TwitterManager.class.getSimpleName();

    private static final String API_URL = "https://api.twitter.com/1.1/";

    private static final int TIMEOUT = 30 * 1000;

    /**
     * Twitter sends snake_case keys; the naming policy maps them onto the camelCase fields of
     * the models (screen_name to screenName, profile_image_url to profileImageUrl...). Fields
     * that carry their own @SerializedName keep it. Object targets come back as LinkedTreeMap.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private TwitterManager() {
    }

    /**
     * Runs the Twitter sign-in. On success the session is stored under the "twitter" token key
     * and set on BaseApplication, the user's own profile is fetched, and then callBack hears
     * about it.
     */
    public static void authorizeUser(TwitterAuthClient authClient, Activity activity,
                                     final TwitterCallBack<Result<TwitterSession>, TwitterException> callBack) {
        authClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterSession session = result.data;
                TwitterAuthToken authToken = session.getAuthToken();

                SocialTokenData socialTokenData = new SocialTokenData();
                socialTokenData.setAuthToken(authToken.token);
                socialTokenData.setAuthSecret(authToken.secret);
                socialTokenData.setUserId(session.getUserId());
                socialTokenData.setUserName(session.getUserName());
                // Stored before the callback, because the register request that follows the
                // AuthEvent reads the token back from preferences.
                SharedPreferencesHelper.setSocialToken(BaseApplication.instance, "twitter", socialTokenData);

                BaseApplication.setTwitterSession(session);
                initUserInfo(session);

                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void failure(TwitterException e) {
                PrintLog.printIgnoreBuildType(TAG, e);
                if (callBack != null) {
                    callBack.onFailure(e);
                }
            }
        });
    }

    /**
     * Fetches the session owner's profile (users/show) into BaseApplication.twitterUser. A null
     * session does nothing; a failure leaves twitterUser as it was.
     */
    public static void initUserInfo(final TwitterSession session) {
        if (session == null) {
            return;
        }
        BaseApplication.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("user_id", String.valueOf(session.getUserId()));
                    final User user = GSON.fromJson(call("GET", "users/show.json", params, session), User.class);
                    BaseApplication.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            BaseApplication.twitterUser = user;
                        }
                    });
                } catch (Exception e) {
                    PrintLog.printIgnoreBuildType(TAG, e);
                }
            }
        });
    }

    /**
     * Builds a session from the friend's own Twitter token, as the server handed it over with the
     * friend's authentications. onFailure gets a message when the friend has no Twitter token.
     */
    public static void getFriendTwitterSession(final ProfileTable friend, final TwitterCallBack<TwitterSession, String> callBack) {
        BaseApplication.executorService.execute(new Runnable() {
            @Override
            public void run() {
                TwitterSession session = null;
                try {
                    session = getFriendSession(friend);
                } catch (Exception e) {
                    PrintLog.printIgnoreBuildType(TAG, e);
                }
                final TwitterSession friendSession = session;
                BaseApplication.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack == null) {
                            return;
                        }
                        if (friendSession != null) {
                            callBack.onSuccess(friendSession);
                        } else {
                            callBack.onFailure(TwitterManager.class.getSimpleName() + ": no Twitter token for the friend");
                        }
                    }
                });
            }
        });
    }

    /**
     * The latest tweets of userId (statuses/user_timeline), read with the given session.
     */
    public static void getUserTimeLines(TwitterSession session, long userId, Callback<List<Tweet>> callback,
                                        DialogCallBack dialogCallBack) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("user_id", String.valueOf(userId));
        params.put("count", "20");
        Type type = new TypeToken<List<Tweet>>() {
        }.getType();
        enqueue("GET", "statuses/user_timeline.json", params, session, type, callback, dialogCallBack);
    }

    /**
     * The followers of userId (followers/list). result.data is a map whose "users" entry is a
     * list of user maps ("name", "screen_name", "profile_image_url", ...).
     */
    public static void getSomeUserFollowers(TwitterSession session, long userId, Callback<Object> callback,
                                            DialogCallBack dialogCallBack) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("user_id", String.valueOf(userId));
        params.put("count", "200");
        params.put("skip_status", "true");
        enqueue("GET", "followers/list.json", params, session, Object.class, callback, dialogCallBack);
    }

    /**
     * The friend's Twitter profile (users/show) as a map holding "screen_name". Read with the
     * user's own session, or with the friend's when the user has none.
     */
    public static void getUserScreenName(final ProfileTable friend, final Callback<Object> callback) {
        BaseApplication.executorService.execute(new Runnable() {
            @Override
            public void run() {
                TwitterSession session = BaseApplication.getTwitterSession();
                try {
                    if (session == null) {
                        session = getFriendSession(friend);
                    }
                } catch (Exception e) {
                    PrintLog.printIgnoreBuildType(TAG, e);
                }
                Map<String, String> params = new LinkedHashMap<>();
                params.put("user_id", friend.getTwitterID());
                execute("GET", "users/show.json", params, session, Object.class, callback, null);
            }
        });
    }

    /**
     * The relationship between two users (friendships/show) as nested maps:
     * "relationship" then "source" then "following".
     */
    public static void checkFollowStatus(String myTwitterId, String friendTwitterId, Callback<Object> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("source_id", myTwitterId);
        params.put("target_id", friendTwitterId);
        enqueue("GET", "friendships/show.json", params, BaseApplication.getTwitterSession(), Object.class, callback, null);
    }

    /**
     * Follows the user now (friendships/create) or only saves them for later, records either in
     * the history, then tells the caller with network 1. As with Instagram, a failed follow is
     * only logged and the caller still hears the event.
     */
    public static void follow(final FriendFragment caller, final long twitterUserId, final boolean later) {
        BasicManager.followAndRecord(caller, String.valueOf(twitterUserId), "twitter", 1, later, new Callable<String>() {
            @Override
            public String call() throws Exception {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("user_id", String.valueOf(twitterUserId));
                Object answer = GSON.fromJson(TwitterManager.call("POST", "friendships/create.json", params,
                        BaseApplication.getTwitterSession()), Object.class);
                // A protected account only gets a follow request, which stays pending until the
                // account accepts it.
                boolean requestSent = answer instanceof Map
                        && Boolean.TRUE.equals(((Map) answer).get("follow_request_sent"));
                return requestSent ? TempConstants.getPendingStatus() : TempConstants.getConfirmedStatus();
            }
        });
    }

    /**
     * Likes the tweet for the user (favorites/create).
     */
    public static void addTweetToFavorite(long tweetId, Callback<Object> callback, DialogCallBack dialogCallBack) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", String.valueOf(tweetId));
        enqueue("POST", "favorites/create.json", params, BaseApplication.getTwitterSession(), Object.class, callback, dialogCallBack);
    }

    /**
     * Retweets the tweet for the user (statuses/retweet/{id}).
     */
    public static void makeReTweet(long tweetId, Callback<Object> callback, DialogCallBack dialogCallBack) {
        enqueue("POST", "statuses/retweet/" + tweetId + ".json", new LinkedHashMap<String, String>(),
                BaseApplication.getTwitterSession(), Object.class, callback, dialogCallBack);
    }

    /**
     * Posts a tweet for the user (statuses/update).
     */
    public static void updateStatus(String message, Callback<Object> callback, DialogCallBack dialogCallBack) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("status", message);
        enqueue("POST", "statuses/update.json", params, BaseApplication.getTwitterSession(), Object.class, callback, dialogCallBack);
    }

    // ----------------------------------------------------------
    // Plumbing
    // ----------------------------------------------------------

    /**
     * The friend's Twitter session from their "twitter" authentication, or null when it has no
     * token. May read the database, so it runs off the main thread.
     */
    private static TwitterSession getFriendSession(ProfileTable friend) {
        if (friend == null || friend.getAuthentications() == null) {
            return null;
        }
        for (AuthenticationTable auth : friend.getAuthentications()) {
            if (AuthenticationTable.TWITTER_PROVIDER.equalsIgnoreCase(auth.provider)
                    && !TextUtils.isEmpty(auth.authToken)) {
                long userId = -1;
                try {
                    userId = Long.parseLong(auth.uid);
                } catch (NumberFormatException e) {
                    PrintLog.printIgnoreBuildType(TAG, e);
                }
                return new TwitterSession(new TwitterAuthToken(auth.authToken, auth.authSecret), userId,
                        friend.getTwitterName());
            }
        }
        return null;
    }

    private static <T> void enqueue(final String method, final String path, final Map<String, String> params,
                                    final TwitterSession session, final Type type, final Callback<T> callback,
                                    final DialogCallBack dialogCallBack) {
        if (dialogCallBack != null) {
            dialogCallBack.onStartDataLoading();
        }
        BaseApplication.executorService.execute(new Runnable() {
            @Override
            public void run() {
                execute(method, path, params, session, type, callback, dialogCallBack);
            }
        });
    }

    /**
     * Runs one request on the current (worker) thread and posts the outcome to the main thread.
     */
    private static <T> void execute(String method, String path, Map<String, String> params, TwitterSession session,
                                    Type type, final Callback<T> callback, final DialogCallBack dialogCallBack) {
        T data = null;
        TwitterException error = null;
        boolean answered = false;
        if (session == null) {
            error = new TwitterException("No Twitter session");
        } else {
            try {
                String body = call(method, path, params, session);
                answered = true;
                data = GSON.fromJson(body, type);
            } catch (IOException e) {
                error = new TwitterException("Twitter is not reachable: " + e.getMessage());
            } catch (TwitterException e) {
                answered = true;
                error = e;
            } catch (RuntimeException e) {
                // An answer that is not the expected JSON.
                answered = true;
                error = new TwitterException("Unexpected Twitter answer: " + e.getMessage());
            }
        }
        if (error != null) {
            PrintLog.printIgnoreBuildType(TAG, path + ": " + error.getMessage());
        }

        final T result = data;
        final TwitterException failure = error;
        final boolean isAnswered = answered;
        BaseApplication.handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialogCallBack != null) {
                    dialogCallBack.onFinishDataLoading(isAnswered);
                }
                if (callback == null) {
                    return;
                }
                if (failure == null) {
                    callback.success(new Result<T>(result, null));
                } else if (isAnswered || dialogCallBack == null) {
                    callback.failure(failure);
                }
            }
        });
    }

    /**
     * One blocking HTTP request carrying the session's token. Returns the body of a 2xx answer;
     * an error answer becomes a TwitterException with Twitter's own message when it sent one.
     */
    private static String call(String method, String path, Map<String, String> params, TwitterSession session)
            throws IOException, TwitterException {
        if (session == null || session.getAuthToken() == null) {
            throw new IOException("No Twitter session");
        }
        String query = encodeParams(params);
        String target = API_URL + path;
        boolean isPost = "POST".equals(method);
        if (!isPost && query.length() > 0) {
            target += "?" + query;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization",
                    "OAuth oauth_token=\"" + percentEncode(session.getAuthToken().token) + "\"");
            if (isPost) {
                byte[] body = query.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int code = connection.getResponseCode();
            String answer = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (code >= 400) {
                throw new TwitterException(errorMessage(code, answer));
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Twitter's error answer is {"errors":[{"code":..,"message":".."}]}; the first message is
     * used, else the HTTP code.
     */
    private static String errorMessage(int code, String answer) {
        try {
            Object parsed = GSON.fromJson(answer, Object.class);
            if (parsed instanceof Map) {
                Object errors = ((Map) parsed).get("errors");
                if (errors instanceof List && !((List) errors).isEmpty() && ((List) errors).get(0) instanceof Map) {
                    Object message = ((Map) ((List) errors).get(0)).get("message");
                    if (message != null) {
                        return message.toString();
                    }
                }
            }
        } catch (RuntimeException e) {
            // Not JSON: fall through to the code.
        }
        return "Twitter answered HTTP " + code;
    }

    private static String encodeParams(Map<String, String> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(percentEncode(entry.getKey())).append('=').append(percentEncode(entry.getValue()));
            }
        }
        return builder.toString();
    }

    /**
     * RFC 3986 encoding, as Twitter wants it (space is %20, not +).
     */
    private static String percentEncode(String value) throws IOException {
        if (value == null) {
            return "";
        }
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
