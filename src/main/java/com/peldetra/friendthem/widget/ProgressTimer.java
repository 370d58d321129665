/*
 * Keeps at most one loading dialog in a static field and offers static calls to show and close it.
 * Once shown, the dialog is not cancelable and animates a row of dots every 250 ms. A
 * java.util.Timer moves it to a second phase after firstPhaseMillis: it becomes cancelable, shows
 * another message and notifies an optional SpinerCallback. closeProgressTimer dismisses the
 * dialog, which stops the timer and the animation, and always clears the static field. Each show
 * call that finds the field empty creates a new dialog, so instances are never reused.
 */
package com.peldetra.friendthem.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.util.PrintLog;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ProgressTimer {

    /**
     * The single shared dialog. It is replaced or cleared only through the static methods, or by a
     * cancel during the second phase.
     */
    private static ProgressDialogIndicator progressTimer;

    /**
     * This overload always replaces any current dialog. It defers show() to the decor view's
     * message queue rather than calling it directly.
     */
    public static void showProgressTimer(final Activity activity, SpinerCallback spinerCallback) {
        if (activity != null) {
            closeProgressTimer();
            progressTimer = new ProgressDialogIndicator(activity, spinerCallback);
            if (!activity.isFinishing()&&activity.getWindow().getDecorView()!=null) {
                try{
                activity.getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted task reads the static field when it runs, so it shows
                        // whichever dialog is current at that moment.
                        if (progressTimer!=null) {
                            try {
                                progressTimer.show();
                            } catch (Exception e) {
                                closeProgressTimer();
                                PrintLog.printIgnoreBuildType(ProgressTimer.class.getSimpleName(), e.getMessage());
                            }
                        }
                    }
                });}catch (Exception e){
                    PrintLog.printIgnoreBuildType(ProgressTimer.class.getSimpleName(),e.getMessage());
                }
            }
        }
    }

    /**
     * Unlike the overload above, this does nothing when a dialog already exists, and it shows the
     * dialog immediately on the calling thread.
     */
    public static void showProgressTimerWithCallback(final Activity activity, final SpinerCallback spinerCallback) {
        if (activity != null&&progressTimer==null) {
             progressTimer = new ProgressDialogIndicator(activity, spinerCallback);
                progressTimer.activity = activity;
                if (!activity.isFinishing()&&activity.getWindow().getDecorView()!=null) {
                    try{progressTimer.show();
                    }catch (Exception e){
                        try {
                            closeProgressTimer();
                            PrintLog.printIgnoreBuildType(ProgressTimer.class.getSimpleName(), e.getMessage());
                        }catch (Exception ef){
                            closeProgressTimer();
                            PrintLog.printIgnoreBuildType(ProgressTimer.class.getSimpleName(), ef.getMessage());
                        }
                    }
                }
        }
    }

    /**
     * Uses the Context constructor, so the dialog has no callback. Its activity field is set just
     * below, and the second-phase timer task checks that field before running.
     */
    public static void showProgressTimer(final Activity activity) {
        if (activity != null&&progressTimer==null) {
             progressTimer = new ProgressDialogIndicator(activity);
                progressTimer.activity = activity;
                if (!activity.isFinishing()&&activity.getWindow().getDecorView()!=null) {
                    try{
                        progressTimer.show();
                    }catch (Exception e){
                        try {
                            closeProgressTimer();
                        PrintLog.printIgnoreBuildType(ProgressTimer.class.getSimpleName(), e.getMessage());
                        }catch (Exception ef){
                            closeProgressTimer();
                            PrintLog.printIgnoreBuildType(ProgressTimer.class.getSimpleName(), ef.getMessage());
                        }
                    }
                }
        }
    }
    /**
     * Because showProgressTimer(activity) shows the dialog synchronously, its timer task is
     * already scheduled by the time this code runs. Cancelling that task keeps the dialog in the
     * first phase, so it stays non-cancelable until closeProgressTimer. If a dialog already
     * existed, the same changes apply to that existing one.
     */
    public static void showInfinityProgressTimer(final Activity activity) {
        showProgressTimer(activity);
        if (progressTimer != null) {
            progressTimer.firstPhaseMillis = Long.MAX_VALUE;
            if (progressTimer.timerTask != null) {
                progressTimer.timerTask.cancel();
                progressTimer.timerTask = null;
            }
        }
    }

    /**
     * Errors from dismissing, such as a window that is already gone, are only logged. The finally
     * block clears the field in every case, so the next show call starts fresh.
     */
    public static void closeProgressTimer() {

        try {
            if (progressTimer != null) {
                progressTimer.dismiss();
            }
        } catch (Exception e) {
            PrintLog.printIgnoreBuildType(ProgressTimer.class.getSimpleName(),e.getMessage());
        } finally {
            progressTimer = null;
        }
    }

    private static class ProgressDialogIndicator extends Dialog {
        /**
         * Delay from show() to the second phase, 14000 ms, so the second-phase text appears about
         * 14 s after showing.
         */
        private long firstPhaseMillis = 14000;
        private TimerTask timerTask;
        private Timer timer;
        private Activity activity;
        private TextView networkText;
        private SpinerCallback spinerCallback;
        private SpinerCallback.SpinerPhase phase;
        private View linearIcons;
        int[] iconsArray;
        /**
         * The Handler is bound to the Looper of the thread that builds the dialog, so the dot
         * animation runs on that thread.
         */
        Handler handler = new Handler();
        int currentIconIndex ;

        /**
         * Marks the dot at currentIconIndex as full and the others as empty, then moves the index
         * on and wraps it. With four dots the index runs 0, 1, 2, 3, 0, so a full cycle takes 4 ×
         * 250 = 1000 ms. It stops rescheduling once iconsArray or linearIcons is null.
         */
        Runnable iconChanger = new Runnable() {
            @Override
            public void run() {
                if (iconsArray!=null&&linearIcons!=null){
                    int size = iconsArray.length;
                    for (int i=0;i<size;i++){
                    ImageView imageView = (ImageView)linearIcons.findViewById(iconsArray[i]);
                        if (i==currentIconIndex) {
                            Picasso.with(getContext()).load(R.drawable.ic_dot_full).into(imageView);
                        }else {
                            Picasso.with(getContext()).load(R.drawable.ic_dot_empty).into(imageView);
                        }
                    }
                    currentIconIndex+=1;
                    if (currentIconIndex>=size){
                        currentIconIndex=0;
                    }
                    handler.postDelayed(this,250);
                }
            }
        };

        public ProgressDialogIndicator(Activity activity, SpinerCallback spinerCallback) {
            super(activity, R.style.CustomProgressDialog);
            this.spinerCallback = spinerCallback;
            this.activity = activity;
        }
        public ProgressDialogIndicator(Context context) {
            super(context, R.style.CustomProgressDialog);
        }

        /**
         * Dialog.show() calls this once, on the first show, from inside super.show(). That is why
         * linearIcons, networkText and iconsArray are ready before initTimeState runs.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("");
            setContentView(R.layout.progress_bar_bottom);
            linearIcons = findViewById(R.id.linear_icons);
            networkText = (TextView) findViewById(R.id.progress_text);
            setCancelable(false);
            getWindow().getAttributes().gravity = Gravity.CENTER;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.dimAmount = 0.2f;
            getWindow().setAttributes(lp);
            phase = SpinerCallback.SpinerPhase.FIRST;
            // Forwards the phase field to the callback when the dialog is cancelled.
            // onSecondPhaseStart replaces this listener.
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (spinerCallback != null) {
                        spinerCallback.onDialogCanceled(phase);
                    }
                }
            });
            animateIcons();
        }

        /**
         * Cancels any earlier pending task first, so repeated show() calls never leave two phase
         * switches scheduled.
         */
        private void initTimeState() {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            networkText.setText(R.string.spiner_is_loading_text);
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask.run executes on the Timer's background thread, so the phase switch
                    // is handed to the UI thread. It is skipped once the activity is finishing or
                    // has been released.
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSecondPhaseStart();
                            }
                        });
                    }
                }
            };
            handler.post(iconChanger);
            // The Timer is created lazily and reused across reschedules. Only releaseDialogData
            // cancels it and drops it.
            if (timer == null) {
                timer = new Timer();
            }
            // Schedules the task at an absolute time, now plus firstPhaseMillis. With the default
            // this is now + 14000 ms.
            timer.schedule(timerTask, new Date(System.currentTimeMillis() + firstPhaseMillis));
        }



        @Override
        public void dismiss() {
            releaseDialogData();
            super.dismiss();
        }

        /**
         * Dialog.cancel also ends up calling dismiss(), so releaseDialogData can run twice. The
         * null checks turn the second run into a no-op.
         */
        @Override
        public void cancel() {
            try{
            releaseDialogData();
            super.cancel();
            }catch (Exception e){
                PrintLog.printIgnoreBuildType(ProgressTimer.class.getSimpleName(),e.getMessage());
            }
        }

        /**
         * Stops the pending phase switch, ends the timer's thread and removes any queued animation
         * frame. It then drops the handler, the runnable, the activity, the phase and the dot
         * array.
         */
        private void releaseDialogData() {
            try{
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (handler!=null) {
                if (iconChanger != null) {
                    handler.removeCallbacks(iconChanger);
                }
                handler = null;
            }
                iconChanger =null;
            activity = null;
            phase = null;
                iconsArray = null;}catch (Exception e){
                PrintLog.printIgnoreBuildType(ProgressTimer.class.getSimpleName(),e.getMessage());
            }
        }

        /**
         * The order matters: super.show() triggers onCreate the first time, and initTimeState
         * needs the views that onCreate looks up.
         */
        @Override
        public void show() {
            super.show();
            initTimeState();
        }

        /**
         * Runs on the UI thread through runOnUiThread. The user can now dismiss the dialog. The
         * new cancel listener no longer reports to the callback; it only clears the static field
         * so a later show call creates a new dialog.
         */
        protected void onSecondPhaseStart() {
            phase = SpinerCallback.SpinerPhase.SECOND;
            setCancelable(true);
            Spanned spanned = Html.fromHtml(getContext().getString(R.string.session_is_updating));
            TextView networkText = (TextView) findViewById(R.id.progress_text);
            networkText.setText(spanned);
            if (spinerCallback != null) {
                spinerCallback.onSecondPhaseStart();
            }
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressTimer = null;
                }
            });
        }

        /**
         * The four view ids inside linearIcons that iconChanger cycles through.
         */
        private void animateIcons(){
            iconsArray = new int[]{R.id.img_one,R.id.img_two,R.id.img_three,R.id.img_four};


        }

    }

    /**
     * Receives the switch to the second phase and cancellations. onDialogCanceled is only wired up
     * until the second phase starts.
     */
    public interface SpinerCallback extends Serializable {
        void onSecondPhaseStart();

        void onDialogCanceled(SpinerPhase spinerPhase);

        enum SpinerPhase {
            FIRST, SECOND
        }
    }
}
