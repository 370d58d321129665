/*
 * Sets up process-wide state when the application starts and makes it available through static
 * fields and helpers that the rest of the app reads directly. onCreate fills these in a fixed
 * order: instance first, then the bus and main-thread handler, fonts, the Facebook SDK, the
 * database manager, the image loader and its scroll listener, and the Tumblr connection factory.
 * SocialConnectivityManager.init is called last, after all of that is in place. The static helpers
 * showToast, showUnifiedSocialError and reDirectToSplashPage read instance or handler, so they
 * work only after onCreate. The nested TumblrOAuthOperations performs the Tumblr factory's OAuth
 * 1.0a steps with scribe, and TutorialScreenHelper turns stored skip counters into show or hide
 * decisions.
 */
package com.peldetra.friendthem;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.getinch.retrogram.Instagram;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.peldetra.friendthem.activity.SplashActivity;
import com.peldetra.friendthem.database.DatabaseHelper;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.manager.SocialConnectivityManager;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.tumblr.jumblr.JumblrClient;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;
import org.springframework.social.connect.support.OAuth1ConnectionFactory;
import org.springframework.social.oauth1.AbstractOAuth1ServiceProvider;
import org.springframework.social.oauth1.AuthorizedRequestToken;
import org.springframework.social.oauth1.OAuth1Operations;
import org.springframework.social.oauth1.OAuth1Parameters;
import org.springframework.social.oauth1.OAuth1Version;
import org.springframework.social.oauth1.OAuthToken;
import org.springframework.util.MultiValueMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Application class named in the manifest. Holds the app-wide singletons (bus, executor, fonts,
 * social clients) and sets up the SDKs and the database in onCreate.
 */
public class BaseApplication extends Application {

    private static final String TAG = BaseApplication.class.getSimpleName();

    /**
     * The same consumer credentials TumblrOAuthDialog.initTumblrClient gives the Jumblr client.
     */
    private static final String TUMBLR_CONSUMER_KEY = "YOUR_TUMBLR_CONSUMER_KEY";
    private static final String TUMBLR_CONSUMER_SECRET = "YOUR_TUMBLR_CONSUMER_SECRET";

    /**
     * Set as the first step of onCreate, so it is null until the application object has been
     * created. showToast, showUnifiedSocialError, reDirectToSplashPage (when given no activity)
     * and DatabaseManager.getInstance all read it.
     */
    public static BaseApplication instance;

    /**
     * Events are posted from background threads too (loaders, push service), so the bus accepts
     * any thread and subscribers run on the poster's thread.
     */
    public static Bus bus;

    /**
     * Created when the class loads rather than in onCreate, so it exists even before the
     * application object does. A cached pool starts a new thread when none is idle and reuses idle
     * threads.
     */
    public static ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Main-looper handler; async.AsyncTask posts its callbacks through it.
     */
    public static Handler handler;

    /**
     * Filled in onCreate through loadFont, which substitutes a system typeface when the asset
     * cannot be read.
     */
    public static Typeface fontRegular;
    public static Typeface fontBold;
    public static Typeface fontLight;

    public static AccessToken accessToken;

    public static AbsListView.OnScrollListener imageLoaderScrollListener;

    public static Instagram instagram;

    public static JumblrClient jumblrClient;

    public static OAuth1ConnectionFactory<JumblrClient> tumblrConnectionFactory;

    public static User twitterUser;

    private static TwitterSession twitterSession;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before every other step because the static helpers and
        // DatabaseManager.getInstance depend on it.
        instance = this;
        // The screens register again on every start and every new view: a second register of an
        // object already registered changes nothing.
        bus = new Bus(ThreadEnforcer.ANY) {
            // Compares by identity, so two subscribers that are equal by equals() are still
            // tracked separately. The set mirrors which objects this bus currently holds.
            private final Set<Object> registered =
                    Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

            @Override
            public synchronized void register(Object object) {
                // add returns false for an object that is already in the set, so a repeated
                // register never reaches Otto a second time. Both overrides are synchronized,
                // which keeps the set and the bus in step across threads.
                if (registered.add(object)) {
                    super.register(object);
                }
            }

            @Override
            public synchronized void unregister(Object object) {
                // The object is removed from the set before the bus is told, so a later register
                // of the same object goes through to Otto again.
                registered.remove(object);
                super.unregister(object);
            }
        };
        // Bound to the main looper, so anything posted through it runs on the UI thread, whichever
        // thread posts it. showToast relies on this.
        handler = new Handler(Looper.getMainLooper());

        // Example: if fonts/bold.ttf is absent, createFromAsset throws, the error is logged, and
        // fontBold becomes Typeface.DEFAULT_BOLD.
        fontRegular = loadFont("fonts/regular.ttf", Typeface.DEFAULT);
        fontBold = loadFont("fonts/bold.ttf", Typeface.DEFAULT_BOLD);
        fontLight = loadFont("fonts/light.ttf", Typeface.DEFAULT);

        FacebookSdk.sdkInitialize(this);

        // Creates the manager with the application context now. Later getInstance calls then reuse
        // this helper instead of creating one lazily.
        DatabaseManager.init(this);

        // The screens hand the image loader their own art as android.resource:// URIs (fallback
        // avatars), which its default downloader refuses; those are read through the resolver.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new BaseImageDownloader(this) {
                    @Override
                    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
                        if (imageUri.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE + "://")) {
                            return context.getContentResolver().openInputStream(Uri.parse(imageUri));
                        }
                        return super.getStreamFromOtherSource(imageUri, extra);
                    }
                }).build());
        // Shared by list screens. The two true arguments pause image loading while a list scrolls
        // and while it flings. It is created only after the loader has been initialised.
        imageLoaderScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true);

        // The provider id "tumblr" is the same string as SocialSite.Tumblr in lower case. The null
        // final argument means no ApiAdapter is supplied.
        tumblrConnectionFactory = new OAuth1ConnectionFactory<JumblrClient>("tumblr",
                new AbstractOAuth1ServiceProvider<JumblrClient>(TUMBLR_CONSUMER_KEY, TUMBLR_CONSUMER_SECRET,
                        new TumblrOAuthOperations(TUMBLR_CONSUMER_KEY, TUMBLR_CONSUMER_SECRET)) {
                    @Override
                    public JumblrClient getApi(String accessToken, String secret) {
                        // Builds a new client each time a connection asks for its API, combining
                        // the provider's consumer credentials with the user's access token and
                        // secret.
                        return new JumblrClient(getConsumerKey(), getConsumerSecret(), accessToken, secret);
                    }
                }, null);

        // Restores the Twitter session and the Tumblr client from the stored tokens.
        SocialConnectivityManager.init();
    }

    /**
     * A font missing from the assets falls back to the given system typeface.
     */
    private Typeface loadFont(String assetPath, Typeface fallback) {
        // createFromAsset reports a missing or unreadable asset with a RuntimeException, so only
        // that exception is caught and turned into the fallback.
        try {
            return Typeface.createFromAsset(getAssets(), assetPath);
        } catch (RuntimeException e) {
            Log.e(TAG, "font " + assetPath + " not loaded", e);
            return fallback;
        }
    }

    public static TwitterSession getTwitterSession() {
        return twitterSession;
    }

    public static void setTwitterSession(TwitterSession session) {
        twitterSession = session;
    }

    /**
     * Safe from any thread: off the main thread the toast is posted to it.
     */
    public static void showToast(final String message) {
        // A Toast needs a looper thread. Comparing the current looper with the main one decides
        // whether to show the toast now or post it to the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * One message for every failed call to a social network.
     */
    public static void showUnifiedSocialError() {
        // The text comes from resources through instance, so this also needs onCreate to have run.
        showToast(instance.getString(R.string.unified_social_error));
    }

    /**
     * Starts the splash over a cleared task (used when the server rejects the session).
     */
    public static void reDirectToSplashPage(Activity activity) {
        // With a null activity, the application context starts the splash. FLAG_ACTIVITY_NEW_TASK
        // is required for a non-activity context. CLEAR_TASK removes the existing activities of
        // the task, so Back cannot return to them.
        Context context = activity != null ? activity : instance;
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (activity != null) {
            // Ends the calling activity straight away when one was given.
            activity.finish();
        }
    }

    /**
     * Drops and recreates every cache table. DatabaseHelper.onUpgrade does exactly that whenever
     * the two versions differ.
     */
    public void clearAllTables() {
        DatabaseHelper helper = DatabaseManager.getInstance().getHelper();
        // The helper's onUpgrade is used as a reset on the writable database. The version numbers
        // 0 and 1 matter only because they are unequal.
        helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 0, 1);
    }

    /**
     * Each tutorial shows until it has been skipped MAX_COUNT_SHOWING_TUTORIALS times; the
     * counters live in SharedPreferencesHelper.
     */
    public static class TutorialScreenHelper {

        public static boolean isMustAskLoginTutorialShow() {
            // A tutorial is shown while its skip count is below the maximum. For example, with a
            // maximum of 3, counts 0, 1 and 2 show it and 3 hides it. The other isMust checks
            // apply the same rule to their own counters.
            return SharedPreferencesHelper.getCountShowingAskLoginTutorial() < SharedPreferencesHelper.MAX_COUNT_SHOWING_TUTORIALS;
        }

        public static boolean isMustEditHandlesTutorialShow() {
            return SharedPreferencesHelper.getCountShowingEditHandlesTutorial() < SharedPreferencesHelper.MAX_COUNT_SHOWING_TUTORIALS;
        }

        public static boolean isMustEmailAndPhoneTutorialShow() {
            return SharedPreferencesHelper.getCountShowingEmailAndPhoneTutorial() < SharedPreferencesHelper.MAX_COUNT_SHOWING_TUTORIALS;
        }

        public static boolean isMustFriendDetailsTutorialShow() {
            return SharedPreferencesHelper.getCountShowingFriendDetailsTutorial() < SharedPreferencesHelper.MAX_COUNT_SHOWING_TUTORIALS;
        }

        public static boolean isMustScreenOfPagerTutorialShow() {
            return SharedPreferencesHelper.getCountShowingPagerFriendsTutorial() < SharedPreferencesHelper.MAX_COUNT_SHOWING_TUTORIALS;
        }

        public static void setAskLoginSkipped() {
            // Each skip setter only calls the matching SharedPreferencesHelper method, whose
            // counter the corresponding isMust check reads.
            SharedPreferencesHelper.skipAskLoginTutorial();
        }

        public static void setEmailAndPhoneSkipped() {
            SharedPreferencesHelper.skipEmailAndPhoneTutorial();
        }

        public static void setFriendDetailsSkipped() {
            SharedPreferencesHelper.skipFriendDetailsTutorial();
        }

        public static void setScreenOfEditHandleSkipped() {
            SharedPreferencesHelper.skipEditHandlesTutorial();
        }

        public static void setScreenOfPagerSkipped() {
            SharedPreferencesHelper.skipPagerFriendsTutorial();
        }
    }

    /**
     * Tumblr OAuth 1.0a over scribe (jumblr's own OAuth library). spring-social's OAuth1Template
     * cannot be built here: with httpclient 4.0.1 on the class path its request factory selector
     * needs httpclient 4.3 classes.
     */
    private static final class TumblrOAuthOperations implements OAuth1Operations {

        /**
         * The request and access endpoints go into the scribe provider in buildService. The
         * authorize page is used only by buildAuthorizeUrl.
         */
        private static final String REQUEST_TOKEN_URL = "https://www.tumblr.com/oauth/request_token";
        private static final String AUTHORIZE_URL = "https://www.tumblr.com/oauth/authorize";
        private static final String ACCESS_TOKEN_URL = "https://www.tumblr.com/oauth/access_token";

        private final String consumerKey;
        private final String consumerSecret;

        TumblrOAuthOperations(String consumerKey, String consumerSecret) {
            this.consumerKey = consumerKey;
            this.consumerSecret = consumerSecret;
        }

        /**
         * Builds a new scribe service on each call. A callback is set only when one is given:
         * fetchRequestToken passes its callbackUrl, and exchangeForAccessToken passes null.
         */
        private OAuthService buildService(String callbackUrl) {
            ServiceBuilder builder = new ServiceBuilder()
                    .provider(new DefaultApi10a() {
                        @Override
                        public String getRequestTokenEndpoint() {
                            return REQUEST_TOKEN_URL;
                        }

                        @Override
                        public String getAccessTokenEndpoint() {
                            return ACCESS_TOKEN_URL;
                        }

                        @Override
                        public String getAuthorizationUrl(Token requestToken) {
                            // Scribe's own authorization URL is routed through buildAuthorizeUrl
                            // with no extra parameters, so both paths produce the same URL.
                            return buildAuthorizeUrl(requestToken.getToken(), OAuth1Parameters.NONE);
                        }
                    })
                    .apiKey(consumerKey)
                    .apiSecret(consumerSecret);
            if (callbackUrl != null) {
                builder.callback(callbackUrl);
            }
            return builder.build();
        }

        @Override
        public OAuth1Version getVersion() {
            // Revision A is the variant in which the access-token exchange must carry the
            // verifier, as exchangeForAccessToken does.
            return OAuth1Version.CORE_10_REVISION_A;
        }

        @Override
        public OAuthToken fetchRequestToken(String callbackUrl, MultiValueMap<String, String> additionalParameters) {
            // additionalParameters is not forwarded; only the callback reaches Tumblr.
            Token token = buildService(callbackUrl).getRequestToken();
            return new OAuthToken(token.getToken(), token.getSecret());
        }

        @Override
        public String buildAuthorizeUrl(String requestToken, OAuth1Parameters parameters) {
            StringBuilder url = new StringBuilder(AUTHORIZE_URL).append("?oauth_token=").append(encode(requestToken));
            if (parameters != null) {
                for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
                    for (String value : entry.getValue()) {
                        url.append('&').append(encode(entry.getKey())).append('=').append(encode(value));
                    }
                }
            }
            return url.toString();
        }

        @Override
        public String buildAuthenticateUrl(String requestToken, OAuth1Parameters parameters) {
            // Tumblr has no separate authenticate page.
            return buildAuthorizeUrl(requestToken, parameters);
        }

        @Override
        public OAuthToken exchangeForAccessToken(AuthorizedRequestToken requestToken, MultiValueMap<String, String> additionalParameters) {
            // Rebuilds a scribe Token from the authorized token's value and secret and adds the
            // verifier that came back from the authorize page. additionalParameters is ignored
            // here too.
            Token token = buildService(null).getAccessToken(new Token(requestToken.getValue(), requestToken.getSecret()),
                    new Verifier(requestToken.getVerifier()));
            return new OAuthToken(token.getToken(), token.getSecret());
        }

        private static String encode(String value) {
            try {
                // Every Java platform must support UTF-8, so the catch only converts the checked
                // exception.
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
