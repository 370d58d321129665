/*
 * Makes both Play services availability checks, the instance method on GoogleApiAvailability and
 * the static one on GooglePlayServicesUtil, return ConnectionResult.SUCCESS for any context. The
 * outer class only groups the two nested implementations, and its private constructor keeps it
 * from being created.
 */
package com.peldetra.friendthem;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Google Play services, which Robolectric's device lacks: a stand-in that reports
 * them available (registered in robolectric.properties).
 */
public final class ShadowPlayServices {

    private ShadowPlayServices() {
    }

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(GooglePlayServicesUtil.class)
    public static class Util {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }
}
