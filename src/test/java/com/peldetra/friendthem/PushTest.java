/*
 * Follows a push from device registration to the opened screen. Launching MainActivity for Ann
 * must start RegistrationIntentService with her id; the test runs that service itself and waits
 * for the server to record an android device. A request from Bob makes the server queue a push for
 * that device's token, which is fed to MyGcmListenerService as a message. The test checks the
 * posted notification's text, the action bar badge and the drawer row badge, then starts a new
 * MainActivity from the notification's content intent and waits for Bob's row.
 */
package com.peldetra.friendthem;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.adapter.DrawerAdapter;
import com.peldetra.friendthem.notifications.MyGcmListenerService;
import com.peldetra.friendthem.notifications.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static com.peldetra.friendthem.AppDriver.appUser;
import static com.peldetra.friendthem.AppDriver.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push: MainActivity registers the device; a push shows a notification and the badge, and
 * a tap on the notification opens MainActivity on Notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> devices(String userId) {
        // Reads the user's device list from the stub server's record of that user.
        return (List<Map<String, Object>>) AppDriver.userRecord(userId).get("devices");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void registeredDeviceGetsAPushThatOpensNotifications() {
        AppDriver.startServer();
        final Map<String, Object> ann = appUser(map("first_name", "Ann"),
                AppDriver.seed("users", map("network", "facebook")));
        Map<String, Object> bob = appUser(map("first_name", "Bob"),
                AppDriver.seed("users", map("network", "facebook")));
        final MainActivity main = AppDriver.launchSignedIn((String) ann.get("access_token"));

        Intent registration = null;
        // Robolectric records started services without running them; the last started intent aimed
        // at the registration service is kept.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
                registration = started;
            }
        }
        assertNotNull(registration);
        assertEquals(ann.get("id"), registration.getStringExtra("user_id"));
        // Runs the recorded start so the device is registered with the server.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return !devices((String) ann.get("id")).isEmpty();
            }
        });
        assertEquals("android", devices((String) ann.get("id")).get(0).get("device_type"));

        NotificationsTest.ask(bob, ann, "email");
        List<Map<String, Object>> pushes = (List<Map<String, Object>>) AppDriver.get("pushes").get("pushes");
        // The last queued push is the one Bob's request just produced.
        Map<String, Object> push = pushes.get(pushes.size() - 1);
        // The push must target the device token that registration stored.
        assertEquals(devices((String) ann.get("id")).get(0).get("token"), push.get("token"));
        // The server's message is passed through unchanged, with "from" set to the app's
        // configured sender id.
        Intent message = new Intent().putExtra("message", (String) push.get("message"))
                .putExtra("from", main.getString(R.string.gcm_defaultSenderId));
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is the first notification posted; only one request has been sent in this test.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob asks for your email", shadowOf(notification).getContentText().toString());
        final TextView badge = (TextView) main.findViewById(R.id.action_bar_notifications_count);
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                // isShown needs the badge and all its ancestors visible, and the count must read
                // "1" for the single request.
                return badge.isShown() && "1".equals(badge.getText().toString());
            }
        });
        assertEquals("1", badge.getText().toString());
        View drawerBadge = AppDriver.drawerRow(main, DrawerAdapter.DRAWER_NOTIFICATIONS).findViewById(R.id.notificationsCountLayout);
        assertEquals(View.VISIBLE, drawerBadge.getVisibility());
        assertEquals("1", ((TextView) AppDriver.drawerRow(main, DrawerAdapter.DRAWER_NOTIFICATIONS).findViewById(R.id.notificationsCountTextView))
                .getText().toString());

        // getSavedIntent returns the intent the notification's PendingIntent wraps; setup drives
        // the new activity through create, start and resume.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        final MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        AppDriver.waitFor(new AppDriver.Condition() {
            @Override
            public boolean holds() {
                return NotificationsTest.row(opened, "Bob") != null;
            }
        });
        assertNotNull(NotificationsTest.row(opened, "Bob"));
    }
}
