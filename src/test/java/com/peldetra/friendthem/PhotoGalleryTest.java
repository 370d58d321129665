/*
 * Checks that tapping a nearby user's avatar opens a gallery of all that user's pictures. A
 * signed-in user is set up, plus a nearby user Nia with two extra pictures, and the location is
 * fixed close to Nia before waiting for her card in the grid. The started activity's intent must
 * carry the avatar and both extra URLs, and the pager must have three pages and a visible
 * indicator. After moving to the last page, every attached pager child must hold a decoded bitmap
 * 64 pixels wide.
 */
package com.peldetra.friendthem;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.activity.UserPhotoViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A nearby user's photo gallery, from the avatar on the user's card. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {

    @Test
    public void tappingTheAvatarPagesThroughTheUsersPictures() {
        AppDriver.startServer();
        String token = (String) AppDriver.appUser(AppDriver.map("first_name", "Max"),
                AppDriver.seed("users", AppDriver.map("network", "facebook"))).get("access_token");
        String avatar = "https://dev.service.example/pictures/Nia.png";
        String beach = "https://dev.service.example/pictures/Nia-beach.png";
        String hills = "https://dev.service.example/pictures/Nia-hills.png";
        // The set assertion below requires the avatar URL to reach the gallery alongside the two
        // pictures added here.
        Map<String, Object> nia = NearbyTest.nearbyUserBody("Nia", 59.33, 18.06);
        nia.put("picture_urls", Arrays.asList(beach, hills));
        AppDriver.appUser(nia);
        MainActivity main = AppDriver.launchSignedIn(token);
        // The fix is 0.01 degrees of latitude north of Nia at 59.33, roughly 1.1 km.
        NearbyTest.fixAt(59.34, 18.06);
        GridView grid = NearbyTest.waitForNames(main, "Nia Nearby");

        grid.getChildAt(0).findViewById(R.id.profileImageView).performClick();
        Activity gallery = AppDriver.follow(main);
        assertTrue(gallery instanceof UserPhotoViewActivity);
        // Compared as sets, so the order of URLs in the extra is not checked; the page count below
        // checks that there are three.
        assertEquals(new HashSet<>(Arrays.asList(avatar, beach, hills)), new HashSet<>(
                gallery.getIntent().getStringArrayListExtra(UserPhotoViewActivity.GALLERY_URLS)));
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.twitter_images_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.slide_indicator).getVisibility());
        // Index 2 is the third and last page, so the pager lays out that page and its neighbour.
        pager.setCurrentItem(2);
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // Every attached child must show a BitmapDrawable 64 pixels wide; any child still
                // without its image keeps the wait going.
                for (int i = 0; i < pager.getChildCount(); i++) {
                    ImageView image = (ImageView) pager.getChildAt(i).findViewById(R.id.imageView);
                    if (!(image.getDrawable() instanceof BitmapDrawable)
                            || ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 64) {
                        return false;
                    }
                }
                // An empty pager would pass the loop with nothing checked, so at least one child
                // is required.
                return pager.getChildCount() > 0;
            }
        });
        ImageView last = (ImageView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.imageView);
        assertEquals(64, ((BitmapDrawable) last.getDrawable()).getBitmap().getWidth());
    }
}
