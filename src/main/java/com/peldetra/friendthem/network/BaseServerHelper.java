/*
 * Static helpers that send the app's REST calls. Each method builds a JSON body or token query
 * parameters, sends one request through the shared async HTTP client (one method uses a blocking
 * client), and turns the reply into a callback, a saved access token, a dialog or a screen change.
 * Bodies are Jackson-serialized request entities, mostly with null fields left out, and replies
 * are parsed back with a fresh ObjectMapper. Login runs in order: sendRegisterSocialRequest
 * gathers provider data off the main thread, then registerSocial and sendTokenRequest post it, and
 * sendTokenRequest stores the returned access token in preferences. ProgressTimer is one shared
 * indicator that several handlers close whether or not they opened it.
 */
package com.peldetra.friendthem.network;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.getinch.retrogram.model.User;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.interfaces.ActionCallbacks;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.interfaces.StatusCallBack;
import com.peldetra.friendthem.model.LinkedInProfile;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.entities.DeviceRegisterRequest;
import com.peldetra.friendthem.rest.entities.HandleResponse;
import com.peldetra.friendthem.rest.entities.HandlesRequest;
import com.peldetra.friendthem.rest.entities.HandlesResponse;
import com.peldetra.friendthem.rest.entities.LogoutRequest;
import com.peldetra.friendthem.rest.entities.NewNotificationCountResponse;
import com.peldetra.friendthem.rest.entities.NotificationPutRequest;
import com.peldetra.friendthem.rest.entities.NotificationRequest;
import com.peldetra.friendthem.rest.entities.NotificationResponse;
import com.peldetra.friendthem.rest.entities.NotificationsResponse;
import com.peldetra.friendthem.rest.entities.OAuthTokenRequest;
import com.peldetra.friendthem.rest.entities.OAuthTokenResponse;
import com.peldetra.friendthem.rest.entities.Profile;
import com.peldetra.friendthem.rest.entities.ProfileResponse;
import com.peldetra.friendthem.rest.entities.ProfileUpdateRequest;
import com.peldetra.friendthem.rest.entities.RegisterSocialRequest;
import com.peldetra.friendthem.rest.entities.ResponseMessage;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.util.TempConstants;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Holds no instance state and every member is static. Each call creates its own anonymous handler,
 * so per-request flags such as succeeded or reported live inside that handler and are never shared
 * between calls.
 */
public class BaseServerHelper {

    private static final String TAG = BaseServerHelper.class.getSimpleName();

    /**
     * Fetches the signed-in user's profile. Parsing the reply and reporting to the callback are
     * left entirely to ProfileAsyncHttpResponseHandler, which receives the callback as given.
     */
    public static void getProfileFromServer(final ProfileInfoCallback profileInfoCallback) {
        AsyncHttp.getDefaultClient(false).get("http://dev.api.example/1/me", AsyncHttp.getTokenParams(), new ProfileAsyncHttpResponseHandler(profileInfoCallback));
    }

    /**
     * Exchanges the social credentials in registerSocialRequest for an API access token. Only the
     * social block is copied into the token request, so user fields such as names and email are
     * not sent. dialogCallBack brackets the work: onStartDataLoading runs at once, and
     * onFinishDataLoading(true) runs from onFinish after either outcome.
     */
    public static void sendTokenRequest(final Activity activity, RegisterSocialRequest registerSocialRequest, final StatusCallBack statusCallBack, final DialogCallBack dialogCallBack) {
        if (dialogCallBack != null) {
            dialogCallBack.onStartDataLoading();
        }
        try {

            OAuthTokenRequest oAuthTokenRequest = new OAuthTokenRequest();
            oAuthTokenRequest.social = registerSocialRequest.social;
            // Serialized with a default mapper, so null fields of the social block are written as
            // JSON nulls, unlike the NON_NULL requests further down.
            String params = new ObjectMapper().writeValueAsString(oAuthTokenRequest);

            Ut8StringEntity stringEntity = new Ut8StringEntity(params);
            //noinspection deprecation
            stringEntity.setContentType(new BasicHeader("Content-Type", TempConstants.getApplicationJson()));

            // The client returns immediately. The handler methods below run later, once the
            // response arrives or the request fails.
            AsyncHttp.getDefaultClient().post(null, "http://dev.api.example/oauth/token", stringEntity, TempConstants.getApplicationJson(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    try {
                        // The token is saved before statusCallBack.onSuccess fires, so code run
                        // from that callback already finds it in preferences. A body that does not
                        // map to OAuthTokenResponse raises IOException and is reported as a
                        // failure instead.
                        OAuthTokenResponse loginResponse = new ObjectMapper().readValue(new String(bytes), OAuthTokenResponse.class);
                        SharedPreferencesHelper.saveAccessToken(BaseApplication.instance, loginResponse.access_token);
                        if (statusCallBack != null) {
                            statusCallBack.onSuccess();
                        }
                    } catch (IOException e) {
                        if (statusCallBack != null) {
                            statusCallBack.onFailure();
                        }
                        PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    // A status code of 3 redirects to the splash page using the captured activity.
                    // The failure callback below still runs afterwards, so callers receive
                    // onFailure in that case too.
                    if (statusCode == 3) {
                        BaseApplication.reDirectToSplashPage(activity);
                    }
                    if (statusCallBack != null) {
                        statusCallBack.onFailure();
                    }

                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // onFinish follows both onSuccess and onFailure, so the loading indicator is
                    // dismissed on either path.
                    if (dialogCallBack != null) {
                        dialogCallBack.onFinishDataLoading(true);
                    }
                }
            });
        } catch (Exception e) {
            // Reached when serialization or entity creation fails before any request is sent. Only
            // a log is written, so neither status callback nor onFinishDataLoading runs, although
            // onStartDataLoading already did.
            PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
        }
    }

    /**
     * Collects login data for a non-Facebook provider on a background thread and hands the filled
     * RegisterSocialRequest to actionCallBack on the main thread. For SocialSite.Facebook nothing
     * runs and the callback is never invoked. The Tumblr and Instagram branches query those
     * services for the current user, which is why the work stays off the caller's thread.
     */
    public static void sendRegisterSocialRequest(SocialSite site, final ActionCallBack<RegisterSocialRequest> actionCallBack) {
        if (site != SocialSite.Facebook) {
            AsyncTask<SocialSite, RegisterSocialRequest, RegisterSocialRequest> getSocialDataTask = new AsyncTask<SocialSite, RegisterSocialRequest, RegisterSocialRequest>() {
                // Set only by the LinkedIn branch, when the stored profile or session is missing.
                // onPostExecute reads it to show a toast instead of delivering the request.
                private boolean canceled = false;

                @Override
                protected RegisterSocialRequest doInBackground(SocialSite... sites) {
                    RegisterSocialRequest registerSocialRequest = new RegisterSocialRequest();
                    // Only the first argument is read; the task is started below with exactly one
                    // site.
                    switch (sites[0]) {
                        case Tumblr:
                            registerSocialRequest.social.provider = "tumblr";
                            com.tumblr.jumblr.types.User user = null;
                            // Without a client, user stays null and both uid and first name fall
                            // back to an empty string, but the request is still delivered.
                            if (BaseApplication.jumblrClient != null) {
                                user = BaseApplication.jumblrClient.user();
                            }
                            registerSocialRequest.social.uid = user != null ? user.getName() : "";
                            registerSocialRequest.user.first_name = user != null ? user.getName() : "";
                            registerSocialRequest.user.last_name = "";

                            SocialTokenData socialTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "tumblr");
                            // An invalid session only logs an error. canceled is not set here, so
                            // the request still reaches the callback without token or secret.
                            if (socialTokenData.isSessionDataValid()) {
                                registerSocialRequest.social.authToken = socialTokenData.getAuthToken();
                                registerSocialRequest.social.authSecret = socialTokenData.getAuthSecret();
                            } else {
                                android.util.Log.e(BaseServerHelper.class.getSimpleName(), BaseApplication.instance.getString(R.string.server_check_social_error));
                            }
                            break;

                        case LinkedIn:
                            LinkedInProfile linkedInProfile = SharedPreferencesHelper.getLinkedInProfileFromPreference();
                            socialTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "linkedin");
                            // LinkedIn is the only branch that aborts. A missing profile or an
                            // invalid session sets canceled, so the caller receives nothing and a
                            // toast is shown.
                            if (linkedInProfile != null && socialTokenData.isSessionDataValid()) {
                                registerSocialRequest.social.authToken = socialTokenData.getAuthToken();
                                registerSocialRequest.social.provider = "linkedin";
                                registerSocialRequest.social.uid = linkedInProfile.getId();
                                registerSocialRequest.user.first_name = linkedInProfile.getFirstName();
                                registerSocialRequest.user.last_name = linkedInProfile.getLastName();
                                registerSocialRequest.user.email = linkedInProfile.getEmailAddress();
                            } else {
                                android.util.Log.e(BaseServerHelper.class.getSimpleName(), BaseApplication.instance.getString(R.string.server_check_social_error));
                                canceled = true;
                            }
                            break;

                        case Twitter:
                            registerSocialRequest.social.provider = "twitter";
                            socialTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "twitter");
                            if (socialTokenData.isSessionDataValid()) {
                                registerSocialRequest.social.authToken = socialTokenData.getAuthToken();
                                registerSocialRequest.social.authSecret = socialTokenData.getAuthSecret();
                                registerSocialRequest.social.uid = String.valueOf(socialTokenData.getUserId());
                                // Splits the stored display name on single spaces. "Ada Lovelace
                                // King" gives first name Ada and last name Lovelace, and the
                                // remaining part is dropped. "Ada" gives one part, so last_name
                                // keeps whatever value the request object started with.
                                String[] nparts = socialTokenData.getUserName().split(" ");
                                registerSocialRequest.user.first_name = nparts[0];
                                if (nparts.length > 1) {
                                    registerSocialRequest.user.last_name = nparts[1];
                                }
                            } else {
                                android.util.Log.e(BaseServerHelper.class.getSimpleName(), BaseApplication.instance.getString(R.string.server_check_social_error));
                            }

                            break;

                        case Instagram:
                            registerSocialRequest.social.provider = "instagram";
                            // Asks the Instagram API for the current user on this background
                            // thread. uid and first name are taken from that user before the
                            // stored token is checked.
                            User self = BaseApplication.instagram.getUsersEndpoint().getSelf();
                            registerSocialRequest.social.uid = self.getId();
                            registerSocialRequest.user.first_name = self.getUsername();

                            socialTokenData = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "instagram");
                            if (socialTokenData.isSessionDataValid()) {
                                registerSocialRequest.social.authToken = socialTokenData.getAuthToken();
                            } else {
                                android.util.Log.e(BaseServerHelper.class.getSimpleName(), BaseApplication.instance.getString(R.string.server_check_social_error));
                            }
                            break;
                    }
                    // Returned even when a token was missing. Only the canceled flag decides
                    // whether it reaches the callback.
                    return registerSocialRequest;
                }

                @Override
                protected void onPostExecute(RegisterSocialRequest registerSocialRequest) {
                    super.onPostExecute(registerSocialRequest);
                    // onPostExecute runs on the main thread, so the toast and the callback need no
                    // extra posting.
                    if (!canceled) {
                        if (actionCallBack != null) {
                            actionCallBack.onActionFinished(registerSocialRequest);
                        }
                    } else {
                        BaseApplication.showToast("Can't login user");
                    }

                }
            };
            //noinspection unchecked
            if (Build.VERSION.SDK_INT >= 11) {
                // From API 11, tasks started with execute run one at a time, so the thread-pool
                // executor lets this lookup run alongside other tasks. On older versions plain
                // execute already runs tasks in parallel.
                getSocialDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, site);
            } else {
                getSocialDataTask.execute(site);
            }
        }
    }

    /**
     * Posts a RegisterSocialRequest and forwards the raw reply to the given handler's onSuccess or
     * onFailure. The returned flag is computed from the URL before the request is sent. It
     * therefore tells whether a new token is expected, not whether registration succeeded.
     */
    public static boolean registerSocial(RegisterSocialRequest socialRequest, ExtendedAsyncLoginResponseHandler asyncHttpResponseHandler) {
        String url = AuthUtils.getAuthorizedUrl("http://dev.api.example/1/register_social");
        // Checks the URL returned by getAuthorizedUrl. With no access_token parameter in it, the
        // call counts as a new-token login: a bare path gives true, and a URL already carrying
        // access_token gives false.
        boolean isNewToken = !url.contains("access_token");
        // Both fields are set before posting, so the handler already knows the mode and the
        // original request when its callbacks run.
        asyncHttpResponseHandler.isNewToken = isNewToken;
        asyncHttpResponseHandler.socialRequest = socialRequest;

        try {
            ObjectMapper mapper = new ObjectMapper();
            // NON_NULL drops null fields. Providers that left authSecret or email unset send no
            // key for them at all.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            Ut8StringEntity ut8StringEntity = new Ut8StringEntity(mapper.writeValueAsString(socialRequest));
            //noinspection deprecation
            ut8StringEntity.setContentType(new BasicHeader("Content-Type", TempConstants.getApplicationJson()));

            // This wrapper passes on only onSuccess and onFailure. Start, finish and progress
            // events are not forwarded to the extended handler.
            AsyncHttp.getDefaultClient().post(null, url, ut8StringEntity, TempConstants.getApplicationJson(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    asyncHttpResponseHandler.onSuccess(statusCode, headers, bytes);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    asyncHttpResponseHandler.onFailure(statusCode, headers, bytes, throwable);
                }
            });

        } catch (Exception e) {
            // If serialization fails, only a log is written and neither handler callback fires.
            // The precomputed flag is still returned as if the request had been sent.
            PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
        }

        return isNewToken;
    }

    /**
     * Sends the profile edit as a PUT. On success it updates the cached user name and notifies
     * actionCallback. isGoFrom requests a jump to MainActivity after success. A failure shows a
     * dialog whose button reruns this whole method with the same arguments, including the same
     * request object.
     */
    public static void updateProfile(final Fragment fragment, final ProfileUpdateRequest profileUpdateRequest, final boolean isGoFrom, final ActionCallBack<ProfileResponse> actionCallback) {
        // Captured once, so the handlers and onFinish can still use it if the fragment detaches
        // later. It is null when the fragment has no activity at call time.
        final Activity activity = fragment.getActivity();
        try {

            // Rewrites pictureUrl in the caller's object in place, so the caller sees the
            // rewritten value after this call returns.
            profileUpdateRequest.profile.pictureUrl = Utils.getEncryptedUrl(profileUpdateRequest.profile.pictureUrl);
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            String params = mapper.writeValueAsString(profileUpdateRequest);
            Ut8StringEntity stringEntity = new Ut8StringEntity(params);
            //noinspection deprecation
            stringEntity.setContentType(new BasicHeader("Content-Type", TempConstants.getApplicationJson() + "; charset=UTF-8"));

            // This call puts the stored token directly into the query string, instead of using
            // getTokenParams or getAuthorizedUrl as the other requests do.
            String updateUrl = "https://dev.api.example/1/me?access_token=" + SharedPreferencesHelper.getAccessToken(BaseApplication.instance);
            AsyncHttp.getDefaultClient().put(null, updateUrl, stringEntity, TempConstants.getApplicationJson(), new AsyncHttpResponseHandler() {
                // Set only after the body has parsed and the user name has been stored. It gates
                // both the failure call in the catch and the navigation in onFinish.
                private boolean succeeded;

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        String updateProfileResponse = new String(bytes);

                        ProfileResponse profileResponse = new ObjectMapper().readValue(updateProfileResponse, ProfileResponse.class);
                        AuthUtils.setUserName(profileResponse.profile.getName());
                        // Set before the callback runs. If the callback throws, the exception is
                        // only logged and does not also trigger the failure dialog.
                        succeeded = true;
                        if (actionCallback != null) {
                            actionCallback.onActionFinished(profileResponse);
                        }
                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
                        if (!succeeded) {
                            // A parse failure is routed to this handler's own onFailure, so a
                            // malformed body gets the same retry dialog as a network error.
                            onFailure(i, headers, bytes, e);
                        }
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // The dialog appears only while the fragment is visible. Otherwise the failure
                    // is dropped and actionCallback never hears of it.
                    if (fragment.isVisible()) {
                        AlertDialogBuilder.showNotCompletedRequestDialog(activity, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                updateProfile(fragment, profileUpdateRequest, isGoFrom, actionCallback);
                            }
                        });
                    }

                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    ProgressTimer.closeProgressTimer();
                    // Navigation needs all four conditions. For example, a successful save with
                    // isGoFrom false only closes the progress timer and stays on the current
                    // screen.
                    if (succeeded && isGoFrom && !fragment.isDetached() && activity != null) {
                        Intent intent = new Intent(BaseApplication.instance, MainActivity.class);
                        // The current activity is finished right after starting MainActivity, so
                        // pressing back from there does not return to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }

            });
        } catch (Exception e) {
            PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
        }
    }

    /**
     * Loads the current user's handles and reports either onActionFinished or onActionError to
     * callbacks. The reported flag makes onFinish the fallback: if onSuccess runs but the body
     * cannot be parsed, nothing has been reported yet, so onFinish calls onActionError.
     */
    public static void getHandles(final Activity activity, final ActionCallbacks<HandlesResponse> callbacks) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            String getHandlesUrl = "http://dev.api.example/2/me/handles";
            RequestParams requestParams = AsyncHttp.getTokenParams();

            // The progress timer is opened only for a live activity; a null or finishing activity
            // skips it. The close calls below are guarded only on activity being non-null.
            if (activity != null && !activity.isFinishing()) {
                ProgressTimer.showProgressTimer(activity);
            }
            AsyncHttp.getDefaultClient().get(getHandlesUrl, requestParams, new AsyncHttpResponseHandler() {
                private boolean reported;

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String s = new String(bytes);
                    android.util.Log.e("ResponseBody", s);

                    if (activity != null) {
                        ProgressTimer.closeProgressTimer();
                    }

                    try {
                        // The body is parsed on its own, separately from the logged copy. A
                        // mismatch with HandlesResponse lands in the catch with reported still
                        // false, and onFinish then reports the error.
                        HandlesResponse handlesResponse = new ObjectMapper().readValue(new String(bytes), HandlesResponse.class);
                        reported = true;
                        if (callbacks != null) {
                            callbacks.onActionFinished(handlesResponse);
                        }
                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    if (activity != null) {
                        ProgressTimer.closeProgressTimer();
                    }
                    // The dialog's button has an empty click handler, so unlike updateProfile no
                    // retry is offered here.
                    AlertDialogBuilder.showNotCompletedRequestDialog(activity, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    // Set before onActionError is called, so the onFinish that follows does not
                    // report the same failure a second time.
                    reported = true;
                    if (callbacks != null) {
                        callbacks.onActionError();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    if (activity != null) {
                        ProgressTimer.closeProgressTimer();
                    }
                    if (callbacks != null && !reported) {
                        callbacks.onActionError();
                    }
                }

            });
        } catch (Exception e) {
            // Covers failures before the request is queued. No handler callbacks will run, so the
            // timer opened above is closed and the error is reported directly.
            if (activity != null) {
                ProgressTimer.closeProgressTimer();
            }
            PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
            if (callbacks != null) {
                callbacks.onActionError();
            }
        }
    }

    /**
     * Posts the edited handle list and reports the outcome through statusCallBack. Network
     * failures, bad statuses and bodies that do not parse all end in onFailure. The progress timer
     * is closed in onFinish even though this method never opens it, so a caller that shows it
     * relies on this to hide it.
     */
    public static void postHandles(final Fragment fragment, HandlesRequest handlesRequest, final StatusCallBack statusCallBack) {
        final Activity activity = fragment.getActivity();
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            String params = mapper.writeValueAsString(handlesRequest);
            Ut8StringEntity stringEntity = new Ut8StringEntity(params);
            //noinspection deprecation
            stringEntity.setContentType(new BasicHeader("Content-Type", TempConstants.getApplicationJson() + "; charset=UTF-8"));
            String postHandlesUrl = AuthUtils.getAuthorizedUrl("http://dev.api.example/2/handles/for_user");
            AsyncHttp.getDefaultClient().post(null, postHandlesUrl, stringEntity, TempConstants.getApplicationJson(), new AsyncHttpResponseHandler() {
                private boolean succeeded;

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        // The body is parsed only to confirm that it maps to HandleResponse. The
                        // parsed value is not passed on, and a mapping error turns the outcome
                        // into onFailure.
                        HandleResponse updateProfileResponse = new ObjectMapper().readValue(new String(bytes), HandleResponse.class);
                        String s = new String(bytes);
                        // Set before the callback, so an exception thrown from inside onSuccess is
                        // logged without a contradicting onFailure.
                        succeeded = true;
                        if (statusCallBack != null) {
                            statusCallBack.onSuccess();
                        }
                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
                        if (statusCallBack != null && !succeeded) {
                            statusCallBack.onFailure();
                        }
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // The dialog needs a visible fragment, but statusCallBack.onFailure below
                    // fires whether or not the fragment is visible.
                    if (fragment.isVisible()) {
                        AlertDialogBuilder.showNotCompletedRequestDialog(activity, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });
                    }
                    if (statusCallBack != null) {
                        statusCallBack.onFailure();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    ProgressTimer.closeProgressTimer();
                }

            });
        } catch (Exception e) {
            // Serialization errors are only logged. statusCallBack is not told and the progress
            // timer is not closed on this path.
            PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
        }
    }

    /**
     * Fetches another user's handles by uid. uid is appended to the path as given, so a null uid
     * becomes the text "null" in the path. Only a body that parses reaches actionCallback; network
     * failures and parse errors never call it.
     */
    public static void getHandlesForUserById(final Fragment fragment, String uid, final ActionCallBack<HandlesResponse> actionCallback) {
        final Activity activity = fragment.getActivity();
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            final String getUsersHandlesByIDUrl = "http://dev.api.example/2/handles/for_user/" + uid;
            RequestParams requestParams = AsyncHttp.getTokenParams();

            AsyncHttp.getDefaultClient().get(getUsersHandlesByIDUrl, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String s = new String(bytes);
                    android.util.Log.e("ResponseBody", s);

                    try {
                        HandlesResponse handlesResponse = new ObjectMapper().readValue(new String(bytes), HandlesResponse.class);
                        if (actionCallback != null) {
                            actionCallback.onActionFinished(handlesResponse);
                        }
                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // The failure dialog appears only for a visible fragment, and its button
                    // carries no action.
                    if (fragment.isVisible()) {
                        AlertDialogBuilder.showNotCompletedRequestDialog(activity, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

            });
        } catch (Exception e) {
            // Closes the shared progress timer in case the caller opened one; the handlers above
            // never touch it.
            ProgressTimer.closeProgressTimer();
            PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
        }
    }

    /**
     * Follows the same request and callback rules as getHandlesForUserById, but uses a new
     * SyncHttpClient. That client performs the request on the calling thread and runs the handler
     * callbacks before get returns. This method must therefore run off the main thread, and
     * actionCallback is invoked on the caller's thread.
     */
    public static void getSyncHandlesForUserById(final Fragment fragment, String uid, final ActionCallBack<HandlesResponse> actionCallback) {
        final Activity activity = fragment.getActivity();
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            final String getUsersHandlesByIDUrl = "http://dev.api.example/2/handles/for_user/" + uid;
            RequestParams requestParams = AsyncHttp.getTokenParams();

            // A separate client instance is built for each call, so it carries none of the default
            // client's configuration. Only the token parameters go with the request.
            getSyncHttpClient().get(getUsersHandlesByIDUrl, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String s = new String(bytes);
                    android.util.Log.e("ResponseBody", s);

                    try {
                        HandlesResponse handlesResponse = new ObjectMapper().readValue(new String(bytes), HandlesResponse.class);
                        if (actionCallback != null) {
                            actionCallback.onActionFinished(handlesResponse);
                        }
                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    if (fragment.isVisible()) {
                        AlertDialogBuilder.showNotCompletedRequestDialog(activity, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

            });
        } catch (Exception e) {
            ProgressTimer.closeProgressTimer();
            PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
        }
    }

    /**
     * Asks for the number of new notifications. callback receives the count only when the body
     * parses. Failures are ignored entirely, so a caller waiting on the callback gets no signal on
     * network errors.
     */
    public static void getNewNotificationsCount(final Activity activity, final ActionCallBack<NewNotificationCountResponse> callback) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            String getNewNotificationsUrl = "http://dev.api.example/2/notifications/new/count";
            RequestParams requestParams = AsyncHttp.getTokenParams();

            AsyncHttp.getDefaultClient().get(getNewNotificationsUrl, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String s = new String(bytes);
                    android.util.Log.e("ResponseBody", s);

                    try {
                        // A body that does not map to NewNotificationCountResponse is logged and
                        // the callback is skipped.
                        NewNotificationCountResponse countResponse = new ObjectMapper().readValue(new String(bytes), NewNotificationCountResponse.class);
                        if (callback != null) {
                            callback.onActionFinished(countResponse);
                        }
                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

            });
        } catch (Exception e) {
            PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
        }
    }

    /**
     * Loads the full notification list. It closes the shared progress timer on success, failure
     * and finish but never opens it, so callers that show the timer beforehand depend on this to
     * hide it. callback fires only for a body that parses into NotificationsResponse.
     */
    public static void getAllNotifications(final Activity activity, final ActionCallBack<NotificationsResponse> callback) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            String getAllNotificationsUrl = "http://dev.api.example/2/notifications/";
            RequestParams requestParams = AsyncHttp.getTokenParams();

            AsyncHttp.getDefaultClient().get(getAllNotificationsUrl, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String s = new String(bytes);
                    android.util.Log.e("ResponseBody", s);

                    ProgressTimer.closeProgressTimer();

                    try {
                        NotificationsResponse notificationsResponse = new ObjectMapper().readValue(new String(bytes), NotificationsResponse.class);
                        if (callback != null) {
                            callback.onActionFinished(notificationsResponse);
                        }
                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        ProgressTimer.closeProgressTimer();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    ProgressTimer.closeProgressTimer();
                }

            });
        } catch (Exception e) {
            ProgressTimer.closeProgressTimer();
            PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
        }
    }

    /**
     * Sends a request notification to userID that carries a message, a question and the list of
     * items it asks for. The progress timer is opened with the fragment's activity and closed on
     * every path: success, failure, finish and the catch. callback receives the server's
     * ResponseMessage only when it parses.
     */
    public static void postNotification(final Fragment fragment, String userID, String message, String question, List<String> asksFor, final ActionCallBack<ResponseMessage> callback){
        final Activity activity = fragment.getActivity();
        try {
            ProgressTimer.showProgressTimer(activity);
            NotificationRequest notificationRequest = new NotificationRequest();
            notificationRequest.request.setAsksFor(asksFor);
            notificationRequest.request.setMessage(message);
            notificationRequest.request.setQuestion(question);
            notificationRequest.request.setUserId(userID);

            ObjectMapper mapper = new ObjectMapper();
            // NON_NULL leaves each null field of the request out of the JSON rather than sending
            // it as null.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            String params = mapper.writeValueAsString(notificationRequest);
            Ut8StringEntity stringEntity = new Ut8StringEntity(params);
            //noinspection deprecation
            stringEntity.setContentType(new BasicHeader("Content-Type", TempConstants.getApplicationJson() + "; charset=UTF-8"));
            String postNotificationsUrl = AuthUtils.getAuthorizedUrl("http://dev.api.example/2/notifications/");
            AsyncHttp.getDefaultClient().post(null, postNotificationsUrl, stringEntity, TempConstants.getApplicationJson(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Closed before parsing, so a slow or failing parse does not keep the
                    // indicator on screen. onFinish closes it again.
                    ProgressTimer.closeProgressTimer();
                    try {
                        String response = new String(bytes);
                        android.util.Log.e(BaseServerHelper.class.getSimpleName(), "response: " + response);
                        ObjectMapper mapper = new ObjectMapper();
                        ResponseMessage responseMessage = mapper.readValue(response, ResponseMessage.class);

                        if (callback != null) {
                            callback.onActionFinished(responseMessage);
                        }

                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    ProgressTimer.closeProgressTimer();
                    if (fragment.isVisible()) {
                        AlertDialogBuilder.showNotCompletedRequestDialog(activity, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    ProgressTimer.closeProgressTimer();
                }

            });
        } catch (Exception e) {
            ProgressTimer.closeProgressTimer();
            PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
        }
    }

    /**
     * Sends an updated notification, wrapped in NotificationPutRequest, as a PUT. The reply is
     * parsed into ResponseMessage for callback. Failures show the dialog only when the fragment is
     * visible. The progress timer is closed in onFinish although it is not opened here.
     */
    public static void putNotification(final Fragment fragment, NotificationResponse notificationResponse, final ActionCallBack<ResponseMessage> callback){
        final Activity activity = fragment.getActivity();
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            NotificationPutRequest notificationRequest = new NotificationPutRequest();
            notificationRequest.setNotificationResponse(notificationResponse);

            String params = mapper.writeValueAsString(notificationRequest);
            Ut8StringEntity stringEntity = new Ut8StringEntity(params);
            //noinspection deprecation
            stringEntity.setContentType(new BasicHeader("Content-Type", TempConstants.getApplicationJson() + "; charset=UTF-8"));
            String putNotificationsUrl = AuthUtils.getAuthorizedUrl("http://dev.api.example/2/notifications/");
            AsyncHttp.getDefaultClient().put(null, putNotificationsUrl, stringEntity, TempConstants.getApplicationJson(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        String response = new String(bytes);
                        android.util.Log.e(BaseServerHelper.class.getSimpleName(), "response: " + response);
                        ObjectMapper mapper = new ObjectMapper();
                        ResponseMessage responseMessage = mapper.readValue(response, ResponseMessage.class);

                        if (callback != null) {
                            callback.onActionFinished(responseMessage);
                        }

                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    if (fragment.isVisible()) {
                        AlertDialogBuilder.showNotCompletedRequestDialog(activity, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    ProgressTimer.closeProgressTimer();
                }

            });
        } catch (Exception e) {
            PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
        }
    }

    /**
     * Registers this device for push messages under userID, using the registration token stored in
     * preferences. Failures are silent, and callback hears only a ResponseMessage that parses.
     */
    public static void registerDevice(final Activity activity, String userID, final ActionCallBack<ResponseMessage> callback){
        try {
            DeviceRegisterRequest registerRequest = new DeviceRegisterRequest();
            registerRequest.pushDevice.deviceType = "android";
            registerRequest.pushDevice.ownerId = userID;
            // The token is read when this method runs, so whatever is stored at that moment is
            // what gets registered.
            registerRequest.pushDevice.token = SharedPreferencesHelper.getRegistrationTokenKey();

            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            String params = mapper.writeValueAsString(registerRequest);
            Ut8StringEntity stringEntity = new Ut8StringEntity(params);
            //noinspection deprecation
            stringEntity.setContentType(new BasicHeader("Content-Type", TempConstants.getApplicationJson() + "; charset=UTF-8"));
            String registerDeviceUrl = AuthUtils.getAuthorizedUrl("http://dev.api.example/2/push_devices");
            AsyncHttp.getDefaultClient().post(null, registerDeviceUrl, stringEntity, TempConstants.getApplicationJson(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        String response = new String(bytes);
                        android.util.Log.e(BaseServerHelper.class.getSimpleName(), "response: " + response);
                        ObjectMapper mapper = new ObjectMapper();
                        ResponseMessage responseMessage = mapper.readValue(response, ResponseMessage.class);

                        if (callback != null) {
                            callback.onActionFinished(responseMessage);
                        }

                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    ProgressTimer.closeProgressTimer();
                }

            });
        } catch (Exception e) {
            PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
        }
    }

    /**
     * Looks up a Facebook Graph user's name by id. The reply is only logged and nothing is
     * returned or stored, so callers get no result from it.
     */
    public static void getFacebookUserName(final String id) {
        String url = "https://graph.facebook.com/" + id + "?fields=name";
        AsyncHttp.getDefaultClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String s = new String(bytes);
                android.util.Log.e("ResponseBody", s);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ProgressTimer.closeProgressTimer();
                // body is null when no response was received
                String s = bytes != null ? new String(bytes) : "";
                android.util.Log.e("onFailure", s);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                ProgressTimer.closeProgressTimer();
            }
        });
    }


    /**
     * Builds a new blocking client for each call, with connect, response and overall timeouts all
     * set to 300000 ms, which is five minutes each.
     */
    private static SyncHttpClient getSyncHttpClient() {
        SyncHttpClient syncHttpClient = new SyncHttpClient();
        syncHttpClient.setTimeout(300000);
        syncHttpClient.setConnectTimeout(300000);
        syncHttpClient.setResponseTimeout(300000);
        return syncHttpClient;
    }

    /**
     * Asks the server to end the session for one provider. The provider string is the enum name in
     * lower case, so SocialSite.LinkedIn becomes "linkedin" and SocialSite.Twitter becomes
     * "twitter". Unlike most methods here, a failure before the request is sent also reports
     * onFailure, so the callback hears an outcome on every path.
     */
    public static void logOut(SocialSite site, final StatusCallBack statusCallBack) {
        LogoutRequest logoutRequest = new LogoutRequest();
        logoutRequest.provider = site.name().toLowerCase();
        try {
            Ut8StringEntity stringEntity = new Ut8StringEntity(new ObjectMapper().writeValueAsString(logoutRequest));
            //noinspection deprecation
            stringEntity.setContentType(new BasicHeader("Content-Type", TempConstants.getApplicationJson()));
            AsyncHttp.getDefaultClient(false).post(null, AuthUtils.getAuthorizedUrl("http://dev.api.example/1/me/logout"), stringEntity, TempConstants.getApplicationJson(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    if (statusCallBack != null) {
                        statusCallBack.onSuccess();
                    }
                    // The raw body is logged after the callback, so anything the callback does
                    // runs first.
                    PrintLog.v(BaseServerHelper.class.getSimpleName(), bytes);

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    if (statusCallBack != null) {
                        statusCallBack.onFailure();
                    }
                }
            });
        } catch (Exception e) {
            if (statusCallBack != null) {
                statusCallBack.onFailure();
            }
            PrintLog.printIgnoreBuildType(BaseServerHelper.class.getSimpleName(), e);
        }
    }




    /**
     * Adds hooks for the start and end of loading on top of the profile success and failure
     * callbacks.
     */
    public interface ExtendedProfileInfoCallback extends ProfileInfoCallback {
        void onStartLoading();

        void onFinishLoading();
    }

    /**
     * Result contract for profile loads. onSuccess receives the Profile, and onFailure receives
     * the status code, the response text and the error.
     */
    public interface ProfileInfoCallback {
        void onSuccess(Profile profile);

        void onFailure(int code, String response, Throwable throwable);
    }


}
