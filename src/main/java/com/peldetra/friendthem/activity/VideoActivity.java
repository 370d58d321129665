/*
 * Plays one fixed remote video full screen on a black RelativeLayout, with a MediaController, a
 * loading ProgressDialog the user cannot cancel, and a hidden replay icon. onCreate builds every
 * view and wires the MediaPlayer listeners. Preparation and errors close the dialog, buffering
 * start and end reopen and close it on API 17 and up, and completion shows the centred replay icon
 * above the video. Every close of the dialog and every replay tap switch the system bars to low
 * profile through dimNavigationKeys. onDestroy closes the dialog if it is still open.
 */
package com.peldetra.friendthem.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.peldetra.friendthem.R;

public class VideoActivity extends Activity {

    /**
     * Kept as a field only so onDestroy can reach the dialog that onCreate creates as a local.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Hides the status bar only; the navigation buttons are dimmed separately by
        // dimNavigationKeys.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.BLACK);

        //setting layout
        RelativeLayout.LayoutParams videoparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        videoparams.addRule(RelativeLayout.CENTER_IN_PARENT);

        final VideoView videoView = new VideoView(this);
        videoView.setVideoURI(Uri.parse("http://video.example/intro.mp4"));
        videoView.setLayoutParams(videoparams);
        videoView.setMediaController(new MediaController(this));
        // Only requests playback; the loading dialog shown next covers the time until onPrepared
        // reports the media ready.
        videoView.start();

        final ProgressDialog progressDialog = new ProgressDialog(this);
        loadingDialog = progressDialog;
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // The dialog cannot be dismissed by the user. Only onPrepared, a playback error, a
        // buffering-end event or the activity being destroyed closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Set after show(), but it applies to every later dismiss, including each one after a
        // buffering pause, so the bars are re-dimmed each time.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dimNavigationKeys();
            }
        });

        //add image for play again
        final ImageView replayImageView = new ImageView(this);
        RelativeLayout.LayoutParams replayImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        replayImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        replayImageView.setLayoutParams(replayImageParams);

        replayImageView.setImageResource(R.mipmap.ic_play_arrow_white_48dp);
        replayImageView.setVisibility(View.GONE);

        // Starts playback again on the same view, hides the icon and re-dims the bars, because no
        // dialog dismiss happens on this path to do it.
        replayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.start();
                replayImageView.setVisibility(View.GONE);
                dimNavigationKeys();
            }
        });

        // The icon is added before the video, so it sits beneath the video until onCompletion
        // calls bringToFront.
        root.addView(replayImageView);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                progressDialog.dismiss();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                progressDialog.dismiss();
                // Returning false leaves the error unhandled here, so VideoView carries on with
                // its own default error handling.
                return false;
            }
        });

        // The OnInfoListener is only registered from API 17, so older devices never see the dialog
        // reappear during buffering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            progressDialog.show();
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            progressDialog.dismiss();
                            break;
                    }
                    // Returns true for every info code, including codes the switch ignores.
                    return true;
                }
            });
        }

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                replayImageView.setVisibility(View.VISIBLE);
                replayImageView.bringToFront();
            }
        });

        root.addView(videoView);
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * LOW_PROFILE dims the navigation buttons instead of hiding them; it is set on the content
     * view and needs API 11, so older devices skip it.
     */
    private void dimNavigationKeys() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

}
