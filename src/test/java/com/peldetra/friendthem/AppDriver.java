package com.peldetra.friendthem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.activity.SplashActivity;
import com.peldetra.friendthem.util.SharedPreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as the host would under Robolectric: starts the stub server, sets the location
 * providers, starts activities, runs the main looper until a condition holds (loopj answers on it),
 * follows the activity each screen starts, and reads a screen's visible text.
 */
public final class AppDriver {

    public interface Condition {
        boolean holds();
    }

    private AppDriver() {
    }

    public static void startServer() {
        stubserver.StubServer.ensureStarted();
    }

    /** Calls an admin endpoint of the stub server (POST /__stub/...) and returns its JSON answer. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> seed(String path, Object body) {
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL("http://dev.service.example/__stub/" + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(new Gson().toJson(body).getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            if (connection.getResponseCode() >= 400) {
                throw new IllegalStateException(path + ": " + answer);
            }
            return new Gson().fromJson(answer, Map.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs a user in as a first sign-in would have left it (the app's access token stored) and
     * launches the app: the splash restores the user's networks from GET /1/me and goes on through
     * sign-in to MainActivity, which is returned.
     */
    public static MainActivity launchSignedIn(String accessToken) {
        setLocationOn(true);
        SharedPreferencesHelper.saveAccessToken(RuntimeEnvironment.getApplication(), accessToken);
        final SplashActivity splash = start(SplashActivity.class, new Intent());
        pass(SplashActivity.SPLASH_PAGE_DELAY);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return splash.isFinishing();
            }
        });
        Activity signIn = follow(splash);
        Activity main = signIn == null ? null : follow(signIn);
        if (!(main instanceof MainActivity)) {
            throw new IllegalStateException("the launch did not reach MainActivity: " + main);
        }
        return (MainActivity) main;
    }

    public static void setLocationOn(boolean on) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Idles the main looper (and lets the clock run) until the condition holds, for 15 s at most. */
    public static boolean waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.holds();
    }

    /** Lets the given time pass on the main looper, running what is due. */
    public static void pass(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Starts the activity that the given one started last, as the system would; null if none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible text of a screen: the activity's window, then a dialog shown over it. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = latestDialog();
        if (dialog != null && dialog.getWindow() != null) {
            text.append("[dialog]");
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            if (value != null && value.toString().trim().length() > 0) {
                text.append(' ').append(value.toString().trim()).append(" |");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** Reads an admin endpoint of the stub server (GET /__stub/...), e.g. "state". */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> get(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL("http://dev.service.example/__stub/" + path).openConnection();
            String answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            return new Gson().fromJson(answer, Map.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives the device a location fix, waits until Nearby lists someone, taps the first user as the
     * user would and waits until the friend's details list the networks.
     */
    public static void openFirstNearbyUser(final Activity main, double latitude, double longitude) {
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(here);
        final android.widget.GridView grid = (android.widget.GridView) main.findViewById(R.id.friendsList);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return grid.getCount() > 0;
            }
        });
        grid.performItemClick(grid, 0, 0);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                android.support.v7.widget.RecyclerView networks = (android.support.v7.widget.RecyclerView) main.findViewById(R.id.socialNetworksRecycler);
                return networks != null && networks.getAdapter() != null && latestDialog() == null;
            }
        });
    }

    /** The row of the friend's details for a network (0 Facebook ... 7 Skype, 8 email), laid out. */
    public static View networkRow(Activity main, final int position) {
        final android.support.v7.widget.RecyclerView networks = (android.support.v7.widget.RecyclerView) main.findViewById(R.id.socialNetworksRecycler);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                networks.scrollToPosition(position);
                return networks.findViewHolderForAdapterPosition(position) != null;
            }
        });
        return networks.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Starts each test as a new process would: the stub server forgets its state and the app's
     * database holder (a static that outlives Robolectric's per-test application) opens the
     * database of this test's application.
     */
    public static void freshStart() {
        startServer();
        seed("reset", new java.util.HashMap<String, Object>());
        org.robolectric.util.ReflectionHelpers.setStaticField(
                com.peldetra.friendthem.database.DatabaseManager.class, "instance", null);
    }
}
