/*
 * Stand-in for Twitter Kit's TwitterAuthToken: not served by any registry; only the members this
 * app calls.
 */
package com.twitter.sdk.android.core;

/**
 * An OAuth 1.0a user token and its secret.
 */
public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
