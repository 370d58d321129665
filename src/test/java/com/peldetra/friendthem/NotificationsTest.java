/*
 * Drives the notifications screen against the stub server. Two users each send Ann a sharing
 * request through the API. Ann signs in and opens the notifications drawer row, then one request
 * is accepted and the other declined by button taps. The server's sharing state is checked per
 * owner, sender and field, and taps on the two rows show that only the sender with an email opens
 * a details fragment. The helpers ask and row are also used by PushTest, and every check finds its
 * row again by sender name rather than holding a view.
 */
package com.peldetra.friendthem;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.adapter.DrawerAdapter;
import com.peldetra.friendthem.fragment.FriendDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.peldetra.friendthem.AppDriver.appUser;
import static com.peldetra.friendthem.AppDriver.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Notifications from drawer row 6; accept, decline and a tap on a row. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Posts a request from `from` to `to` asking for one field, signed with the sender's access
     * token; the body nests user_id and a one-element asks_for list under "request". The server's
     * answer is not read.
     */
    static void ask(Map<String, Object> from, Map<String, Object> to, String what) {
        Map<String, Object> request = new HashMap<>();
        request.put("user_id", to.get("id"));
        request.put("asks_for", Arrays.asList(what));
        AppDriver.api("POST", "/2/notifications/", (String) from.get("access_token"),
                Collections.singletonMap("request", request));
    }

    /** The notification row that shows the given sender's name; null while none does. */
    static View row(MainActivity main, String sender) {
        // The list is null until the notifications screen is inflated; the loop condition then
        // yields no rows and null is returned, which lets waitFor poll this from the start.
        RecyclerView list = (RecyclerView) main.findViewById(R.id.notificationsRecyclerView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only attached children are searched, and a row matches when its name begins with the
            // sender, so the first child whose name starts with the given text wins.
            if (((TextView) row.findViewById(R.id.text_user_name)).getText().toString().startsWith(sender)) {
                return row;
            }
        }
        return null;
    }

    private static String info(MainActivity main, String sender) {
        // Throws NullPointerException if no row for the sender is shown, so callers wait for the
        // row first.
        return ((TextView) row(main, sender).findViewById(R.id.text_user_info)).getText().toString();
    }

    /** The row shows the done mark and no longer the accept and decline buttons. */
    private static boolean done(MainActivity main, String sender) {
        View row = row(main, sender);
        // Both checks are needed: a row counts as done only when the done mark shows and the
        // accept and decline layout is hidden.
        return row.findViewById(R.id.done).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.ask_layout).getVisibility() != View.VISIBLE;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void requestsAreAcceptedOrDeclinedAndATapOpensTheSender() {
        AppDriver.startServer();
        Map<String, Object> ann = appUser(map("first_name", "Ann"),
                AppDriver.seed("users", map("network", "facebook")));
        // A tap opens Bob's details: the app opens a sender's details only with an email.
        Map<String, Object> bob = appUser(map("first_name", "Bob", "email", "bob@example.com"),
                AppDriver.seed("users", map("network", "facebook")));
        Map<String, Object> cid = appUser(map("first_name", "Cid"),
                AppDriver.seed("users", map("network", "twitter")));
        // Both requests are posted before Ann launches, so the list's first load already holds
        // them.
        ask(bob, ann, "email");
        ask(cid, ann, "phone");
        final MainActivity main = AppDriver.launchSignedIn((String) ann.get("access_token"));

        AppDriver.openDrawerRow(main, DrawerAdapter.DRAWER_NOTIFICATIONS);
        // The list fills from a network answer, so this polls until both rows are bound.
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return row(main, "Bob") != null && row(main, "Cid") != null;
            }
        });
        // The info text joins the sender's name and the asked field: Bob asking for "email" gives
        // "Bob asks for your email".
        assertEquals("Bob asks for your email", info(main, "Bob"));
        assertEquals(View.VISIBLE, row(main, "Bob").findViewById(R.id.ask_layout).getVisibility());

        // Bob is accepted and Cid declined before any wait, so the two answers may arrive in
        // either order.
        row(main, "Bob").findViewById(R.id.confirm_button).performClick();
        row(main, "Cid").findViewById(R.id.cancel_button).performClick();
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return done(main, "Bob") && done(main, "Cid");
            }
        });
        assertTrue(done(main, "Bob") && done(main, "Cid"));
        // Sharing keys join owner id, sender id and field with "|": Ann asked by Bob for email is
        // Ann's id, "|", Bob's id, then "|email".
        Map<String, Object> sharing = (Map<String, Object>) AppDriver.get("state").get("sharing");
        assertEquals("approved", sharing.get(ann.get("id") + "|" + bob.get("id") + "|email"));
        assertEquals("declined", sharing.get(ann.get("id") + "|" + cid.get("id") + "|phone"));

        // Cid has no email: a tap on his row opens no details.
        row(main, "Cid").performClick();
        // An absence cannot be polled for, so the test waits a fixed second after the tap before
        // asserting that no details fragment appeared.
        final long answered = System.currentTimeMillis() + 1000;
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return System.currentTimeMillis() > answered;
            }
        });
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof FriendDetailsFragment);

        // Bob was created with an email, so this tap must put the details fragment in the content
        // frame.
        row(main, "Bob").performClick();
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                        instanceof FriendDetailsFragment;
            }
        });
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof FriendDetailsFragment);
    }
}
