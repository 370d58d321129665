/*
 * Stand-in for Twitter Kit's Callback: not served by any registry; only the members this app
 * calls.
 */
package com.twitter.sdk.android.core;

/**
 * Receives the outcome of a Twitter call: success with the Result, or failure.
 */
public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
