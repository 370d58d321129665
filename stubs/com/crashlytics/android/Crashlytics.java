/*
 * Stand-in for Crashlytics: not served by any registry; only the members this app calls. Crash
 * reporting is not rebuilt; this is the kit object the app hands to Fabric.with.
 */
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
