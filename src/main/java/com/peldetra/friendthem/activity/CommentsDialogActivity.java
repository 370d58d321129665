package com.peldetra.friendthem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import com.facebook.GraphResponse;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.database.entity.CommentEntity;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.fragment.pager.FeedListFragment;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.util.GraphicsUtils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

public class CommentsDialogActivity extends Activity implements View.OnClickListener {
    public static final String FEED_POST_DATA = "feed_post_data";
    public static final String MY_PROFILE = "my_profile";
    public static final String IS_SHOW_ADD_COMMENT = "is_show_add_comment";
    public static final String NEED_UPDATE = "need_update";
    protected SocialPost data;
    protected LinearLayout listComment;
    protected LinearLayout addCommentLayout;
    protected TextView addButton;
    protected String meProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_comments_new);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        setupAddCommentButton();
        listComment = LinearLayout.class.cast(findViewById(R.id.linearlayout_for_list_comment));
        addCommentLayout = LinearLayout.class.cast(findViewById(R.id.linearlayout_for_add_comment));
        findViewById(R.id.backImageView).setOnClickListener(this);
        addButton = TextView.class.cast(findViewById(R.id.addACommentButton));
        addButton.setOnClickListener(this);
        // The add button stays hidden unless the caller passes IS_SHOW_ADD_COMMENT as true. A
        // missing extra counts as false.
        if (!getIntent().getBooleanExtra(IS_SHOW_ADD_COMMENT, false)) {
            addButton.setVisibility(View.GONE);
        }
        // Callers must put a SocialPost under FEED_POST_DATA. If it is missing, data is null and
        // reading its comments below throws.
        data = SocialPost.class.cast(getIntent().getSerializableExtra(FEED_POST_DATA));
        meProfile = getIntent().getStringExtra(MY_PROFILE);

        //fill comments
        int size = data.getCommentEntities().size();
        // With no comments, the add form opens at once, so the dialog is never empty.
        if (size > 0) {
            for (int position = 0; position < size; position++) {
                // A fresh list copy is made on each pass so the comments can be read by index.
                CommentEntity comment = new ArrayList<CommentEntity>(data.getCommentEntities()).get(position);
                paintComment(comment);
                // A divider follows every comment except the last.
                if (position != size - 1) {
                    paintDivider();
                }
            }
        } else {
            showAddCommentForm();
        }
    }

    /**
     * Draws one comment as "name: text". The name and colon use the name colour and the rest uses
     * white.
     */
    protected void paintComment(CommentEntity comment) {
        TextView textView = new TextView(this);
        String name = comment.getName() + ":";
        Spannable mess = new SpannableString(name + " " + comment.getText());
        // The underline stops one character short of name so the colon is not underlined. For
        // "Ann:" (length 4) the underline covers indices 0..3, that is "Ann".
        mess.setSpan(new UnderlineSpan(), 0, name.length() - 1, 0);
        mess.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_name)), 0, name.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        mess.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_white_color)), name.length(), mess.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(mess);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 20, 0, 20);
        textView.setLayoutParams(params);
        textView.setPadding(20, 0, 10, 0);
        listComment.addView(textView);
    }

    protected void paintDivider() {
        View view = new View(this);
        view.setBackgroundColor(getResources().getColor(R.color.text_color_divider));
        RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GraphicsUtils.convertDpToPx(1));
        relativeLayout.setMargins(0, 10, 0, 10);
        view.setLayoutParams(relativeLayout);
        listComment.addView(view);
    }

    /**
     * Underlines the whole current label of the add button, however long the layout text is.
     */
    protected void setupAddCommentButton() {
        TextView addButton = TextView.class.cast(findViewById(R.id.addACommentButton));
        SpannableString contentLikes = new SpannableString(addButton.getText());
        contentLikes.setSpan(new UnderlineSpan(), 0, addButton.getText().length(), 0);
        addButton.setText(contentLikes);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.backImageView:
                finish();
                break;
            case R.id.addACommentButton:
                showAddCommentForm();
                break;
            case R.id.cancelButton:
                addCommentLayout.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hides the add button and shows the form. The sender's avatar comes from the MY_PROFILE
     * extra.
     */
    public void showAddCommentForm() {
        addButton.setVisibility(View.GONE);
        addCommentLayout.setVisibility(View.VISIBLE);
        Button cancelButton = Button.class.cast(findViewById(R.id.cancelButton));
        Button sendButton = Button.class.cast(findViewById(R.id.sendButton));
        final EditText commentText = EditText.class.cast(findViewById(R.id.commentEditText));
        ImageView avatar = ImageView.class.cast(findViewById(R.id.image_view_avatar_post_comment));
        ImageLoader.getInstance().displayImage(meProfile, avatar);

        cancelButton.setOnClickListener(this);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // When there is no full post ID, the simple post ID is used instead.
                String postID = data.getPostID();
                if (postID == null)
                {
                    postID = data.getSimplePostID();
                }
                ProgressTimer.showProgressTimer(CommentsDialogActivity.this);
                FaceBookHelper.comment(commentText.getText().toString(), postID,
                        new FaceBookHelper.FaceBookSimpleCallBack()
                        {
                            @Override
                            public void onCompleted(Object ob) {
                                // A result is set only for a GraphResponse. Any other callback
                                // value closes the dialog with no result set.
                                if (ob != null && ob instanceof GraphResponse)
                                {
                                    Intent intent = new Intent();
                                    if (((GraphResponse) ob).getError() == null) {
                                        CommentEntity commentEntity = new CommentEntity();
                                        commentEntity.setName(AuthUtils.getUserName());
                                        commentEntity.setText(commentText.getText().toString());
                                        // The new comment is added to data locally so the caller
                                        // can redraw without fetching again. NEED_UPDATE tells it
                                        // whether to do so.
                                        data.addComment(commentEntity);
                                        intent.putExtra(FEED_POST_DATA, data);
                                        intent.putExtra(NEED_UPDATE, true);
                                    } else
                                    {
                                        intent.putExtra(NEED_UPDATE, false);
                                        BaseApplication.showUnifiedSocialError();
                                    }
                                    // The caller must match result code 20202 to read NEED_UPDATE.
                                    setResult(20202, intent);
                                }
                                ProgressTimer.closeProgressTimer();
                                // The dialog closes after every callback, whether it succeeded or
                                // failed.
                                finish();
                            }
                        });
                // The button is disabled right after the request starts so a second tap cannot
                // send the comment twice.
                v.setEnabled(false);
            }
        });
    }
}
