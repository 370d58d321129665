/*
 * Turns a LinkedIn OAuth authorization code into an access token, then loads the signed-in user's
 * profile. exchangeLinkedInCodeForToken posts the code and app credentials to the token endpoint
 * and parses the JSON reply with Gson. It stores the token in Constants.LINKED_TOKEN and under the
 * "linkedin" preference key, then calls the token-taking getUserInfo. Both getUserInfo overloads
 * request the same profile fields as JSON and save the raw reply to preferences. One reads the
 * token from preferences and hands a parsed LinkedInProfile to its callback; the other takes a
 * token and reports only success or failure. All requests go through AsyncHttpClient, so results
 * arrive in handler callbacks, not as return values.
 */
package com.peldetra.friendthem.manager;

import android.util.Log;

import com.google.gson.Gson;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.Constants;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.event.AuthEvent;
import com.peldetra.friendthem.interfaces.SocialNetworkCallBack;
import com.peldetra.friendthem.interfaces.StatusCallBack;
import com.peldetra.friendthem.model.LinkedInAccessModel;
import com.peldetra.friendthem.model.LinkedInProfile;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class LinkedInManager {

    /**
     * authorizationCode is appended to the query string as is, with no URL encoding. When
     * isThrowEvent is true, an AuthEvent is posted only after both the token exchange and the
     * follow-up profile fetch succeed.
     */
    public static void exchangeLinkedInCodeForToken(String authorizationCode, final boolean isThrowEvent) {
        String url = "https://www.linkedin.com/uas/oauth2/accessToken";
        String exchUrls = "?grant_type=authorization_code";
        String authCodes = "code=" + authorizationCode;
        String clientId = "client_id=YOUR_LINKEDIN_CLIENT_ID";
        String clientSecretCode = "client_secret=YOUR_LINKEDIN_CLIENT_SECRET";
        // The value is already percent-encoded because it is joined into the URL by plain string
        // concatenation.
        String redirectUri = "redirect_uri=http%3A%2F%2F203.0.113.10%2F";

        // Parameters are appended in a fixed order. A code "abc" yields
        // "...accessToken?grant_type=authorization_code&code=abc&redirect_uri=...&client_id=...&client_secret=...".
        url += exchUrls + "&" + authCodes + "&" + redirectUri + "&" + clientId + "&" + clientSecretCode;
        AsyncHttpClient client = new AsyncHttpClient();

        // The entity and content type are null, so the POST has an empty body and every parameter
        // travels in the query string.
        client.post(BaseApplication.instance, url, null, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // With a null body nothing is parsed or stored, and no callback or event fires;
                // only the log below runs.
                if (responseBody != null) {
                    try {
                        String resp = new String(responseBody);
                        Gson gson = new Gson();
                        // Malformed JSON throws here and is caught below, leaving any previously
                        // stored token untouched.
                        LinkedInAccessModel accessToken = gson.fromJson(resp, LinkedInAccessModel.class);

                        // The token is kept only when both the token and its expiry are present;
                        // otherwise the reply is dropped without any report.
                        if (accessToken != null && accessToken.getAccessToken() != null && accessToken.getExpireAt() != null) {
                            Constants.LINKED_TOKEN = accessToken.getAccessToken();
                            SocialTokenData socialTokenData = new SocialTokenData();
                            socialTokenData.setAuthToken(accessToken.getAccessToken());
                            socialTokenData.setExpireAt(accessToken.getExpireAt());
                            // This "linkedin" key is the one read back by the other getUserInfo,
                            // by LinkedInOperationsManager and by
                            // SocialConnectivityManager.isConnectedToLinkedIn.
                            SharedPreferencesHelper.setSocialToken(BaseApplication.instance, "linkedin", socialTokenData);

                            // Passes the freshly built token directly instead of re-reading
                            // preferences.
                            LinkedInManager.getUserInfo(socialTokenData, new StatusCallBack() {
                                @Override
                                public void onSuccess() {
                                    if (isThrowEvent) {
                                        BaseApplication.bus.post(new AuthEvent(SocialSite.LinkedIn, true));
                                    }
                                }

                                // A failed profile fetch is ignored, so no AuthEvent is posted in
                                // that case.
                                @Override
                                public void onFailure() {

                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e(LinkedInManager.class.getSimpleName(), "onSuccess", e);
                    }
                }

                // Runs after every HTTP success, whether or not a token was stored.
                Log.e(LinkedInManager.class.getSimpleName(), "onSuccess");

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // errStr stays null when there is no body, so the log then reads "onFailurenull".
                String errStr = null;
                if (responseBody != null) {
                    errStr = new String(responseBody);
                }
                Log.e(LinkedInManager.class.getSimpleName(), "onFailure" + errStr);
            }
        });

    }

    /**
     * Get information about the current user
     */
    public static void getUserInfo(final SocialNetworkCallBack<LinkedInProfile, Object> networkCallBack) {
        // If the stored token is not valid, no request is made and networkCallBack is never
        // called.
        SocialTokenData socialTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "linkedin");
        if (socialTokenData.isSessionDataValid()) {
            String url = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,headline,picture-url,email-address,location:(name),educations)?";
            // The token goes into the query string unencoded.
            String oauthToken = "oauth2_access_token=" + socialTokenData.getAuthToken();
            String formats = "&format=json";
            url += oauthToken + formats;
            AsyncHttpClient client = new AsyncHttpClient();

            client.get(BaseApplication.instance, url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String resp = null;
                    if (responseBody != null) {
                        resp = new String(responseBody);

                        // The raw JSON is saved before Gson parses it.
                        SharedPreferencesHelper.saveLinkedInProfileToPreference(resp);
                        Gson gson = new Gson();
                        LinkedInProfile profile = gson.fromJson(resp, LinkedInProfile.class);

                        if (networkCallBack != null) {
                            networkCallBack.onSuccess(profile);
                        }
                    } else {
                        // A success response with no body is reported as a failure carrying null.
                        if (networkCallBack != null) {
                            networkCallBack.onFailure(null);
                        }
                    }
                    Log.e(LinkedInManager.class.getSimpleName(), "onSuccess  " + resp);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    String resp = null;
                    if (responseBody != null) {
                        resp = new String(responseBody);
                    }
                    if (networkCallBack != null) {
                        // The callback receives the raw error body, or null when there is none.
                        networkCallBack.onFailure(resp);
                    }


                    Log.e(LinkedInManager.class.getSimpleName(), "onFailure  " + resp);
                }
            });
        }
    }

    /**
     * Sends the same request as the other overload, but uses the caller's token with no validity
     * check; token must be non-null, since it is dereferenced at once. The reply is saved but not
     * parsed.
     */
    public static void getUserInfo(final SocialTokenData token, final StatusCallBack statusCallBack) {

        String url = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,headline,picture-url,email-address,location:(name),educations)?";
        String oauthToken = "oauth2_access_token=" + token.getAuthToken();
        String formats = "&format=json";
        url += oauthToken + formats;
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(BaseApplication.instance, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resp = null;
                if (responseBody != null) {
                    resp = new String(responseBody);

                    // Any non-null body counts as success, whatever its content.
                    SharedPreferencesHelper.saveLinkedInProfileToPreference(resp);

                    if (statusCallBack != null) {
                        statusCallBack.onSuccess();
                    }

                } else {
                    if (statusCallBack != null) {
                        statusCallBack.onFailure();
                    }
                }
                Log.e(LinkedInManager.class.getSimpleName(), "onSuccess  " + resp);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String resp = null;
                if (responseBody != null) {
                    resp = new String(responseBody);
                }
                if (statusCallBack != null) {
                    // HTTP failures collapse to a bare onFailure; the error body is only logged.
                    statusCallBack.onFailure();
                }

                Log.e(LinkedInManager.class.getSimpleName(), "onFailure  " + resp);
            }
        });

    }

}
