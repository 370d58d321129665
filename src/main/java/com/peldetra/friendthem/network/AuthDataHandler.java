/*
 * Keeps locally stored social tokens in step with the account's provider links on the server.
 * getServerAuthDataAndManage requests the profile asynchronously, parses it with Jackson, and
 * walks five providers in a fixed order. For each provider it either stores a new token through
 * newInitSocialData, refreshes it through updateSocialData, or clears it in
 * SharedPreferencesHelper. Both helpers write to preferences reached through
 * BaseApplication.instance, and newInitSocialData also updates SocialConnectivityManager. The
 * DialogCallBack hears onStartDataLoading first, then exactly one onFinishDataLoading: true once
 * the success handler ends, false on HTTP failure or when no request is sent.
 */
package com.peldetra.friendthem.network;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.manager.SocialConnectivityManager;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.rest.entities.ProfileResponse;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;

/**
 * Has no fields and only static methods, so calls share state only through preferences and
 * SocialConnectivityManager.
 */
public class AuthDataHandler {

    /**
     * Loads the profile and, for each of five providers, stores, refreshes or clears the local
     * token. onStartDataLoading is called first, but without an access token no request is made
     * and onFinishDataLoading(false) is called at once.
     */
    public static void getServerAuthDataAndManage(final DialogCallBack dialogCallBack) {
        if (dialogCallBack != null) {
            dialogCallBack.onStartDataLoading();
        }
        AsyncHttpClient asyncHttpClient = AsyncHttp.getDefaultClient(false);
        String url = AuthUtils.getAuthorizedUrl("https://dev.social-app.example/1/me");

        // The test is a plain substring match on the built URL. A URL without it skips the
        // network, and the method returns having already sent both start and finish(false).
        if (url.contains("access_token")) {
            // get only queues the request, so the method returns before either handler below runs.
            asyncHttpClient.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The finally block reports true even when parsing throws IOException, so true
                    // means the response arrived, not that it was applied.
                    try {
                        String response = new String(responseBody);
                        ObjectMapper objectMapper = new ObjectMapper();
                        ProfileResponse profileResponse = objectMapper.readValue(response, ProfileResponse.class);

                        // Only these five tags are handled, in this order. Server entries with any
                        // other provider are never matched and are left untouched.
                        ArrayList<String> providerList = new ArrayList<>();
                        providerList.add("facebook");
                        providerList.add("linkedin");
                        providerList.add("tumblr");
                        providerList.add("twitter");
                        providerList.add("instagram");

                        int size = providerList.size();

                        // For each tag the inner loop scans whatever is left of the server list,
                        // and removes each matched entry. Example: with entries [twitter,
                        // facebook, foo], the facebook pass removes facebook and leaves [twitter,
                        // foo]. The linkedin pass then finds nothing and falls through to the
                        // not-found branch. Two entries for one provider are both handled in list
                        // order, so the later one decides the final stored state.
                        for (int i = 0; i < size; i++) {
                            String currentProviderTag = providerList.get(i);

                            boolean isFound = false;
                            for (Iterator<AuthenticationTable> iterator = profileResponse.profile.authentications.iterator();
                                    iterator.hasNext(); ) {
                                AuthenticationTable authenticationTable = iterator.next();
                                // equals is called on the known tag, so a null provider in the
                                // table simply fails to match.
                                if (currentProviderTag.equals(authenticationTable.provider)) {
                                    isFound = true;

                                    switch (authenticationTable.provider) {
                                        // A non-empty server token either stores fresh data when
                                        // the provider is not connected, or goes through
                                        // updateSocialData when it is. An empty token clears the
                                        // stored token, but only if the provider currently counts
                                        // as connected.
                                        case "facebook":
                                            isFound = true;

                                            if (!TextUtils.isEmpty(authenticationTable.authToken)) {
                                                if (!SocialConnectivityManager.isConnectedToFacebook()) {
                                                    newInitSocialData(authenticationTable);
                                                } else {
                                                    updateSocialData(authenticationTable);
                                                }
                                            } else {
                                                if (SocialConnectivityManager.isConnectedToFacebook()) {
                                                    SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, authenticationTable.provider);
                                                }
                                            }
                                            // Removing through the iterator is what lets the scan
                                            // go on without a concurrent-modification error, and
                                            // it shrinks the list that later tags must scan.
                                            iterator.remove();
                                            break;
                                        // This case and the three below repeat the facebook steps,
                                        // each checking its own provider's connection flag.
                                        case "twitter":
                                            isFound = true;

                                            if (!TextUtils.isEmpty(authenticationTable.authToken)) {
                                                if (!SocialConnectivityManager.isConnectedToTwitter()) {
                                                    newInitSocialData(authenticationTable);
                                                } else {
                                                    updateSocialData(authenticationTable);
                                                }
                                            } else {
                                                if (SocialConnectivityManager.isConnectedToTwitter()) {
                                                    SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, authenticationTable.provider);
                                                }
                                            }
                                            iterator.remove();
                                            break;
                                        case "instagram":
                                            isFound = true;

                                            if (!TextUtils.isEmpty(authenticationTable.authToken)) {
                                                if (!SocialConnectivityManager.isConnectedToInstagram()) {
                                                    newInitSocialData(authenticationTable);
                                                } else {
                                                    updateSocialData(authenticationTable);
                                                }
                                            } else {
                                                if (SocialConnectivityManager.isConnectedToInstagram()) {
                                                    SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, authenticationTable.provider);
                                                }
                                            }
                                            iterator.remove();
                                            break;
                                        case "linkedin":
                                            isFound = true;

                                            if (!TextUtils.isEmpty(authenticationTable.authToken)) {
                                                if (!SocialConnectivityManager.isConnectedToLinkedIn()) {
                                                    newInitSocialData(authenticationTable);
                                                } else {
                                                    updateSocialData(authenticationTable);
                                                }
                                            } else {
                                                if (SocialConnectivityManager.isConnectedToLinkedIn()) {
                                                    SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, authenticationTable.provider);
                                                }
                                            }
                                            iterator.remove();
                                            break;
                                        case "tumblr":
                                            isFound = true;

                                            if (!TextUtils.isEmpty(authenticationTable.authToken)) {
                                                if (!SocialConnectivityManager.isConnectedToTumblr()) {
                                                    newInitSocialData(authenticationTable);
                                                } else {
                                                    updateSocialData(authenticationTable);
                                                }
                                            } else {
                                                if (SocialConnectivityManager.isConnectedToTumblr()) {
                                                    SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, authenticationTable.provider);
                                                }
                                            }
                                            iterator.remove();
                                            break;
                                    }
                                }
                            }

                            // The server has no entry for this provider. Any stored session that
                            // still reports valid is cleared, so a link removed on the server is
                            // dropped locally.
                            if (!isFound) {
                                SocialTokenData tokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, currentProviderTag);
                                if (tokenData.isSessionDataValid()) {
                                    SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, currentProviderTag);
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Logged only. Providers handled before the failure keep their changes,
                        // and the finally block still reports true.
                        Log.e(AuthDataHandler.class.getSimpleName(), "get access data", e);
                    } finally {
                        if (dialogCallBack != null) {
                            dialogCallBack.onFinishDataLoading(true);
                        }
                    }
                }

                // A non-empty error body is logged as text. The finally block makes sure the
                // caller is told false even if that logging throws.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null && responseBody.length > 0) {
                            Log.e(AuthDataHandler.class.getName(), "onFailure response " + new String(responseBody));
                        }
                    } catch (Exception e) {
                        Log.e(AuthDataHandler.class.getName(), "onFailure ", e);
                    } finally {
                        if (dialogCallBack != null) {
                            dialogCallBack.onFinishDataLoading(false);
                        }
                    }
                }
            });
        } else if (dialogCallBack != null) {
            dialogCallBack.onFinishDataLoading(false);
        }
    }

    /**
     * Rewrites local data only when the stored session is not valid, or when both tokens are
     * non-empty and differ. Example: stored "abc" and server "abd" leads to newInitSocialData.
     * Equal tokens, or a valid session holding an empty token, leave storage as it is.
     */
    private static void updateSocialData(AuthenticationTable authenticationTable) {
        SocialTokenData storedTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, authenticationTable.provider);
        if (storedTokenData.isSessionDataValid()) {
            if (!TextUtils.isEmpty(authenticationTable.getAuthToken()) && !TextUtils.isEmpty(storedTokenData.getAuthToken())
                    && !authenticationTable.getAuthToken().equals(storedTokenData.getAuthToken())) {
                newInitSocialData(authenticationTable);
            }
        } else {
            newInitSocialData(authenticationTable);
        }
    }

    /**
     * Persists the token data under the provider key before telling SocialConnectivityManager, so
     * the stored data is already written when the connection state changes.
     */
    private static void newInitSocialData(AuthenticationTable authenticationTable) {
        SocialTokenData socialTokenData = SocialTokenData.createTokenData(authenticationTable);
        SharedPreferencesHelper.setSocialToken(BaseApplication.instance, authenticationTable.provider, socialTokenData);
        SocialConnectivityManager.updateSocialConnect(socialTokenData, authenticationTable.provider);
    }
}
