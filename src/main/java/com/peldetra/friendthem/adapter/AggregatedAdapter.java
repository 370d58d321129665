/*
 * Renders a mixed feed of Facebook, Twitter and Tumblr posts in one RecyclerView, with a separate
 * view holder per network. getItemViewType maps each post's network to 1, 2 or 3,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder sends the post to
 * initFacebookHolder, initTwitterHolder or initTumblrHolder. Those fill the recycled views and
 * attach click listeners that call the network helpers, change the SocialPost model, write it
 * through the DAO and call notifyDataSetChanged. All Facebook video rows share one chosen
 * MediaPlayer and its isPlaying flag. Every WebView set up for embedded YouTube video is kept in a
 * list so stopWebView can pause them together.
 */
package com.peldetra.friendthem.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.GraphResponse;
import com.google.android.youtube.player.YouTubePlayer;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.activity.CommentsDialogActivity;
import com.peldetra.friendthem.activity.FacebookLikesActivity;
import com.peldetra.friendthem.activity.ShareDialogActivity;
import com.peldetra.friendthem.activity.TumblrLikesActivity;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.ImageContent;
import com.peldetra.friendthem.database.entity.LikeEntity;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.fragment.AggregatedFeedFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.interfaces.StatusCallBack;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.TwitterManager;
import com.peldetra.friendthem.util.DateUtils;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tumblr.jumblr.types.Post;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.tweetui.TweetView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Also acts as the DialogCallBack passed to TwitterManager for favorite and retweet requests, so
 * those requests show and close the shared ProgressTimer through onStartDataLoading and
 * onFinishDataLoading.
 */
public class AggregatedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DialogCallBack {

    /**
     * Used as the log tag, and also as the view tag that marks the ProgressBar initWebView adds to
     * a container, so a later bind can find that bar and remove it.
     */
    private static final String TAG = AggregatedAdapter.class.getSimpleName();

    /**
     * Request codes passed to activity.startActivityForResult for the comments dialog, the
     * Facebook likes list and the Tumblr likes list; the results go to the hosting activity, not
     * to this adapter.
     */
    public static final int FB_REQUEST = 20202;
    public static final int FB_LIKE = 60606;
    public static final int TR_LIKE = 22222;

    /**
     * The constructor replaces this empty list with the caller's list reference, so items the
     * caller adds or removes show up after a notify call.
     */
    private List<SocialPost> socialPosts = new ArrayList<>();
    /**
     * Only read in pausePlayer, which pauses it on every bind when it is non-null and playing.
     */
    protected YouTubePlayer player = null;
    /**
     * The one MediaPlayer chosen for playback across all Facebook video rows. isPlaying is true
     * only between a start in initVideoViews and a pause, a completion or the release of that
     * player's surface.
     */
    private MediaPlayer mainMediaPlayer = null;
    private boolean isPlaying = false;

    /**
     * Holds each WebView that initWebView has set up, once each. initTwitterHolder removes and
     * destroys the ones it takes out of a row.
     */
    private List<WebView> webViews = new ArrayList<>();

    private Activity activity;
    private AggregatedFeedFragment fragment;

    /**
     * Keeps the given list, activity and fragment. The activity launches dialogs and runs UI work,
     * and the fragment is used for sharing and as the Context of Twitter content.
     */
    public AggregatedAdapter(List<SocialPost> socialPosts, Activity activity, AggregatedFeedFragment fragment) {
        webViews.clear();
        this.socialPosts = socialPosts;
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * The viewType values come from getItemViewType, so these cases follow the numbering of
     * getSocialTypeInteger and each holder class matches the cast in its init method.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 1:
                holder = new FacebookHolder(LayoutInflater.from(parent.getContext()).inflate(2130903075, parent, false));
                break;
            case 2:
                holder = new TwitterHolder(LayoutInflater.from(parent.getContext()).inflate(2130903078, parent, false));
                break;
            case 3:
                holder = new TumblrHolder(LayoutInflater.from(parent.getContext()).inflate(2130903077, parent, false));
                break;
        }

        return holder;
    }

    /**
     * The YouTube player is paused before every bind. The network is mapped again with the same
     * helper as getItemViewType, so the holder built for this position is the type the chosen init
     * method casts to.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        pausePlayer();
        SocialPost socialPost = socialPosts.get(position);
        int socialTypeInt = getSocialTypeInteger(socialPost.getSocialNetwork().getSocialType());
        switch (socialTypeInt) {
            case 1:
                initFacebookHolder(socialPost, holder, position);
                break;
            case 2:
                initTwitterHolder(socialPost, holder);
                break;
            case 3:
                initTumblrHolder(socialPost, holder, position);
                break;
        }
    }

    public void pausePlayer() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    //Facebook social view holder
    private void initFacebookHolder(final SocialPost socialPost, RecyclerView.ViewHolder holder, final int position) {
        final FacebookHolder facebookHolder = (FacebookHolder) holder;
        // Only playVideo shows this bar again, so a row reused for a non-video post starts without
        // a spinner.
        facebookHolder.progressBar.setVisibility(View.GONE);
        // Pauses whichever Facebook video was playing, because binding may reuse the row that
        // showed it.
        stopPlaying();

        facebookHolder.userName.setText(socialPost.getUserName());

        // Joins a string resource with the PostType enum's text and a colon, so an image post
        // reads as that label, a space, "IMAGE" and ":".
        facebookHolder.contentType.setText(BaseApplication.instance.getString(2131099903) + " " + socialPost.getPostType() + ":");
        // A null title becomes an empty string so the recycled TextView does not keep the previous
        // post's title.
        facebookHolder.contentTitle.setText(socialPost.getTitle() != null ? socialPost.getTitle() : "");

        // Writes the like and comment counts into the labels before the listeners below make them
        // clickable.
        paintLikes(socialPost, facebookHolder);
        paintComments(socialPost, facebookHolder);

        // Opens the comments dialog with the post, the current user's large avatar URL and the
        // comment permission flag, which tells the dialog whether to offer adding a comment; its
        // result returns under FB_REQUEST.
        final View.OnClickListener commentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent commentActivityDialog = new Intent(activity, CommentsDialogActivity.class);
                commentActivityDialog.putExtra("feed_post_data", socialPost);
                commentActivityDialog.putExtra("my_profile", FaceBookHelper.getFacebookProfileAvatarByType(socialPost.getMyProfileData(), "large"));
                commentActivityDialog.putExtra("is_show_add_comment", socialPost.isHasCommentPermission());
                activity.startActivityForResult(commentActivityDialog, FB_REQUEST);
            }
        };

        // Status posts can never be shared. Other types are shared only when the Facebook app
        // package is installed on the device; otherwise a toast explains why nothing happens.
        View.OnClickListener shareListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (socialPost.getPostType() == SocialPost.PostType.STATUS) {
                    Toast.makeText(BaseApplication.instance, "Sorry, you cannot share statuses", Toast.LENGTH_LONG).show();
                } else
                if (Utils.appInstalledOrNot("com.facebook.katana"))
                    showShareDialog(socialPost);
                else
                    Toast.makeText(BaseApplication.instance, "For sharing you must to have installed facebook app", Toast.LENGTH_LONG).show();
            }
        };
        facebookHolder.share.setOnClickListener(shareListener);

        // The text and the icon each get their own listener instance, but both run the same like
        // request from getOnClickListener.
        facebookHolder.like.setOnClickListener(getOnClickListener(socialPost, position));
        facebookHolder.imgLike.setOnClickListener(getOnClickListener(socialPost, position));

        // Without comment permission the buttons become INVISIBLE rather than GONE, so the action
        // row keeps its spacing; the listener set by an earlier bind is not removed.
        if(socialPost.isHasCommentPermission()){
            facebookHolder.comment.setOnClickListener(commentListener);
            facebookHolder.imgComment.setOnClickListener(commentListener);
            facebookHolder.comment.setVisibility(View.VISIBLE);
            facebookHolder.imgComment.setVisibility(View.VISIBLE);
        } else {
            facebookHolder.comment.setVisibility(View.INVISIBLE);
            facebookHolder.imgComment.setVisibility(View.INVISIBLE);
        }

        // The likes label opens the likes list only when the post has at least one like; otherwise
        // the listener is cleared so a reused row cannot open an earlier post's list.
        if (socialPost.getLikeEntities() != null && socialPost.getLikeEntities().size() > 0) {
            processLikeView(facebookHolder, socialPost, position);
        } else {
            facebookHolder.likes.setOnClickListener(null);
        }

        // Same rule as for likes: the comments label opens the dialog only when comments exist.
        if (socialPost.getCommentEntities() != null && socialPost.getCommentEntities().size() > 0) {
            facebookHolder.comments.setOnClickListener(commentListener);
        } else {
            facebookHolder.comments.setOnClickListener(null);
        }

        facebookHolder.imgShare.setVisibility(View.VISIBLE);
        facebookHolder.share.setVisibility(View.VISIBLE);


        // 'Z' expects an RFC 822 offset such as +0000. If parsing fails, the time text is
        // cleared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        // On success the label shows the relative text from getDateDifference.
        try {
            Date createdDate = format.parse(socialPost.getPostCreationDate());
            facebookHolder.time.setText(getDateDifference(createdDate));
        } catch (ParseException e) {
            Log.e(FacebookFeedListAdapter.class.getCanonicalName(), "parse created date", e);
            facebookHolder.time.setText("");
        }

        // The avatar URL is built from the poster's user id. The view stays hidden while loading
        // and reappears only on completion, so after a failure or cancel it remains invisible.
        String ava = FaceBookHelper.getFacebookProfileAvatar(socialPost.getUserID());
        ImageLoader.getInstance().displayImage(ava, new ImageViewAware(facebookHolder.userAvatar), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                facebookHolder.userAvatar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                facebookHolder.userAvatar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        // Only the LINK case sets a click listener on the link text, so both listeners are cleared
        // first to keep an earlier post's handler off this row.
        facebookHolder.imageViewContent.setOnClickListener(null);
        facebookHolder.textViewLink.setOnClickListener(null);

        // Each case sets the visibility of the web view, image, video surface and text views that
        // vary by type, because the holder may last have shown a different type.
        switch (socialPost.getPostType()) {
            case STATUS:
                facebookHolder.webView.setVisibility(View.GONE);
                facebookHolder.content.setVisibility(View.VISIBLE);
                facebookHolder.imageViewContent.setVisibility(View.VISIBLE);
                facebookHolder.surface.setVisibility(View.GONE);
                facebookHolder.textViewDescription.setVisibility(View.GONE);
                facebookHolder.textViewLink.setVisibility(View.GONE);
                facebookHolder.imageViewContent.setOnTouchListener(null);
                // The full-size image is looked up by object id with no callback, so a failed
                // lookup leaves the content area visible. Without an object id the picture URL is
                // used, and with neither the whole content area is hidden.
                if (socialPost.getObjectId() != null) {
                    loadImage(facebookHolder.imageViewContent, socialPost.getObjectId(), null);
                } else
                if (socialPost.getPicture() != null) {
                    ImageLoader.getInstance().displayImage(socialPost.getPicture(), facebookHolder.imageViewContent);
                } else
                    facebookHolder.content.setVisibility(View.GONE);


                // Only status posts show the name as given; video and link posts handle the name
                // differently below.
                if (socialPost.getName() != null) {
                    facebookHolder.textViewName.setText(socialPost.getName());
                    facebookHolder.textViewName.setVisibility(View.VISIBLE);
                } else
                    facebookHolder.textViewName.setVisibility(View.GONE);

                // The story text takes precedence over the message. In this case a post with
                // neither hides the title with GONE, while the other cases use INVISIBLE.
                if (socialPost.getPostStory() != null) {
                    facebookHolder.contentTitle.setText(socialPost.getPostStory());
                    facebookHolder.contentTitle.setVisibility(View.VISIBLE);
                } else
                if (socialPost.getMessage() != null) {
                    facebookHolder.contentTitle.setVisibility(View.VISIBLE);
                    facebookHolder.contentTitle.setText(socialPost.getMessage());
                } else
                    facebookHolder.contentTitle.setVisibility(View.GONE);
                break;
            // The content area is hidden only when the object-id lookup reports failure; a picture
            // URL is displayed directly without a failure path.
            case IMAGE:
                facebookHolder.webView.setVisibility(View.GONE);
                facebookHolder.imageViewContent.setVisibility(View.VISIBLE);
                facebookHolder.surface.setVisibility(View.GONE);
                facebookHolder.content.setVisibility(View.VISIBLE);
                facebookHolder.imageViewContent.setOnTouchListener(null);
                if (socialPost.getObjectId() != null) {
                    loadImage(facebookHolder.imageViewContent, socialPost.getObjectId(), new StatusCallBack() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {
                            facebookHolder.content.setVisibility(View.GONE);
                        }
                    });
                } else
                if (socialPost.getPicture() != null) {
                    ImageLoader.getInstance().displayImage(socialPost.getPicture(), facebookHolder.imageViewContent);
                }

                if (socialPost.getPostStory() != null) {
                    facebookHolder.contentTitle.setVisibility(View.VISIBLE);
                    facebookHolder.contentTitle.setText(socialPost.getPostStory());
                } else
                if (socialPost.getMessage() != null) {
                    facebookHolder.contentTitle.setVisibility(View.VISIBLE);
                    facebookHolder.contentTitle.setText(socialPost.getMessage());
                } else
                    facebookHolder.contentTitle.setVisibility(View.INVISIBLE);

                facebookHolder.textViewDescription.setVisibility(View.GONE);
                facebookHolder.textViewName.setVisibility(View.GONE);
                facebookHolder.textViewLink.setVisibility(View.GONE);
                break;
            // The video source URL decides the display path: the in-place TextureView player or
            // the holder's WebView with a YouTube embed.
            case VIDEO:
                facebookHolder.webView.setVisibility(View.GONE);
                facebookHolder.content.setVisibility(View.VISIBLE);
                facebookHolder.textViewLink.setVisibility(View.GONE);
                String videoImageUrl = socialPost.getSource();
                // non-YouTube videos are played in place, YouTube ones in the web view
                if (TextUtils.isEmpty(videoImageUrl) || (!videoImageUrl.contains("www.youtube.com") && !videoImageUrl.contains("youtu.be"))) {
                    // The thumbnail is first looked up by object id. On failure every ImageContent
                    // entry with a non-empty URL is requested into the same ImageView in turn, so
                    // the last such entry is the last request made.
                    if (socialPost.getObjectId() != null) {
                        loadImage(facebookHolder.imageViewContent, socialPost.getObjectId(), new StatusCallBack() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailure() {
                                if (socialPost.getImageContent() != null) {
                                    for (ImageContent imageContent : socialPost.getImageContent()) {
                                        if (!TextUtils.isEmpty(imageContent.getImageUrl())) {
                                            ImageLoader.getInstance().displayImage(imageContent.getImageUrl(), facebookHolder.imageViewContent);
                                        }
                                    }
                                }
                            }
                        });
                    }
                    else
                    if (socialPost.getPicture() != null) {
                        ImageLoader.getInstance().displayImage(socialPost.getPicture(), facebookHolder.imageViewContent);
                    }
                    // The thumbnail is shown and the surface is set INVISIBLE. playVideo then
                    // hides the image and shows the surface until the texture is ready, and its
                    // listener swaps them back to await a tap.
                    facebookHolder.imageViewContent.setVisibility(View.VISIBLE);
                    facebookHolder.surface.setVisibility(View.INVISIBLE);
                    playVideo(facebookHolder.surface, facebookHolder.imageViewContent, facebookHolder.progressBar, socialPost.getSource());
                } else {
                    // isMustAddWebView is false because the holder's WebView is already part of
                    // the row layout; initWebView only loads the embed and adds a centered
                    // progress bar to the content area.
                    facebookHolder.imageViewContent.setVisibility(View.GONE);
                    facebookHolder.webView.setVisibility(View.VISIBLE);
                    initWebView(facebookHolder.webView, false, facebookHolder.content, videoImageUrl, socialPost);
                }
                if (socialPost.getPostStory() != null) {
                    facebookHolder.contentTitle.setVisibility(View.VISIBLE);
                    facebookHolder.contentTitle.setText(socialPost.getPostStory());
                } else
                if (socialPost.getMessage() != null) {
                    facebookHolder.contentTitle.setVisibility(View.VISIBLE);
                    facebookHolder.contentTitle.setText(socialPost.getMessage());
                } else
                    facebookHolder.contentTitle.setVisibility(View.INVISIBLE);

                if (socialPost.getName() != null) {
                    facebookHolder.textViewName.setVisibility(View.VISIBLE);
                    // A fixed English suffix is appended to the name, so a name such as Ann reads
                    // "Ann uploaded new video".
                    facebookHolder.textViewName.setText(socialPost.getName() + " uploaded new video");
                } else
                    facebookHolder.textViewName.setVisibility(View.INVISIBLE);

                if (socialPost.getDescription() != null) {
                    facebookHolder.textViewDescription.setVisibility(View.VISIBLE);
                    facebookHolder.textViewDescription.setText(socialPost.getDescription());
                } else
                    facebookHolder.textViewDescription.setVisibility(View.INVISIBLE);
                break;
            // The content area starts hidden and is shown only when an image source exists: by the
            // lookup's onSuccess, or at once when a picture URL is present.
            case LINK:
                facebookHolder.webView.setVisibility(View.GONE);
                facebookHolder.content.setVisibility(View.GONE);
                facebookHolder.imageViewContent.setOnTouchListener(null);
                facebookHolder.imageViewContent.setVisibility(View.VISIBLE);
                facebookHolder.surface.setVisibility(View.INVISIBLE);
                if (socialPost.getObjectId() != null) {
                    loadImage(facebookHolder.imageViewContent, socialPost.getObjectId(), new StatusCallBack() {
                        @Override
                        public void onSuccess() {
                            facebookHolder.content.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFailure() {
                            facebookHolder.content.setVisibility(View.GONE);
                        }
                    });
                } else
                if (socialPost.getPicture() != null) {
                    facebookHolder.content.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(socialPost.getPicture(), facebookHolder.imageViewContent);
                }

                if (socialPost.getPostStory() != null) {
                    facebookHolder.contentTitle.setVisibility(View.VISIBLE);
                    facebookHolder.contentTitle.setText(socialPost.getPostStory());
                } else
                if (socialPost.getMessage() != null) {
                    facebookHolder.contentTitle.setVisibility(View.VISIBLE);
                    facebookHolder.contentTitle.setText(socialPost.getMessage());
                } else
                    facebookHolder.contentTitle.setVisibility(View.INVISIBLE);

                // The name stands in as the heading only when there is neither story nor message;
                // when either exists the name is removed with GONE.
                if (socialPost.getPostStory() == null && socialPost.getMessage() == null) {
                    if (socialPost.getName() != null) {
                        facebookHolder.textViewName.setVisibility(View.VISIBLE);
                        facebookHolder.textViewName.setText(socialPost.getName());
                    } else
                        facebookHolder.textViewName.setVisibility(View.INVISIBLE);
                } else
                    facebookHolder.textViewName.setVisibility(View.GONE);

                if (socialPost.getDescription() != null) {
                    facebookHolder.textViewDescription.setVisibility(View.VISIBLE);
                    facebookHolder.textViewDescription.setText(socialPost.getDescription());
                } else
                    facebookHolder.textViewDescription.setVisibility(View.INVISIBLE);


                // Web URLs in the description become links. Tapping the link text replaces the
                // image with the holder's WebView and loads the link inside the row.
                if (socialPost.getLink() != null) {
                    Linkify.addLinks(facebookHolder.textViewDescription, Linkify.WEB_URLS);
                    facebookHolder.textViewLink.setVisibility(View.VISIBLE);
                    facebookHolder.textViewLink.setText(socialPost.getLink());
                    facebookHolder.textViewLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebView webView = facebookHolder.webView;
                            facebookHolder.imageViewContent.setVisibility(View.GONE);
                            facebookHolder.content.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.VISIBLE);
                            // The click, long-click and focus flags are turned off on the WebView
                            // before it loads.
                            webView.setClickable(false);
                            webView.setLongClickable(false);
                            webView.setFocusable(false);
                            webView.setFocusableInTouchMode(false);

                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.getSettings().setLoadWithOverviewMode(true);
                            webView.getSettings().setUseWideViewPort(true);
                            webView.getSettings().setBuiltInZoomControls(true);

                            // A plain WebViewClient makes the WebView load followed pages itself
                            // instead of passing them to another app.
                            webView.setWebViewClient(new WebViewClient());
                            webView.loadUrl(socialPost.getLink());
                        }
                    });
                } else {
                    facebookHolder.textViewLink.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * Returns the Facebook like handler. Without like permission it only shows a toast from a
     * string resource. Otherwise it shows the progress timer and sends the like; the timer is
     * closed on every completed callback, including errors and missing "success" fields.
     */
    public View.OnClickListener getOnClickListener(final SocialPost data, final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.isHasLikePermission()) {
                    ProgressTimer.showProgressTimer(activity);
                    FaceBookHelper.addLike(data.getPostID(), new FaceBookHelper.FaceBookSimpleCallBack() {
                        @Override
                        public void onCompleted(Object object) {
                            if (object != null && object instanceof GraphResponse) {
                                GraphResponse graphResponse = (GraphResponse) object;
                                if (graphResponse.getError() != null) {
                                    BaseApplication.showUnifiedSocialError();
                                } else
                                if (graphResponse.getJSONObject() != null && !graphResponse.getJSONObject().isNull("success")) {
                                    try {
                                        Boolean bool = graphResponse.getJSONObject().getBoolean("success");
                                        if (bool) {
                                            // The new like carries only the current user's name.
                                            // Clearing the permission makes a second tap show the
                                            // toast, and updateData both saves the post and asks
                                            // for another refresh after the write.
                                            LikeEntity likeEntity = new LikeEntity();
                                            likeEntity.setLikerName(AuthUtils.getUserName());
                                            data.setIsHasLikePermission(false);
                                            data.addLike(likeEntity);
                                            updateData(data, true);
                                            notifyDataSetChanged();
                                        }
                                    } catch (JSONException e) {
                                        Log.e(FacebookFeedListAdapter.class.getSimpleName(), "addLike", e);
                                    }
                                }
                            }
                            ProgressTimer.closeProgressTimer();
                        }
                    });
                } else {
                    Toast.makeText(BaseApplication.instance, BaseApplication.instance.getString(2131099743), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Writes the post on a new background thread so the database call stays off the UI thread. A
     * SQLException is only logged, and the refresh is still posted back through runOnUiThread
     * because adapter notifications must run on the main thread.
     */
    protected void updateData(final SocialPost data, final boolean needUpdate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DatabaseManager.getInstance().getHelper().getSocialPostDAO().update(data);
                } catch (SQLException e) {
                    Log.e(FacebookFeedListAdapter.class.getName(), "updateData", e);
                }
                if (needUpdate)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
            }
        }).start();
    }

    /**
     * Sets up in-row playback on a TextureView. Each call installs a new listener that owns its
     * own MediaPlayer and Surface. The previous listener's destroy callback is called by hand
     * first, because replacing the listener does not release the player and surface from the
     * earlier bind.
     */
    public void playVideo(final TextureView view, final View imageView, final ProgressBar progressBar, String url) {
        progressBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        imageView.setOnTouchListener(null);
        view.setOnTouchListener(null);
        TextureView.SurfaceTextureListener previous = view.getSurfaceTextureListener();
        if (previous != null)
            previous.onSurfaceTextureDestroyed(view.getSurfaceTexture());

        TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {
            private MediaPlayer currentPlayer;
            private Surface currentSurface;

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Once the texture is ready the thumbnail is shown again and the surface hidden
                // until the user taps; an empty URL only hides the progress bar and creates no
                // player.
                imageView.setVisibility(View.VISIBLE);
                view.setVisibility(View.INVISIBLE);
                if (TextUtils.isEmpty(url)) {
                    progressBar.setVisibility(View.GONE);
                    return;
                }
                // The Surface wrapping the texture is kept so onSurfaceTextureDestroyed can
                // release it together with the player.
                Surface s = new Surface(surface);
                currentSurface = s;
                try {
                    // The player is prepared asynchronously so the UI thread never blocks on the
                    // network source; nothing starts until a tap goes through initVideoViews.
                    final MediaPlayer mMediaPlayer = new MediaPlayer();
                    currentPlayer = mMediaPlayer;
                    mMediaPlayer.setDataSource(BaseApplication.instance, Uri.parse(url));
                    mMediaPlayer.setSurface(s);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mp, int percent) {

                        }
                    });

                    // Completion clears only the flag; mainMediaPlayer still points at this
                    // player, so the next tap on the same row restarts it from the beginning.
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            isPlaying = false;
                        }
                    });


                    // After preparation the spinner goes away and both views become touch targets.
                    // A touch on the thumbnail swaps it for the video surface, and both hand the
                    // player to initVideoViews. Returning false leaves the touch unconsumed.
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            progressBar.setVisibility(View.GONE);
                            imageView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    imageView.setVisibility(View.GONE);
                                    view.setVisibility(View.VISIBLE);
                                    initVideoViews(mMediaPlayer);
                                    return false;
                                }
                            });

                            view.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    initVideoViews(mMediaPlayer);
                                    return false;
                                }
                            });
                        }
                    });
                    mMediaPlayer.prepareAsync();
                } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
                    Log.e(TAG, "playVideo", e);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // If this listener's player is the shared one, the shared fields are cleared
                // before release so initVideoViews and stopPlaying never touch a released player.
                if (currentPlayer != null) {
                    if (mainMediaPlayer == currentPlayer) {
                        mainMediaPlayer = null;
                        isPlaying = false;
                    }
                    currentPlayer.release();
                    currentPlayer = null;
                }
                if (currentSurface != null) {
                    currentSurface.release();
                    currentSurface = null;
                }
                // Returning true tells TextureView that rendering has stopped and it may release
                // the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        };
        view.setSurfaceTextureListener(listener);
        // A reused row's texture may already be available, in which case the framework does not
        // call the new listener, so it is invoked directly.
        if (view.isAvailable())
            listener.onSurfaceTextureAvailable(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
    }

    /**
     * Toggles playback for a tapped player. With no main player it is adopted. A different player
     * pauses the current one if it is playing, becomes main and starts from zero. For the same
     * player a tap pauses while playing, otherwise it restarts from zero, so resuming always
     * starts over. Example: tap A plays A, tap B pauses A and plays B, tap B again pauses B.
     */
    private void initVideoViews(MediaPlayer mMediaPlayer) {
        if (mainMediaPlayer == null)
            mainMediaPlayer = mMediaPlayer;
        if (mainMediaPlayer != mMediaPlayer) {
            if (isPlaying)
                stopPlaying();
            mainMediaPlayer = mMediaPlayer;
            mainMediaPlayer.seekTo(0);
            mainMediaPlayer.start();
            isPlaying = true;
        } else {
            if (isPlaying) {
                stopPlaying();
            } else {
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
                isPlaying = true;
            }
        }
    }

    /**
     * Looks up the full-size image for an object id with the Facebook token and user id held by
     * AggregatedFeedFragment.friend. If either is null no request is made and the callback is
     * never called, so the caller's visibility settings stand. onSuccess runs before the URL is
     * read, and a result that is not a GraphResponse calls neither method.
     */
    public void loadImage(final ImageView imageView, String objId, final StatusCallBack callBack) {
        String token = AggregatedFeedFragment.friend.getProviderToken("facebook");
        String userID = AggregatedFeedFragment.friend.getFacebookID();
        if (token != null && userID != null) {
            FaceBookHelper.getFullImage(token, userID, objId, new FaceBookHelper.FaceBookSimpleCallBack() {
                @Override
                public void onCompleted(Object object) {
                    if (object != null && object instanceof GraphResponse) {
                        GraphResponse graphResponse = (GraphResponse) object;
                        if (graphResponse.getJSONObject() != null && !graphResponse.getJSONObject().isNull("source")) {
                            if (callBack != null)
                                callBack.onSuccess();
                            try {
                                String url = graphResponse.getJSONObject().getString("source");
                                if (url != null)
                                    ImageLoader.getInstance().displayImage(url, imageView);
                            } catch (JSONException e) {
                                Log.e(FacebookFeedListAdapter.class.getSimpleName(), "loadImage", e);
                            }
                        } else
                        if (callBack != null)
                            callBack.onFailure();
                    }
                }
            });
        }
    }

    /**
     * The likes list receives the whole post and its adapter position; its result returns under
     * FB_LIKE.
     */
    protected void processLikeView(FacebookHolder holder, final SocialPost data, final int position) {
        holder.likes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FacebookLikesActivity.class);
                intent.putExtra("likes_view_data", data);
                intent.putExtra("position", position);
                activity.startActivityForResult(intent, FB_LIKE);
            }
        });
    }

    /**
     * Sharing needs the fragment; with a null fragment the tap does nothing.
     */
    protected void showShareDialog(SocialPost data) {
        if (fragment != null)
            FaceBookHelper.SharePostContent(fragment, data);
    }

    /**
     * Binds a tweet row. The content container is rebuilt on every bind, and the video, embedded
     * tweet or image views are created fresh inside it.
     */
    private void initTwitterHolder(SocialPost tweet, RecyclerView.ViewHolder holder) {
        TwitterHolder twitterHolder = (TwitterHolder) holder;
        twitterHolder.userName.setText(tweet.getUserName());
        ImageLoader.getInstance().displayImage(tweet.getAvatar(), twitterHolder.userAvatar);
        try {
            String createdDate = tweet.getPostCreationDate();
            Log.e(TwitterFeedListAdapter.class.getName(), createdDate);
            // Parses the Twitter creation date with an English locale so day and month names parse
            // on devices set to any language; a parse failure clears the time text.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZ yyyy", Locale.ENGLISH);
            Date date = simpleDateFormat.parse(createdDate);
            // Uses DateUtils.getDateDifference, not this adapter's method of the same name, so
            // tweet times may be worded differently from Facebook and Tumblr times.
            String time = DateUtils.getDateDifference(date);
            twitterHolder.time.setText(time);
        } catch (ParseException e) {
            Log.e(TwitterFeedListAdapter.class.getName(), "parse creation date", e);
            twitterHolder.time.setText("");
        }
        twitterHolder.contentTitle.setText(tweet.getTitle());
        // WebViews are collected before removeAllViews, because they can no longer be found among
        // the children after removal. Each is then dropped from the tracked list and destroyed to
        // free its resources.
        List<WebView> oldWebViews = new ArrayList<>();
        for (int i = 0; i < twitterHolder.content.getChildCount(); i++) {
            if (twitterHolder.content.getChildAt(i) instanceof WebView)
                oldWebViews.add((WebView) twitterHolder.content.getChildAt(i));
        }
        twitterHolder.content.removeAllViews();
        for (WebView oldWebView : oldWebViews) {
            webViews.remove(oldWebView);
            oldWebView.destroy();
        }
        // A video with no embedded tweet gets a new WebView that initWebView adds to the
        // container. Otherwise, when images exist, an embedded tweet is shown as a TweetView, and
        // without one each image gets its own ImageView.
        if (tweet.getVideoContent() != null && tweet.getTweet() == null) {
            String videoUrl = tweet.getVideoContent().getVideoUrl();
            WebView wv = new WebView(twitterHolder.itemView.getContext());
            initWebView(wv, true, twitterHolder.content, videoUrl, tweet);
        } else
        if (tweet.getImageContent().size() > 0) {
            if (tweet.getTweet() != null) {
                TweetView tweetView = new TweetView(fragment.getContext(), tweet.getTweet());
                twitterHolder.content.addView(tweetView);
            } else {
                for (ImageContent imageContent : tweet.getImageContent()) {
                    ImageView imageView = new ImageView(fragment.getActivity());
                    twitterHolder.content.addView(imageView);
                    ImageLoader.getInstance().displayImage(imageContent.getImageUrl(), imageView);
                }
            }
        }
        // Text and icon each get their own listener instance for retweet, favorite and reply.
        twitterHolder.retweet.setOnClickListener(getRetweetListener(tweet));
        twitterHolder.imgRetweet.setOnClickListener(getRetweetListener(tweet));
        twitterHolder.favorite.setOnClickListener(getAddToFavoritesListener(tweet));
        twitterHolder.imgFavotire.setOnClickListener(getAddToFavoritesListener(tweet));
        twitterHolder.imgReply.setOnClickListener(getReplyListener(tweet));
        twitterHolder.reply.setOnClickListener(getReplyListener(tweet));

        paintRetvites(tweet, twitterHolder);
        paintFavorites(tweet, twitterHolder);
    }

    /**
     * Loads a YouTube embed from getHTML into the WebView with JavaScript and plugins on, using an
     * empty base URL. When the first page finishes, the client swaps itself for one that only
     * hides the spinner and reloads once; a post marked mustReload also has that flag cleared.
     */
    private void initWebView(WebView wv, boolean isMustAddWebView, RelativeLayout container, String videoUrl, final SocialPost socialPost) {
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        wv.setWebChromeClient(new WebChromeClient() {
        });
        String html = getHTML(videoUrl);
        wv.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        final ProgressBar progressBar = new ProgressBar(container.getContext());
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (socialPost.isMustReload()) {
                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    wv.reload();
                    socialPost.setMustReload(false);
                } else {
                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    wv.reload();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
        // Each WebView in use is kept once so stopWebView can pause it later.
        if (!webViews.contains(wv))
            webViews.add(wv);
        // Only newly created WebViews are added, with a fixed height read from a dimension
        // resource and full width; the holder's own WebView is already in the layout.
        if (isMustAddWebView)
            container.addView(wv, ViewGroup.LayoutParams.MATCH_PARENT, (int) BaseApplication.instance.getResources().getDimension(2131296630));
        // The progress bar from an earlier bind is found by its TAG and removed, so a container
        // holds at most one.
        View oldProgressBar = container.findViewWithTag(TAG);
        if (oldProgressBar != null)
            container.removeView(oldProgressBar);
        progressBar.setTag(TAG);
        container.addView(progressBar);
        // The container is a RelativeLayout, so addView gave the bar RelativeLayout parameters,
        // which the cast relies on to center it.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(params);
    }

    /**
     * Pauses every tracked WebView by looking up the public onPause method by name and calling it
     * with no arguments. Each failure is logged, and the loop goes on to the next view.
     */
    public void stopWebView() {
        for (WebView webView : webViews) {
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "" + e.getMessage());
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "" + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.e(TAG, "" + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e(TAG, "" + e.getMessage());
            }
        }
    }


    /**
     * Builds a YouTube embed iframe from the last path segment. A segment "watch?v=abc123&t=10"
     * gives "abc123" (the v parameter's value), "abc123?t=10" gives "abc123" (text before the
     * last '?'), and a plain "abc123" is used as is. A URL that is not YouTube yields an empty string, so the
     * WebView shows a blank page.
     */
    public String getHTML(String videoUrl) {
        String html = "";
        // Only the last path segment is used, so a URL such as a youtu.be short link ending in
        // abc123 gives the id abc123 directly.
        if (videoUrl.contains("www.youtube.com") || videoUrl.contains("youtu.be")) {
            int index = videoUrl.lastIndexOf("/");
            String id = videoUrl.substring(index + 1, videoUrl.length());
            String url = "";
            if (id.contains("v=")) {
                url = id.substring(id.indexOf("v=") + 2, id.length()).split("&")[0];
            } else
            if (id.contains("?")) {
                int index1 = id.lastIndexOf("?");
                url = id.substring(0, index1);
            } else
                url = id;
            // The id is HTML-escaped before it goes into the src attribute, so a quote or angle
            // bracket in the URL cannot end the attribute.
            html = "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 95%; padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"http://www.youtube.com/embed/" + TextUtils.htmlEncode(url) + "\" frameborder=\"0\">\n" +
                    "</iframe>\n";
        }
        return html;
    }

    /**
     * Opens the share dialog with the tweet under request code 30303; the result goes to the
     * hosting activity.
     */
    protected View.OnClickListener getReplyListener(final SocialPost tweet) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(activity, ShareDialogActivity.class);
                shareIntent.putExtra("feed_post_data", tweet);
                activity.startActivityForResult(shareIntent, 30303);
            }
        };
    }

    /**
     * The post id must parse as a long, or Long.valueOf throws inside the click. On success the
     * local count goes up by one, the post is saved, and the list refreshes; on failure the common
     * social error is shown.
     */
    protected View.OnClickListener getAddToFavoritesListener(final SocialPost tweet) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TwitterManager.addTweetToFavorite(Long.valueOf(tweet.getPostID()), new Callback<Object>() {
                    @Override
                    public void success(Result<Object> objectResult) {
                        tweet.setFavoritesCount(tweet.getFavoritesCount() + 1);
                        try {
                            DatabaseManager.getInstance().getHelper().getSocialPostDAO().update(tweet);
                        } catch (SQLException e) {
                            Log.e(TwitterFeedListAdapter.class.getName(), "save retweet", e);
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public void failure(TwitterException e) {
                        BaseApplication.showUnifiedSocialError();
                    }
                }, AggregatedAdapter.this);
            }
        };

    }

    /**
     * Same flow as favorites: the post id is parsed as a long, a successful retweet adds one to
     * the stored count and saves the post, and a failure shows the common error.
     */
    protected View.OnClickListener getRetweetListener(final SocialPost tweet) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TwitterManager.makeReTweet(Long.valueOf(tweet.getPostID()), new Callback<Object>() {
                    @Override
                    public void success(Result<Object> objectResult) {
                        tweet.setRetweetCount(tweet.getRetweetCount() + 1);
                        try {
                            DatabaseManager.getInstance().getHelper().getSocialPostDAO().update(tweet);
                        } catch (SQLException e) {
                            Log.e(TwitterFeedListAdapter.class.getName(), "save retweet", e);
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public void failure(TwitterException e) {
                        BaseApplication.showUnifiedSocialError();
                    }
                }, AggregatedAdapter.this);
            }
        };
    }

    /**
     * A null like list counts as zero. The whole label, such as "3 " followed by the likes string,
     * is underlined to look tappable, while the like button shows only the number.
     */
    protected void paintLikes(SocialPost data, FacebookHolder holder) {
        int likesCount = 0;
        if (data.getLikeEntities() != null) {
            likesCount = data.getLikeEntities().size();
        }
        String likes = likesCount + " " + BaseApplication.instance.getString(2131099851);
        SpannableString contentLikes = new SpannableString(likes);
        contentLikes.setSpan(new UnderlineSpan(), 0, likes.length(), 0);
        holder.likes.setText(contentLikes);
        holder.like.setText("" + likesCount);
    }

    /**
     * A null comment list counts as zero, and the whole label is underlined.
     */
    protected void paintComments(SocialPost data, FacebookHolder holder) {
        int commentsCount = 0;
        if (data.getCommentEntities() != null) {
            commentsCount = data.getCommentEntities().size();
        }
        String comments = commentsCount + " " + BaseApplication.instance.getString(2131099774);
        SpannableString contentComments = new SpannableString(comments);
        contentComments.setSpan(new UnderlineSpan(), 0, comments.length(), 0);
        holder.comments.setText(contentComments);
    }

    /**
     * Shows the stored retweet count with a string resource label, underlined along its whole
     * length.
     */
    protected void paintRetvites(SocialPost tweet, TwitterHolder holder) {
        String comments = tweet.getRetweetCount() + " " + BaseApplication.instance.getString(2131099915);
        SpannableString contentComments = new SpannableString(comments);
        contentComments.setSpan(new UnderlineSpan(), 0, comments.length(), 0);
        holder.retweetes.setText(contentComments);
    }

    /**
     * The favorites label gets the count and the string resource; the favorite button shows the
     * bare number.
     */
    protected void paintFavorites(SocialPost tweet, TwitterHolder holder) {
        String likes = tweet.getFavoritesCount() + " " + BaseApplication.instance.getString(2131099805);
        SpannableString contentLikes = new SpannableString(likes);
        contentLikes.setSpan(new UnderlineSpan(), 0, likes.length(), 0);
        holder.favorites.setText(contentLikes);
        holder.favorite.setText("" + tweet.getFavoritesCount());
    }

    /**
     * Binds a Tumblr row. The like list must be non-null here, since its size is read without a
     * check. Both like views get the same underlined count text. The likes list is opened with the
     * liker names only, and the content area is rebuilt for the post type.
     */
    private void initTumblrHolder(final SocialPost post, RecyclerView.ViewHolder tumblrHolder, final int position) {
        TumblrHolder holder = (TumblrHolder) tumblrHolder;
        holder.userName.setText(post.getUserName());
        ImageLoader.getInstance().displayImage(post.getAvatar(), holder.userAvatar);
        String likes = post.getLikeEntities().size() + " " + BaseApplication.instance.getString(2131099851);
        SpannableString contentLikes = new SpannableString(likes);
        contentLikes.setSpan(new UnderlineSpan(), 0, likes.length(), 0);
        holder.likes.setText(contentLikes);
        holder.like.setText(contentLikes);
        if (post.getLikeEntities().size() > 0) {
            holder.likes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> fullNames = new ArrayList<>();
                    for (LikeEntity note : post.getLikeEntities()) {
                        fullNames.add(note.getLikerName());
                    }
                    Intent intent = new Intent(activity, TumblrLikesActivity.class);
                    intent.putStringArrayListExtra("likes_view_data", fullNames);
                    intent.putExtra("position", position);
                    activity.startActivityForResult(intent, TR_LIKE);
                }
            });
        } else
            holder.likes.setOnClickListener(null);
        holder.imgLike.setOnClickListener(getLikeListener(post));
        holder.like.setOnClickListener(getLikeListener(post));

        holder.imgShare.setOnClickListener(getReblogListener(post));
        holder.share.setOnClickListener(getReblogListener(post));


        try {
            // The date pattern uses the default locale and a zone name field such as GMT; a parse
            // failure clears the time text.
            holder.time.setText(getDateDifference(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse(post.getPostCreationDate())));
        } catch (ParseException e) {
            Log.e(FacebookFeedListAdapter.class.getCanonicalName(), "parse created date", e);
            holder.time.setText("");
        }
        holder.contentType.setText(BaseApplication.instance.getString(2131099903) + " " + post.getPostType() + ":");

        // Content views are created fresh per bind, so the container is emptied first to drop the
        // previous post's views.
        holder.content.removeAllViews();

        switch (post.getPostType()) {
            // The thumbnail opens the video URL in an external viewer. It starts from the
            // application context, which requires FLAG_ACTIVITY_NEW_TASK.
            case VIDEO:
                ImageView videoThumb = new ImageView(activity);
                holder.content.addView(videoThumb);
                ImageLoader.getInstance().displayImage(post.getVideoContent().getThumb(), videoThumb);
                videoThumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent video = new Intent(Intent.ACTION_VIEW, Uri.parse(post.getVideoContent().getVideoUrl()));
                        video.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BaseApplication.instance.startActivity(video);
                    }
                });
                break;
            // Text posts carry HTML, which Html.fromHtml turns into styled text.
            case TEXT:
                TextView textView = new TextView(activity);
                textView.setText(Html.fromHtml(post.getTextContent().getContent()));
                textView.setTextAppearance(activity, 2131362078);
                holder.content.addView(textView);
                break;
            case QUOTE:
                TextView quote = new TextView(activity);
                quote.setTextAppearance(activity, 2131362078);
                holder.content.addView(quote);
                // The quote text is wrapped in literal double quotes.
                quote.setText("\"" + post.getQuoteContent().getQuoteText() + "\"");
                break;
            case CHAT:
                TextView chatText = new TextView(activity);
                chatText.setTextAppearance(activity, 2131362078);
                holder.content.addView(chatText);
                chatText.setText(post.getChatContent().getContent());
                break;
            // Builds a vertical stack of centered title, HTML description with auto-linked URLs,
            // and the link URL itself, also auto-linked.
            case LINK:
                TextView content = new TextView(activity);
                content.setAutoLinkMask(Linkify.ALL);
                content.setText(Html.fromHtml(post.getLinkContent().getLinkDescription()));
                content.setTextAppearance(activity, 2131362078);
                TextView title = new TextView(activity);
                title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                title.setGravity(Gravity.CENTER);
                title.setText(post.getLinkContent().getLinkTitle());
                title.setTextAppearance(activity, 2131362078);
                TextView url = new TextView(activity);
                url.setAutoLinkMask(Linkify.ALL);
                url.setText(post.getLinkContent().getUrl());
                url.setTextAppearance(activity, 2131362078);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(title);
                layout.addView(content);
                layout.addView(url);
                holder.content.addView(layout);
                break;
            // Every photo gets its own ImageView, but only the caption of the last photo is kept,
            // even a null one. Example: captions "a", "b", null give no caption, and captions
            // null, "x" give one caption "x" below all the images.
            case IMAGE:
                LinearLayout layout1 = new LinearLayout(activity);
                layout1.setOrientation(LinearLayout.VERTICAL);
                String photoCaption = null;
                for (ImageContent photo : post.getImageContent()) {
                    photoCaption = photo.getCaption();
                    ImageView imageView = new ImageView(activity);
                    layout1.addView(imageView);
                    ImageLoader.getInstance().displayImage(photo.getImageUrl(), imageView);
                }
                if (photoCaption != null) {
                    TextView textView1 = new TextView(activity);
                    textView1.setTextAppearance(activity, 2131362078);
                    textView1.setText(Html.fromHtml(photoCaption));
                    layout1.addView(textView1);
                }
                holder.content.addView(layout1);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return socialPosts.size();
    }

    /**
     * Uses the same network mapping as onBindViewHolder, so the holder built for a position always
     * matches the init method that casts it.
     */
    @Override
    public int getItemViewType(int position) {
        return getSocialTypeInteger(socialPosts.get(position).getSocialNetwork().getSocialType());
    }

    /**
     * Tumblr like. The like counts only when the request succeeded. The model
     * update and the DAO write then run in onPostExecute, on the UI thread. After that the like
     * permission is cleared, so later taps show the toast.
     */
    public View.OnClickListener getLikeListener(final SocialPost post) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new AsyncTask is made for each click, since one task instance can run only
                // once.
                AsyncTask<SocialPost, Object, Object> likeTask = new AsyncTask<SocialPost, Object, Object>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        ProgressTimer.showProgressTimer(activity);
                    }

                    @Override
                    protected Object doInBackground(SocialPost... params) {
                        try {
                            if (BaseApplication.jumblrClient != null) {
                                // Returns TRUE only when a client exists and the like call did not
                                // throw; every other path returns null, which onPostExecute
                                // reports as an error.
                                BaseApplication.jumblrClient.like(Long.valueOf(params[0].getSimplePostID()), params[0].getPostID());
                                return Boolean.TRUE;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "like", e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        ProgressTimer.closeProgressTimer();
                        if (BaseApplication.jumblrClient == null || o == null)
                            BaseApplication.showUnifiedSocialError();
                        else {
                            LikeEntity likeEntity = new LikeEntity();
                            likeEntity.setLikerName(AggregatedFeedFragment.myProfile.getFullName());
                            post.setIsHasLikePermission(false);
                            post.addLike(likeEntity);
                            notifyDataSetChanged();
                            try {
                                DatabaseManager.getInstance().getHelper().socialPostDAO().update(post);
                            } catch(SQLException e) {
                                Log.e(TumblerFeedAdapter.class.getName(), "save post", e);
                            }
                        }
                    }
                };
                // The permission is checked before anything runs. From Honeycomb on the task goes
                // to the thread pool, so it does not wait behind other AsyncTasks on the default
                // serial executor.
                if (post.isHasLikePermission()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        likeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post);
                    } else
                        likeTask.execute(post);
                } else
                    Toast.makeText(BaseApplication.instance, BaseApplication.instance.getString(2131099743), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Reblogs a Tumblr post. There is no permission check, and repeated taps send repeated
     * requests.
     */
    private View.OnClickListener getReblogListener(final SocialPost post) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncTask<SocialPost, Object, Object> likeTask = new AsyncTask<SocialPost, Object, Object>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        ProgressTimer.showProgressTimer(activity);
                    }

                    @Override
                    protected Object doInBackground(SocialPost... params) {
                        // This local Post holds the reblog result and hides the outer SocialPost
                        // inside doInBackground; null means no client or a failed call.
                        Post post = null;
                        try {
                            if (BaseApplication.jumblrClient != null) {
                                SocialPost socialPost = params[0];
                                String name = BaseApplication.jumblrClient.user().getName();
                                // The simple post id must parse as a long; a parse failure is
                                // caught below and reported as an error.
                                long blogId = Long.valueOf(socialPost.getSimplePostID());
                                post = BaseApplication.jumblrClient.postReblog(name, Long.valueOf(blogId), socialPost.getPostID());
                            }
                        } catch(Exception e) {
                            Log.e(TAG, "reblog", e);
                        }
                        return post;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        ProgressTimer.closeProgressTimer();
                        // A success toast uses a string resource; a missing client or a null
                        // result shows the common social error.
                        if (BaseApplication.jumblrClient == null || o == null)
                            BaseApplication.showUnifiedSocialError();
                        else
                            Toast.makeText(BaseApplication.instance, BaseApplication.instance.getString(2131099940), Toast.LENGTH_SHORT).show();
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Here post is the outer SocialPost, passed in as params[0].
                    likeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post);
                } else
                    likeTask.execute(post);
            }
        };
    }

    @Override
    public void onStartDataLoading() {
        // Called by TwitterManager around the favorite and retweet requests that get this adapter
        // as their callback.
        ProgressTimer.showProgressTimer(activity, null);
    }

    @Override
    public void onFinishDataLoading(boolean isSuccess) {
        ProgressTimer.closeProgressTimer();
    }

    /**
     * Returns the post at the adapter position from the shared list.
     */
    public SocialPost getItem(int position) {
        return socialPosts.get(position);
    }

    /**
     * Splits the elapsed milliseconds into whole days, hours, minutes and seconds. Example:
     * 90061000 ms is 1 day (86400000), remainder 3661000, which is 1 hour, 1 minute, 1 second.
     * That gives "1 days, 1 hours, 1 minutes ago". More than 23 whole days switches to the
     * absolute "dd LLLL yyyy HH:mm" form. The hour, minute and second forms put a %n line break
     * before "ago". A start date in the future gives negative values, which fall through to the
     * seconds form.
     */
    public String getDateDifference(Date startDate) {
        //milliseconds
        Date endDate = new Date();
        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        // Each unit is taken by whole division and the remainder passed on. Example: 3725000 ms
        // gives 0 days, 1 hour, then 125000 ms, which is 2 minutes and 5 seconds, so the output is
        // "1 hours, 2 minutes, 5 seconds", a line break, and "ago".
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        String output;

        // HH is the 24-hour clock, and the pattern uses the default locale.
        if (elapsedDays > 23) {
            // LLLL gives the stand-alone full month name, so the text has the day, month name,
            // year and 24-hour time.
            SimpleDateFormat normalFormat = new SimpleDateFormat("dd LLLL yyyy HH:mm");
            output = normalFormat.format(startDate);
        } else
        if (elapsedDays > 0) {
            output = String.format("%d days, %d hours, %d minutes ago", elapsedDays,
                    elapsedHours, elapsedMinutes);
        } else if (elapsedHours > 0) {
            output = String.format("%d hours, %d minutes, %d seconds%n ago",
                    elapsedHours, elapsedMinutes, elapsedSeconds);
        } else if (elapsedMinutes > 0) {
            output = String.format("%d minutes, %d seconds%n ago",
                    elapsedMinutes, elapsedSeconds);
        } else {
            output = String.format("%d seconds%n ago",
                    elapsedSeconds);
        }
        return output;
    }

    /**
     * Holds the views of a tweet row. The content RelativeLayout is filled at bind time.
     */
    public class TwitterHolder extends RecyclerView.ViewHolder {
        public ImageView userAvatar;
        public TextView userName;
        public TextView time;
        public TextView contentTitle;
        public RelativeLayout content;
        public TextView reply;
        public TextView retweet;
        public TextView favorite;
        public ImageView imgReply;
        public ImageView imgRetweet;
        public ImageView imgFavotire;
        public TextView retweetes;
        public TextView favorites;

        /**
         * Views are looked up once per holder, so binding does not repeat findViewById.
         */
        public TwitterHolder(View itemView) {
            super(itemView);
            userAvatar = (ImageView) itemView.findViewById(R.id.user_avatar);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            time = (TextView) itemView.findViewById(R.id.time);
            contentTitle = (TextView) itemView.findViewById(R.id.content_title);
            content = (RelativeLayout) itemView.findViewById(R.id.content);
            reply = (TextView) itemView.findViewById(R.id.like_text);
            retweet = (TextView) itemView.findViewById(R.id.comment_text);
            favorite = (TextView) itemView.findViewById(R.id.share_text);
            imgReply = (ImageView) itemView.findViewById(R.id.like_icon);
            imgRetweet = (ImageView) itemView.findViewById(R.id.comment_icon);
            imgFavotire = (ImageView) itemView.findViewById(R.id.share_icon);
            retweetes = (TextView) itemView.findViewById(R.id.retweets);
            favorites = (TextView) itemView.findViewById(R.id.favorites);
        }
    }

    /**
     * Holds the views of a Facebook row, including the image, WebView and TextureView among which
     * initFacebookHolder switches for each post type.
     */
    public class FacebookHolder extends RecyclerView.ViewHolder {
        public ImageView userAvatar;
        public TextView userName;
        public TextView time;
        public TextView contentType;
        public TextView contentTitle;
        public RelativeLayout content;
        public TextView likes;
        public TextView comments;
        public TextView like;
        public TextView comment;
        public TextView share;
        public ImageView imgLike;
        public ImageView imgComment;
        public ImageView imgShare;
        public TextView textViewName;
        public TextView textViewDescription;
        public TextView textViewLink;
        public ImageView imageViewContent;
        public WebView webView;
        public TextureView surface;
        public ProgressBar progressBar;

        public FacebookHolder(View itemView) {
            super(itemView);
            userAvatar = (ImageView) itemView.findViewById(R.id.user_avatar);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            time = (TextView) itemView.findViewById(R.id.time);
            contentType = (TextView) itemView.findViewById(R.id.content_type);
            contentTitle = (TextView) itemView.findViewById(R.id.content_title);
            content = (RelativeLayout) itemView.findViewById(R.id.content);
            likes = (TextView) itemView.findViewById(R.id.likes);
            comments = (TextView) itemView.findViewById(R.id.comments);
            like = (TextView) itemView.findViewById(R.id.like_text);
            comment = (TextView) itemView.findViewById(R.id.comment_text);
            share = (TextView) itemView.findViewById(R.id.share_text);
            imgLike = (ImageView) itemView.findViewById(R.id.like_icon);
            imgComment = (ImageView) itemView.findViewById(R.id.comment_icon);
            imgShare = (ImageView) itemView.findViewById(R.id.share_icon);
            textViewName = (TextView) itemView.findViewById(R.id.text_title);
            textViewDescription = (TextView) itemView.findViewById(R.id.text_description);
            textViewLink = (TextView) itemView.findViewById(R.id.text_link);
            imageViewContent = (ImageView) itemView.findViewById(R.id.image_content);
            webView = (WebView) itemView.findViewById(R.id.web_view);
            surface = (TextureView) itemView.findViewById(R.id.surface);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Holds the views of a Tumblr row. The content RelativeLayout is emptied and refilled by
     * initTumblrHolder.
     */
    public class TumblrHolder extends RecyclerView.ViewHolder {
        public ImageView userAvatar;
        public TextView userName;
        public TextView time;
        public TextView contentType;
        public RelativeLayout content;
        public TextView likes;
        public TextView like;
        public TextView share;
        public ImageView imgLike;
        public ImageView imgShare;

        public TumblrHolder(View itemView) {
            super(itemView);
            userAvatar = (ImageView) itemView.findViewById(R.id.user_avatar);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            time = (TextView) itemView.findViewById(R.id.time);
            contentType = (TextView) itemView.findViewById(R.id.content_type);
            content = (RelativeLayout) itemView.findViewById(R.id.content);
            likes = (TextView) itemView.findViewById(R.id.likes);
            like = (TextView) itemView.findViewById(R.id.like_text);
            share = (TextView) itemView.findViewById(R.id.share_text);
            imgLike = (ImageView) itemView.findViewById(R.id.like_icon);
            imgShare = (ImageView) itemView.findViewById(R.id.share_icon);

        }
    }

/**
 * Pauses without releasing, so the same player can later restart from zero in initVideoViews; only
 * the surface-destroyed callback releases players.
 */
private void stopPlaying() {
    if (isPlaying && mainMediaPlayer != null) {
        mainMediaPlayer.pause();
        isPlaying = false;
    }
}

    // view types: 1 - Facebook, 2 - Twitter, 3 - Tumblr
    private int getSocialTypeInteger(BasePagerFragment.SocialType socialType) {
        // Starts at 0, which is returned for any network without a case below.
        int socialTypeInteger = 0;
        switch(socialType) {
            case FACEBOOK:
                socialTypeInteger = 1;
                break;
            case TWITTER:
                socialTypeInteger = 2;
                break;
            case TUMBLR:
                socialTypeInteger = 3;
                break;
        }
        return socialTypeInteger;
    }

}
