/*
 * At creation, the service gets the GCM instance. Only when no registration token is stored does
 * it register with the sender ID from resources, on an AsyncTask, and save the returned token.
 * onBind returns null, so clients cannot bind to it.
 */
package com.peldetra.friendthem.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.util.SharedPreferencesHelper;

import java.io.IOException;

public class MessageReceivingService extends Service {

    private GoogleCloudMessaging gcm;

    @Override
    public void onCreate() {
        super.onCreate();
        gcm = GoogleCloudMessaging.getInstance(getBaseContext());
        if (SharedPreferencesHelper.getRegistrationTokenKey() == null) {
            register();
        }
    }

    private void register() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String registrationId;
                try {
                    // register does network work, which is why it runs in doInBackground rather
                    // than on the main thread.
                    registrationId = gcm.register(getString(R.string.gcm_defaultSenderId));
                    Log.i("registrationId", "registration token received");
                    SharedPreferencesHelper.saveRegistrationToken(registrationId);
                } catch (IOException e) {
                    // On IOException nothing is saved and only the message is logged.
                    Log.i("Registration Error", e.getMessage());
                }
                return true;
            }
        }.execute(null, null, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
