package com.peldetra.friendthem.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.peldetra.friendthem.R;

/**
 * The app's standard dialogs. Button listeners are View.OnClickListeners, called with a null view
 * after the dialog is dismissed; a null listener only dismisses. Every method posts to the UI
 * thread and does nothing when the activity is null or finishing.
 */
public final class AlertDialogBuilder {

    private AlertDialogBuilder() {
    }

    /**
     * Two buttons; a null title shows the message alone.
     */
    public static void showAlertDialog(Activity activity, String title, String message, String positiveText,
                                       String negativeText, View.OnClickListener onPositive,
                                       View.OnClickListener onNegative) {
        show(activity, title, message, positiveText, onPositive, negativeText, onNegative);
    }

    /**
     * One button.
     */
    public static void showDialogWithButton(Activity activity, String title, String message, String buttonText,
                                            View.OnClickListener onClick) {
        show(activity, title, message, buttonText, onClick, null, null);
    }

    /**
     * A request did not go through: retry or cancel.
     */
    public static void showNotCompletedRequestDialog(Activity activity, View.OnClickListener onRetry) {
        showNotCompletedRequestDialog(activity, onRetry, null);
    }

    public static void showNotCompletedRequestDialog(Activity activity, View.OnClickListener onRetry,
                                                     View.OnClickListener onCancel) {
        if (activity == null) {
            return;
        }
        show(activity, activity.getString(R.string.connection_error),
                activity.getString(R.string.check_connection_try_again),
                activity.getString(R.string.retry), onRetry,
                activity.getString(R.string.cancel), onCancel);
    }

    /**
     * No title; the given button and cancel.
     */
    public static void showStandardQuestionDialog(Activity activity, String message, String buttonText,
                                                  View.OnClickListener onButton) {
        if (activity == null) {
            return;
        }
        show(activity, null, message, buttonText, onButton, activity.getString(R.string.cancel), null);
    }

    /**
     * Confirms a friending action with the app's name as title and an OK button.
     */
    public static void showFriendThemDialog(Activity activity, String message) {
        if (activity == null) {
            return;
        }
        show(activity, activity.getString(R.string.app_name), message, activity.getString(R.string.ok), null,
                null, null);
    }

    private static void show(final Activity activity, final String title, final String message,
                             final String positiveText, final View.OnClickListener onPositive,
                             final String negativeText, final View.OnClickListener onNegative) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (title != null) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(positiveText, asDialogListener(onPositive));
                if (negativeText != null) {
                    builder.setNegativeButton(negativeText, asDialogListener(onNegative));
                }
                builder.show();
            }
        });
    }

    private static DialogInterface.OnClickListener asDialogListener(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(null);
                }
            }
        };
    }
}
