package com.peldetra.friendthem;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stub server before the first test (registered with Surefire in the pom): Robolectric
 * creates the application, whose SDKs go online at once (the Facebook SDK reads the app's settings
 * then), before a test's own body can start the server.
 */
public class StubServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        stubserver.StubServer.ensureStarted();
    }
}
