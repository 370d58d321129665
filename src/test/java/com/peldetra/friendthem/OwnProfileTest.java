/*
 * Checks the own-profile page opened from the drawer's user row. The first test seeds a user with
 * a main picture and one extra picture, waits for the full name, and checks the section titles,
 * the image pager and its indicator. The second taps the row and cancels through the action bar's
 * left icon before the profile answer is delivered, then lets that answer arrive and checks that
 * no page remains.
 */
package com.peldetra.friendthem;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.adapter.DrawerAdapter;
import com.peldetra.friendthem.fragment.ProfileInfoPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Drawer row 0 shows the user's own profile from GET /1/me. */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {

    @Test
    public void drawerRowZeroShowsNameSectionsAndPhotos() {
        AppDriver.startServer();
        Map<String, Object> body = new HashMap<>();
        body.put("first_name", "Ann");
        body.put("last_name", "Lee");
        body.put("picture_url", "https://dev.service.example/pictures/ann.png");
        body.put("picture_urls", Collections.singletonList("https://dev.service.example/pictures/ann-2.png"));
        Map<String, Object> user = AppDriver.appUser(body,
                AppDriver.seed("users", Collections.singletonMap("network", "facebook")));
        MainActivity main = AppDriver.launchSignedIn((String) user.get("access_token"));

        AppDriver.openDrawerRow(main, DrawerAdapter.DRAWER_USER);
        // The shown name is first and last name joined by a space, "Ann" and "Lee" giving "Ann
        // Lee"; seeing it means the GET /1/me answer has been bound.
        AppDriver.waitForText(main, "Ann Lee");
        String text = AppDriver.screenText(main);
        assertTrue(text.contains(main.getString(R.string.edit_photos_and_info)));
        assertTrue(text.contains(main.getString(R.string.title_social_handles)));
        // The page is found by using its class name as the fragment tag.
        ProfileInfoPage page = (ProfileInfoPage) main.getSupportFragmentManager()
                .findFragmentByTag(ProfileInfoPage.class.getName());
        ViewPager pager = (ViewPager) page.getView().findViewById(R.id.pagerImages);
        // Two pages: picture_url plus the single entry of picture_urls.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.indicator).getVisibility());
    }

    /** Cancel before GET /1/me answers: the late answer finds the page gone and leaves it be. */
    @Test
    public void cancelWhileTheProfileLoadsClosesThePage() throws InterruptedException {
        AppDriver.startServer();
        Map<String, Object> user = AppDriver.appUser(AppDriver.map("first_name", "Ann"),
                AppDriver.seed("users", Collections.singletonMap("network", "facebook")));
        MainActivity main = AppDriver.launchSignedIn((String) user.get("access_token"));

        // The row's tap and the cancel run without idling the main looper, so the answer waits.
        main.onItemClick(null, null, DrawerAdapter.DRAWER_USER, 0);
        // Commits the fragment change at once without idling the looper, so the queued profile
        // answer is not run yet.
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.action_bar_left_icon).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // Gives the request's background work time to receive the answer before the main looper is
        // idled.
        Thread.sleep(1000);
        // Runs the queued main-thread work, which delivers the late answer after the page was
        // removed.
        AppDriver.pass(0);
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag(ProfileInfoPage.class.getName()));
    }
}
