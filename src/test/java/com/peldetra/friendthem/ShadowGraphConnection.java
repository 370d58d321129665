package com.peldetra.friendthem;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The Facebook SDK's connection to the Graph API as Android's HttpURLConnection takes it: the SDK
 * asks every connection for chunked streaming, which Android ignores for a GET, while the JVM's
 * HttpURLConnection (what Robolectric's device has) then refuses to send the GET. The same
 * connection without it (registered in robolectric.properties).
 */
@Implements(GraphRequest.class)
public class ShadowGraphConnection {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
