/*
 * Tests for the drawer's Facebook-friends row. With Facebook connected, the Invites list shows
 * only those Facebook friends who use the app, the bar's icon starts Facebook's app-invite dialog,
 * and tapping a friend opens their details. Without Facebook, the same row shows a connect dialog
 * and adds no InvitesFragment.
 */
package com.peldetra.friendthem;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.adapter.DrawerAdapter;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.fragment.FriendDetailsFragment;
import com.peldetra.friendthem.fragment.InvitesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static com.peldetra.friendthem.AppDriver.appUser;
import static com.peldetra.friendthem.AppDriver.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invites from drawer row 3. */
@RunWith(RobolectricTestRunner.class)
public class InvitesTest {

    /**
     * This seeds a Facebook friendship between two seeded network users, identified by their ids.
     */
    private static void friends(Map<String, Object> a, Map<String, Object> b) {
        Map<String, Object> body = new HashMap<>();
        body.put("network", "facebook");
        body.put("a", a.get("id"));
        body.put("b", b.get("id"));
        AppDriver.seed("friends", body);
    }

    @Test
    public void invitesListFacebookFriendsOnTheAppAndOpenTheirDetails() throws Exception {
        AppDriver.startServer();
        Map<String, Object> fbAnn = AppDriver.seed("users", map("network", "facebook"));
        Map<String, Object> fbBob = AppDriver.seed("users", map("network", "facebook"));
        Map<String, Object> ann = appUser(map("first_name", "Ann"), fbAnn);
        appUser(map("first_name", "Bob"), fbBob);
        friends(fbAnn, fbBob);
        // The second friend has no app user: the list shows one child while the local Facebook
        // profile table holds two rows.
        friends(fbAnn, AppDriver.seed("users", map("network", "facebook")));
        final MainActivity main = AppDriver.launchSignedIn((String) ann.get("access_token"));

        AppDriver.openDrawerRow(main, DrawerAdapter.DRAWER_MY_FB_FRIENDS);
        AppDriver.waitForText(main, "Bob");
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.fragment_invites_list);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        // Bob has no last name.
        assertEquals("Bob", ((TextView) list.getChildAt(1).findViewById(R.id.friend_name)).getText().toString());
        assertEquals(2, DatabaseManager.getInstance().getHelper().getFacebookProfilesDAO().countOf());

        main.findViewById(R.id.action_bar_invite_icon).performClick();
        // The invite icon starts FacebookActivity with the APPINVITES_DIALOG protocol action.
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("com.facebook.platform.action.request.APPINVITES_DIALOG",
                invite.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION"));

        // Clicking Bob's row replaces the main container's fragment with FriendDetailsFragment,
        // which the wait polls for.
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
        // Ann is backed by a Twitter account only, so the row finds no Facebook connection.
        Map<String, Object> ann = appUser(map("first_name", "Ann"), AppDriver.seed("users", map("network", "twitter")));
        MainActivity main = AppDriver.launchSignedIn((String) ann.get("access_token"));
        AppDriver.openDrawerRow(main, DrawerAdapter.DRAWER_MY_FB_FRIENDS);
        AppDriver.pass(100);
        assertTrue(AppDriver.screenText(main).contains("[dialog] " + main.getString(R.string.connect_to_facebook)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(InvitesFragment.class.getName()));
    }
}
