/*
 * Hosts sign-in. It shows the app title with a styled last letter, puts the sign-in fragment in
 * the inner container and checks Google Play services. When the splash screen launched it with the
 * SERVER_SOCIAL_LOGINS extra, it goes straight on to MainActivity. Fragments call switchFragments
 * to slide in the accounts screen over the outer container or the help screen in the inner one,
 * both on the back stack. authorizeToTwitter starts a Twitter login and sets isFromTwitter, so the
 * next onActivityResult is forwarded to the auth client once. A successful login is posted on the
 * application bus as an AuthEvent.
 */
package com.peldetra.friendthem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.event.AuthEvent;
import com.peldetra.friendthem.fragment.AccountsFragment;
import com.peldetra.friendthem.fragment.HelpFragment;
import com.peldetra.friendthem.fragment.SigninFragment;
import com.peldetra.friendthem.interfaces.TwitterCallBack;
import com.peldetra.friendthem.manager.TwitterManager;
import com.peldetra.friendthem.widget.CustomCharacterSpan;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

public final class SignInActivity extends BaseActivity {

    /**
     * Created on the first authorizeToTwitter call and reused afterwards, so onActivityResult
     * reaches the client that started the login.
     */
    private TwitterAuthClient twitterAuthClient;
    /**
     * Set by authorizeToTwitter and cleared at the next onActivityResult. Only one result is
     * forwarded per login attempt, and results that arrive before any login are not forwarded at
     * all.
     */
    private boolean           isFromTwitter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_main_layout);

        // fonts
        TextView titleTextView = (TextView) findViewById(R.id.textView);
        titleTextView.setTypeface(BaseApplication.fontRegular);

        TextView bottomTitle = (TextView) findViewById(R.id.textView2);
        bottomTitle.setText(getString(R.string.tap_here_to_sign_in));
        bottomTitle.setTypeface(BaseApplication.fontRegular);

        // style the last letter of the title
        SpannableString title = new SpannableString(getResources().getString(R.string.app_title));

        // Both spans cover only the final character, from length-1 to length. The exclusive flags
        // stop them from widening when text is inserted at either edge.
        title.setSpan(new CustomCharacterSpan(), title.length() - 1,
                title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        title.setSpan(new TextAppearanceSpan(this, R.style.CustomTitleLetters),
                title.length() - 1, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleTextView.setText(title, TextView.BufferType.SPANNABLE);

        // The fragment is tagged with its class name so it can be found by that name later.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container_inner,
                        SigninFragment.newInstance(), SigninFragment.class.getName())
                .commit();

        // Google Play service availability
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getApplicationContext());

        // When Play services are missing or unusable and the user can fix it, the platform error
        // dialog opens with request code 9001. Otherwise the problem is only logged, and sign-in
        // goes on either way.
        if (resultCode != ConnectionResult.SUCCESS) {

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        resultCode,
                        this,
                        9001);
                dialog.show();

            } else {
                Log.e(getClass().getName(),
                        "Google play services is not working on this device");
            }
        } else {
            Log.v(getClass().getName(), "Google play service is available");
        }

        // The splash screen adds this extra only when authExist is not empty, so its presence
        // alone is enough to skip sign-in. Without it, the bar is hidden for the sign-in screen.
        if (getIntent().hasExtra(SplashActivity.SERVER_SOCIAL_LOGINS)) {
            navigateToNearByScreen();
        } else {
            setBarVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Shows the inner container again after back pops the accounts screen, which hid it. This
        // runs on every back press, even when nothing was hidden.
        findViewById(R.id.fragment_container_inner).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isFromTwitter) {
            isFromTwitter = false;
            if (twitterAuthClient != null) {
                twitterAuthClient.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void navigateToNearByScreen() {
        Intent intent = new Intent(BaseApplication.instance, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // The sign-in screen finishes right after starting MainActivity, so back does not return
        // to it.
        this.finish();
    }

    /**
     * Compares fragmentname to the two fragment class names without regard to case; any other name
     * does nothing. Accounts hides the inner container and replaces the outer one. Help hides the
     * bar and replaces the inner container.
     */
    public void switchFragments(String fragmentname) {
        if (fragmentname.equalsIgnoreCase(AccountsFragment.class.getName())) {
            findViewById(R.id.fragment_container_inner).setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right,
                            R.anim.slide_out_left, android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right)
                    .replace(R.id.fragment_container_outer,
                            AccountsFragment.newInstance(),
                            AccountsFragment.class.getName()).addToBackStack(null)
                    .commit();
        } else if (fragmentname.equalsIgnoreCase(HelpFragment.class.getName())) {
            setBarVisibility(View.GONE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right, R.anim.slide_in_right,
                            R.anim.slide_out_left)
                    .replace(R.id.fragment_container_inner,
                            HelpFragment.newInstance(),
                            HelpFragment.class.getName()).addToBackStack(null)
                    .commit();
        }
    }

    public void authorizeToTwitter() {
        // Set before authorizing so the login screen's result is passed on in onActivityResult.
        isFromTwitter = true;
        if (twitterAuthClient == null) {
            twitterAuthClient = new TwitterAuthClient();
        }
        TwitterManager.authorizeUser(twitterAuthClient, this,
                new TwitterCallBack<Result<TwitterSession>, TwitterException>() {
                    @Override
                    public void onSuccess(Result<TwitterSession> result) {
                        // Only success is broadcast; a failure is logged and nothing is posted.
                        BaseApplication.bus.post(new AuthEvent(SocialSite.Twitter,
                                true));
                    }

                    @Override
                    public void onFailure(TwitterException e) {
                        Log.e(SignInActivity.class.getSimpleName(), "onFailure",
                                e);
                    }
                });
    }

}
