package com.peldetra.friendthem.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.network.BaseServerHelper;
import com.peldetra.friendthem.rest.entities.ResponseMessage;
import com.peldetra.friendthem.util.SharedPreferencesHelper;

/**
 * Gets the GCM registration token for this device, stores it and registers the device for the
 * user given as "user_id" (POST /2/push_devices). When that is done, "sentTokenToServer" in the
 * default preferences says whether it worked and "registrationComplete" is broadcast locally.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String userId = intent != null ? intent.getStringExtra("user_id") : null;
        try {
            // register is a blocking network call; this runs on the service's worker thread.
            String token = GoogleCloudMessaging.getInstance(this).register(getString(R.string.gcm_defaultSenderId));
            Log.i(TAG, "GCM registration token received");
            SharedPreferencesHelper.saveRegistrationToken(token);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get the GCM token", e);
            registrationFinished(false);
            return;
        }

        // registerDevice sends the stored token. It runs on the main thread, where its answer
        // (and the progress timer it closes) belong.
        BaseApplication.handler.post(new Runnable() {
            @Override
            public void run() {
                BaseServerHelper.registerDevice(null, userId, new ActionCallBack<ResponseMessage>() {
                    @Override
                    public void onActionFinished(ResponseMessage object) {
                        registrationFinished(object != null);
                    }
                });
            }
        });
    }

    private void registrationFinished(boolean sentToServer) {
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.instance).edit()
                .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sentToServer)
                .apply();
        LocalBroadcastManager.getInstance(BaseApplication.instance)
                .sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
