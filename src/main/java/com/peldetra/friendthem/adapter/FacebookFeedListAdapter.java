/*
 * Binds a list of social posts to list rows, inflating a new row on every getView call and filling
 * it with author, relative time, like and comment counts, and content that depends on the post
 * type: image, link with an inline WebView, status, or video. Video posts either show a YouTube
 * thumbnail that opens the source URL, or get an inline MediaPlayer drawn on a TextureView. The
 * fields mainMediaPlayer and isPlaying are shared by all rows and track the one player that is
 * playing; getView pauses it, initVideoViews switches players, and surface destruction releases
 * them. Liking goes through FaceBookHelper.addLike, then the post is written to the database on a
 * background thread and the list is refreshed. Full-size images are fetched through loadImage,
 * which reads its credentials from the static FeedFragment.friend, so that must be set before rows
 * are bound.
 */
package com.peldetra.friendthem.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.GraphResponse;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.activity.CommentsDialogActivity;
import com.peldetra.friendthem.activity.FacebookLikesActivity;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.ImageContent;
import com.peldetra.friendthem.database.entity.LikeEntity;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.fragment.friend.pager.FeedFragment;
import com.peldetra.friendthem.interfaces.StatusCallBack;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * The same List instance is passed to ArrayAdapter and kept in feed, so getView reads
 * feed.get(position) and any change made to a post in place, such as an added like, shows after
 * notifyDataSetChanged.
 */
public class FacebookFeedListAdapter extends ArrayAdapter<SocialPost> {

    private static final String TAG = FacebookFeedListAdapter.class.getSimpleName();
    /**
     * The player started most recently through initVideoViews, shared by every row; it is cleared
     * when its own row's surface is destroyed, so later pause calls never reach a released player.
     */
    private MediaPlayer mainMediaPlayer=null;
    /**
     * True from a start in initVideoViews until stopPlaying pauses, the player completes, or the
     * main player's surface is destroyed; stopPlaying acts only while this is set.
     */
    private boolean isPlaying=false;

    protected FeedFragment feedListFragment;
    public List<SocialPost> feed;
    protected LayoutInflater inflater;
    protected ListView listView;

    /**
     * The fragment must be attached when this runs, because both the ArrayAdapter context and the
     * inflater come from feedListFragment.getActivity().
     */
    public FacebookFeedListAdapter(FeedFragment feedListFragment, List<SocialPost> data, ListView listView) {
        super(feedListFragment.getActivity(), R.layout.list_item_wall_facebook, data);

        this.feed = data;
        this.inflater = LayoutInflater.from(feedListFragment.getActivity());
        this.listView = listView;
        this.feedListFragment = feedListFragment;

    }

    /**
     * A new row is inflated on every call and the recycled convertView is not reused, so listeners
     * and visibility always start from layout defaults; the ViewHolder is local and never stored
     * as a tag.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Binding any row pauses whatever video is playing, so scrolling the list stops playback.
        stopPlaying();
        final ViewHolder holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.list_item_wall_facebook, parent, false);

        holder.userAvatar = (ImageView) convertView.findViewById(R.id.list_item_wall_avatar);
        holder.userName = (TextView) convertView.findViewById(R.id.list_item_wall_user_name);
        holder.time = (TextView) convertView.findViewById(R.id.time);
        holder.contentType = (TextView) convertView.findViewById(R.id.list_item_wall_content_type);
        holder.contentTitle = (TextView) convertView.findViewById(R.id.list_item_wall_content_title);
        holder.content = (RelativeLayout) convertView.findViewById(R.id.content);
        holder.likes = (TextView) convertView.findViewById(R.id.list_item_wall_likes);
        holder.comments = (TextView) convertView.findViewById(R.id.list_item_wall_comments);
        holder.like = (TextView) convertView.findViewById(R.id.action_like_text);
        holder.comment = (TextView) convertView.findViewById(R.id.action_comment_text);
        holder.share = (TextView) convertView.findViewById(R.id.action_share_text);
        holder.imgLike = (ImageView) convertView.findViewById(R.id.action_like_img);
        holder.imgComment = (ImageView) convertView.findViewById(R.id.action_comment_img);
        holder.imgShare = (ImageView) convertView.findViewById(R.id.action_share_img);
        holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
        holder.textViewDescription = (TextView) convertView.findViewById(R.id.textViewDescription);
        holder.textViewLink = (TextView) convertView.findViewById(R.id.textViewLink);
        holder.imageViewContent = (ImageView) convertView.findViewById(R.id.imageViewContent);
        holder.webView = (WebView) convertView.findViewById(R.id.web_view);
        holder.surface = (TextureView) convertView.findViewById(R.id.web_view_texture);
        holder.progressBar=(ProgressBar) convertView.findViewById(R.id.web_view_progress);
        // The spinner stays hidden unless playVideo shows it while a video is being prepared.
        holder.progressBar.setVisibility(View.GONE);
        final SocialPost data = feed.get(position);

        holder.userName.setText(data.getUserName());

        // Shows the string resource, a space, the post type's string form and a colon.
        holder.contentType.setText(getContext().getString(R.string.post_feed_title) + " " + data.getPostType() + ":");

        // Empty text is the fallback here; each case of the switch below replaces this with the
        // story or the message when either one is present.
        holder.contentTitle.setText(data.getTitle() != null ? data.getTitle() : "");
        paintLikes(data, holder);
        paintComments(data, holder);

        // Opens the comments dialog with the post, the viewer's large avatar URL and whether
        // adding comments is allowed; the context is cast to Activity, so the adapter must be
        // built from an activity context, and request code 20202 routes the result to that
        // activity's onActivityResult.
        final View.OnClickListener commentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent commentActivityDialog = new Intent(getContext(), CommentsDialogActivity.class);
                commentActivityDialog.putExtra("feed_post_data", data);
                commentActivityDialog.putExtra("my_profile", FaceBookHelper.getFacebookProfileAvatarByType(data.getMyProfileData(), "large"));
                commentActivityDialog.putExtra("is_show_add_comment", data.isHasCommentPermission());
                ((Activity) (getContext())).startActivityForResult(commentActivityDialog, 20202);

            }
        };

        // Status posts are refused with a toast; other posts are shared only when the package
        // named in the check is installed, and a toast explains otherwise.
        final View.OnClickListener shareListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.getPostType() == SocialPost.PostType.STATUS ) {
                    Toast.makeText(BaseApplication.instance, "Sorry, you cannot share statuses", Toast.LENGTH_LONG).show();
                } else if (Utils.appInstalledOrNot("com.facebook.katana")) {
                    showShareDialog(data);
                } else {
                    Toast.makeText(BaseApplication.instance, "For sharing you must to have installed facebook app", Toast.LENGTH_LONG).show();
                }
            }
        };

        holder.share.setOnClickListener(shareListener);

        // The text and the icon get two separate listener instances with the same behaviour.
        holder.like.setOnClickListener(getOnClickListener(data, position));
        holder.imgLike.setOnClickListener(getOnClickListener(data, position));

        // Without comment permission both controls are INVISIBLE, so they keep their space in the
        // layout but have no listener.
        if (data.isHasCommentPermission()) {
            holder.comment.setOnClickListener(commentListener);
            holder.imgComment.setOnClickListener(commentListener);
            holder.comment.setVisibility(View.VISIBLE);
            holder.imgComment.setVisibility(View.VISIBLE);
        } else {
            holder.comment.setVisibility(View.INVISIBLE);
            holder.imgComment.setVisibility(View.INVISIBLE);
        }

        // The like count is clickable only when the post has at least one like; with no likes or a
        // null list it gets no listener.
        if (data.getLikeEntities() != null && data.getLikeEntities().size() > 0) {
            processLikeView(holder, data, position);
        } else {
            holder.likes.setOnClickListener(null);
        }

        // The comment count opens the same dialog as the comment action, but only when at least
        // one comment exists.
        if (data.getCommentEntities() != null && data.getCommentEntities().size() > 0) {
            holder.comments.setOnClickListener(commentListener);
        } else {
            holder.comments.setOnClickListener(null);
        }

        holder.imgShare.setVisibility(View.VISIBLE);
        holder.share.setVisibility(View.VISIBLE);

        // The trailing Z expects a numeric offset such as +0000; if parsing fails the error is
        // logged and the time view keeps its layout text.
        final SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        try {
            final Date createdDate = in.parse(data.getPostCreationDate());

            holder.time.setText(getDateDifference(createdDate));

        } catch (ParseException e) {
            Log.e(FacebookFeedListAdapter.class.getCanonicalName(), "parse created date", e);
        }

        //load avatar
        final String ava = FaceBookHelper.getFacebookProfileAvatar(data.getUserID());
        // The avatar is hidden while it loads and shown on completion; on failure or cancellation
        // it stays invisible.
        ImageLoader.getInstance().displayImage(ava, new ImageViewAware(holder.userAvatar), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, android.view.View view) {
                holder.userAvatar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, android.view.View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
                holder.userAvatar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, android.view.View view) {
            }
        });

        // Click listeners are cleared before the switch, so only the LINK and VIDEO branches give
        // these views click behaviour.
        holder.imageViewContent.setOnClickListener(null);
        holder.textViewLink.setOnClickListener(null);

        // Each case sets the visibility of the web view, texture, content block and text views
        // itself; a type with no case keeps the layout defaults.
        switch (data.getPostType()) {

            case IMAGE:
                holder.webView.setVisibility(View.GONE);
                holder.surface.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);

                holder.imageViewContent.setOnTouchListener(null);
                // An objectId takes precedence and fetches the full image through loadImage,
                // hiding the content block if no source comes back; otherwise the picture URL is
                // shown directly.
                if (data.getObjectId() != null) {
                    loadImage(holder.imageViewContent, data.getObjectId(), new StatusCallBack() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {
                            holder.content.setVisibility(View.GONE);
                        }
                    });
                } else if (data.getPicture() != null) {

                    ImageLoader.getInstance().displayImage(data.getPicture(), holder.imageViewContent);
                }
                // Caption order, used by every case: story first, then message, otherwise the
                // caption is hidden.
                if (data.getPostStory() != null) {
                    holder.contentTitle.setVisibility(View.VISIBLE);
                    holder.contentTitle.setText(data.getPostStory());
                }
                else if (data.getMessage()!=null){
                    holder.contentTitle.setVisibility(View.VISIBLE);
                    holder.contentTitle.setText(data.getMessage());
                }
                else {
                    holder.contentTitle.setVisibility(View.INVISIBLE);

                }
                holder.textViewDescription.setVisibility(View.GONE);
                holder.textViewName.setVisibility(View.GONE);
                holder.textViewLink.setVisibility(View.GONE);
                break;

            // The content block starts GONE and is shown only when loadImage succeeds or a picture
            // URL exists.
            case LINK:
                holder.webView.setVisibility(View.GONE);
                holder.surface.setVisibility(View.GONE);
                holder.content.setVisibility(View.GONE);
                holder.imageViewContent.setOnTouchListener(null);
                holder.imageViewContent.setVisibility(View.VISIBLE);
                holder.surface.setVisibility(View.INVISIBLE);

                if (data.getObjectId() != null) {
                    loadImage(holder.imageViewContent, data.getObjectId(), new StatusCallBack() {
                        @Override
                        public void onSuccess() {
                            holder.content.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFailure() {
                            holder.content.setVisibility(View.GONE);
                        }
                    });
                } else if (data.getPicture() != null) {
                    holder.content.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(data.getPicture(), holder.imageViewContent);
                }

                if (data.getPostStory() != null) {
                    holder.contentTitle.setVisibility(View.VISIBLE);
                    holder.contentTitle.setText(data.getPostStory());
                }
                else if (data.getMessage()!=null) {
                    holder.contentTitle.setVisibility(View.VISIBLE);
                    holder.contentTitle.setText(data.getMessage());
                }

                else {
                    holder.contentTitle.setVisibility(View.INVISIBLE);
                }

                // The name is shown only when neither a story nor a message fills the caption.
                if (data.getPostStory()!=null || data.getMessage()!=null) {
                    holder.textViewName.setVisibility(View.GONE);

                }
                else if ( data.getName() != null) {
                    holder.textViewName.setVisibility(View.VISIBLE);
                    holder.textViewName.setText(data.getName());
                } else {
                    holder.textViewName.setVisibility(View.INVISIBLE);
                }


                if (data.getDescription() != null) {
                    holder.textViewDescription.setVisibility(View.VISIBLE);
                    holder.textViewDescription.setText(data.getDescription());
                } else {
                    holder.textViewDescription.setVisibility(View.INVISIBLE);
                }

                // Linkify turns web URLs in the description into clickable links. Tapping the link
                // text loads the URL into this row's own WebView with JavaScript and a wide
                // viewport; the plain WebViewClient keeps navigation inside that view, and the
                // view is made non-clickable and non-focusable so it takes neither clicks nor
                // focus.
                if (data.getLink() != null) {
                    Linkify.addLinks(holder.textViewDescription, Linkify.WEB_URLS);
                    holder.textViewLink.setVisibility(View.VISIBLE);
                    holder.textViewLink.setText(data.getLink());
                    holder.textViewLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebView webView = holder.webView;
                            holder.content.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.VISIBLE);
                            webView.setClickable(false);
                            webView.setLongClickable(false);
                            webView.setFocusable(false);
                            webView.setFocusableInTouchMode(false);

                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.getSettings().setLoadWithOverviewMode(true);
                            webView.getSettings().setUseWideViewPort(true);
                            webView.getSettings().setBuiltInZoomControls(true);
                            webView.setWebViewClient(new WebViewClient());
                            webView.loadUrl(data.getLink());

                        }
                    });
                } else {
                    holder.textViewLink.setVisibility(View.INVISIBLE);
                }
                break;

            // The webView is not hidden in this case, so it keeps its layout-default visibility.
            case STATUS:
                holder.surface.setVisibility(View.GONE);
                holder.textViewDescription.setVisibility(View.GONE);
                holder.textViewLink.setVisibility(View.GONE);
                holder.imageViewContent.setOnTouchListener(null);

                if (data.getObjectId() != null) {
                    // The callback is null here, so the content block stays visible even when
                    // loadImage finds no source.
                    loadImage(holder.imageViewContent, data.getObjectId(), null);
                }
                else if (data.getPicture() != null) {
                    ImageLoader.getInstance().displayImage(data.getPicture(), holder.imageViewContent);
                }
                else {
                    holder.content.setVisibility(View.GONE);
                }

                if (data.getName() != null) {
                    holder.textViewName.setText(data.getName());
                    holder.textViewName.setVisibility(View.VISIBLE);
                } else {
                    holder.textViewName.setVisibility(View.GONE);
                }

                if (data.getPostStory() != null) {
                    holder.contentTitle.setText(data.getPostStory());
                    holder.contentTitle.setVisibility(View.VISIBLE);
                }
                else if (data.getMessage()!=null) {
                    holder.contentTitle.setVisibility(View.VISIBLE);
                    holder.contentTitle.setText(data.getMessage());
                }
                else
                holder.contentTitle.setVisibility(View.GONE);
                break;

            // Sources on a YouTube host get a static thumbnail that opens the source when tapped;
            // any other source is played inline through playVideo.
            case VIDEO:
                holder.webView.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                holder.textViewLink.setVisibility(View.GONE);

                final String videoImageUrl = data.getSource();
                if (!TextUtils.isEmpty(videoImageUrl) && (videoImageUrl.contains("www.youtube.com") || videoImageUrl.contains("youtu.be"))) {
                    String id = videoImageUrl.substring(videoImageUrl.lastIndexOf("/") + 1, videoImageUrl.length());
                    if(id.contains("v=")) {
                        id = id.substring(id.indexOf("v=") + 2, id.length()).split("&")[0];
                    } else if(id.contains("?")) {
                        int index = id.lastIndexOf("?");
                        id = id.substring(0, index);
                    }
                    holder.imageViewContent.setVisibility(View.VISIBLE);
                    // The thumbnail URL is built from the extracted id and loaded with Picasso
                    // without the fade-in.
                    String imageUrl = "https://img.youtube.com/vi/"+id+"/0.jpg";
                    Picasso.with(feedListFragment.getActivity()).load(imageUrl).noFade().into(holder.imageViewContent);
                    holder.imageViewContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hands the original source URL to any activity that handles
                            // ACTION_VIEW for it.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoImageUrl));
                            feedListFragment.getActivity().startActivity(browserIntent);
                        }
                    });
                }else{

                    // If the full image has no source, every non-empty ImageContent URL is
                    // displayed in turn into the same view, so the last one requested is the one
                    // left showing.
                    if (data.getObjectId() != null) {
                        loadImage(holder.imageViewContent, data.getObjectId(), new StatusCallBack() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailure() {
                                if ( data.getImageContent()!= null )

                                    for (ImageContent imageContent :data.getImageContent())
                                        if (!TextUtils.isEmpty(imageContent.getImageUrl()))
                                            ImageLoader.getInstance().displayImage(imageContent.getImageUrl(), holder.imageViewContent);


                            }
                        });
                    }

                    else if (data.getPicture() != null) {

                        ImageLoader.getInstance().displayImage(data.getPicture(), holder.imageViewContent);

                    }


                    holder.imageViewContent.setVisibility(View.VISIBLE);
                    holder.surface.setVisibility(View.INVISIBLE);
                    // playVideo hides the image and shows the texture right away so a
                    // SurfaceTexture gets created; once it exists the image returns as the poster
                    // and the texture is hidden until the user touches.
                    playVideo(holder.surface,holder.imageViewContent,holder.progressBar,data.getSource());

                }

                if (data.getPostStory() != null) {
                    holder.contentTitle.setVisibility(View.VISIBLE);
                    holder.contentTitle.setText(data.getPostStory());
                }
                else if (data.getMessage()!=null){
                    holder.contentTitle.setVisibility(View.VISIBLE);
                    holder.contentTitle.setText(data.getMessage());
                }
                else {
                    holder.contentTitle.setVisibility(View.INVISIBLE);

                }

                if (data.getName() != null) {
                    holder.textViewName.setVisibility(View.VISIBLE);
                    // The name gets a fixed suffix in this case only.
                    holder.textViewName.setText(data.getName() + " uploaded new video");
                } else {
                    holder.textViewName.setVisibility(View.INVISIBLE);
                }


                if (data.getDescription() != null) {
                    holder.textViewDescription.setVisibility(View.VISIBLE);
                    holder.textViewDescription.setText(data.getDescription());
                } else {
                    holder.textViewDescription.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                break;
        }
        return convertView;
    }



        /**
         * Prepares one MediaPlayer per row and never starts it by itself; playback begins only
         * when the user touches the poster or the texture after preparation. The listener's player
         * and playerSurface belong to this row alone, so the shared mainMediaPlayer field is what
         * links rows together.
         */
        public void playVideo(final TextureView view,final View imageView,final ProgressBar progressBar, final  String url) {
        progressBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);

        view.setVisibility(View.VISIBLE);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            private MediaPlayer player;
            private Surface playerSurface;
             // Wraps the new texture in a Surface for the player. With an empty URL the spinner is
             // hidden and no player is created, so the poster stays and touches do nothing.
             public void onSurfaceTextureAvailable(SurfaceTexture surface,int width, int height) {
                Surface s = new Surface(surface);
                playerSurface = s;
                imageView.setVisibility(View.VISIBLE);
                view.setVisibility(View.INVISIBLE);
                if (TextUtils.isEmpty(url)) {
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                try {
                    final MediaPlayer mMediaPlayer = new MediaPlayer();
                    player = mMediaPlayer;
                    // The source is opened with the application context; any failure here or in
                    // the following setup falls through to the catch below.
                    mMediaPlayer.setDataSource(BaseApplication.instance, Uri.parse(url));
                    mMediaPlayer.setSurface(s);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        }
                    });
                    // Clearing isPlaying on completion makes the next touch on this player restart
                    // it from zero in initVideoViews.
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(final MediaPlayer mp) {
                            isPlaying=false;

                        }
                    });
                    // Touch handlers are installed only after preparation, so touches made before
                    // that start nothing.
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer mp) {
                            progressBar.setVisibility(View.GONE);



                            // A touch on the poster swaps it for the texture and toggles playback;
                            // returning false leaves the event unconsumed for the view's other
                            // handlers.
                            imageView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    imageView.setVisibility(View.GONE);
                                    view.setVisibility(View.VISIBLE);
                                    initVideoViews(mp);
                                    return false;
                                }
                            });

                            // A touch on the texture toggles the same player between paused and
                            // playing.
                            view.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    initVideoViews(mp);
                                    return false;
                                }
                            });

                        }
                    });
                    // prepareAsync returns at once; onPrepared runs later when the player is
                    // ready.
                    mMediaPlayer.prepareAsync();
                } catch (IllegalArgumentException|SecurityException|IOException|IllegalStateException e) {
                    Log.e(TAG, "playVideo", e);
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(BaseApplication.instance, "Sorry, this video cannot be played", Toast.LENGTH_SHORT).show();
                }
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surface,int width, int height) {
            }

            // When the view is detached, this row's player and Surface are released, and returning
            // true lets TextureView release the SurfaceTexture itself.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Clearing mainMediaPlayer and isPlaying when they point at this player keeps
                // stopPlaying and initVideoViews from calling pause or start on a released player.
                if (player != null) {
                    if (mainMediaPlayer == player) {
                        mainMediaPlayer = null;
                        isPlaying = false;
                    }
                    player.release();
                    player = null;
                }
                if (playerSurface != null) {
                    playerSurface.release();
                    playerSurface = null;
                }
                return true;
            }

            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
    }

        /**
         * Toggles playback and keeps only one player running. Trace: the first touch on player A
         * sets main to A, and since nothing is playing it seeks to 0 and starts. A second touch on
         * A pauses it, and a third restarts it from zero rather than resuming. A touch on player B
         * while A plays pauses A, makes B the main player and starts B from zero.
         */
        private void initVideoViews(MediaPlayer mMediaPlayer) {

            if (mainMediaPlayer==null)
                mainMediaPlayer=mMediaPlayer;
        if (mainMediaPlayer!=mMediaPlayer)
        {   if (isPlaying)
               stopPlaying();
            mainMediaPlayer=mMediaPlayer;
            mainMediaPlayer.seekTo(0);
            mainMediaPlayer.start();
            isPlaying=true;

        }
        else {

            if (isPlaying)
               stopPlaying();

            else {

                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
                isPlaying=true;

            }}

    }

        /**
         * Pauses without releasing, so the player can be restarted; it does nothing unless a main
         * player exists and is marked as playing.
         */
        public void stopPlaying(){
            if (isPlaying && mainMediaPlayer!=null) {
               mainMediaPlayer.pause();
                isPlaying=false;
            }
        }





    /**
     * With like permission, shows a progress timer and sends the like. An error response triggers
     * the shared social error. A true "success" adds a local LikeEntity named after the current
     * user and clears the permission, so a second tap only shows the alert toast. The post is then
     * saved in the background and the list refreshed. The timer is closed at the end of the
     * callback, whatever the response held.
     */
    public View.OnClickListener getOnClickListener(final SocialPost data, final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.isHasLikePermission()) {
                    ProgressTimer.showProgressTimer(feedListFragment.getActivity());
                    FaceBookHelper.addLike(data.getPostID(), new FaceBookHelper.FaceBookSimpleCallBack() {
                        @Override
                        public void onCompleted(final Object object) {

                            if (object != null && object instanceof GraphResponse) {
                                GraphResponse graphResponse = (GraphResponse) object;
                                if (graphResponse.getError() != null) {
                                    BaseApplication.showUnifiedSocialError();
                                } else {
                                    // isNull is true both when "success" is missing and when it is
                                    // JSON null, so either case leaves the post unchanged.
                                    if (graphResponse.getJSONObject() != null && !graphResponse.getJSONObject().isNull("success")) {
                                        try {
                                            Boolean bool = graphResponse.getJSONObject().getBoolean("success");

                                            if (bool) {

                                                LikeEntity likeEntity = new LikeEntity();
                                                likeEntity.setLikerName(AuthUtils.getUserName());
                                                data.setIsHasLikePermission(false);
                                                data.addLike(likeEntity);

                                                updateData(data, true);
                                                // Refreshes at once from the in-memory post;
                                                // updateData refreshes again after the database
                                                // write.
                                                notifyDataSetChanged();


                                            }
                                        } catch (JSONException e) {
                                            Log.e(FacebookFeedListAdapter.class.getSimpleName(), "addLike", e);
                                        }
                                    }
                                }
                            }
                            ProgressTimer.closeProgressTimer();
                        }
                    });
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.alert_like), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }



    /**
     * Reads the "facebook" token and the Facebook ID from the static FeedFragment.friend, which
     * must be non-null. If either value is null, no request is made and the callback never fires,
     * so the caller's views stay as they were. A response with a "source" calls onSuccess and then
     * displays that URL; a JSON body without it calls onFailure; a non-GraphResponse result calls
     * neither.
     */
    public void loadImage(final ImageView imageView, final String objId, final StatusCallBack callBack) {

        final String token = FeedFragment.friend.getProviderToken("facebook");
        final String userID = FeedFragment.friend.getFacebookID();
        if (token != null && userID != null) {
            FaceBookHelper.getFullImage(token, userID, objId, new FaceBookHelper.FaceBookSimpleCallBack() {
                @Override
                public void onCompleted(Object object) {
                    if (object != null && object instanceof GraphResponse) {
                        if (((GraphResponse) object).getJSONObject() != null && !((GraphResponse) object).getJSONObject().isNull("source")) {
                            if (callBack != null) {
                                callBack.onSuccess();
                            }
                            try {
                                String url = ((GraphResponse) object).getJSONObject().getString("source");
                                if (url != null) {
                                    ImageLoader.getInstance().displayImage(url, imageView);
                                }
                            } catch (JSONException e) {
                                Log.e(FacebookFeedListAdapter.class.getSimpleName(), "loadImage", e);
                            }
                        } else {
                            if (callBack != null) {
                                callBack.onFailure();
                            }
                        }
                    }

                }
            });
        }
    }


    /**
     * Splits the elapsed milliseconds into days, hours, minutes and seconds by integer division
     * and remainder. For example 90,061,000 ms gives 1 day with 3,661,000 left, then 1 hour with
     * 61,000 left, then 1 minute and 1 second, so the result is "1 days, 1 hours, 1 minutes ago".
     */
    public String getDateDifference(Date startDate) {
        //milliseconds
        Date endDate = new Date();
        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        String result;
        // From 24 full days on, the absolute date is shown instead, with LLLL giving the
        // stand-alone month name in the default locale.
        if (elapsedDays > 23) {
            SimpleDateFormat normalFormat = new SimpleDateFormat("dd LLLL yyyy HH:mm");
            result = normalFormat.format(startDate);
        }
        else if (elapsedDays > 0) {
            result = String.format("%d days, %d hours, %d minutes ago", elapsedDays, elapsedHours, elapsedMinutes);
        } else if (elapsedHours > 0) {
            // The %n in these three formats puts a line separator before "ago", so the shorter
            // texts break onto a second line.
            result = String.format("%d hours, %d minutes, %d seconds%n ago", elapsedHours, elapsedMinutes, elapsedSeconds);
        } else if (elapsedMinutes > 0) {
            result = String.format("%d minutes, %d seconds%n ago", elapsedMinutes, elapsedSeconds);
        } else {
            result = String.format("%d seconds%n ago", elapsedSeconds);
        }
        return result;
    }


    ///////////////////////////////////////// UTIL METHODS ////////////////////////////////////

    protected void paintLikes(final SocialPost data, ViewHolder holder) {
        // A null like list counts as zero.
        int countLike = 0;

        if (data.getLikeEntities() != null) {
            countLike = data.getLikeEntities().size();
        }

        String likes = countLike + " " + getContext().getString(R.string.post_like_title);
        SpannableString contentLikes = new SpannableString(likes);
        // The whole count text is underlined so it reads as a link, since it may open the likes
        // screen.
        contentLikes.setSpan(new UnderlineSpan(), 0, likes.length(), 0);
        holder.likes.setText(contentLikes);
    }

    /**
     * Same as paintLikes but for the comment list and its string resource; a null list shows 0.
     */
    protected void paintComments(final SocialPost data, ViewHolder holder) {
        int countComment = 0;

        if (data.getCommentEntities() != null) {
            countComment = data.getCommentEntities().size();
        }

        String comments = countComment + " " + getContext().getString(R.string.post_comment_title);
        SpannableString contentComments = new SpannableString(comments);
        contentComments.setSpan(new UnderlineSpan(), 0, comments.length(), 0);
        holder.comments.setText(contentComments);
    }

    /**
     * Opens the likes screen with the post and its row position; request code 60606 returns the
     * result to the fragment's activity.
     */
    protected void processLikeView(final ViewHolder holder, final SocialPost data, final int position) {
        holder.likes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(feedListFragment.getActivity(), FacebookLikesActivity.class);
                i.putExtra("likes_view_data", data);
                i.putExtra("position", position);
                feedListFragment.getActivity().startActivityForResult(i, 60606);
            }
        });
    }

    protected void showShareDialog(SocialPost data) {
        // Without a fragment nothing is shared; otherwise the share is handed to FaceBookHelper
        // together with the fragment.
        if (feedListFragment != null) {
            FaceBookHelper.SharePostContent(feedListFragment, data);
        }
    }

    /**
     * The DAO update runs on a new thread so the database write stays off the UI thread. A
     * SQLException is only logged, and the refresh still follows. The refresh is posted back to
     * the UI thread, where adapter changes must happen, and is skipped if the fragment is no
     * longer attached to an activity.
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

                if (needUpdate) {
                    final Activity activity = feedListFragment.getActivity();
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    ///////////////////////////////////////// UTIL ///////////////////////////////

    protected static class ViewHolder {
        /**
         * Holds the views of a single row; getView fills a new holder on every call and passes it
         * to the paint and listener helpers.
         */
        public ImageView userAvatar;
        public TextView userName;
        public TextView time;
        public TextView contentType;
        public TextView contentTitle;

        public TextView likes;
        public TextView comments;

        public RelativeLayout content;
        public TextView like;
        public TextView comment;
        public TextView share;

        public TextView textViewName;
        public TextView textViewDescription;
        public TextView textViewLink;
        public WebView webView;
        public TextureView surface;
        public ProgressBar  progressBar;

        public ImageView imgLike;
        public ImageView imgComment;
        public ImageView imgShare;

        public ImageView imageViewContent;
    }
}
