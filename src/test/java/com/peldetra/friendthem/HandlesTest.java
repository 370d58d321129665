/*
 * Tests that edit the user's handles in two places, the own profile's handles list and the set-up
 * dialog offered from History, then read what the server stored. launch signs in a fresh
 * Facebook-backed user and copies its fields into the caller's map, which savedHandles later uses
 * to look up the record by id. field brings a row into layout, enter types and confirms, and
 * pageLoaded completes the page check. The shadow WebView only records the loaded URL, so
 * pageLoaded calls the client's onPageFinished itself to let the app go on.
 */
package com.peldetra.friendthem;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.adapter.DrawerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The seven handles edited from the own profile and from the set-up dialog, sent with
 * POST /2/handles/for_user.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlesTest {

    /**
     * Each call starts the server and fills the given map in place with the new user's fields,
     * among them the id and access token.
     */
    private static MainActivity launch(Map<String, Object> user) {
        AppDriver.startServer();
        user.putAll(AppDriver.appUser(AppDriver.map("first_name", "Ann"),
                AppDriver.seed("users", AppDriver.map("network", "facebook"))));
        return AppDriver.launchSignedIn((String) user.get("access_token"));
    }

    /** The handle field of a row, laid out in edit mode. */
    private static EditText field(MainActivity main, int list, int position) {
        RecyclerView handles = (RecyclerView) main.findViewById(list);
        // A row that was never laid out has no view holder, so this scrolls to it and lets time
        // pass before the lookup.
        handles.scrollToPosition(position);
        AppDriver.pass(100);
        return (EditText) handles.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.social_edit_text);
    }

    /** Types a handle and presses the keyboard's Done, as the user ends an entry. */
    private static void enter(EditText field, String text) {
        // The field takes focus before the text is set, and Done then ends the entry as the
        // keyboard would.
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.pass(100);
    }

    /** The web view in the screen's layout has finished loading the handle's page, as WebView reports it. */
    private static String pageLoaded(MainActivity main, int layoutId) {
        AppDriver.pass(100);
        ViewGroup layout = (ViewGroup) main.findViewById(layoutId);
        // The page is taken to be the layout's last child, so it must be the view most recently
        // added to that layout.
        WebView page = (WebView) layout.getChildAt(layout.getChildCount() - 1);
        String url = shadowOf(page).getLastLoadedUrl();
        // Reporting the page as finished makes the app show its "Is this your ... page?" question.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        AppDriver.pass(100);
        return url;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> savedHandles(Map<String, Object> user) {
        // This is the server record's "handles" map; a handle that was never sent has no key in
        // it.
        return (Map<String, Object>) AppDriver.userRecord(user.get("id")).get("handles");
    }

    @Test
    public void handlesEditedCheckedAndSentFromTheProfile() {
        Map<String, Object> user = new HashMap<>();
        final MainActivity main = launch(user);
        AppDriver.openDrawerRow(main, DrawerAdapter.DRAWER_USER);
        AppDriver.waitForText(main, main.getString(R.string.title_social_handles));
        AppDriver.clickText(main, main.getString(R.string.title_social_handles));
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.handles_recycler);
                return list != null && list.getAdapter() != null;
            }
        });
        // The first tap on the right text turns on edit mode, and the second (after the Twitter
        // check) saves. The wait below holds once the label reads "edit" again.
        main.getRightTextView().performClick();
        // Row 0 takes the phone number; the server keeps "555 123 4567" as "555-123-4567".
        enter(field(main, R.id.handles_recycler, 0), "555 123 4567");
        enter(field(main, R.id.handles_recycler, 3), "annlee");
        AppDriver.latestDialog().findViewById(R.id.bt_positive).performClick();
        assertEquals("https://twitter.com/annlee", pageLoaded(main, R.id.main_layout));
        assertTrue(AppDriver.screenText(main).contains("Is this your Twitter page?"));
        AppDriver.latestDialog().findViewById(R.id.bt_positive).performClick();
        main.getRightTextView().performClick();
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return main.getString(R.string.edit).equals(main.getRightTextView().getText().toString());
            }
        });

        Map<String, Object> saved = savedHandles(user);
        assertEquals("555-123-4567", saved.get("phone_handle"));
        assertEquals("annlee", saved.get("pinterest_handle"));
    }

    @Test
    public void setupDialogHandleRefusedAtThePageCheckIsNotSent() {
        Map<String, Object> user = new HashMap<>();
        final MainActivity main = launch(user);
        AppDriver.openDrawerRow(main, DrawerAdapter.DRAWER_HISTORY);
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return AppDriver.latestDialog() != null
                        && AppDriver.latestDialog().findViewById(R.id.button_now) != null;
            }
        });
        // Opening History with no handles shows the set-up dialog, and its "now" button opens the
        // handles list.
        AppDriver.latestDialog().findViewById(R.id.button_now).performClick();
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.socialHandlesRecycler);
                return list != null && list.getAdapter() != null;
            }
        });
        EditText instagram = field(main, R.id.socialHandlesRecycler, 2);
        enter(instagram, "nobody");
        AppDriver.latestDialog().findViewById(R.id.okButton).performClick();
        assertEquals("https://www.instagram.com/nobody/", pageLoaded(main, R.id.mainLayout));
        // Answering no to the page check empties the field and shows the not-found message.
        AppDriver.latestDialog().findViewById(R.id.negativeButton).performClick();
        assertEquals("", instagram.getText().toString());
        assertTrue(AppDriver.screenText(main).contains("The Instagram page could not be found"));
        AppDriver.latestDialog().findViewById(R.id.tryAgainButton).performClick();
        // After trying again, row 6 gets the Skype handle.
        enter(field(main, R.id.socialHandlesRecycler, 6), "ann.lee");
        main.getRightTextView().performClick();
        // The handles are sent when the set-up fragment closes, which is why the server is read
        // only after the fragment is gone.
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return main.getSupportFragmentManager().findFragmentByTag(
                        com.peldetra.friendthem.fragment.SetupProfileHandlesFragment.class.getName()) == null;
            }
        });

        Map<String, Object> saved = savedHandles(user);
        assertEquals("ann.lee", saved.get("skype_handle"));
        // The refused Instagram entry leaves no handle, and row 2's camera_handle key is absent
        // from what was stored.
        assertFalse(saved.containsKey("camera_handle"));
    }
}
