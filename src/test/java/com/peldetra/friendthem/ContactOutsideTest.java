package com.peldetra.friendthem;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.peldetra.friendthem.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import static com.peldetra.friendthem.FriendDetailsTest.account;
import static com.peldetra.friendthem.FriendDetailsTest.appUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: Skype and Snapchat through their apps or the store; Instagram in a web view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ContactOutsideTest {

    @Test
    public void skypeAndSnapchatOpenTheirAppsOrStoreAndInstagramItsPage() {
        AppDriver.startServer();
        AppDriver.seed("reset", new HashMap<String, Object>());
        Map<String, String> handles = new HashMap<>();
        handles.put("skype_handle", "bob.skype");
        handles.put("snapchat_handle", "bobsnap");
        handles.put("camera_handle", "bobgram");
        Map<String, Object> me = appUser("Ann", new HashMap<String, String>(), account("twitter", "Ann Test"));
        appUser("Bob", handles, account("twitter", "Bob Test"));
        PackageInfo skype = new PackageInfo();
        skype.packageName = "com.skype.raider";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(skype);

        final MainActivity main = AppDriver.launchSignedIn((String) me.get("access_token"));
        AppDriver.openFirstNearbyUser(main, 52.5, 13.4);

        AppDriver.networkRow(main, 7).performClick();
        assertTrue(AppDriver.screenText(main).contains("Do you have a Skype account?"));
        AppDriver.latestDialog().findViewById(R.id.btnOk).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("skype:bob.skype?chat", chat.getDataString());
        assertEquals("com.skype.raider", chat.getComponent().getPackageName());

        AppDriver.networkRow(main, 6).performClick();
        AppDriver.latestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals("market://details?id=com.snapchat.android",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Instagram opens once the details' tutorial is skipped.
        main.findViewById(R.id.tutorialSkipButton).performClick();
        AppDriver.networkRow(main, 3).performClick();
        AppDriver.pass(300);
        WebView page = (WebView) main.findViewById(R.id.web_view);
        assertEquals("https://www.instagram.com/bobgram/", shadowOf(page).getLastLoadedUrl());
    }
}
