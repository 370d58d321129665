/*
 * Drives the app under Robolectric to the friend's details and checks where each outside contact
 * leads. openBobsDetails starts the fake server, seeds the viewer and a nearby friend with three
 * handles, and installs only a Skype package before launching. The first test expects the Skype
 * row's dialog to start a chat intent aimed at that package, the Snapchat row's dialog to start a
 * store intent, and the Instagram row to load the friend's profile in an in-app WebView. The
 * second test leaves that WebView by the action bar's left icon and expects the details back with
 * the drawer hidden.
 */
package com.peldetra.friendthem;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;

import com.peldetra.friendthem.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import static com.peldetra.friendthem.AppDriver.account;
import static com.peldetra.friendthem.AppDriver.appUser;
import static com.peldetra.friendthem.AppDriver.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Skype and Snapchat through their apps or the store; Instagram in a web view, and back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ContactOutsideTest {

    /** Ann, signed in, on the details of Bob (Skype, Snapchat and Instagram handles). */
    private MainActivity openBobsDetails() {
        AppDriver.startServer();
        AppDriver.seed("reset", new HashMap<String, Object>());
        // camera_handle carries the Instagram name, as the later assertion on
        // instagram.com/bobgram/ shows.
        Map<String, String> handles = new HashMap<>();
        handles.put("skype_handle", "bob.skype");
        handles.put("snapchat_handle", "bobsnap");
        handles.put("camera_handle", "bobgram");
        // The viewer has only a Twitter account; the returned map supplies the access token used
        // at launch.
        Map<String, Object> me = appUser(map("first_name", "Ann"), account("twitter", "Ann Test"));
        // The friend's latitude and longitude are the same point later passed to
        // openFirstNearbyUser, so this user is the one opened.
        appUser(map("first_name", "Bob", "last_name", "Test", "email", "bob@example.com", "latitude", 52.5,
                "longitude", 13.4, "handles", handles), account("twitter", "Bob Test"));
        // Only Skype is registered with the shadow package manager, so its intent targets the
        // package while Snapchat falls back to the store link.
        PackageInfo skype = new PackageInfo();
        skype.packageName = "com.skype.raider";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(skype);

        MainActivity main = AppDriver.launchSignedIn((String) me.get("access_token"));
        AppDriver.openFirstNearbyUser(main, 52.5, 13.4);
        return main;
    }

    @Test
    public void skypeAndSnapchatOpenTheirAppsOrStoreAndInstagramItsPage() {
        MainActivity main = openBobsDetails();
        // Row 7 is expected to be Skype; the tap only shows a confirmation dialog, and the intent
        // starts on its OK button.
        AppDriver.networkRow(main, 7).performClick();
        assertTrue(AppDriver.screenText(main).contains("Do you have a Skype account?"));
        AppDriver.latestDialog().findViewById(R.id.btnOk).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so the next call sees
        // only the Snapchat intent.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The data URI is built from the skype_handle value, bob.skype.
        assertEquals("skype:bob.skype?chat", chat.getDataString());
        assertEquals("com.skype.raider", chat.getComponent().getPackageName());

        // Row 6 is expected to be Snapchat.
        AppDriver.networkRow(main, 6).performClick();
        AppDriver.latestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals("market://details?id=com.snapchat.android",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Instagram opens once the details' tutorial is skipped.
        main.findViewById(R.id.tutorialSkipButton).performClick();
        // Row 3 is expected to be Instagram; the web view is looked up only after
        // AppDriver.pass(300).
        AppDriver.networkRow(main, 3).performClick();
        AppDriver.pass(300);
        WebView page = (WebView) main.findViewById(R.id.web_view);
        // The shadow WebView records the URL given to loadUrl; the path is the camera_handle
        // value.
        assertEquals("https://www.instagram.com/bobgram/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void barBackFromTheWebProfileShowsTheDetailsWithTheDrawerClosed() {
        // Takes the same route to the Instagram page as the first test.
        MainActivity main = openBobsDetails();
        main.findViewById(R.id.tutorialSkipButton).performClick();
        AppDriver.networkRow(main, 3).performClick();
        AppDriver.pass(300);

        main.findViewById(R.id.action_bar_left_icon).performClick();
        AppDriver.pass(300);
        // A null web_view shows the page left the view hierarchy, and the recycler's presence
        // shows the details came back.
        assertNull(main.findViewById(R.id.web_view));
        assertNotNull(main.findViewById(R.id.socialNetworksRecycler));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.mDrawerLayout);
        drawer.computeScroll(); // the drawer's slide moves when it is drawn
        // isDrawerVisible is false only when the drawer list is fully closed.
        assertFalse(drawer.isDrawerVisible(main.findViewById(R.id.mDrawerList)));
    }
}
