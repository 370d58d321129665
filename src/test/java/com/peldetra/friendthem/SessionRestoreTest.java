package com.peldetra.friendthem;

import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.fragment.NearbyFragment;
import com.peldetra.friendthem.manager.SocialConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: a stored access token whose GET /1/me lists a connected network skips to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {

    @Test
    public void storedTokenWithConnectedNetworkSkipsToMain() {
        Map<String, Object> user = AppDriver.appUserOn("facebook");
        MainActivity main = AppDriver.launchSignedIn((String) user.get("access_token"));
        assertNotNull(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof NearbyFragment);
        assertTrue(SocialConnectivityManager.isConnectedToFacebook());
    }
}
