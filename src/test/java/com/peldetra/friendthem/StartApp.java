package com.peldetra.friendthem;

import android.app.Activity;
import android.content.Intent;

import com.peldetra.friendthem.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): creates BaseApplication, starts SplashActivity with location on, lets the
 * splash time pass, follows each activity that is started and prints each screen reached with its
 * visible text. Not part of the test run: `mvn -B -ntp test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppDriver.startServer();
        AppDriver.setLocationOn(true);
        Activity screen = AppDriver.start(SplashActivity.class, new Intent());
        while (screen != null) {
            System.out.println("== " + screen.getClass().getSimpleName() + ": "
                    + AppDriver.screenText(screen));
            final Activity current = screen;
            AppDriver.pass(SplashActivity.SPLASH_PAGE_DELAY);
            AppDriver.waitFor(new AppDriver.Condition() {
                @Override
                public boolean holds() {
                    return current.isFinishing()
                            || org.robolectric.Shadows.shadowOf(current).peekNextStartedActivity() != null;
                }
            });
            screen = AppDriver.follow(current);
        }
    }
}
