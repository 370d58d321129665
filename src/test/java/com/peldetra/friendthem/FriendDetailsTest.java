/*
 * Checks that a friend's details screen shows the handles and the per-network relationships
 * computed from seeded server data. The viewer and friend each get Facebook, Twitter, Tumblr and
 * Instagram accounts linked by friendships or follows, plus a third Facebook account as a shared
 * friend. After the details open, the test waits until the locally stored FriendInfo reports the
 * Twitter relation, then checks the screen text, two handle rows and each relation flag.
 * friendInfo reads that record from the app's database.
 */
package com.peldetra.friendthem;

import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.FriendInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.peldetra.friendthem.AppDriver.account;
import static com.peldetra.friendthem.AppDriver.appUser;
import static com.peldetra.friendthem.AppDriver.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A tap on a Nearby user opens the friend's details with handles and relationships. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class FriendDetailsTest {

    /** Seeds a relation between two network users: friends, follows. */
    static void link(String kind, Map<String, Object> from, Map<String, Object> to) {
        // The network comes from the from account, so both accounts are assumed to be on the same
        // network.
        Map<String, Object> body = new HashMap<>();
        body.put("network", from.get("network"));
        // friends uses the keys a and b, and any other kind uses from and to; link("follows",
        // igBob, igAnn) seeds from as the friend's Instagram id and to as the viewer's.
        body.put(kind.equals("friends") ? "a" : "from", from.get("id"));
        body.put(kind.equals("friends") ? "b" : "to", to.get("id"));
        AppDriver.seed(kind, body);
    }

    @Test
    public void detailsShowHandlesAndRelationshipsFromEachNetwork() throws Exception {
        AppDriver.startServer();
        AppDriver.seed("reset", new HashMap<String, Object>());
        Map<String, Object> fbAnn = account("facebook", "Ann Test");
        Map<String, Object> fbBob = account("facebook", "Bob Test");
        Map<String, Object> fbCat = account("facebook", "Cat Test");
        Map<String, Object> twAnn = account("twitter", "Ann Test");
        Map<String, Object> twBob = account("twitter", "Bob Test");
        Map<String, Object> tbAnn = account("tumblr", "Ann Test");
        Map<String, Object> tbBob = account("tumblr", "Bob Test");
        Map<String, Object> igAnn = account("instagram", "Ann Test");
        Map<String, Object> igBob = account("instagram", "Bob Test");
        // The third Facebook account is a friend of both, which gives the mutual friend count of 1
        // asserted below.
        link("friends", fbAnn, fbBob);
        link("friends", fbAnn, fbCat);
        link("friends", fbBob, fbCat);
        // The Twitter and Tumblr follows go from the viewer to the friend, while the Instagram
        // follow goes the other way; all three are expected to count as friendship.
        link("follows", twAnn, twBob);
        link("follows", tbAnn, tbBob);
        link("follows", igBob, igAnn);
        Map<String, String> handles = new HashMap<>();
        handles.put("skype_handle", "bob.skype");
        handles.put("camera_handle", "bobgram");
        // appUser takes any number of accounts, here all four of the viewer's networks.
        Map<String, Object> me = appUser(map("first_name", "Ann"), fbAnn, twAnn, tbAnn, igAnn);
        appUser(map("first_name", "Bob", "last_name", "Test", "email", "bob@example.com", "latitude", 52.5,
                "longitude", 13.4, "handles", handles), fbBob, twBob, tbBob, igBob);

        final MainActivity main = AppDriver.launchSignedIn((String) me.get("access_token"));
        AppDriver.openFirstNearbyUser(main, 52.5, 13.4);
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // The Twitter check answers last, and may save the friend info after the others.
                FriendInfo info = friendInfo();
                return info != null && info.isFriendOnTwitter();
            }
        });

        String text = AppDriver.screenText(main);
        assertTrue(text, text.contains("Bob Test | Work: | Education: | Hometown: | Bob's social networks"));
        assertTrue(text, text.contains("Bob Test | bob_test | bob-test"));
        // Row 3 shows the camera_handle and row 7 the skype_handle, instead of a network name.
        assertEquals("bobgram", ((android.widget.TextView) AppDriver.networkRow(main, 3)
                .findViewById(R.id.social_network_name)).getText().toString());
        assertEquals("bob.skype", ((android.widget.TextView) AppDriver.networkRow(main, 7)
                .findViewById(R.id.social_network_name)).getText().toString());

        FriendInfo info = friendInfo();
        assertTrue(info.isFriendOnFacebook());
        // Only the third account is a Facebook friend of both users, so the count is exactly 1.
        assertEquals(1, info.getFacebookMutualFriends());
        assertTrue(info.isFriendOnTwitter());
        assertTrue(info.isFriendOnTumblr());
        assertTrue(info.isFriendOnInstagram());
        // No LinkedIn account was seeded for either user, so that flag stays false.
        assertFalse(info.isFriendOnLinkedIn());
    }

    /**
     * Returns the first stored FriendInfo, or null before any is saved; only one other user is
     * seeded, so one row is expected.
     */
    private static FriendInfo friendInfo() {
        try {
            List<FriendInfo> all = DatabaseManager.getInstance().getHelper().getFriendInfoDAO().queryForAll();
            return all.isEmpty() ? null : all.get(0);
        } catch (java.sql.SQLException e) {
            // The checked SQLException is rethrown unchecked because this method is called from
            // holds, whose override declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
