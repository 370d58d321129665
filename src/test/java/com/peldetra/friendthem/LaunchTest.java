package com.peldetra.friendthem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.peldetra.friendthem.activity.SignInActivity;
import com.peldetra.friendthem.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the launch, from SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @Test
    public void withoutStoredTokenTheSplashGoesOnToSignIn() {
        AppDriver.setLocationOn(true);
        final SplashActivity splash = AppDriver.start(SplashActivity.class, new Intent());
        AppDriver.pass(SplashActivity.SPLASH_PAGE_DELAY);
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return splash.isFinishing();
            }
        });
        Activity next = AppDriver.follow(splash);
        assertTrue(next instanceof SignInActivity);
        String title = ((TextView) next.findViewById(R.id.textView)).getText().toString();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_title), title);
    }

    @Test
    public void withLocationOffTheSplashShowsTheLocationDialog() {
        AppDriver.setLocationOn(false);
        SplashActivity splash = AppDriver.start(SplashActivity.class, new Intent());
        Dialog dialog = AppDriver.latestDialog();
        assertNotNull(dialog);
        assertTrue(AppDriver.screenText(splash).contains(
                splash.getString(R.string.location_off_message)));
    }
}
