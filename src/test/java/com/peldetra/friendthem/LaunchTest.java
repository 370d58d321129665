/*
 * Tests for SplashActivity's routes at start. Without a stored token it goes on to SignInActivity.
 * A stored token restores the session of the network it belongs to. With location off it asks
 * first, and a token the server refuses leads to retry and skip dialogs. The server starts before
 * each test; awaitDialog tells a new dialog from one already seen.
 */
package com.peldetra.friendthem;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.peldetra.friendthem.activity.SignInActivity;
import com.peldetra.friendthem.activity.SplashActivity;
import com.peldetra.friendthem.fragment.HelpFragment;
import com.peldetra.friendthem.manager.SocialConnectivityManager;
import com.peldetra.friendthem.util.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch, from SplashActivity: the session a stored token restores, or the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @Test
    public void withoutStoredTokenTheSplashGoesOnToSignIn() {
        // With no token saved, the launch ends on SignInActivity, titled with app_title.
        Activity next = AppDriver.launch();
        assertTrue(next instanceof SignInActivity);
        String title = ((TextView) next.findViewById(R.id.textView)).getText().toString();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_title), title);

        // Help adds a HelpFragment under its class name as tag.
        next.findViewById(R.id.help_button).performClick();
        AppDriver.pass(0);
        assertTrue(((SignInActivity) next).getSupportFragmentManager()
                .findFragmentByTag(HelpFragment.class.getName()) instanceof HelpFragment);
    }

    @Test
    public void storedTokenWithConnectedNetworkRestoresItsSession() {
        Map<String, Object> user = AppDriver.appUser(AppDriver.map("first_name", "Ann"),
                AppDriver.seed("users", AppDriver.map("network", "facebook")));
        // The token belongs to a Facebook-backed user, so after the launch the app counts itself
        // connected to Facebook.
        AppDriver.launchSignedIn((String) user.get("access_token"));
        assertTrue(SocialConnectivityManager.isConnectedToFacebook());
    }

    @Test
    public void withLocationOffTheSplashShowsTheLocationDialog() {
        AppDriver.setLocationOn(false);
        SplashActivity splash = AppDriver.start(SplashActivity.class, new Intent());
        Dialog dialog = AppDriver.latestDialog();
        assertNotNull(dialog);
        assertTrue(AppDriver.screenText(splash).contains(
                splash.getString(R.string.location_off_message)));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.pass(0);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedTokenTheServerRefusesGivesRetryThenSkipToSignIn() {
        AppDriver.setLocationOn(true);
        // The server knows no user for this token, so the session check fails.
        SharedPreferencesHelper.saveAccessToken(RuntimeEnvironment.getApplication(), "unknown-token");
        SplashActivity splash = AppDriver.start(SplashActivity.class, new Intent());
        final AlertDialog failed = awaitDialog(null);
        assertTrue(AppDriver.screenText(splash).contains(splash.getString(R.string.retry)));
        // The splash time passes while the dialog waits for the user's answer.
        AppDriver.pass(SplashActivity.SPLASH_PAGE_DELAY);
        // No activity starts while the retry dialog is up, even after a full splash delay.
        assertNull(shadowOf(splash).getNextStartedActivity());

        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retrying fails again and shows a second dialog, which awaitDialog tells apart from the
        // first.
        AlertDialog failedAgain = awaitDialog(failed);
        failedAgain.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.pass(0);
        // Skipping removes the stored token, and after the delay the splash goes on to sign-in.
        assertNull(SharedPreferencesHelper.getAccessToken(RuntimeEnvironment.getApplication()));
        AppDriver.pass(SplashActivity.SPLASH_PAGE_DELAY);
        assertTrue(AppDriver.follow(splash) instanceof SignInActivity);
    }

    /** Waits for a dialog other than the given one to show. */
    private static AlertDialog awaitDialog(final Dialog other) {
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // With other null, any dialog on screen ends the wait.
                return AppDriver.latestDialog() != null && AppDriver.latestDialog() != other;
            }
        });
        assertNotNull(AppDriver.latestDialog());
        assertNotSame(other, AppDriver.latestDialog());
        return (AlertDialog) AppDriver.latestDialog();
    }
}
