/*
 * Stand-in for Twitter Kit's Result: not served by any registry; only the members this app calls.
 */
package com.twitter.sdk.android.core;

import retrofit.client.Response;

/**
 * The parsed body of a call together with the HTTP response it came from (null when no HTTP call
 * was made, e.g. for a sign-in).
 */
public class Result<T> {
    public final T data;
    public final Response response;

    public Result(T data, Response response) {
        this.data = data;
        this.response = response;
    }
}
