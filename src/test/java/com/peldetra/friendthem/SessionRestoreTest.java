package com.peldetra.friendthem;

import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.fragment.NearbyFragment;
import com.peldetra.friendthem.manager.SocialConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: a stored access token whose GET /1/me lists a connected network skips to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {

    @Test
    public void storedTokenWithConnectedNetworkSkipsToMain() {
        AppDriver.startServer();
        Map<String, Object> facebookUser = AppDriver.seed("users",
                Collections.singletonMap("network", "facebook"));
        Map<String, Object> network = new HashMap<>();
        network.put("network", "facebook");
        network.put("id", facebookUser.get("id"));
        Map<String, Object> body = new HashMap<>();
        body.put("first_name", "Ann");
        body.put("networks", Arrays.asList(network));
        Map<String, Object> user = AppDriver.seed("app_users", body);
        MainActivity main = AppDriver.launchSignedIn((String) user.get("access_token"));
        assertNotNull(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof NearbyFragment);
        assertTrue(SocialConnectivityManager.isConnectedToFacebook());
    }
}
