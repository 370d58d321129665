package com.peldetra.friendthem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.activity.TermsActivity;
import com.peldetra.friendthem.activity.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: more (drawer row 7): feedback mail, rating in the store, terms, the intro video. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @Test
    public void moreOpensMailStoreTermsAndVideo() {
        Map<String, Object> user = AppDriver.appUserOn("facebook");
        MainActivity main = AppDriver.launchSignedIn((String) user.get("access_token"));
        AppDriver.openDrawerRow(main, 7);

        main.findViewById(R.id.feedbackTextView).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{main.getString(R.string.feedback_mail)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        main.findViewById(R.id.rateTextView).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse(main.getString(R.string.rate_app)), rate.getData());

        main.findViewById(R.id.termsTextView).performClick();
        Activity terms = AppDriver.follow(main);
        assertTrue(terms instanceof TermsActivity);
        String text = ((TextView) terms.findViewById(R.id.term_content)).getText().toString();
        assertTrue(text.startsWith("IMPORTANT NOTICE TO USER"));

        main.findViewById(R.id.seeHowItWorksTextView).performClick();
        Activity video = AppDriver.follow(main);
        assertTrue(video instanceof VideoActivity);
        assertTrue(AppDriver.screenText(video).contains(video.getString(R.string.loading)));
        ViewGroup screen = (ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        VideoView player = (VideoView) screen.getChildAt(screen.getChildCount() - 1);
        assertEquals("http://video.example/intro.mp4", shadowOf(player).getVideoURIString());
    }
}
