/*
 * Gets one device location for a caller's LocationResult. getLocation registers GPS and network
 * listeners for whichever providers are enabled and starts a 10-second timer. The first listener
 * update cancels the timer, delivers the fix through gotLocation and unregisters both listeners.
 * If the timer fires first, GetLastLocation falls back to the newer last known provider fix, then
 * to the coordinates saved in shared preferences, and asks the user to retry when none are saved.
 * gotLocation saves each non-zero fix so getSavedLocation can return it later.
 */
package com.peldetra.friendthem.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.util.ErrorUtils;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.widget.ProgressTimer;

import java.util.Timer;
import java.util.TimerTask;

public class FZLocation {
    /**
     * Keys inside the preferences file named LAST_LOCATION, written by gotLocation and read by
     * getSavedLocation.
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String LAST_LOCATION = "last_location";
    /**
     * A new timer is created on each getLocation call; the listeners cancel it on their first fix
     * so the fallback task does not run.
     */
    private Timer timer1;
    private LocationManager lm;
    private FZLocation.LocationResult locationResult;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    private Context context;
    /**
     * Set by either listener; GetLastLocation checks it so a fix that arrived just before the
     * timeout is not delivered a second time.
     */
    private boolean hasFreshLocation = false;
    /**
     * When set through setCanceled before the timeout, the timer task stops itself without
     * delivering anything.
     */
    private boolean isCanceled = false;
    /**
     * On its first update this listener marks the fix fresh, stops the timer, delivers the fix and
     * removes both listeners, so each request gives at most one listener result; its other
     * callbacks do nothing.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            hasFreshLocation = true;
            timer1.cancel();
            gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    /**
     * Mirrors the GPS listener, removing both listeners once it has delivered.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            hasFreshLocation = true;
            timer1.cancel();
            gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public void getLocation(final Context context, FZLocation.LocationResult result) {
        // Reset so that a cancel from an earlier request does not suppress this one.
        isCanceled = false;
        try {
            this.context = context;

            hasFreshLocation = false;
            this.locationResult = result;
            // The LocationManager is fetched once and reused by later calls on the same instance.
            if(lm == null)
                lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            //exceptions will be thrown if provider is not permitted.
            try{
                // If the check throws, gpsEnabled keeps its previous value, which is false on a
                // fresh instance.
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }catch(Exception ex){
            }
            try{
                networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }catch(Exception ex){
            }

            // With no provider enabled, the progress timer is closed and an error dialog is shown
            // whose button pops the back stack; locationResult is not called on this path.
            if (!gpsEnabled && !networkEnabled) {
                ProgressTimer.closeProgressTimer();

                // context is cast to FragmentActivity here, so callers must pass one.
                ErrorUtils.showErrorDialog((FragmentActivity)context, context.getString(R.string.friendthem_error), context.getString(R.string.no_location_service), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((FragmentActivity)context).getSupportFragmentManager().popBackStack();
                    }
                });
            } else {
                if (gpsEnabled) {
                    // A minimum time and distance of 0 request updates as soon as they are
                    // available; only the first one counts, because the listener unregisters
                    // itself.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
                }
                if (networkEnabled) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
                }
                // Runs GetLastLocation once, 10000 ms (10 s) after the listeners are registered.
                timer1 = new Timer();
                timer1.schedule(new GetLastLocation(), 10000);
            }
        }catch (Exception ex){
            // On any exception the timer is stopped and the caller receives a Location with
            // provider "dummy", whose coordinates are the default 0,0.
            if(timer1 != null)
                timer1.cancel();
            if(locationResult != null)
                locationResult.gotLocation(new Location("dummy"));
            PrintLog.printIgnoreBuildType(FZLocation.class.getSimpleName(),ex);
        }
    }
    public Location getSavedLocation(){
        // Mode 0 is private mode. Missing keys read as 0, so a location that was never saved comes
        // back as 0,0. context is set only by getLocation, so this method must follow a
        // getLocation call.
        SharedPreferences prefs = context.getSharedPreferences(LAST_LOCATION, 0);
        float longitude = prefs.getFloat(LONGITUDE, 0);
        float latitude = prefs.getFloat(LATITUDE, 0);
        Location lastLocation = new Location("dummyprovider");
        lastLocation.setLatitude(latitude);
        lastLocation.setLongitude(longitude);
        return lastLocation;
    }
    /**
     * The callback runs first and the fix is saved afterwards. A fix is saved only when both
     * coordinates are non-zero, so latitude 0.0 with longitude 12.5 is delivered but not stored.
     * Values are stored as floats, which cuts their precision.
     */
    private void gotLocation(Location location){
        locationResult.gotLocation(location);
        if(location.getLatitude() !=0 && location.getLongitude() != 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences(LAST_LOCATION, 0).edit();
            editor.putFloat(LONGITUDE, (float) location.getLongitude());
            editor.putFloat(LATITUDE, (float) location.getLatitude());
            editor.apply();
        }
    }

    /**
     * This flag only affects the timeout task; a listener update that comes in is still delivered.
     */
    public void setCanceled(boolean isCanceled) {
        this.isCanceled = isCanceled;
    }
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            // cancel() ends this one-shot task, which returns without delivering a result.
            if(isCanceled)
                cancel();
            else {
                // The listeners are removed before a fallback is chosen, so no live update can
                // race with it.
                lm.removeUpdates(locationListenerGps);
                lm.removeUpdates(locationListenerNetwork);
                Location net_loc = null, gps_loc = null;
                if (gpsEnabled)
                    gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (networkEnabled)
                    net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                // Checked after the last-known lookups: if a listener already delivered a fix,
                // nothing more is sent.
                if (hasFreshLocation)
                    return;
                //if there are both values use the latest one
                if (gps_loc != null && net_loc != null) {
                    // getTime is the fix time in milliseconds, so the newer fix wins; on a tie,
                    // such as both at 1000, the network fix is used.
                    if (gps_loc.getTime() > net_loc.getTime())
                        gotLocation(gps_loc);
                    else
                        gotLocation(net_loc);
                    return;
                }
                if (gps_loc != null) {
                    gotLocation(gps_loc);
                    return;
                }
                if (net_loc != null) {
                    gotLocation(net_loc);
                    return;
                }
                // A saved value of exactly 0,0 is treated as no saved location, which triggers the
                // retry prompt.
                final Location savedLocation = getSavedLocation();
                if (savedLocation.getLongitude() == 0 && savedLocation.getLatitude() == 0) {
                    // The task normally runs on the Timer's own thread, so Looper.prepare gives
                    // that thread a looper before the dialog is built, and Looper.loop then keeps
                    // that thread processing the dialog's messages.
                    boolean isUI_thread = Looper.getMainLooper().getThread() == Thread.currentThread() ? true : false;

                    String msg = context.getString(R.string.confirmGettingLocation);
                    if (!isUI_thread)
                        Looper.prepare();
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.title_questionPopup))
                            .setMessage(msg)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // "Yes" repeats the whole request on a new instance with fresh
                                    // state, using the same context and callback.
                                    FZLocation FZLocation = new FZLocation();
                                    FZLocation.getLocation(context, locationResult);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // "No" hands the 0,0 saved location straight to the caller,
                                    // bypassing gotLocation, so nothing is stored.
                                    locationResult.gotLocation(savedLocation);
                                }
                            })
                            .show();
                    if (!isUI_thread)
                        Looper.loop();
                } else {
                    // A non-zero saved location is delivered through gotLocation, which writes the
                    // same values back.
                    gotLocation(savedLocation);
                }
            }

        }
    }

    /**
     * gotLocation can run on the Timer's background thread when a fallback is used, so
     * implementations cannot assume the main thread.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
