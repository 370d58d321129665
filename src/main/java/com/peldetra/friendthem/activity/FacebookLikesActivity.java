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
import com.peldetra.friendthem.database.entity.LikeEntity;
import com.peldetra.friendthem.database.entity.SocialPost;

import java.util.Collection;

/**
 * Lists the names of a post's likers and returns the caller's list position when closed.
 */
public class FacebookLikesActivity extends Activity implements View.OnClickListener
{
    protected LinearLayout container;
    private int dataPosition;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_likes_new);
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        container = LinearLayout.class.cast(findViewById(R.id.containerForLinearlayout));
        // The intent must carry a SocialPost under "likes_view_data". Without it, fillContainer
        // fails on null.
        fillContainer(SocialPost.class.cast(getIntent().getSerializableExtra("likes_view_data")));
        // The position is never used here. It is only echoed back in the result so the caller can
        // find its row. It defaults to 0.
        dataPosition = getIntent().getIntExtra("position", 0);

        findViewById(R.id.button_back_popup_like).setOnClickListener(this);
    }

    protected void fillContainer(SocialPost data) {
        Collection<LikeEntity> likesList = data.getLikeEntities();
        for (LikeEntity likeEntity : likesList) {
            container.addView(createTextView(likeEntity.getLikerName()));
        }
    }


    protected TextView createTextView(String message) {
        TextView textView = new TextView(this);
        textView.setSingleLine(true);
        textView.setTextSize(15);
        textView.setTextColor(getResources().getColor(R.color.text_color_name));
        SpannableString contentLikes = new SpannableString(message);
        // The whole name is underlined. A null liker name would throw at length().
        contentLikes.setSpan(new UnderlineSpan(), 0, message.length(), 0);
        textView.setText(contentLikes);
        return textView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.button_back_popup_like:
                Intent backIntent = new Intent();
                backIntent.putExtra("position", dataPosition);
                // Only the back button sets result 60606. Closing any other way returns no
                // position.
                setResult(60606, backIntent);
                finish();
                break;
        }
    }
}
