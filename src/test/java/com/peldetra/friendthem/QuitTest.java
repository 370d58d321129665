package com.peldetra.friendthem;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;

import com.peldetra.friendthem.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: back on the start screen asks before quitting; No stays, Yes finishes. */
@RunWith(RobolectricTestRunner.class)
public class QuitTest {

    @Test
    public void backAsksNoStaysYesFinishes() {
        Map<String, Object> user = AppDriver.appUserOn("facebook");
        MainActivity main = AppDriver.launchSignedIn((String) user.get("access_token"));

        // The start screen settles once the device has a location fix: Nearby's loading dialog,
        // which would take the back key, closes.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.latestDialog() == null;
            }
        });
        main.onBackPressed();
        AppDriver.pass(100);
        assertTrue(AppDriver.screenText(main).contains(main.getString(R.string.really_want_to_quit)));
        ((AlertDialog) AppDriver.latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.pass(100);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        AppDriver.pass(100);
        ((AlertDialog) AppDriver.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.pass(100);
        assertTrue(main.isFinishing());
    }
}
