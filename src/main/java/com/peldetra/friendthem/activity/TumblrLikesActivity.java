package com.peldetra.friendthem.activity;

import android.content.Intent;
import android.view.View;

import com.peldetra.friendthem.R;

/**
 * show detail view of tumblr user likes, more like simple dialog with textview
 * and message "close" data of likes(names) sent in previous activity
 */
public class TumblrLikesActivity extends LinkedInLikesActivity {

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.ac_linked_in_like_dialog_close) {
            Intent i = new Intent();
            i.putExtra("position", dataPosition);
            // Same close behaviour as the parent, but result code 22222 marks the close as coming
            // from the Tumblr likes view.
            setResult(22222, i);
            finish();
        }
    }

}
