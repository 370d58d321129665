/*
 * Checks the email row of a friend's details end to end against the fake server. The viewer asks
 * the friend for an email address, and the server's sharing state must then record the request.
 * The friend then accepts the request through the API using its own token. The viewer closes the
 * confirmation, leaves the details and opens the friend again. The address that was shared must
 * now show on the screen.
 */
package com.peldetra.friendthem;

import android.widget.TextView;

import com.peldetra.friendthem.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.peldetra.friendthem.AppDriver.account;
import static com.peldetra.friendthem.AppDriver.appUser;
import static com.peldetra.friendthem.AppDriver.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Asking a friend for the email address; shown once the friend shared it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class EmailAndPhoneTest {

    @Test
    @SuppressWarnings("unchecked")
    public void askSendsTheRequestAndTheSharedEmailShows() {
        AppDriver.startServer();
        AppDriver.seed("reset", new HashMap<String, Object>());
        Map<String, Object> me = appUser(map("first_name", "Ann"), account("twitter", "Ann Test"));
        // The friend's email_handle differs from the account email, so the final assertions show
        // the shared handle rather than the profile email.
        Map<String, Object> bob = appUser(map("first_name", "Bob", "last_name", "Test", "email", "bob@example.com",
                "latitude", 52.5, "longitude", 13.4, "handles", map("email_handle", "bob@mail.example")),
                account("twitter", "Bob Test"));
        MainActivity main = AppDriver.launchSignedIn((String) me.get("access_token"));
        AppDriver.openFirstNearbyUser(main, 52.5, 13.4);

        // Row 8 is expected to be the email row; it opens an ask prompt whose button_screen3 sends
        // the request.
        AppDriver.networkRow(main, 8).performClick();
        AppDriver.pass(300);
        assertTrue(AppDriver.screenText(main).contains("Ask Bob for an email address"));
        main.findViewById(R.id.button_screen3).performClick();
        AppDriver.waitForText(main, "[dialog] Your request has been sent to Bob.");
        Map<String, Object> sharing = (Map<String, Object>) AppDriver.get("state").get("sharing");
        // The sharing key is the friend's id, then the viewer's id, then the kind, joined by
        // vertical bars; the value before any answer is requested.
        assertEquals("requested", sharing.get(bob.get("id") + "|" + me.get("id") + "|email"));

        // Bob shares it; Ann comes back from the request and from the details, and opens Bob again.
        String bobToken = (String) bob.get("access_token");
        // The friend's first notification is taken as the email request, since the reset left no
        // other notifications for it.
        Map<String, Object> request = ((List<Map<String, Object>>) AppDriver.api("GET", "/2/notifications/",
                bobToken, null).get("notifications")).get(0);
        Map<String, Object> answer = new HashMap<>();
        answer.put("notification_id", request.get("notification_id"));
        // Acceptance is sent as the string true, not a boolean.
        answer.put("is_accepted", "true");
        AppDriver.api("PUT", "/2/notifications/", bobToken, Collections.singletonMap("notification", answer));
        // Closes the confirmation dialog that is still showing from the request.
        AppDriver.latestDialog().findViewById(R.id.button).performClick();
        AppDriver.pass(300);
        main.findViewById(R.id.action_bar_left_icon).performClick();
        AppDriver.pass(300);
        // Reopening the details loads the friend again, now with the shared address.
        AppDriver.openFirstNearbyUser(main, 52.5, 13.4);
        AppDriver.networkRow(main, 8).performClick();
        AppDriver.pass(300);
        // The address appears both in the email field and in the screen's text.
        assertEquals("bob@mail.example", ((TextView) main.findViewById(R.id.email)).getText().toString());
        assertTrue(AppDriver.screenText(main).contains("bob@mail.example"));
    }
}
