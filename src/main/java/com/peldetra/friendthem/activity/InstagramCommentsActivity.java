package com.peldetra.friendthem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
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
import android.widget.Toast;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.adapter.InstagramFeedAdapter;
import com.peldetra.friendthem.database.entity.CommentEntity;
import com.peldetra.friendthem.fragment.pager.FeedListFragment;
import com.peldetra.friendthem.util.GraphicsUtils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

/**
 * Same dialog layout as the Facebook version. The post comes from the static
 * InstagramFeedAdapter.showCommentsMediaItem, not from the intent.
 */
public class InstagramCommentsActivity extends Activity implements View.OnClickListener {

    protected LinearLayout listComment;
    protected LinearLayout addCommentLayout;
    protected TextView addButton;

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

        // showCommentsMediaItem must be set before this activity starts. Otherwise this line
        // throws.
        int size = InstagramFeedAdapter.showCommentsMediaItem.getCommentEntities().size();
        // The comments are copied into a List so they can be read by index.
        List<CommentEntity> commentEntities = new ArrayList<CommentEntity>(InstagramFeedAdapter.showCommentsMediaItem.getCommentEntities());
        if (size > 0) {

            for (int position = 0; position < size; position++) {
                CommentEntity comment = commentEntities.get(position);
                paintComment(comment);
                // Same rule as the Facebook dialog: a divider follows every comment except when
                // there is exactly one.
                if (position != 0 || position != size - 1) {
                    paintDivider();
                }
            }
        } else {
            showAddCommentForm();
        }
    }

    protected void paintComment(CommentEntity comment) {
        TextView textView = new TextView(this);
        String name = comment.getName() + ":";
        Spannable mess = new SpannableString(name + " " + comment.getText());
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

    protected void setupAddCommentButton() {
        TextView addButton = (TextView) findViewById(R.id.addACommentButton);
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

    public void showAddCommentForm() {
        addButton.setVisibility(View.GONE);
        addCommentLayout.setVisibility(View.VISIBLE);

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        Button sendButton = (Button) findViewById(R.id.sendButton);
        final EditText commentText = (EditText) findViewById(R.id.commentEditText);
        // Typed comments are capped at 300 characters.
        commentText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        ImageView avatar = (ImageView) findViewById(R.id.image_view_avatar_post_comment);
        // The avatar is taken from the media item's own profile data.
        ImageLoader.getInstance().displayImage(InstagramFeedAdapter.showCommentsMediaItem.getMyProfileData(), avatar);


        cancelButton.setOnClickListener(this);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ProgressTimer.showProgressTimer(InstagramCommentsActivity.this);

                // The comment call blocks, so it runs on a worker thread to keep it off the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The comment is added locally only if this call returns without a
                            // RetrofitError.
                            BaseApplication.instagram.getCommentsEndpoint().comment(InstagramFeedAdapter.showCommentsMediaItem.getPostID(), commentText.getText().toString());
                            CommentEntity commentEntity = new CommentEntity();
                            commentEntity.setName(FeedListFragment.myProfile.getFullName());
                            commentEntity.setText(commentText.getText().toString());
                            InstagramFeedAdapter.showCommentsMediaItem.addComment(commentEntity);
                        } catch (RetrofitError error) {
                            Log.e(InstagramCommentsActivity.class.getSimpleName(), error.toString());
                            // Toasts must be shown from the UI thread, so the error message is
                            // posted there.
                            InstagramCommentsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(InstagramCommentsActivity.this, "will be available in next version", Toast.LENGTH_SHORT).show();
                                }
                            });

                        }

                        // This runs on both success and failure. It always sets result 40404 with
                        // need_update true, then closes.
                        InstagramCommentsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressTimer.closeProgressTimer();
                                Intent intent = new Intent();
                                intent.putExtra("need_update", true);
                                InstagramCommentsActivity.this.setResult(40404, intent);
                                finish();
                            }
                        });
                    }
                }).start();


            }
        });
    }
}
