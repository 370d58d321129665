package com.peldetra.friendthem;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.google.analytics.tracking.android.EasyTracker;
import com.peldetra.friendthem.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: tell a friend (drawer row 5) through Facebook, Twitter, SMS, WhatsApp and email. */
@RunWith(RobolectricTestRunner.class)
public class TellFriendTest {

    private static Intent tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachChannelSharesTheAppAndTheTrackerGetsTheEvents() {
        Map<String, Object> user = AppDriver.appUserOn("facebook");
        // The device has the Twitter app, which takes plain-text shares.
        ComponentName twitter = new ComponentName("com.twitter.android",
                "com.twitter.android.PostActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(twitter);
        packages.addIntentFilterForActivity(twitter, filter);

        final MainActivity main = AppDriver.launchSignedIn((String) user.get("access_token"));
        AppDriver.openDrawerRow(main, 5);
        final String message = main.getString(R.string.sending_message);

        main.findViewById(R.id.tell_facebook_view).performClick();
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return main.getString(R.string.thank_you_for_tell).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        Object facebookId = ((Map<String, Object>) user.get("account")).get("id");
        List<Object> links = new ArrayList<>();
        for (Object post : ((Map<String, Object>) AppDriver.get("state").get("posts")).values()) {
            if (facebookId.equals(((Map<String, Object>) post).get("author"))) {
                links.add(((Map<String, Object>) post).get("link"));
            }
        }
        assertEquals(Arrays.<Object>asList(main.getString(R.string.my_app_url)), links);

        Intent tweet = tap(main, R.id.tell_twitter_view);
        assertEquals(twitter, tweet.getComponent());
        assertEquals(main.getString(R.string.twitter_sending_message),
                tweet.getStringExtra(Intent.EXTRA_TEXT));

        Intent sms = tap(main, R.id.tell_sms_view);
        assertEquals(Uri.parse("sms:"), sms.getData());
        assertEquals(message, sms.getStringExtra("sms_body"));

        Intent whatsApp = tap(main, R.id.tell_whastapp_view).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(message, whatsApp.getStringExtra(Intent.EXTRA_TEXT));

        Intent mail = tap(main, R.id.tell_mail_view).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(message, mail.getStringExtra(Intent.EXTRA_TEXT));

        List<String> labels = new ArrayList<>();
        for (Map<String, String> hit : EasyTracker.getInstance(main).getSentHits()) {
            if (main.getString(R.string.tell_friend).equals(hit.get("&ec"))) {
                labels.add(hit.get("&el"));
            }
        }
        assertEquals(Arrays.asList("twitter", "sms", "whatsapp", "mail"), labels);
    }
}
