/*
 * Covers three drawer areas of a signed-in MainActivity: tell a friend, more, and the quit
 * question on back. Before each test a facebook identity is seeded, an app user created with it
 * and the screen launched; after each test a static click position is reset. The helpers tap a
 * drawer row and idle the looper, unwrap the intent offered inside a chooser, and find the alert
 * dialog that is showing.
 */
package com.peldetra.friendthem;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.activity.TermsActivity;
import com.peldetra.friendthem.activity.VideoActivity;
import com.peldetra.friendthem.adapter.DrawerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tell a friend (drawer row 5), more (drawer row 7), quit. */
@RunWith(RobolectricTestRunner.class)
public class TellMoreQuitTest {

    /**
     * The seeded facebook identity; its token selects the stub Graph feed read in the share test.
     */
    private Map<String, Object> facebook;
    private MainActivity main;

    @Before
    public void setUp() {
        AppDriver.startServer();
        facebook = AppDriver.seed("users", AppDriver.map("network", "facebook"));
        Map<String, Object> user = AppDriver.appUser(AppDriver.map("first_name", "Tess"), facebook);
        main = AppDriver.launchSignedIn((String) user.get("access_token"));
    }

    @After
    public void tearDown() {
        // A static field outlives the test in the same JVM, so it is put back to -1 for the next
        // test.
        MainActivity.ITEM_CLICKED_POSITION = -1;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tellAFriendSharesOnFacebookAndStartsEachMessagingApp() throws Exception {
        // A Twitter app on the device (an intent filter: addResolveInfoForIntent needs a newer Guava).
        ComponentName composer = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity");
        // ACTION_SEND with text/plain in the default category, attached to the composer so an
        // implicit text share resolves to it.
        IntentFilter sendsText = new IntentFilter(Intent.ACTION_SEND);
        sendsText.addCategory(Intent.CATEGORY_DEFAULT);
        sendsText.addDataType("text/plain");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(composer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(composer, sendsText);
        openRow(DrawerAdapter.DRAWER_SHARE);
        String text = main.getString(R.string.sending_message);

        // The Facebook share goes through the SDK to the stub Graph API, and the thank-you toast
        // marks it finished.
        main.findViewById(R.id.tell_facebook_view).performClick();
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(main.getString(R.string.thank_you_for_tell), ShadowToast.getTextOfLatestToast());
        // The stub feed for that token lists posts under "data"; index 0 is the post just made.
        Map<String, Object> post = ((List<Map<String, Object>>) AppDriver.get("https://graph.facebook.com/me/feed?access_token="
                + facebook.get("token")).get("data")).get(0);
        // SDK 4.26 sends only the link of a ShareLinkContent (title, description and image are ignored).
        assertEquals(main.getString(R.string.my_app_url), post.get("link"));

        main.findViewById(R.id.tell_twitter_view).performClick();
        // The Twitter share is started directly in the composer's package, with no chooser.
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
        assertEquals(main.getString(R.string.twitter_sending_message), tweet.getStringExtra(Intent.EXTRA_TEXT));
        main.findViewById(R.id.tell_sms_view).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));
        main.findViewById(R.id.tell_whastapp_view).performClick();
        // WhatsApp and mail go through a chooser, so the inner intent is unwrapped before its
        // checks.
        Intent whatsApp = chosen();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(text, whatsApp.getStringExtra(Intent.EXTRA_TEXT));
        main.findViewById(R.id.tell_mail_view).performClick();
        Intent mail = chosen();
        assertEquals(main.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

        // Collects the event labels of hits whose category is the tell-a-friend string; the
        // expected list has no facebook entry and keeps tap order.
        List<String> labels = new ArrayList<>();
        for (Map<String, String> hit : EasyTracker.getInstance(main).getSentHits()) {
            if (main.getString(R.string.tell_friend).equals(hit.get("&ec"))) {
                labels.add(hit.get("&el"));
            }
        }
        assertEquals(Arrays.asList("twitter", "sms", "whatsapp", "mail"), labels);
    }

    @Test
    public void moreStartsFeedbackMailRatingTermsAndTheIntroVideo() {
        openRow(DrawerAdapter.DRAWER_MORE);

        main.findViewById(R.id.feedbackTextView).performClick();
        Intent feedback = chosen();
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertEquals(main.getString(R.string.feedback_mail), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        main.findViewById(R.id.rateTextView).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(main.getString(R.string.rate_app), rate.getDataString());

        main.findViewById(R.id.termsTextView).performClick();
        // Returns the activity that main started, so its views can be checked.
        Activity terms = AppDriver.follow(main);
        assertTrue(terms instanceof TermsActivity);
        assertTrue(((TextView) terms.findViewById(R.id.term_content)).getText().toString()
                .startsWith("IMPORTANT NOTICE TO USER"));
        main.findViewById(R.id.seeHowItWorksTextView).performClick();
        Activity video = AppDriver.follow(main);
        assertTrue(video instanceof VideoActivity);
        // Right after start, the video screen shows the loading text.
        assertTrue(AppDriver.screenText(video).contains(main.getString(R.string.loading)));
    }

    @Test
    public void theScreenAnswersAgainOnReturnFromTerms() {
        openRow(DrawerAdapter.DRAWER_MORE);
        main.findViewById(R.id.termsTextView).performClick();
        // The controller that drives main's lifecycle, used to stop and restart it as a phone
        // does.
        ActivityController<?> controller = AppDriver.controllerOf(main);
        // A phone stops the screen under Terms and starts it again on return.
        controller.pause().stop();
        // Terms is finished after main stops, then main restarts and resumes; pass(0) runs the
        // work queued by that return.
        AppDriver.follow(main).finish();
        controller.restart().resume();
        AppDriver.pass(0);

        // After the return the Rate row must still start the rating intent.
        main.findViewById(R.id.rateTextView).performClick();
        assertEquals(main.getString(R.string.rate_app), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void backOnTheStartScreenAsksAndOnlyYesQuits() {
        main.onBackPressed();
        AppDriver.pass(0);
        assertTrue(AppDriver.screenText(main).contains(main.getString(R.string.really_want_to_quit)));
        AlertDialog quit = quitDialog();
        // The negative button must dismiss the question and leave the activity running.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.pass(0);
        assertFalse(quit.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        AppDriver.pass(0);
        // The first dialog was dismissed, so the list is scanned again for the new one.
        quitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.pass(0);
        assertTrue(main.isFinishing());
    }

    /** The quit question, shown over the start screen (and its loading indicator). */
    private AlertDialog quitDialog() {
        // Dismissed dialogs and non-AlertDialogs are skipped, and the last showing AlertDialog
        // wins; null is returned when none is shown.
        AlertDialog quit = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                quit = (AlertDialog) dialog;
            }
        }
        return quit;
    }

    /** Taps a row of the drawer's list. */
    private void openRow(int row) {
        AppDriver.openDrawerRow(main, row);
        // Idles the looper so the fragment swap and its views exist before the test taps them.
        AppDriver.pass(0);
    }

    /** The intent offered in the chooser that the screen started last. */
    private Intent chosen() {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Checking the action first fails at once if a direct intent was started instead of a
        // chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // EXTRA_INTENT holds the intent the chooser offers.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
