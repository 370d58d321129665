/*
 * Connects every network through the app's sign-in and in-app account screens and checks each step
 * twice: in the token the app stores on the device and in the profile the stub server reports for
 * the user. Each step seeds the stub server with AppDriver.seed, drives the views, then waits with
 * AppDriver.waitFor and asserts afterwards, because waitFor only returns false when its 15 s run
 * out. The token and profile helpers read the app's access token from preferences on every call,
 * so they see nothing until sign-in has stored it.
 */
package com.peldetra.friendthem;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;

import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.activity.SignInActivity;
import com.peldetra.friendthem.adapter.DrawerAdapter;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.fragment.AccountsFragment;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.util.TempConstants;
import com.j256.ormlite.dao.Dao;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From sign-in, connect each network through its own flow, Next to MainActivity; then
 * drawer row 1 shows the same screen with the server's networks, and one is disconnected. Also:
 * disconnecting the last network signs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * One entry per network; getId turns each name into the id text_account_<name>, so every name
     * here must match such a view id.
     */
    private static final String[] NETWORKS = {"facebook", "twitter", "instagram", "linkedin", "tumblr"};

    @Test
    public void connectEachNetworkThenNextAndDisconnectOneInApp() {
        AppDriver.startServer();
        // Maps each network to the stub server's answer for its seeded user; later steps read its
        // token, secret, id and screen_name.
        Map<String, Map<String, Object>> users = new HashMap<>();
        for (String network : NETWORKS) {
            Map<String, Object> body = new HashMap<>();
            body.put("network", network);
            body.put("name", "Ann Lee");
            users.put(network, AppDriver.seed("users", body));
        }
        final SignInActivity signIn = AppDriver.launchToSignIn();
        signIn.findViewById(R.id.login_button).performClick();
        // Runs what the click queued on the main looper so the AccountsFragment is attached before
        // it is looked up by tag.
        AppDriver.pass(0);
        AccountsFragment accounts = (AccountsFragment) signIn.getSupportFragmentManager()
                .findFragmentByTag(AccountsFragment.class.getName());
        View screen = accounts.getView();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.text_next).getVisibility());

        screen.findViewById(R.id.text_account_facebook).performClick();
        // The click started FacebookActivity for a result; this hands back the SDK's result
        // carrying the seeded user's token, as the login screen would.
        AppDriver.completeFacebookLogin(signIn, users.get("facebook"));
        awaitConnected("facebook");

        Map<String, Object> twitter = users.get("twitter");
        // The session is set before the click so it is there when the click's Twitter login runs;
        // the seeded id is a String, and a non-numeric one would make parseLong throw.
        TwitterAuthClient.setNextSession(new TwitterSession(new TwitterAuthToken(
                (String) twitter.get("token"), (String) twitter.get("secret")),
                Long.parseLong((String) twitter.get("id")), (String) twitter.get("screen_name")));
        screen.findViewById(R.id.text_account_twitter).performClick();
        awaitConnected("twitter");

        for (String network : new String[]{"instagram", "linkedin", "tumblr"}) {
            screen.findViewById(getId(network)).performClick();
            AppDriver.pass(0);
            // Each of these networks signs in through a WebView dialog, found by its tag once
            // pass(0) has shown it.
            DialogFragment dialog = (DialogFragment) signIn.getSupportFragmentManager()
                    .findFragmentByTag(TempConstants.getWebViewDialogTag());
            final WebView webView = (WebView) dialog.getView().findViewById(R.id.oauth_webview);
            // completeOAuthPage appends &user= to the last loaded URL, so it must wait until the
            // WebView has loaded one.
            AppDriver.waitFor(new AppDriver.Condition() {
                @Override
                public boolean holds() {
                    return shadowOf(webView).getLastLoadedUrl() != null;
                }
            });
            AppDriver.completeOAuthPage(webView, (String) users.get(network).get("id"));
            awaitConnected(network);
        }
        for (String network : NETWORKS) {
            assertTrue(network, ((CheckedTextView) screen.findViewById(getId(network))).isChecked());
        }

        screen.findViewById(R.id.text_next).performClick();
        // Next finishes the sign-in screen; followWhenFinished waits for that and starts the
        // activity it started, expected to be MainActivity.
        Activity main = AppDriver.followWhenFinished(signIn);
        assertTrue(main instanceof MainActivity);
        // The server's first name is "Ann", the first word of the seeded "Ann Lee".
        assertEquals("Ann", profile().get("first_name"));
        assertNotNull("profile sent (PUT /1/me)", profile().get("picture_url"));

        ((MainActivity) main).onItemClick(null, null, DrawerAdapter.DRAWER_ACCOUNT, 0);
        // onItemClick is called directly with no list or row view; pass(0) lets the fragment
        // commit before the lookup by tag.
        AppDriver.pass(0);
        accounts = (AccountsFragment) ((MainActivity) main).getSupportFragmentManager()
                .findFragmentByTag(AccountsFragment.class.getName());
        final View inApp = accounts.getView();
        // The in-app screen fills its rows from the server, so the test waits on Tumblr's row, the
        // last in NETWORKS, then checks all five.
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return ((CheckedTextView) inApp.findViewById(R.id.text_account_tumblr)).isChecked();
            }
        });
        for (String network : NETWORKS) {
            assertTrue(network, ((CheckedTextView) inApp.findViewById(getId(network))).isChecked());
        }
        // Tapping a checked row disconnects that network.
        inApp.findViewById(R.id.text_account_twitter).performClick();
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // A disconnected network keeps its entry on the server with an empty token, unlike
                // null, which serverToken returns when no entry exists.
                return "".equals(serverToken("twitter"));
            }
        });
        assertEquals("", serverToken("twitter"));
        assertFalse(token("twitter").isSessionDataValid());
        assertFalse(((CheckedTextView) inApp.findViewById(R.id.text_account_twitter)).isChecked());
        // Only the tapped network is dropped; Facebook's stored token stays valid.
        assertTrue(token("facebook").isSessionDataValid());
    }

    @Test
    public void disconnectingTheLastNetworkClearsTablesAndTokenAndGoesToSignIn() throws Exception {
        AppDriver.startServer();
        // Facebook is the user's only network, so disconnecting it disconnects the last one.
        Map<String, Object> facebook = AppDriver.seed("users", Collections.singletonMap("network", "facebook"));
        final String accessToken = (String) AppDriver.appUser(new HashMap<String, Object>(), facebook)
                .get("access_token");
        final MainActivity main = AppDriver.launchSignedIn(accessToken);
        final Dao<ProfileTable, ?> cache = DatabaseManager.getInstance().getHelper().getDao(ProfileTable.class);
        // One cached profile row, so a count of 0 later shows the table was cleared rather than
        // never filled.
        cache.create(new ProfileTable());

        main.onItemClick(null, null, DrawerAdapter.DRAWER_ACCOUNT, 0);
        AppDriver.pass(0);
        final View inApp = main.getSupportFragmentManager()
                .findFragmentByTag(AccountsFragment.class.getName()).getView();
        // A tap before the row has its click listener would do nothing, so the test waits for the
        // listener first.
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return inApp.findViewById(R.id.text_account_facebook).hasOnClickListeners();
            }
        });
        inApp.findViewById(R.id.text_account_facebook).performClick();
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                try {
                    return cache.countOf() == 0;
                } catch (java.sql.SQLException e) {
                    // A failed count is treated as not cleared yet, so the wait keeps polling.
                    return false;
                }
            }
        });
        assertEquals(0, cache.countOf());
        assertNull(SharedPreferencesHelper.getAccessToken(RuntimeEnvironment.getApplication()));
        assertTrue(main.isFinishing());
        assertTrue(AppDriver.follow(main) instanceof SignInActivity);
        // Uses the access token kept from seeding, since preferences no longer hold one and the
        // one-argument serverToken would get an empty profile and return null.
        assertEquals("", serverToken(accessToken, "facebook"));
    }

    /**
     * Looks the id up by name at run time; a name with no such id gives 0.
     */
    private static int getId(String network) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("text_account_" + network, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    private static SocialTokenData token(String network) {
        return SharedPreferencesHelper.getSomeSocialTokenData(RuntimeEnvironment.getApplication(), network);
    }

    /** Waits until the network's token is stored and the app's server holds it for the user. */
    private static void awaitConnected(final String network) {
        // Connected means a valid stored token, a server entry for the network, and the two tokens
        // equal.
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return token(network).isSessionDataValid() && serverToken(network) != null
                        && serverToken(network).equals(token(network).getAuthToken());
            }
        });
        // Repeats the checks as asserts because waitFor does not fail when it times out.
        assertTrue(network + " token stored", token(network).isSessionDataValid());
        assertEquals(network + " told to the server", token(network).getAuthToken(), serverToken(network));
    }

    private static Map<String, Object> profile() {
        return profile(SharedPreferencesHelper.getAccessToken(RuntimeEnvironment.getApplication()));
    }

    /** The user's profile as the app's server keeps it (GET /1/me). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> profile(String accessToken) {
        // With no access token stored there is no user to ask for, so callers get an empty profile
        // and read null values.
        if (accessToken == null) {
            return new HashMap<>();
        }
        Map<String, Object> answer = AppDriver.get("http://dev.api.example/1/me?access_token=" + accessToken);
        Object profile = answer.get("response");
        // An answer whose response is not a map, such as an error, also gives an empty profile.
        return profile instanceof Map ? (Map<String, Object>) profile : new HashMap<String, Object>();
    }

    /** The network's token the app's server holds for the signed-in user; null if none. */
    private static String serverToken(String network) {
        return serverToken(SharedPreferencesHelper.getAccessToken(RuntimeEnvironment.getApplication()), network);
    }

    @SuppressWarnings("unchecked")
    private static String serverToken(String accessToken, String network) {
        // Walks the profile's authentications and returns the auth_token of the first whose
        // provider matches; null if the list is missing or has no such entry.
        Object auths = profile(accessToken).get("authentications");
        if (auths instanceof List) {
            for (Map<String, Object> auth : (List<Map<String, Object>>) auths) {
                if (network.equals(auth.get("provider"))) {
                    return (String) auth.get("auth_token");
                }
            }
        }
        return null;
    }
}
