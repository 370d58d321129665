/*
 * Seeds two app users, Ann, who is signed in, and Bob, placed next to her on Nearby, each linked
 * to Facebook, Twitter and Tumblr accounts on the stub server, then checks Bob's merged feed and
 * the actions on its posts. setUp clears the statics and the server state before each test, and
 * every test then seeds posts and follows the same path: launch signs Ann in and waits for Nearby,
 * openFeed taps Bob's card, and row lays out one row to read or tap. Results are checked both in a
 * row's visible text and in the stub server's state, read through kept and keptBy.
 */
package com.peldetra.friendthem;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.facebook.FacebookActivity;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.activity.CommentsDialogActivity;
import com.peldetra.friendthem.activity.FacebookLikesActivity;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.activity.ShareDialogActivity;
import com.peldetra.friendthem.activity.TumblrLikesActivity;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.fragment.AggregatedFeedFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import static com.peldetra.friendthem.AppDriver.account;
import static com.peldetra.friendthem.AppDriver.appUser;
import static com.peldetra.friendthem.AppDriver.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A nearby user's merged feed (AggregatedFeedFragment, opened by the "show posts" of
 * the user's card on Nearby) and the actions on its posts.
 */
@RunWith(RobolectricTestRunner.class)
public class AggregatedFeedTest {

    /**
     * Stub server answers for each person's network accounts; their id values are what posts and
     * likes refer to.
     */
    private Map<String, Object> annFb;
    private Map<String, Object> annTw;
    private Map<String, Object> annTb;
    private Map<String, Object> bobFb;
    private Map<String, Object> bobTw;
    private Map<String, Object> bobTb;
    /**
     * Ann's app user as the server answered it, holding the access_token launch signs in with.
     */
    private Map<String, Object> ann;
    /**
     * Set by launch; every later lookup of views and started activities goes through it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test is a fresh install, but the process (Robolectric's sandbox) keeps statics:
        // drop the database helper and feed cache an earlier test left in them.
        Field database = DatabaseManager.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        AggregatedFeedFragment.memoryCache.clear();
        AppDriver.startServer();
        // The server outlives a test too: Nearby would list an earlier test's users.
        AppDriver.seed("reset", map());
        annFb = account("facebook", "Ann Lee");
        annTw = account("twitter", "Ann Lee");
        annTb = account("tumblr", "Ann Lee");
        bobFb = account("facebook", "Bob Ray");
        bobTw = account("twitter", "Bob Ray");
        bobTb = account("tumblr", "Bob Ray");
        // Ann is linked to all three of her accounts, so the app signs in holding tokens for each
        // network.
        ann = appUser(map("first_name", "Ann", "last_name", "Lee"), annFb, annTw, annTb);
        // Bob is put at 40.001, -3.0, a thousandth of a degree of latitude north of the fix launch
        // gives Ann, so Nearby lists him.
        Map<String, Object> bob = NearbyTest.nearbyUserBody("Bob", 40.001, -3.0);
        bob.put("last_name", "Ray");
        appUser(bob, bobFb, bobTw, bobTb);
    }

    /**
     * Launches signed in as Ann, with the name her first sign-in's PUT /1/me left stored, and
     * waits for Nearby, the start screen, to list Bob.
     */
    private GridView launch() {
        // Set before the launch so the app starts with the name a first sign-in would have stored.
        AuthUtils.setUserName("Ann Lee");
        main = AppDriver.launchSignedIn((String) ann.get("access_token"));
        NearbyTest.fixAt(40.0, -3.0);
        return NearbyTest.waitForNames(main, "Bob Ray");
    }

    /** Opens Bob's merged feed through his card's "show posts" on Nearby. */
    private RecyclerView openFeed() {
        // Takes Bob's card as the grid's first child; waitForNames has already made sure he is
        // listed.
        launch().getChildAt(0).findViewById(R.id.showPostsButton).performClick();
        // A one-element array because the anonymous Condition can only capture effectively final
        // locals, yet must hand back the view it found.
        final RecyclerView[] recycler = new RecyclerView[1];
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                recycler[0] = (RecyclerView) main.findViewById(R.id.aggregated_recycler);
                // The recycler can exist before the fragment gives it an adapter, and its rows
                // cannot be read until then.
                return recycler[0] != null && recycler[0].getAdapter() != null;
            }
        });
        return recycler[0];
    }

    /** The row at the position, scrolled into view. */
    private static View row(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        // The explicit measure and layout at 480 by 800 make the recycler bind the rows for the
        // scrolled position; a position still not bound would give null and a NullPointerException
        // on the next line.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Map<String, Object> post(String network, Object owner, Object... fields) {
        // network and owner are put after the given fields, so they replace any same keys in them.
        Map<String, Object> body = map(fields);
        body.put("network", network);
        body.put("owner", owner);
        return AppDriver.seed("posts", body);
    }

    @Test
    public void feedMergesTheNetworksPosts() {
        post("facebook", bobFb.get("id"), "text", "Hello from Bob");
        post("facebook", bobFb.get("id"), "link", "https://example.com/a", "title", "A page", "text", "Read this");
        post("twitter", bobTw.get("id"), "text", "First tweet");
        post("twitter", bobTw.get("id"), "text", "Second tweet");
        post("tumblr", bobTb.get("id"), "type", "photo");
        post("tumblr", bobTb.get("id"), "type", "quote", "text", "To be or not");
        RecyclerView recycler = openFeed();
        // Each network newest first, taken in turns: Facebook, Twitter, Tumblr.
        assertEquals(6, recycler.getAdapter().getItemCount());
        // Facebook gives the link post then the status, Twitter the second tweet then the first,
        // Tumblr the quote then the photo; taken in turns that is link, second tweet, quote,
        // status, first tweet, photo. Tumblr rows are at i % 3 == 2 and are checked for a header
        // starting with bob-ray rather than Bob Ray.
        String[] expected = {"Published a LINK: | Read this | https://example.com/a | 0 likes | 0 comments",
                "Second tweet | 0 retweets | 0 favorites", "Published a QUOTE: | \"To be or not\"",
                "Published a STATUS: | Hello from Bob | 0 likes", "First tweet", "Published a IMAGE:"};
        for (int i = 0; i < expected.length; i++) {
            String text = AppDriver.viewText(row(recycler, i));
            assertTrue(i + ": " + text, text.startsWith(i % 3 == 2 ? "bob-ray" : "Bob Ray"));
            assertTrue(i + ": " + text, text.contains(expected[i]));
        }
        // The photo post draws its picture.
        ViewGroup photo = (ViewGroup) row(recycler, 5).findViewById(R.id.content);
        // The photo row's content holds a container whose first child is the picture.
        assertTrue(((ViewGroup) photo.getChildAt(0)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void feedShowsSixPostsAtMost() {
        // The turns give 3, then 5, then 7 posts: the seventh is not shown.
        post("facebook", bobFb.get("id"), "text", "Hello from Bob");
        // Each pass seeds one tweet and one Tumblr quote: eleven posts with the single Facebook
        // one, of which six are shown.
        for (int i = 0; i < 5; i++) {
            post("twitter", bobTw.get("id"), "text", "Tweet " + i);
            post("tumblr", bobTb.get("id"), "type", "quote", "text", "Quote " + i);
        }
        assertEquals(6, openFeed().getAdapter().getItemCount());
    }

    /** Bob's post of the network as the server keeps it: likes, comments, parent... */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> kept(String network, Object id) {
        // The stub state keys posts as network|id; an unknown post gives null.
        Map<String, Object> posts = (Map<String, Object>)
                AppDriver.get("http://dev.service.example/__stub/state").get("posts");
        return (Map<String, Object>) posts.get(network + "|" + id);
    }

    /** The post the server keeps on the network, by the owner, whose field has the value. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> keptBy(String network, Object owner, String field, Object value) {
        // Scans every post the stub keeps and returns the first match; value.equals is called on
        // the given value, so a post without the field just does not match.
        Map<String, Object> posts = (Map<String, Object>)
                AppDriver.get("http://dev.service.example/__stub/state").get("posts");
        for (Object post : posts.values()) {
            Map<String, Object> kept = (Map<String, Object>) post;
            if (kept.get("network").equals(network) && kept.get("owner").equals(owner)
                    && value.equals(kept.get(field))) {
                return kept;
            }
        }
        return null;
    }

    /**
     * The row is fetched again on each poll and in the assert, since the view shown at a position
     * can change when the recycler binds it anew.
     */
    private static void tapAndWait(final RecyclerView recycler, final int position, int viewId, final String shown) {
        row(recycler, position).findViewById(viewId).performClick();
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.viewText(row(recycler, position)).contains(shown);
            }
        });
        assertTrue(AppDriver.viewText(row(recycler, position)), AppDriver.viewText(row(recycler, position)).contains(shown));
    }

    private static void waitFinished(final Activity activity) {
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        });
        assertTrue(activity.isFinishing());
    }

    @Test
    public void postActionsReachTheNetworks() {
        Map<String, Object> fbPost = post("facebook", bobFb.get("id"), "link", "https://example.com/a", "text", "Read this");
        Map<String, Object> tweet = post("twitter", bobTw.get("id"), "text", "A tweet", "video", "https://youtu.be/abc123");
        post("tumblr", bobTb.get("id"), "type", "chat", "text", "Bob: hi");
        post("tumblr", bobTb.get("id"), "type", "video", "video", "https://www.youtube.com/watch?v=xyz");
        Map<String, Object> blogPost = post("tumblr", bobTb.get("id"), "type", "text", "text", "A blog post");
        RecyclerView recycler = openFeed();

        // Facebook: like, likers, comment, share, link
        tapAndWait(recycler, 0, R.id.like_text, "1 likes");
        // The server's likes for the post hold exactly Ann's Facebook id, so the like was sent
        // once, as her.
        assertEquals(Arrays.asList(annFb.get("id")), kept("facebook", fbPost.get("id")).get("likes"));
        row(recycler, 0).findViewById(R.id.likes).performClick();
        // Tapping the likes count starts the likers screen, which follow starts as the system
        // would.
        Activity likers = AppDriver.follow(main);
        assertTrue(likers instanceof FacebookLikesActivity);
        row(recycler, 0).findViewById(R.id.comment_text).performClick();
        Activity comments = AppDriver.follow(main);
        assertTrue(comments instanceof CommentsDialogActivity);
        ((EditText) comments.findViewById(R.id.commentEditText)).setText("Nice one");
        comments.findViewById(R.id.sendButton).performClick();
        // The comment screen finishes once its comment is sent, so waiting for that comes before
        // reading the server.
        waitFinished(comments);
        // The server's comment list is checked through its toString, where each comment shows as
        // text=....
        assertTrue(kept("facebook", fbPost.get("id")).get("comments").toString().contains("text=Nice one"));
        // The user has the Facebook app; the SDK's share of the link starts.
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        shadowOf(main.getPackageManager()).installPackage(facebookApp);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        row(recycler, 0).findViewById(R.id.share_text).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getExtras().toString().contains("link=https://example.com/a"));
        row(recycler, 0).findViewById(R.id.text_link).performClick();
        // Tapping the link opens the page in the row's own WebView.
        WebView page = (WebView) row(recycler, 0).findViewById(R.id.web_view);
        assertEquals("https://example.com/a", shadowOf(page).getLastLoadedUrl());

        // Twitter: its YouTube video plays embedded; favourite, retweet, reply
        WebView player = (WebView) ((ViewGroup) row(recycler, 1).findViewById(R.id.content)).getChildAt(0);
        // The tweet's youtu.be link is shown as an embedded player: the content's first child is a
        // WebView loaded with the embed page for the same video id.
        assertTrue(shadowOf(player).getLastLoadDataWithBaseURL().data.contains("www.youtube.com/embed/abc123"));
        // On a Twitter row the ids serve other actions: share_text favourites, comment_text
        // retweets and like_text opens the reply.
        tapAndWait(recycler, 1, R.id.share_text, "1 favorites");
        assertEquals(Arrays.asList(annTw.get("id")), kept("twitter", tweet.get("id")).get("likes"));
        tapAndWait(recycler, 1, R.id.comment_text, "1 retweets");
        // A retweet is kept as a new post by Ann whose parent is the tweet.
        assertTrue(keptBy("twitter", annTw.get("id"), "parent", tweet.get("id")) != null);
        row(recycler, 1).findViewById(R.id.like_text).performClick();
        Activity reply = AppDriver.follow(main);
        assertTrue(reply instanceof ShareDialogActivity);
        ((EditText) reply.findViewById(R.id.et_share_text)).setText("hi Bob");
        reply.findViewById(R.id.btn_share).performClick();
        waitFinished(reply);
        // The reply is sent as Ann's tweet prefixed with @ and the author's name, here @Bob Ray hi
        // Bob.
        assertTrue(keptBy("twitter", annTw.get("id"), "text", "@Bob Ray hi Bob") != null);

        // Tumblr: like, likers, reblog, video; a chat shows its lines
        assertTrue(AppDriver.viewText(row(recycler, 4)).contains("Bob: hi"));
        tapAndWait(recycler, 2, R.id.like_text, "1 likes");
        assertEquals(Arrays.asList(annTb.get("id")), kept("tumblr", blogPost.get("id")).get("likes"));
        row(recycler, 2).findViewById(R.id.likes).performClick();
        Activity tumblrLikers = AppDriver.follow(main);
        assertTrue(tumblrLikers instanceof TumblrLikesActivity);
        // The Tumblr likers screen lists the one liker, Ann.
        assertTrue(AppDriver.screenText(tumblrLikers).contains("Ann Lee"));
        row(recycler, 2).findViewById(R.id.share_text).performClick();
        // Held in a final local so the anonymous Condition can read it.
        final Object original = blogPost.get("id");
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return keptBy("tumblr", annTb.get("id"), "parent", original) != null;
            }
        });
        // A reblog is kept as a new Tumblr post by Ann whose parent is the blog post.
        assertTrue(keptBy("tumblr", annTb.get("id"), "parent", original) != null);
        ((ViewGroup) row(recycler, 3).findViewById(R.id.content)).getChildAt(0).performClick();
        // Tapping the Tumblr video's content starts an ACTION_VIEW for the post's URL, read here
        // from the application's started activities rather than main's.
        Intent video = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=xyz", video.getDataString());
    }

    @Test
    public void aPostAlreadyLikedIsNotLikedAgain() {
        Map<String, Object> fbPost = post("facebook", bobFb.get("id"), "text", "Hello from Bob");
        // The like is seeded before the feed opens, so the post already counts Ann's like.
        AppDriver.seed("likes", map("network", "facebook", "post", fbPost.get("id"), "user", annFb.get("id")));
        RecyclerView recycler = openFeed();
        assertTrue(AppDriver.viewText(row(recycler, 0)).contains("1 likes"));
        row(recycler, 0).findViewById(R.id.like_text).performClick();
        // A second like is refused with the all_ready_liked toast, and the count stays at 1.
        assertEquals(main.getString(R.string.all_ready_liked), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.viewText(row(recycler, 0)).contains("1 likes"));
    }
}
