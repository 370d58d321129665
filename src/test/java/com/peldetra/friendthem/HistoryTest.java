/*
 * Seeds Ann and three friends on three network accounts, then writes each friend into Ann's
 * history with a different status through the API. It opens History from the drawer and checks the
 * grouped counts, and it checks that Bob's Skype handle reaches the local profile table. Last, it
 * adds a fourth entry on the server and checks that the bar's refresh shows it.
 */
package com.peldetra.friendthem;

import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.adapter.DrawerAdapter;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.ProfileTable;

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
import static org.junit.Assert.assertTrue;

/** History from drawer row 4, grouped save-later, approved and pending; the bar refreshes. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** Puts the friend, a user of a network, in the signed-in user's history with the status. */
    private static void history(String token, Map<String, Object> friend, String status) {
        // The request body is {"social": {provider, uid, status}}, filled from the friend's seeded
        // network and id and sent with Ann's token.
        Map<String, Object> social = new HashMap<>();
        social.put("provider", friend.get("network"));
        social.put("uid", friend.get("id"));
        social.put("status", status);
        AppDriver.api("POST", "/1/me/history", token, Collections.singletonMap("social", social));
    }

    /** The Skype handle stored with a history friend's row, null while none is stored. */
    private static String skypeOf(String firstName) {
        // This reads the app's local database rather than the server. It returns null both while
        // Bob has no row and while his row has no Skype name, so the wait below polls until the
        // sync has stored it.
        for (ProfileTable friend : DatabaseManager.getInstance().getHelper().getProfileDAO().getHistoryProfiles()) {
            if (firstName.equals(friend.getFirstName())) {
                return friend.getSkypeName();
            }
        }
        return null;
    }

    @Test
    public void historyGroupsFriendsByStatusAndTheBarRefreshes() {
        AppDriver.startServer();
        String token = (String) appUser(map("first_name", "Ann"),
                AppDriver.seed("users", map("network", "facebook"))).get("access_token");
        Map<String, Object> fbBob = AppDriver.seed("users", map("network", "facebook"));
        Map<String, Object> twCid = AppDriver.seed("users", map("network", "twitter"));
        Map<String, Object> fbDee = AppDriver.seed("users", map("network", "facebook"));
        Map<String, Object> bob = appUser(map("first_name", "Bob"), fbBob);
        appUser(map("first_name", "Cid"), twCid);
        appUser(map("first_name", "Dee"), fbDee);
        Map<String, Object> skype = new HashMap<>();
        skype.put("social_network_name", "skype_handle");
        skype.put("username", "bob.skype");
        // Bob posts his own handle with his token, as one social_network_name/username pair.
        AppDriver.api("POST", "/2/handles/for_user", (String) bob.get("access_token"),
                Collections.singletonMap("handles", Arrays.asList(skype)));
        history(token, fbBob, "SAVE_LATER");
        history(token, twCid, "CONFIRMED");
        history(token, fbDee, "PENDING");
        MainActivity main = AppDriver.launchSignedIn(token);

        AppDriver.openDrawerRow(main, DrawerAdapter.DRAWER_HISTORY);
        AppDriver.waitForText(main, "Dee");
        String text = AppDriver.screenText(main);
        // The headers count their entries: one friend per status gives "1 Saved friend", "1
        // Friend" and "1 Pending invite".
        assertTrue(text, text.contains("1 Saved friend | Bob"));
        assertTrue(text, text.contains("1 Friend | Cid"));
        assertTrue(text, text.contains("1 Pending invite | Dee"));
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return skypeOf("Bob") != null;
            }
        });
        assertEquals("bob.skype", skypeOf("Bob"));

        Map<String, Object> fbEve = AppDriver.seed("users", map("network", "facebook"));
        appUser(map("first_name", "Eve"), fbEve);
        history(token, fbEve, "PENDING");
        // Eve was added on the server after History loaded, so only the right bar icon's reload
        // brings her in, which turns the pending header into "2 Pending invites".
        main.findViewById(R.id.action_bar_right_icon).performClick();
        AppDriver.waitForText(main, "Eve");
        text = AppDriver.screenText(main);
        assertTrue(text, text.contains("2 Pending invites"));
    }
}
