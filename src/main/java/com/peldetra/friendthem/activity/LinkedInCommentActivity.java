package com.peldetra.friendthem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.adapter.LinkedInFeedAdapter;
import com.peldetra.friendthem.database.entity.CommentEntity;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.util.GraphicsUtils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.nostra13.universalimageloader.core.ImageLoader;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

/**
 * The post comes from the static LinkedInFeedAdapter.commentedSocialPost, which must be set before
 * start.
 */
public class LinkedInCommentActivity extends Activity implements View.OnClickListener
{
    public static final String FEED_POST_DATA = "feed_post_data";

    protected LinearLayout listComment;
    protected LinearLayout addCommentLayout;
    protected TextView addButton;
    private SocialPost networkUpdate;

    private boolean isNeedReloadData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_comments_new);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        setupAddCommentButton();
        listComment = (LinearLayout) findViewById(R.id.linearlayout_for_list_comment);
        addCommentLayout = (LinearLayout) findViewById(R.id.linearlayout_for_add_comment);
        findViewById(R.id.backImageView).setOnClickListener(this);
        addButton = (TextView) findViewById(R.id.addACommentButton);
        addButton.setOnClickListener(this);

        networkUpdate = LinkedInFeedAdapter.commentedSocialPost;
        // The progress timer is shown before any comment is drawn. It is closed here only on the
        // path that paints local comments.
        ProgressTimer.showProgressTimer(this);
        if (networkUpdate.getCommentEntities().size() > 0)
        {
            boolean isPaint = true;
            for (CommentEntity commentEntity : networkUpdate.getCommentEntities())
            {
                // If any cached comment lacks a name or text, none are painted and the whole list
                // is fetched instead.
                if (commentEntity.getText() == null || commentEntity.getName() == null) {
                    getCommentsFromNetwork();
                    isPaint = false;
                    break;
                }
            }
            if (isPaint) {
                for (CommentEntity commentEntity : networkUpdate.getCommentEntities())
                {
                    paintComment(commentEntity);
                }
                ProgressTimer.closeProgressTimer();
            }
        }
        else {
            getCommentsFromNetwork();
        }

    }

    protected void getCommentsFromNetwork() {
    }

    protected void paintComment(CommentEntity comment) {
        TextView textView = new TextView(this);
        // String.valueOf turns a null name into "null" instead of throwing. No colon is added
        // here, unlike the other dialogs.
        String name = String.valueOf(comment.getName());
        Spannable mess = new SpannableString(name + " " + comment.getText());
        mess.setSpan(new UnderlineSpan(), 0, name.length(), 0);
        mess.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_name)), 0, name.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        mess.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_white_color)), name.length(), mess.length(),SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(mess);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 20, 0, 20);
        textView.setLayoutParams(params);
        textView.setPadding(20, 0, 10, 0);
        listComment.addView(textView);
    }


    /**
     * This builds the same 1dp divider as the other dialogs, but nothing in this class calls it.
     */
    protected void paintDivider() {
        View view = new View(this);
        view.setBackgroundColor(getResources().getColor(R.color.text_color_divider));
        RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GraphicsUtils.convertDpToPx(1));
        relativeLayout.setMargins(0, 10, 0, 10);
        view.setLayoutParams(relativeLayout);
        listComment.addView(view);
    }

    protected void setupAddCommentButton() {
        TextView addButton = (TextView) findViewById(R.id.addACommentButton);
        SpannableString contentLikes = new SpannableString(addButton.getText());
        contentLikes.setSpan(new UnderlineSpan(), 0, addButton.getText().length(), 0);
        addButton.setText(contentLikes);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImageView:
                finish();
                break;
            case R.id.addACommentButton:
                showAddCommentForm();
                break;
            case R.id.cancelButton:
                hideAddCommentForm();
                break;
        }
    }

    public void hideAddCommentForm() {
        addCommentLayout.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the form with a 300-character limit and the post's avatar. Only cancel gets a listener
     * here.
     */
    public void showAddCommentForm() {
        addButton.setVisibility(View.GONE);
        addCommentLayout.setVisibility(View.VISIBLE);

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        EditText commentText = (EditText) findViewById(R.id.commentEditText);
        commentText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        ImageView avatar = (ImageView) findViewById(R.id.image_view_avatar_post_comment);
        ImageLoader.getInstance().displayImage(networkUpdate.getAvatar(), avatar);


        cancelButton.setOnClickListener(this);
    }

    /**
     * The back button and every other close come through here. Result 50505 is set only when the
     * reload flag is on.
     */
    @Override
    public void finish() {
        if (isNeedReloadData) {
            // The flag is reset so a second finish() call does not set the result again.
            isNeedReloadData = false;
            Intent intent = new Intent();
            intent.putExtra("need_update", true);
            setResult(50505, intent);
        }
        super.finish();
    }
}
