/*
 * Stand-in for Google Analytics v3's EasyTracker: not served by any registry; only the members this
 * app calls. Nothing leaves the device: sent hits are kept in memory, where a test can read them.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracker of one application: records every hit it sends (screen views and events).
 */
public class EasyTracker {
    private static EasyTracker instance;

    private final Context context;
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    private EasyTracker(Context context) {
        this.context = context;
    }

    /**
     * The tracker of the context's application (a new one when the application changed).
     */
    public static synchronized EasyTracker getInstance(Context context) {
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new EasyTracker(app);
        }
        return instance;
    }

    /**
     * Records a screen view hit naming the activity.
     */
    public synchronized void activityStart(Activity activity) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "appview");
        hit.put("&cd", activity.getClass().getCanonicalName());
        sentHits.add(Collections.unmodifiableMap(hit));
    }

    /**
     * Nothing to record when an activity stops.
     */
    public synchronized void activityStop(Activity activity) {
    }

    /**
     * Records the hit (a copy of the map built by MapBuilder).
     */
    public synchronized void send(Map<String, String> params) {
        sentHits.add(Collections.unmodifiableMap(new HashMap<String, String>(params)));
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(sentHits);
    }
}
