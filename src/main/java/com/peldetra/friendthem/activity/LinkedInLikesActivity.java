/*
 * Shows a list of names from the launching intent in a small untitled window and hands control
 * back to the caller when closed. onCreate sizes the window to wrap its content and turns each
 * string in the "likes_view_data" extra into an underlined, single-line blue TextView in the names
 * container. It also keeps the "position" extra. Clicking the close view finishes with result code
 * 11111 and returns that position, so the caller can match the result to the item it opened the
 * window for.
 */
package com.peldetra.friendthem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetra.friendthem.R;

import java.util.List;

/**
 * show detail view of linked user likes, more like simple dialog with textview
 * and message "close" data of likes(names) sent in previous activity
 */
public class LinkedInLikesActivity extends Activity implements View.OnClickListener {

    protected LinearLayout container;
    protected int dataPosition;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activirt_linked_in_dislike_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Assigned before fillContainer runs, because fillContainer adds every created view to
        // this container.
        container = LinearLayout.class.cast(findViewById(R.id.ll_names));
        // setting names to container
        fillContainer(getIntent().getStringArrayListExtra("likes_view_data"));
        // Defaults to 0 when the caller sent no position. The value is returned unchanged when the
        // window closes.
        dataPosition = getIntent().getIntExtra("position", 0);
        findViewById(R.id.ac_linked_in_like_dialog_close).setOnClickListener(this);
    }

    protected void fillContainer(List<String> datas) {
        for (String data : datas) {
            container.addView(createTextView(data));
        }
    }

    protected TextView createTextView(String contentLikes) {
        TextView textView = new TextView(this);
        textView.setSingleLine(true);
        textView.setTextSize(15);
        textView.setTextColor(getResources().getColor(R.color.text_blue));
        SpannableString spannableString = new SpannableString(contentLikes);
        spannableString.setSpan(new UnderlineSpan(), 0, contentLikes.length(), 0);
        textView.setText(spannableString);
        return textView;
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.ac_linked_in_like_dialog_close) {
            Intent i = new Intent();
            i.putExtra("position", dataPosition);
            setResult(11111, i);
            finish();
        }
    }
}
