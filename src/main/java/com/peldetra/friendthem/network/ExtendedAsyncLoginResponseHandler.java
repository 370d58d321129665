package com.peldetra.friendthem.network;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peldetra.friendthem.rest.entities.RegisterSocialRequest;

/**
 * Response handler for POST /1/register_social. BaseServerHelper.registerSocial fills in the two
 * public fields before sending, so the subclass's callbacks know the request they answer (for a
 * retry) and whether the app had no server token yet (then a token must be requested next).
 */
public abstract class ExtendedAsyncLoginResponseHandler extends AsyncHttpResponseHandler {

    /**
     * True when the request went out without an app access token.
     */
    public boolean isNewToken;

    /**
     * The request this handler answers.
     */
    public RegisterSocialRequest socialRequest;

    /**
     * A null looper means the looper of the creating thread, as in AsyncHttpResponseHandler.
     */
    public ExtendedAsyncLoginResponseHandler(Looper looper) {
        super(looper);
    }
}
