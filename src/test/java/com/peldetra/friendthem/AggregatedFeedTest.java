package com.peldetra.friendthem;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.fragment.AggregatedFeedFragment;
import com.peldetra.friendthem.rest.entities.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4 and 7: a nearby user's merged feed (AggregatedFeedFragment, opened as NearbyFragment's
 * "show posts" opens it) and the actions on its posts.
 */
@RunWith(RobolectricTestRunner.class)
public class AggregatedFeedTest {

    private Map<String, Object> annFb;
    private Map<String, Object> annTw;
    private Map<String, Object> annTb;
    private Map<String, Object> bobFb;
    private Map<String, Object> bobTw;
    private Map<String, Object> bobTb;
    private Map<String, Object> ann;
    private Map<String, Object> bob;
    private MainActivity main;

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> user(String network, String name) {
        return AppDriver.seed("users", map("network", network, "name", name));
    }

    private static Map<String, Object> appUser(String first, String last, double latitude,
                                               Map<String, Object>... networks) {
        Map<String, Object> body = map("first_name", first, "last_name", last, "email",
                first.toLowerCase() + "@example.com", "latitude", latitude, "longitude", -3.0);
        body.put("networks", Arrays.asList(
                map("network", "facebook", "id", networks[0].get("id")),
                map("network", "twitter", "id", networks[1].get("id")),
                map("network", "tumblr", "id", networks[2].get("id"))));
        return AppDriver.seed("app_users", body);
    }

    @Before
    public void setUp() {
        AppDriver.startServer();
        annFb = user("facebook", "Ann Lee");
        annTw = user("twitter", "Ann Lee");
        annTb = user("tumblr", "Ann Lee");
        bobFb = user("facebook", "Bob Ray");
        bobTw = user("twitter", "Bob Ray");
        bobTb = user("tumblr", "Bob Ray");
        ann = appUser("Ann", "Lee", 40.0, annFb, annTw, annTb);
        bob = appUser("Bob", "Ray", 40.001, bobFb, bobTw, bobTb);
    }

    /** Launches signed in as Ann, with the name her first sign-in's PUT /1/me left stored. */
    private void launch() {
        AuthUtils.setUserName("Ann Lee");
        main = AppDriver.launchSignedIn((String) ann.get("access_token"));
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0);
        fix.setLongitude(-3.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /**
     * Opens Bob's merged feed with the arguments NearbyFragment.showAggregatedPosts gives it: Bob
     * as the nearby list holds him (the server's profile, read into a ProfileTable).
     */
    private RecyclerView openFeed() {
        Gson gson = new Gson();
        Profile profile = gson.fromJson(gson.toJson(bob.get("response")), Profile.class);
        ProfileTable friend = new ProfileTable();
        friend.addProfileDataInMemoty(profile);
        friend.setIsNearby(true);
        Bundle args = new Bundle();
        args.putSerializable("FriendthemContact", friend);
        String name = AggregatedFeedFragment.class.getName();
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, Fragment.instantiate(main, name, args))
                .addToBackStack(name).commit();
        final RecyclerView[] recycler = new RecyclerView[1];
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                recycler[0] = (RecyclerView) main.findViewById(R.id.aggregated_recycler);
                return recycler[0] != null && recycler[0].getAdapter() != null;
            }
        });
        return recycler[0];
    }

    /** The row at the position, scrolled into view. */
    private static View row(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Map<String, Object> post(String network, Object owner, Object... fields) {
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
        launch();
        RecyclerView recycler = openFeed();
        // Each network newest first, taken in turns: Facebook, Twitter, Tumblr.
        assertEquals(6, recycler.getAdapter().getItemCount());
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
        assertTrue(((ViewGroup) photo.getChildAt(0)).getChildAt(0) instanceof ImageView);
    }
}
