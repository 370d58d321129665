package com.peldetra.friendthem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import com.google.gson.Gson;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.activity.SignInActivity;
import com.peldetra.friendthem.activity.SplashActivity;
import com.peldetra.friendthem.util.SharedPreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertTrue;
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

    private static final Map<Activity, ActivityController<?>> controllers = new java.util.WeakHashMap<>();

    private AppDriver() {
    }

    public static void startServer() {
        stubserver.StubServer.ensureStarted();
    }

    /** Calls an admin endpoint of the stub server (POST /__stub/...) and returns its JSON answer. */
    public static Map<String, Object> seed(String path, Object body) {
        return call("POST", "http://dev.service.example/__stub/" + path, body, true);
    }

    /**
     * Signs a user in as a first sign-in would have left it (the app's access token stored) and
     * launches the app: the splash restores the user's networks from GET /1/me and goes on through
     * sign-in to MainActivity, which is returned.
     */
    public static MainActivity launchSignedIn(String accessToken) {
        install();
        SharedPreferencesHelper.saveAccessToken(RuntimeEnvironment.getApplication(), accessToken);
        Activity signIn = launch();
        Activity main = signIn == null ? null : follow(signIn);
        if (!(main instanceof MainActivity)) {
            throw new IllegalStateException("the launch did not reach MainActivity: " + main);
        }
        return (MainActivity) main;
    }

    /**
     * Starts the app at its launcher with location on, lets the splash time pass and returns the
     * screen the splash goes on to.
     */
    public static Activity launch() {
        setLocationOn(true);
        SplashActivity splash = start(SplashActivity.class, new Intent());
        pass(SplashActivity.SPLASH_PAGE_DELAY);
        return followWhenFinished(splash);
    }

    /** Waits until the activity finishes, then starts the one it started last. */
    public static Activity followWhenFinished(final Activity from) {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return from.isFinishing();
            }
        });
        return follow(from);
    }

    public static void setLocationOn(boolean on) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The controller that drives the activity's lifecycle, as the system does on a phone. */
    public static ActivityController<?> controllerOf(Activity activity) {
        return controllers.get(activity);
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
            return start(type, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dialog shown last that is still showing (on top of the others); null if none. */
    public static Dialog latestDialog() {
        Dialog latest = null;
        for (Dialog dialog : new java.util.ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                latest = dialog;
            }
        }
        return latest;
    }

    /** The showing dialog that holds the view of that id; null if none. */
    public static Dialog dialogHolding(int viewId) {
        for (Dialog dialog : new java.util.ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The visible text of a screen: the activity's window, then the dialogs shown over it. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        for (Dialog dialog : new java.util.ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                text.append("[dialog]");
                collect(dialog.getWindow().getDecorView(), text);
            }
        }
        return text.toString().trim();
    }

    /** Waits until the screen's visible text (see screenText) holds the text; fails if it does not. */
    public static void waitForText(final Activity activity, final String text) {
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return screenText(activity).contains(text);
            }
        });
        assertTrue(screenText(activity), screenText(activity).contains(text));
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

    /**
     * Calls a URL of the stub server with GET, or an admin endpoint by name (e.g. "state"), and
     * returns its JSON answer, an error's too.
     */
    public static Map<String, Object> get(String url) {
        return call("GET", url.startsWith("http") ? url : "http://dev.service.example/__stub/" + url,
                null, false);
    }

    /** The app's server's record of the user with this id, as GET /__stub/state shows it. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> userRecord(Object id) {
        return (Map<String, Object>) ((Map<String, Object>) get("state").get("users")).get(id);
    }

    /**
     * Calls the app's own REST API as a signed-in user would (JSON body, the access token as a
     * parameter) and returns its JSON answer; e.g. another user's request, or an earlier session's.
     */
    public static Map<String, Object> api(String method, String path, String accessToken, Object body) {
        return call(method, "http://dev.api.example" + path + (path.contains("?") ? "&" : "?")
                + "access_token=" + accessToken, body, true);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String method, String url, Object body, boolean refuseErrors) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(new Gson().toJson(body).getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            if (refuseErrors && connection.getResponseCode() >= 400) {
                throw new IllegalStateException(url + ": " + answer);
            }
            return new Gson().fromJson(answer, Map.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app with no access token stored: the splash goes on to sign-in, returned. */
    public static SignInActivity launchToSignIn() {
        return (SignInActivity) launch();
    }

    /**
     * Completes the Facebook login that the host started (FacebookActivity, for a result) as the
     * login screen would: the SDK's result for the request it sent, with a token of the given
     * stub-server user (the answer of seed("users", ...)).
     */
    public static void completeFacebookLogin(Activity host, Map<String, Object> user) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (started == null) {
            throw new IllegalStateException("no Facebook login was started");
        }
        try {
            Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")
                    .getParcelable("request");
            AccessToken token = new AccessToken((String) user.get("token"), FacebookSdk.getApplicationId(),
                    (String) user.get("id"), java.util.Arrays.asList("public_profile", "email"), null,
                    AccessTokenSource.WEB_VIEW, new java.util.Date(System.currentTimeMillis() + 3600000L), null);
            java.lang.reflect.Method create = Class.forName("com.facebook.login.LoginClient$Result")
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            create.setAccessible(true);
            Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
                    (Parcelable) create.invoke(null, request, token));
            shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs in on the OAuth page the dialog's WebView opened last, as the given stub-server user
     * (the page's user=ID), and hands the redirect the server answers with to the WebView's client,
     * as the WebView would when the page leads there.
     */
    public static void completeOAuthPage(WebView webView, String userId) {
        try {
            String page = shadowOf(webView).getLastLoadedUrl();
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(page + "&user=" + java.net.URLEncoder.encode(userId, "UTF-8")).openConnection();
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            if (location == null) {
                throw new IllegalStateException(page + ": " + connection.getResponseCode());
            }
            WebViewClient client = shadowOf(webView).getWebViewClient();
            if (!client.shouldOverrideUrlLoading(webView, location)) {
                client.onPageStarted(webView, location, null);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps a row of MainActivity's drawer, as the user does. */
    public static void openDrawerRow(MainActivity main, int position) {
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.mDrawerList);
        list.performItemClick(drawerRow(main, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer's row as the drawer list shows it (made by its adapter when not laid out). */
    public static View drawerRow(MainActivity main, int position) {
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.mDrawerList);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row != null ? row : list.getAdapter().getView(position, null, list);
    }

    /**
     * What a device's install gives the app and Robolectric's does not: the manifest's normal
     * permissions granted, and a signing certificate on the package.
     */
    @SuppressWarnings("deprecation")
    public static void install() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.WAKE_LOCK);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature("30820122")};
    }

    /** Performs a click on the first visible view showing the given text, or on its clickable parent. */
    public static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalStateException("no view shows " + text);
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A map of keys and values given in turn, e.g. a body for seed: map("network", "facebook"). */
    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new java.util.HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A user of a network (name given), as POST /__stub/users makes it. */
    public static Map<String, Object> account(String network, String name) {
        return seed("users", map("network", network, "name", name));
    }

    /**
     * Seeds a user of the app's server (user: a POST /__stub/app_users body: first_name,
     * last_name, email, latitude, longitude, handles...) connected to the given users of networks
     * (answers of account or seed("users", ...)), and returns it: id, access_token, response.
     */
    @SafeVarargs
    public static Map<String, Object> appUser(Map<String, Object> user, Map<String, Object>... accounts) {
        java.util.List<Object> networks = new java.util.ArrayList<>();
        for (Map<String, Object> account : accounts) {
            networks.add(map("network", account.get("network"), "id", account.get("id")));
        }
        Map<String, Object> body = new java.util.HashMap<>(user);
        body.put("networks", networks);
        return seed("app_users", body);
    }

    /** The visible text of one view and its children, as screenText reads a screen. */
    public static String viewText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString().trim();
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
                return networks != null && networks.getAdapter() != null && !loading();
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

    /** Whether the app's progress dialog (ProgressTimer) is showing. */
    public static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getClass().getName().startsWith(
                    com.peldetra.friendthem.widget.ProgressTimer.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
