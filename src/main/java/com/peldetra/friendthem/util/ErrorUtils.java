/*
 * Shows a titled alert with a single OK button on the calling activity; the supplied listener,
 * which may be null, runs when OK is pressed.
 */
package com.peldetra.friendthem.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.peldetra.friendthem.R;

public final class ErrorUtils {

    public static void showErrorDialog(final Activity caller, final String title, final String message,
                                       final DialogInterface.OnClickListener action) {
        // The dialog is built and shown on the UI thread, so callers on any thread can use this
        // method.
        caller.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(caller);
                builder.setTitle(title);
                builder.setMessage(message);

                builder.setPositiveButton(caller.getString(R.string.OK), action);

                builder.show();
            }
        });
    }
}
