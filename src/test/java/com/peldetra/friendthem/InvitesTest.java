package com.peldetra.friendthem;

import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;

import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.fragment.FriendDetailsFragment;
import com.peldetra.friendthem.fragment.InvitesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 11: invites from drawer row 3. */
@RunWith(RobolectricTestRunner.class)
public class InvitesTest {

    private static void friends(Map<String, Object> a, Map<String, Object> b) {
        Map<String, Object> body = new HashMap<>();
        body.put("network", "facebook");
        body.put("a", a.get("network_id"));
        body.put("b", b.get("network_id"));
        AppDriver.seed("friends", body);
    }

    @Test
    public void invitesListFacebookFriendsOnTheAppAndOpenTheirDetails() {
        AppDriver.startServer();
        Map<String, Object> ann = AppDriver.appUser("Ann", "facebook");
        friends(ann, AppDriver.appUser("Bob", "facebook"));
        Map<String, Object> carl = new HashMap<>();
        carl.put("network_id", AppDriver.seed("users", java.util.Collections.singletonMap("network", "facebook")).get("id"));
        friends(ann, carl);
        final MainActivity main = AppDriver.launchSignedIn((String) ann.get("access_token"));

        AppDriver.openDrawerRow(main, 3);
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.screenText(main).contains("Bob");
            }
        });
        String text = AppDriver.screenText(main);
        assertTrue(text, text.contains("Bob"));

        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.fragment_invites_list);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return main.getSupportFragmentManager().findFragmentById(R.id.main_activity_container)
                        instanceof FriendDetailsFragment;
            }
        });
        Fragment details = main.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
        assertTrue(String.valueOf(details), details instanceof FriendDetailsFragment);
    }

    @Test
    public void withoutFacebookTheDrawerRowOnlyAsksToConnect() {
        AppDriver.startServer();
        MainActivity main = AppDriver.launchSignedIn((String) AppDriver.appUser("Ann", "twitter").get("access_token"));
        AppDriver.openDrawerRow(main, 3);
        AppDriver.pass(100);
        assertTrue(AppDriver.screenText(main).contains("[dialog] " + main.getString(R.string.connect_to_facebook)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(InvitesFragment.class.getName()));
    }
}
