/*
 * Tests for Nearby, MainActivity's start screen. Each test registers app users at set coordinates
 * and signs in. fixAt then delivers a GPS fix once the location listener is registered. The tests
 * check the grid's names and order, the local cache's row count, the position uploaded to the
 * server, and what happens when the screen is reopened. The static helpers share the grid, the
 * local profile DAO and the location shadow, and tearDown resets the drawer's static index so one
 * test's row doesn't carry into the next.
 */
package com.peldetra.friendthem;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.adapter.DrawerAdapter;
import com.peldetra.friendthem.adapter.FriendsAdapter;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.fragment.NearbyFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.peldetra.friendthem.AppDriver.appUser;
import static com.peldetra.friendthem.AppDriver.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Nearby users, MainActivity's start screen (NearbyFragment). */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @After
    public void tearDown() {
        // The drawer's static row index outlives the activity; a new process starts it at -1.
        MainActivity.ITEM_CLICKED_POSITION = -1;
    }

    @Test
    public void firstLoadListsUsersNearTheFixAndTheScreenSwitchesAndFilters() {
        Map<String, Object> ann = appUser(map("first_name", "Ann"),
                AppDriver.seed("users", map("network", "facebook")));
        // Bob at -54.80 is 0.01° from the fix at -54.81 and Carl at -54.83 is 0.02° away, so Bob
        // is listed first.
        Map<String, Object> bob = nearbyUserBody("Bob", -54.80, -68.30);
        bob.put("about_me", "I climb hills");
        appUser(bob);
        appUser(nearbyUserBody("Carl", -54.83, -68.30));
        MainActivity main = AppDriver.launchSignedIn((String) ann.get("access_token"));
        fixAt(-54.81, -68.30);
        GridView grid = waitForNames(main, "Bob Nearby", "Carl Nearby");
        assertTrue(AppDriver.screenText(main).contains("2 " + main.getString(R.string.go_frienthem_text)));
        Map<String, Object> me = AppDriver.userRecord(ann.get("id"));
        // The fix is uploaded, and the server record then holds Ann's latitude.
        assertEquals(-54.81, (Double) me.get("latitude"), 1e-9);
        waitForCache(2);
        // The grid's first cell is Bob's. The wait below polls until Picasso has set a bitmap 64
        // pixels wide in it.
        final ImageView picture = (ImageView) grid.getChildAt(0).findViewById(R.id.profileImageView);
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                AppDriver.pass(250); // Picasso hands its results over in batches, 200 ms apart
                return picture.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64;
            }
        });
        assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        grid.getChildAt(0).findViewById(R.id.readAboutButton).performClick();
        Dialog about = AppDriver.latestDialog();
        assertEquals("I climb hills", ((TextView) about.findViewById(R.id.text)).getText().toString());
        about.findViewById(R.id.close_btn).performClick();

        main.switchCompat.performClick();
        AppDriver.pass(0);
        // The switch changes the grid to three columns in USERS_MODE, and those cells show only
        // the first name.
        assertEquals(3, grid.getNumColumns());
        assertEquals(NearbyFragment.USERS_MODE, ((FriendsAdapter) grid.getAdapter()).getCurrentMode());
        assertEquals("Bob", ((TextView) grid.getChildAt(0).findViewById(R.id.nameView)).getText().toString());

        main.findViewById(R.id.searchIcon).performClick();
        ((TextView) main.findViewById(R.id.searchEditText)).setText("car");
        assertEquals(Arrays.asList("Carl Nearby"), names(grid));
    }

    @Test
    public void reopenWithin10KmSyncsNewUsersAndAFartherMoveReloadsAll() {
        Map<String, Object> dora = appUser(map("first_name", "Dora"),
                AppDriver.seed("users", map("network", "facebook")));
        appUser(nearbyUserBody("Ed", -34.60, -58.38));
        MainActivity main = AppDriver.launchSignedIn((String) dora.get("access_token"));
        // Ed at -34.60 is 0.01° from this fix, which adds him to the grid and to the cache.
        fixAt(-34.61, -58.38);
        waitForNames(main, "Ed Nearby");
        waitForCache(1);

        appUser(nearbyUserBody("Fay", -34.62, -58.38));
        reopenNearby(main);
        // The new fix is 0.01° of latitude (about 1.1 km) from the last one, within 10 km.
        fixAt(-34.62, -58.38);
        // Ed comes from the cache; the sync adds only Fay, after him, though she is nearer.
        waitForNames(main, "Ed Nearby", "Fay Nearby");
        assertEquals(-34.62, (Double) AppDriver.userRecord(dora.get("id")).get("latitude"), 1e-9);
        waitForCache(2);

        appUser(nearbyUserBody("Gus", -33.50, -58.38));
        reopenNearby(main);
        // This fix is 1.11° of latitude (about 123 km) from the last, so the list is reloaded and
        // the cache holds only Gus.
        fixAt(-33.51, -58.38);
        waitForNames(main, "Gus Nearby");
        waitForCache(1);
    }

    @Test
    public void withoutAnyLocationFzLocationAsksToRetry() {
        String token = (String) appUser(map("first_name", "Hal"),
                AppDriver.seed("users", map("network", "facebook"))).get("access_token");
        appUser(nearbyUserBody("Ivy", 35.68, 139.69));
        MainActivity main = AppDriver.launchSignedIn(token);
        AppDriver.waitForText(main, main.getString(R.string.confirmGettingLocation));
        ((android.app.AlertDialog) AppDriver.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        fixAt(35.69, 139.69);
        waitForNames(main, "Ivy Nearby");
    }

    @Test
    public void backOnNearbyTheSetUpProfileDialogAppearsWhileTheUserHasNoHandles() throws InterruptedException {
        String token = (String) appUser(map("first_name", "Jo"),
                AppDriver.seed("users", map("network", "facebook"))).get("access_token");
        appUser(nearbyUserBody("Kim", 48.85, 2.35));
        // The app keeps its last-update time in whole seconds: a load within Kim's second would
        // find her new again at the next sync.
        Thread.sleep(1000);
        MainActivity main = AppDriver.launchSignedIn(token);
        fixAt(48.86, 2.35);
        waitForNames(main, "Kim Nearby");
        waitForCache(1);
        // The set-up dialog is absent on the first load and shows when Nearby is reopened while Jo
        // has no handles.
        assertNull(AppDriver.dialogHolding(R.id.button_now));

        reopenNearby(main);
        fixAt(48.86, 2.35);
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.dialogHolding(R.id.button_now) != null;
            }
        });
        assertNotNull(AppDriver.dialogHolding(R.id.button_now));
        waitForNames(main, "Kim Nearby");
    }

    /** A user of the app at this point, with a picture and an email (nearby lists skip users without). */
    static Map<String, Object> nearbyUserBody(String name, double latitude, double longitude) {
        Map<String, Object> body = new HashMap<>();
        body.put("first_name", name);
        body.put("last_name", "Nearby");
        body.put("email", name.toLowerCase() + "@mail.example");
        body.put("latitude", latitude);
        body.put("longitude", longitude);
        body.put("picture_url", "https://dev.service.example/pictures/" + name + ".png");
        return body;
    }

    /** Leaves Nearby for another drawer row and comes back to a new NearbyFragment. */
    static void reopenNearby(MainActivity main) {
        // The drawer is driven through onItemClick with no parent or view and id 0, since only the
        // position is passed on; leaving for DRAWER_MORE first makes DRAWER_NEARBY build a new
        // fragment.
        main.onItemClick(null, null, DrawerAdapter.DRAWER_MORE, 0);
        AppDriver.pass(0);
        main.onItemClick(null, null, DrawerAdapter.DRAWER_NEARBY, 0);
        AppDriver.pass(0);
    }

    static void waitForCache(final int rows) {
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // This counts the nearby rows of the app's local profile table, not the grid's
                // items.
                return DatabaseManager.getInstance().getHelper().getProfileDAO().getNearbyProfiles().size() == rows;
            }
        });
        // The count is asserted again after the wait, so a failure shows the expected and found
        // counts.
        assertEquals(rows, DatabaseManager.getInstance().getHelper().getProfileDAO().getNearbyProfiles().size());
    }

    /** Delivers a GPS fix once FZLocation listens for one. */
    static void fixAt(double latitude, double longitude) {
        final LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // simulateLocation reaches only listeners already registered, so a fix sent before
                // the app listens would be lost.
                return !shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
            }
        });
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix carries the current time, like a fresh reading.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Names come from the adapter in its order, so the filtered items are the ones counted
            // and nothing depends on which cells are laid out.
            names.add(((ProfileTable) grid.getAdapter().getItem(i)).getFullName());
        }
        return names;
    }

    /** Waits until the nearby list shows exactly these names, in this order. */
    static GridView waitForNames(MainActivity main, String... expected) {
        final GridView grid = (GridView) main.findViewById(R.id.friendsList);
        final List<String> wanted = Arrays.asList(expected);
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return grid.getAdapter() != null && names(grid).equals(wanted);
            }
        });
        assertEquals(wanted, names(grid));
        return grid;
    }
}
