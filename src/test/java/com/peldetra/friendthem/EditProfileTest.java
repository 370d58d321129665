/*
 * Runs EditProfileActivity against the app's fake server, with a test ContentProvider standing in
 * for the media store so that a gallery pick resolves to a real PNG file on disk. The helpers wait
 * on view state instead of fixed delays. The first test removes the first photo, picks a new one
 * from the gallery, imports education from Facebook and saves. It then checks the server's record
 * and the drawer's profile picture. The second test imports the occupation from LinkedIn. Both
 * tests reach the editor through openEditor and finish through importAndSave, which reads the
 * server's record only once the activity is finishing.
 */
package com.peldetra.friendthem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.peldetra.friendthem.activity.EditProfileActivity;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.adapter.DrawerAdapter;
import com.peldetra.friendthem.widget.AvatarView;
import com.peldetra.friendthem.widget.EditProfileInfoView;
import com.peldetra.friendthem.widget.ProfileImagesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EditProfileActivity from the own profile: photos added and removed, info imported and saved. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    /** The gallery's media store: one picture whose DATA column is a file on disk. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider; it stays set for
         * later tests in the same class loader.
         */
        static String path;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as created.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its uri, projection or selection, gets one row holding path in
            // the DATA column; if path is null the row holds null.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Any uri is reported as PNG, matching the file the test writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not handled: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Reaches the editor from the drawer's user row; the cast fails if follow returns an activity
     * other than EditProfileActivity.
     */
    private static EditProfileActivity openEditor(MainActivity main) {
        AppDriver.openDrawerRow(main, DrawerAdapter.DRAWER_USER);
        AppDriver.waitForText(main, main.getString(R.string.edit_photos_and_info));
        AppDriver.clickText(main, main.getString(R.string.edit_photos_and_info));
        return (EditProfileActivity) AppDriver.follow(main);
    }

    private static void waitForSlot(final AvatarView slot, final boolean empty) {
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // A filled slot also needs a url, so a slot that is marked non-empty while its
                // upload url is still null does not count.
                return slot.isEmptyImage == empty && (empty || slot.url != null);
            }
        });
        // Repeats the check so a mismatch in isEmptyImage fails with both values shown.
        assertEquals(empty, slot.isEmptyImage);
    }

    private static void chooseMenuItem(String title) {
        AlertDialog menu = (AlertDialog) AppDriver.latestDialog();
        assertNotNull(menu);
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by String.valueOf, so non-string adapter items match on their
            // toString text.
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Clicks the first match, with the position also used as the id, and passes no
                // view.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // No matching title fails the test with the missing title in the message.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Taps the section's import icon once it shows, waits for the imported text, saves, and
     * returns the user as the server then keeps it.
     */
    private static Map<String, Object> importAndSave(final EditProfileActivity editor,
            final EditProfileInfoView section, final View icon, final String imported, Map<String, Object> user) {
        // The icon is clicked only once it is visible.
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return icon.getVisibility() == View.VISIBLE;
            }
        });
        icon.performClick();
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // The import counts as done only when the field holds exactly the expected text.
                return imported.equals(section.getEditTextInfo().getText().toString());
            }
        });
        // The right text view acts as save.
        editor.getRightTextView().performClick();
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // The server's record is read only after the activity is finishing; reading
                // earlier could return the record from before the save.
                return editor.isFinishing();
            }
        });
        return AppDriver.userRecord(user.get("id"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void photoRemovedAndAddedFromGalleryInfoImportedFromFacebookAndSaved() throws Exception {
        AppDriver.startServer();
        // Writes a 64 by 64 RGB PNG to a temporary file, so the gallery's DATA path points to a
        // real image.
        File picture = File.createTempFile("gallery", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
        Gallery.path = picture.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        Map<String, Object> facebook = new HashMap<>();
        facebook.put("network", "facebook");
        facebook.put("education", "Oslo University");
        Map<String, Object> body = new HashMap<>();
        body.put("first_name", "Ann");
        // One existing picture URL means the first photo slot starts filled.
        body.put("picture_urls", Collections.singletonList("https://dev.service.example/pictures/old.png"));
        // The Facebook account is seeded with an education value for the import button to fetch.
        Map<String, Object> user = AppDriver.appUser(body, AppDriver.seed("users", facebook));
        MainActivity main = AppDriver.launchSignedIn((String) user.get("access_token"));
        final EditProfileActivity editor = openEditor(main);
        ProfileImagesView images = (ProfileImagesView) editor.findViewById(R.id.profileImagesView);
        AvatarView slot = images.getMiniPhoto1();
        // Editing starts only once the old picture is shown.
        waitForSlot(slot, false);
        // Text typed before the photos change is saved with them.
        EditProfileInfoView occupation = (EditProfileInfoView) editor.findViewById(R.id.occupationSection);
        occupation.getEditTextInfo().setText("Designer");

        slot.manageAvatar.performClick();
        chooseMenuItem(editor.getString(R.string.remove));
        // The Remove menu item empties the slot.
        waitForSlot(slot, true);

        slot.manageAvatar.performClick();
        chooseMenuItem(editor.getString(R.string.from_gallery));
        // The gallery item must start a pick activity for a result; the test answers it directly.
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The returned URI is resolved through Gallery to the temporary PNG, which the app then
        // uploads.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        waitForSlot(slot, false);
        // The seeded old URL has no /1/pictures/ segment, so a match shows the slot holds a newly
        // issued URL.
        assertTrue(slot.url.contains("/1/pictures/"));

        EditProfileInfoView education = (EditProfileInfoView) editor.findViewById(R.id.educationSection);
        Map<String, Object> saved = importAndSave(editor, education, education.getImageViewFacebook(),
                "Oslo University", user);
        assertEquals("Oslo University", saved.get("education"));
        // The occupation section is saved under the key work, here from the text typed earlier.
        assertEquals("Designer", saved.get("work"));
        List<Map<String, Object>> pictures = (List<Map<String, Object>>) saved.get("pictures");
        // The first saved picture is the one now in the slot.
        assertEquals(slot.url, pictures.get(0).get("url"));
        ListView drawer = (ListView) main.findViewById(R.id.mDrawerList);
        // After the save, the drawer's adapter also holds the new picture URL.
        assertEquals(slot.url, ((DrawerAdapter) drawer.getAdapter()).getProfilePictureUrl());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void occupationImportedFromLinkedInAndSaved() {
        AppDriver.startServer();
        Map<String, Object> linkedIn = new HashMap<>();
        linkedIn.put("network", "linkedin");
        // The LinkedIn headline is the value the occupation import is expected to fill in.
        linkedIn.put("headline", "Designer");
        Map<String, Object> user = AppDriver.appUser(Collections.<String, Object>singletonMap("first_name", "Ann"),
                AppDriver.seed("users", linkedIn));
        MainActivity main = AppDriver.launchSignedIn((String) user.get("access_token"));
        final EditProfileActivity editor = openEditor(main);
        EditProfileInfoView occupation = (EditProfileInfoView) editor.findViewById(R.id.occupationSection);
        // The imported headline ends up under work in the saved record.
        assertEquals("Designer", importAndSave(editor, occupation, occupation.getImageViewLinkedIn(),
                "Designer", user).get("work"));
    }
}
