package com.peldetra.friendthem;

import com.peldetra.friendthem.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/** Job 12: history from drawer row 4, grouped save-later, approved and pending; the bar refreshes. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private static void history(String token, Map<String, Object> friend, String network, String status) {
        Map<String, Object> social = new HashMap<>();
        social.put("provider", network);
        social.put("uid", friend.get("network_id"));
        social.put("status", status);
        AppDriver.api("POST", "/1/me/history", token, java.util.Collections.singletonMap("social", social));
    }

    @Test
    public void historyGroupsFriendsByStatusAndTheBarRefreshes() {
        AppDriver.startServer();
        String token = (String) AppDriver.appUser("Ann", "facebook").get("access_token");
        history(token, AppDriver.appUser("Bob", "facebook"), "facebook", "SAVE_LATER");
        history(token, AppDriver.appUser("Cid", "twitter"), "twitter", "CONFIRMED");
        history(token, AppDriver.appUser("Dee", "facebook"), "facebook", "PENDING");
        final MainActivity main = AppDriver.launchSignedIn(token);

        AppDriver.openDrawerRow(main, 4);
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.screenText(main).contains("Dee");
            }
        });
        String text = AppDriver.screenText(main);
        System.out.println(text);
        assertTrue(text, text.contains("1 Saved friend | Bob"));
        assertTrue(text, text.contains("1 Friend | Cid"));
        assertTrue(text, text.contains("1 Pending invite | Dee"));

        history(token, AppDriver.appUser("Eve", "facebook"), "facebook", "PENDING");
        main.findViewById(R.id.action_bar_right_icon).performClick();
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.screenText(main).contains("Eve");
            }
        });
        text = AppDriver.screenText(main);
        assertTrue(text, text.contains("2 Pending invites"));
    }
}
