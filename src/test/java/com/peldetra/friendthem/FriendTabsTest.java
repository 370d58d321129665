/*
 * Robolectric tests that run the app against AppDriver's local server and walk a friend's
 * per-network tabs. Each test seeds network accounts, links and posts, then registers app users
 * for Ann and Bob. It opens Bob from Nearby at the tests' fix and taps a network row, and then
 * taps the tabs and the friend buttons. Results are read back from the server:
 * AppDriver.get("state") holds the follows and connections, and history finds the entry a button
 * wrote. openTabs sets the main field that selectTab and the assertions read, so it runs first;
 * the last test launches main itself.
 */
package com.peldetra.friendthem;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.peldetra.friendthem.activity.FacebookLinkActivity;
import com.peldetra.friendthem.activity.MainActivity;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.peldetra.friendthem.AppDriver.account;
import static com.peldetra.friendthem.AppDriver.appUser;
import static com.peldetra.friendthem.AppDriver.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The per-network tabs of a friend when both are connected to the network. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class FriendTabsTest {

    /**
     * Set by openTabs or by a test's own launch; selectTab and every findViewById below read it,
     * so it stays null until one of them runs.
     */
    private MainActivity main;

    /** Bob as the app's server keeps him: at the tests' fix (52.5, 13.4), with an email (Nearby lists him). */
    private final Map<String, Object> bob = map("first_name", "Bob", "last_name", "Test", "email", "bob@example.com",
            "latitude", 52.5, "longitude", 13.4);

    @Before
    public void setUp() {
        AppDriver.startServer();
        // Each test starts the server and seeds "reset" with an empty body before it seeds
        // anything of its own.
        AppDriver.seed("reset", new HashMap<String, Object>());
    }

    @Test
    public void twitterTabsShowFollowersAndFeedAndNowFollows() {
        Map<String, Object> twAnn = account("twitter", "Ann Test");
        Map<String, Object> twBob = account("twitter", "Bob Test");
        // Cat follows Bob, which makes him the one follower the first tab counts as "1 Twitter
        // Followers | Cat Follower".
        FriendDetailsTest.link("follows", account("twitter", "Cat Follower"), twBob);
        Map<String, Object> post = new HashMap<>();
        post.put("network", "twitter");
        post.put("owner", twBob.get("id"));
        post.put("text", "Hello from Bob");
        AppDriver.seed("posts", post);
        Map<String, Object> me = appUser(map("first_name", "Ann"), twAnn);
        // Bob is registered with the fix's coordinates, so openFirstNearbyUser at (52.5, 13.4)
        // opens him.
        appUser(bob, twBob);

        // Row 1 is Twitter on Bob's details, and the skip button leaves the pager's tutorial at
        // once.
        openTabs(me, 1, R.id.top_bar_skip_button);
        AppDriver.waitForText(main, "1 Twitter Followers | Cat Follower");
        selectTab(1);
        AppDriver.waitForText(main, "Bob Test | now | Hello from Bob");
        selectTab(2);
        // Tab 2 holds the friend buttons, and "now" on Twitter sends the follow.
        main.findViewById(R.id.btn_friend_then_now).performClick();
        AppDriver.waitForText(main, "[dialog] FriendThem | Your friend request to Bob Test on Twitter has been sent.");
        // The server state records the request as "twitter|follow|<Ann's id>|<Bob's id>", Ann
        // following Bob.
        assertTrue(AppDriver.get("state").toString()
                .contains("twitter|follow|" + twAnn.get("id") + "|" + twBob.get("id")));
        assertEquals("CONFIRMED", history(me, "twitter").get("status"));

        // FriendInfo now knows the follow: a second tap is refused.
        AppDriver.latestDialog().dismiss();
        // This tap comes after the dialog is dismissed, so the toast is the app's refusal and not
        // the dialog's text.
        main.findViewById(R.id.btn_friend_then_now).performClick();
        assertEquals(main.getString(R.string.error_already_sent_request), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookNowOpensTheFriendsPageAndLaterSavesIt() {
        Map<String, Object> fbAnn = account("facebook", "Ann Test");
        Map<String, Object> fbBob = account("facebook", "Bob Test");
        Map<String, Object> fbCat = account("facebook", "Cat Common");
        // Ann and Bob share Cat as a friend, so the mutual tab (row 0, Facebook) waits for "Cat
        // Common".
        FriendDetailsTest.link("friends", fbAnn, fbCat);
        FriendDetailsTest.link("friends", fbBob, fbCat);
        Map<String, Object> me = appUser(map("first_name", "Ann"), fbAnn);
        appUser(bob, fbBob);

        openTabs(me, 0, R.id.top_bar_skip_button);
        AppDriver.waitForText(main, "Cat Common");
        selectTab(2);
        main.findViewById(R.id.btn_friend_then_now).performClick();
        Activity page = AppDriver.follow(main);
        assertTrue(page instanceof FacebookLinkActivity);
        assertEquals("http://www.facebook.com/" + fbBob.get("id"),
                shadowOf(((android.webkit.WebView) page.findViewById(R.id.web_view))).getLastLoadedUrl());

        // "later" on main saves Bob instead, and the history entry must carry SAVE_LATER and his
        // uid.
        main.findViewById(R.id.btn_friend_then_later).performClick();
        AppDriver.waitForText(main, "[dialog] FriendThem | Your friend request to Bob Test on Facebook has been sent.");
        Map<String, Object> saved = history(me, "facebook");
        assertEquals("SAVE_LATER", saved.get("status"));
        assertEquals(fbBob.get("id"), saved.get("uid"));
    }

    @Test
    public void tumblrNowFollowsTheBlog() {
        Map<String, Object> tbAnn = account("tumblr", "Ann Test");
        Map<String, Object> tbBob = account("tumblr", "Bob Test");
        FriendDetailsTest.link("follows", account("tumblr", "Cat Follower"), tbBob);
        // This builds the same post as the Twitter test, with the fields passed to map in one
        // call.
        AppDriver.seed("posts", map("network", "tumblr", "owner", tbBob.get("id"), "text", "Hello from Bob"));
        Map<String, Object> me = appUser(map("first_name", "Ann"), tbAnn);
        appUser(bob, tbBob);

        // Through the tutorial: its next step shows the feed's, skipped there. The followers load
        // when the first tab is shown again, after the feed's posts are in.
        openTabs(me, 2, R.id.top_bar_next_button);
        // The pause lets the tutorial's next step show before its skip view is clicked.
        AppDriver.pass(300);
        main.findViewById(R.id.skip).performClick();
        AppDriver.waitForText(main, "Hello from Bob");
        selectTab(0);
        // The Tumblr tab lists the follower as "cat-follower", the form this assertion expects.
        AppDriver.waitForText(main, "1 Tumblr Followers | cat-follower");
        selectTab(2);
        main.findViewById(R.id.btn_friend_then_now).performClick();
        AppDriver.waitForText(main, "[dialog] FriendThem | Your friend request to Bob Test on Tumblr has been sent.");
        assertTrue(AppDriver.get("state").toString()
                .contains("tumblr|follow|" + tbAnn.get("id") + "|" + tbBob.get("id")));
    }

    @Test
    public void notBothConnectedAsksTheFriendOrConnectsTheUser() {
        // This Twitter account is not linked to Ann's app user here; its token, secret, id and
        // screen name build the session handed in at the Twitter step.
        Map<String, Object> twAnn = account("twitter", "Ann Test");
        Map<String, Object> me = appUser(map("first_name", "Ann"), account("facebook", "Ann Test"));
        appUser(bob, account("twitter", "Bob Test"));
        main = AppDriver.launchSignedIn((String) me.get("access_token"));
        AppDriver.openFirstNearbyUser(main, 52.5, 13.4);

        // Facebook: Bob is not on it, so Ann can ask him to log in.
        AppDriver.networkRow(main, 0).performClick();
        AppDriver.pass(300);
        main.findViewById(R.id.friend_then_later).performClick();
        assertTrue(AppDriver.screenText(main).contains("[dialog]"));
        AppDriver.latestDialog().findViewById(R.id.button).performClick();
        // The dialog's button starts a chooser; the share intent inside its EXTRA_INTENT carries a
        // text that must name Facebook, and that text also serves as the assertion's message.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent message = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(message.getStringExtra(Intent.EXTRA_TEXT), message.getStringExtra(Intent.EXTRA_TEXT).contains("Facebook"));

        // Twitter: Bob is on it; Ann connects and the tabs open. (The bar's back closes the ask
        // screen and the details, both listening, so Bob is opened again from Nearby.)
        main.findViewById(R.id.action_bar_left_icon).performClick();
        AppDriver.openFirstNearbyUser(main, 52.5, 13.4);
        AppDriver.networkRow(main, 1).performClick();
        AppDriver.pass(300);
        // The session built from twAnn's fields is handed to TwitterAuthClient ahead of the tap,
        // so "now" connects Ann as that Twitter user.
        TwitterAuthClient.setNextSession(new TwitterSession(new TwitterAuthToken((String) twAnn.get("token"),
                (String) twAnn.get("secret")), Long.parseLong((String) twAnn.get("id")), (String) twAnn.get("screen_name")));
        main.findViewById(R.id.friend_then_now).performClick();
        AppDriver.waitForText(main, "Mutual | Feed | Friend");
        // Ann's Twitter connection appears in the server state as "provider=twitter, uid=<twAnn's
        // id>".
        assertTrue(AppDriver.get("state").toString().contains("provider=twitter, uid=" + twAnn.get("id")));
    }

    /** Opens the friend from Nearby, taps the network's row and a button of the pager's tutorial. */
    private void openTabs(Map<String, Object> me, int networkRow, int tutorialButton) {
        main = AppDriver.launchSignedIn((String) me.get("access_token"));
        AppDriver.openFirstNearbyUser(main, 52.5, 13.4);
        AppDriver.networkRow(main, networkRow).performClick();
        // Both tutorial buttons are in the pager's top bar, so the skip button stands for the bar
        // being shown; the wait also needs AppDriver to report no load running.
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return main.findViewById(R.id.top_bar_skip_button) != null && !AppDriver.loading();
            }
        });
        // The tests pass either top_bar_skip_button or top_bar_next_button here.
        main.findViewById(tutorialButton).performClick();
    }

    private void selectTab(int index) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).select();
        AppDriver.pass(300);
    }

    /** The user's one history entry for a network, as the server keeps it. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> history(Map<String, Object> user, String provider) {
        // This scans the server record's "histories" list and returns the first entry whose
        // provider matches.
        for (Map<String, Object> h : (List<Map<String, Object>>) AppDriver.userRecord(user.get("id")).get("histories")) {
            if (provider.equals(h.get("provider"))) {
                return h;
            }
        }
        // Failing here names the provider, so a missing entry fails the test with a readable
        // message.
        throw new AssertionError("no " + provider + " history");
    }
}
