/*
 * Turns raw HTTP callbacks for a profile request into ProfileInfoCallback calls. A successful body
 * is parsed with Jackson and its profile is handed to onSuccess. Any failure, including a parse
 * error, reaches the callback's onFailure with the body as text. Callbacks that implement
 * ExtendedProfileInfoCallback also get onStartLoading and onFinishLoading around the request. A
 * null callback is allowed, and every call to it is guarded.
 */
package com.peldetra.friendthem.network;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldetra.friendthem.rest.entities.Profile;
import com.peldetra.friendthem.rest.entities.ProfileResponse;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;

import org.apache.http.Header;

public class ProfileAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

    private BaseServerHelper.ProfileInfoCallback profileInfoCallback;

    /**
     * Package-private, so handlers are created only from within this package.
     */
    ProfileAsyncHttpResponseHandler(BaseServerHelper.ProfileInfoCallback profileInfoCallback) {
        this.profileInfoCallback = profileInfoCallback;
    }

    @Override
    public void onStart() {
        super.onStart();
        // instanceof is false for null, so only extended callbacks get the loading events.
        if (profileInfoCallback != null && (profileInfoCallback instanceof BaseServerHelper.ExtendedProfileInfoCallback)) {
            ((BaseServerHelper.ExtendedProfileInfoCallback) profileInfoCallback).onStartLoading();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        // If parsing fails, the error is logged and passed to the callback's onFailure.
        // onFinish still fires.
        try {
            // Decodes with the platform default charset.
            String response = new String(responseBody);
            ObjectMapper objectMapper = new ObjectMapper();
            ProfileResponse profileResponse = objectMapper.readValue(response, ProfileResponse.class);

            Profile profile = profileResponse.profile;
            if (profileInfoCallback != null) {
                profileInfoCallback.onSuccess(profile);
            }
        } catch (IOException e) {
            Log.e(this.getClass().getCanonicalName(), "me response parsing", e);
            // The original status code (for example 200) is passed along with the parse exception,
            // so the callback cannot tell a parse error apart by status alone.
            onFailure(statusCode, headers, responseBody, e);
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (profileInfoCallback != null && (profileInfoCallback instanceof BaseServerHelper.ExtendedProfileInfoCallback)) {
            ((BaseServerHelper.ExtendedProfileInfoCallback) profileInfoCallback).onFinishLoading();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        if (profileInfoCallback != null) {
            String responseString = "";
            // A null or empty body becomes "", so the callback never receives a null string.
            if (responseBody != null && responseBody.length != 0) {
                responseString = new String(responseBody);
            }
            profileInfoCallback.onFailure(statusCode, responseString, error);
        }
    }
}
