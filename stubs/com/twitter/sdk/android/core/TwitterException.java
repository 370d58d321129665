/*
 * Stand-in for Twitter Kit's TwitterException: not served by any registry; only the members this
 * app calls.
 */
package com.twitter.sdk.android.core;

/**
 * The error handed to Callback.failure.
 */
public class TwitterException extends RuntimeException {

    public TwitterException(String detailMessage) {
        super(detailMessage);
    }

    public TwitterException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
