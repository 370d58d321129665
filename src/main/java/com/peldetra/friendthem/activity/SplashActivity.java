/*
 * Shows the title screen. On each start it waits for two things before moving to SignInActivity: a
 * SPLASH_PAGE_DELAY timer and the profile request that syncs saved social tokens with the server.
 * Each completion sets its flag and calls navigateToSignIn, which moves on only when both flags
 * are set, so whichever finishes second triggers the move. The timer and the request callbacks
 * capture startCount, so results from an earlier start are ignored. The profile response stores
 * changed tokens, clears empty ones and collects connected providers into authExist, which is
 * handed to SignInActivity. If no location provider is enabled, only a dialog appears, and it ends
 * the activity.
 */
package com.peldetra.friendthem.activity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.manager.SocialConnectivityManager;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.rest.entities.ProfileResponse;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.widget.CustomCharacterSpan;
import com.loopj.android.http.AsyncHttpResponseHandler;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;

public final class SplashActivity extends FragmentActivity {

    /**
     * Extra key for the list of connected providers. SignInActivity only checks whether the key is
     * present.
     */
    public static final String SERVER_SOCIAL_LOGINS = "serv_soc_log";

    /**
     * Minimum time in milliseconds the splash stays up before it can navigate.
     */
    public static final int SPLASH_PAGE_DELAY = 3000;

    private boolean isHandlerFinished;	// - handler is finished
    private boolean isActionFinished;	// - profile request is finished

    /**
     * Providers found connected in the latest profile response. It is cleared on every onStart so
     * entries from an earlier start are not kept.
     */
    private ArrayList<String> authExist = new ArrayList<>();

    private int startCount;	// - bumped on every onStart, older timers and responses are ignored

    protected LocationManager locationManager;

    @Override
    protected
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.signin_main_layout);

        // fonts
        TextView titleTextView = (TextView) findViewById(R.id.textView);
        titleTextView.setTypeface(BaseApplication.fontRegular);

        TextView bottomTitle = (TextView) findViewById(R.id.textView2);
        bottomTitle.setText(getString(R.string.tap_here_to_sign_in));
        bottomTitle.setTypeface(BaseApplication.fontRegular);
        // Same layout as the sign-in screen, but the "tap here" prompt is hidden here.
        bottomTitle.setVisibility(View.GONE);

        // style the last letter of the title
        SpannableString title = new SpannableString(getResources().getString(R.string.app_title));

        title.setSpan(new CustomCharacterSpan(), title.length() - 1, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setSpan(new TextAppearanceSpan(this, R.style.CustomTitleLetters), title.length()-1,
                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleTextView.setText(title, TextView.BufferType.SPANNABLE);

        // Must be set here because onStart reads it to check the location providers.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        //-- reset the flags
        authExist.clear();
        isHandlerFinished = false;
        isActionFinished = false;
        startCount++;

        // Either GPS or network location is enough. With both off, neither the request nor the
        // timer starts, so this start never navigates.
        boolean isGpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!(isGpsOn || isNetworkOn)) {

            AlertDialogBuilder.showDialogWithButton(SplashActivity.this,
                    getString(R.string.location_off_title),
                    getString(R.string.location_off_message),
                    getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
        } else {

            // Runs before the timer is scheduled. Without a token it finishes at once, but
            // navigateToSignIn still waits for the timer flag.
            getAccessInfo();

            // A later onStart increments startCount, so this timer then returns without setting
            // its flag or navigating.
            final int timerStart = startCount;
            new Handler().postDelayed(new Runnable() {

                @Override
                public
                void run() {
                    // splash delay elapsed
                    if (timerStart != startCount) {
                        return;
                    }
                    isHandlerFinished = true;
                    navigateToSignIn();
                }
            }, SPLASH_PAGE_DELAY);
        }
    }

    private
    void navigateToSignIn() {
        // The isFinishing check stops a second start of SignInActivity once this activity has
        // already finished.
        if ((isActionFinished && isHandlerFinished) && !isFinishing()) {
            Intent intent = new Intent(this, SignInActivity.class);
            // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11. Older versions get NEW_TASK alone
            // and rely on finish to remove the splash.
            if (Build.VERSION.SDK_INT >= 11) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The extra is added only when at least one provider is connected.
            if (authExist.size() > 0) {
                intent.putStringArrayListExtra(SERVER_SOCIAL_LOGINS, authExist);
            }
            startActivity(intent);
            this.finish();
        }
    }

    /**
     * Clears the stored tokens for the five provider names on a new thread and returns at once, so
     * they may not be cleared yet when the caller continues.
     */
    public static void clearPotentialsSocials() {
        new Thread(new Runnable() {
                       @Override
                       public void run() {
                           SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, "facebook");
                           SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, "twitter");
                           SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, "instagram");
                           SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, "linkedin");
                           SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, "tumblr");
                       }
                   }
        ).start();
    }

    private
    void getAccessInfo() {
        // Without an access_token parameter in the authorized URL, no request is made. Saved
        // social tokens are cleared and the action counts as finished right away.
        String urlString = AuthUtils.getAuthorizedUrl("https://dev.service.example/1/me");
        if (!urlString.contains("access_token")) {

            clearPotentialsSocials();

            isActionFinished = true;
            navigateToSignIn();
        } else {
            // Same staleness check as the timer: responses that arrive after another onStart are
            // dropped.
            final int requestStart = startCount;
            AsyncHttp.getDefaultClient(false).get(urlString, null, new AsyncHttpResponseHandler() {
                // When the response is returned, this method is called:
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                    if (requestStart != startCount) {
                        return;
                    }
                    //-- getting user profile with authentications
                    try {
                        // The body is decoded with the default charset and mapped by Jackson. A
                        // parse failure throws IOException, which is handled below.
                        ProfileResponse response = new ObjectMapper().readValue(new String(data), ProfileResponse.class);
                        //-- in case of success, get social session datas and store them
                        for (AuthenticationTable auth : response.profile.authentications) {
                            if (!TextUtils.isEmpty(auth.authToken)) {
                                // Stored data is replaced when it is invalid or its token differs
                                // from the server's. A valid, identical token is left untouched.
                                boolean mustRecreate = false;
                                SocialTokenData socialTokenDataTemp = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, auth.provider);
                                if (!socialTokenDataTemp.isSessionDataValid()) {
                                    mustRecreate = true;
                                } else if (!socialTokenDataTemp.getAuthToken().equals(auth.authToken)) {
                                    mustRecreate = true;
                                }
                                if (mustRecreate) {
                                    SocialTokenData socialTokenData = new SocialTokenData();
                                    socialTokenData.setAuthSecret(auth.getAuthSecret());
                                    socialTokenData.setAuthToken(auth.getAuthToken());
                                    socialTokenData.setExpireAt(auth.getAuthTokenExpiresAt());
                                    socialTokenData.setPermissionsDeclined(auth.getDeclinedPermissions());
                                    socialTokenData.setPermissions(auth.getGrantedPermissions());
                                    try {
                                        // uid must parse as a long. If it does not, the error is
                                        // logged, userId stays unset, and the rest of the data is
                                        // still saved.
                                        socialTokenData.setUserId(Long.valueOf(auth.uid));
                                    } catch (Exception e) {
                                        PrintLog.printIgnoreBuildType(SplashActivity.class.getSimpleName(), e.getMessage());
                                    }
                                    SharedPreferencesHelper.setSocialToken(SplashActivity.this, auth.provider, socialTokenData);
                                    SocialConnectivityManager.updateSocialConnect(socialTokenData, auth.provider);
                                }
                            } else {
                                // A provider with an empty token on the server loses its locally
                                // saved token.
                                SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, auth.provider);
                            }
                            // A provider goes into authExist only if the connectivity manager
                            // reports it connected after the update above. Provider names not
                            // listed here are ignored.
                            switch (auth.provider) {
                                case "facebook":
                                    if (SocialConnectivityManager.isConnectedToFacebook()) {
                                        authExist.add(auth.provider);
                                    }
                                    break;
                                case "twitter":
                                    if (SocialConnectivityManager.isConnectedToTwitter()) {
                                        authExist.add(auth.provider);
                                    }
                                    break;
                                case "instagram":
                                    if (SocialConnectivityManager.isConnectedToInstagram()) {
                                        authExist.add(auth.provider);
                                    }
                                    break;
                                case "linkedin":
                                    if (SocialConnectivityManager.isConnectedToLinkedIn()) {
                                        authExist.add(auth.provider);
                                    }
                                    break;
                                case "tumblr":
                                    if (SocialConnectivityManager.isConnectedToTumblr()) {
                                        authExist.add(auth.provider);
                                    }
                                    break;
                            }
                        }
                        isActionFinished = true;
                        navigateToSignIn();
                    } catch (IOException e) {
                        // On a parse error the same retry/skip dialog as a failed request is
                        // shown.
                        PrintLog.printIgnoreBuildType(SplashActivity.class.getSimpleName(), e.getMessage());
                        // Sends a parse error through the failure path, passing along the success
                        // status code.
                        onFailure(statusCode, headers, data, e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    if (requestStart != startCount) {
                        return;
                    }
                    // Retry calls getAccessInfo again, which captures the current startCount once
                    // more. Skip clears the access token and the social tokens and counts the
                    // action as done.
                    if (!SplashActivity.this.isFinishing()) {
                        AlertDialogBuilder.showNotCompletedRequestDialog(SplashActivity.this, new View.OnClickListener() {
                            @Override
                            public
                            void onClick(View v) {
                                getAccessInfo();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public
                            void onClick(View v) {
                                SharedPreferencesHelper.clearAccessToken(SplashActivity.this);
                                clearPotentialsSocials();
                                // Set here so the skip button can navigate once the delay has
                                // also passed.
                                isActionFinished = true;
                                navigateToSignIn();
                            }
                        });
                    }
                    PrintLog.e(SplashActivity.class.getSimpleName(), e.getMessage());
                }
            });
        }
    }
}
