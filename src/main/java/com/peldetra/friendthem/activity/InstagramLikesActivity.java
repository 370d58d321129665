package com.peldetra.friendthem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetra.friendthem.R;

import java.util.List;

public class InstagramLikesActivity extends Activity implements View.OnClickListener {
    protected LinearLayout container;
    private int dataPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_likes_new);
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        container = LinearLayout.class.cast(findViewById(R.id.containerForLinearlayout));
        // The intent must carry a string list under "likes_view_data". A null list throws in the
        // loop.
        fillContainer(getIntent().getStringArrayListExtra("likes_view_data"));
        // The position is only echoed back in the result. It defaults to 0.
        dataPosition = getIntent().getIntExtra("position", 0);

        findViewById(R.id.button_back_popup_like).setOnClickListener(this);
    }

    protected void fillContainer(List<String> likes) {
        for (String like : likes) {
            container.addView(createTextView(like));
        }
    }


    protected TextView createTextView(String message) {
        TextView textView = new TextView(this);
        textView.setSingleLine(true);
        textView.setTextSize(15);
        textView.setTextColor(getResources().getColor(R.color.text_color_name));
        SpannableString contentLikes = new SpannableString(message);
        contentLikes.setSpan(new UnderlineSpan(), 0, message.length(), 0);
        textView.setText(contentLikes);
        return textView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back_popup_like:
                Intent backIntent = new Intent();
                backIntent.putExtra("position", dataPosition);
                // Only the back button sets result 63 with the position. Other ways of closing set
                // no result.
                setResult(63, backIntent);
                finish();
                break;
        }
    }

}
