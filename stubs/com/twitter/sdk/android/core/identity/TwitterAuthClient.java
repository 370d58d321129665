/*
 * Stand-in for Twitter Kit's TwitterAuthClient: not served by any registry; only the members this
 * app calls. Sign-in is not rebuilt: authorize hands back the session that a test or the start
 * set with setNextSession, the way a completed sign-in would.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    /**
     * The session the next sign-in completes with. It is used once; with none set a sign-in is
     * cancelled.
     */
    private static TwitterSession nextSession;

    public static synchronized void setNextSession(TwitterSession session) {
        nextSession = session;
    }

    private static synchronized TwitterSession takeNextSession() {
        TwitterSession session = nextSession;
        nextSession = null;
        return session;
    }

    public TwitterAuthClient() {
    }

    /**
     * Completes the sign-in later on the main thread, as the return from the sign-in screen would:
     * success with a session built from the pending one, else failure "sign-in cancelled".
     */
    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        final TwitterSession pending = takeNextSession();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pending == null) {
                    callback.failure(new TwitterException("sign-in cancelled"));
                } else {
                    TwitterAuthToken token = pending.getAuthToken();
                    TwitterAuthToken copy = token == null
                            ? null : new TwitterAuthToken(token.token, token.secret);
                    TwitterSession session = new TwitterSession(copy, pending.getUserId(),
                            pending.getUserName());
                    callback.success(new Result<TwitterSession>(session, null));
                }
            }
        });
    }

    /**
     * Nothing to do: no sign-in screen is started, so no result comes back from one.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
