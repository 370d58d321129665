/*
 * Stand-in for Twitter Kit's TwitterSession: not served by any registry; only the members this app
 * calls.
 */
package com.twitter.sdk.android.core;

/**
 * A signed-in Twitter user: the user's token, id and screen name.
 */
public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
