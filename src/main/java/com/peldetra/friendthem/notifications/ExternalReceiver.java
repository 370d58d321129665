package com.peldetra.friendthem.notifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;

import java.nio.CharBuffer;

public class ExternalReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			sendNotification(intent);
            Toast.makeText(context, ExternalReceiver.class.getSimpleName() + intent.toString(),Toast.LENGTH_LONG).show();
            Bundle extras = intent.getExtras();
            d(ExternalReceiver.class.getSimpleName(), intent.toString());
            d(ExternalReceiver.class.getSimpleName(), String.valueOf(extras));
            intentToString(intent);

            printIntent(ExternalReceiver.class.getSimpleName(), intent);
        }
	}

	private void sendNotification(Intent intent) {
		String message = intent.getStringExtra("message");
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BaseApplication.instance)
		.setSmallIcon(R.drawable.ic_notification)
		.setContentTitle("My notification")
		.setContentText(message);
// Gets an instance of the NotificationManager service
        int mNotificationId = 1;
        NotificationManager mNotifyMgr =
				(NotificationManager) BaseApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(mNotificationId, mBuilder.build());
	}

    /**
     * Print intent info to the log (for debug)
     */
    public void printIntent(String tag, Intent intent){
        if(intent == null)
            d(tag,"intent is null");
        else
            printBundle(tag,intent.getExtras());
    }

    /**
     * Print all bundle contents to the log (for debug)
     */
    public void printBundle(String tag, Bundle bundle){
        if(bundle == null)
            d(tag,"bundle is null");
        else {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value == null)
                    Log.e(tag,String.format("%s %s", key, "value is null"));
                else
                    Log.e(tag, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
            }
        }
    }

    public String bundleToString(Bundle bundle){
        String s;
        if(bundle == null){
            s = "bundle is null";
        }
        else {
            StringBuilder sb = new StringBuilder();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value == null) {
                    sb.append(String.format("%s %s", key, "value is null")).append('\n');
                }
                else {
                    sb.append(String.format("%s %s (%s)", key, value.toString(), value.getClass().getName())).append('\n');
                }
            }
            s = sb.toString();
        }
        return s;
    }

    public String intentToString(Intent intent){
        StringBuilder sb = new StringBuilder();
        String fmt = "0x%X";

        sb.append(CharBuffer.allocate(25).toString().replace('\u0000', '-'));
        sb.append("intent @ ");
        if(intent != null){
            sb.append(String.format(fmt, intent.hashCode()));
        }
        else{
            sb.append("null");
        }
        sb.append(CharBuffer.allocate(25).toString().replace('\u0000', '-'));
        sb.append('\n');

        if(intent != null){
            sb.append("action= ").append(intent.getAction()).append('\n');
            sb.append("data= ").append(intent.getDataString()).append('\n');
            sb.append("bundle= ").append(bundleToString(intent.getExtras())).append('\n');
        }

        sb.append(CharBuffer.allocate(60).toString().replace('\u0000', '-'));

        return sb.toString();
    }

    public void d(String tag, String msg){
        if(msg != null){
            Log.e(ExternalReceiver.class.getSimpleName(),msg);
        }
    }
}
