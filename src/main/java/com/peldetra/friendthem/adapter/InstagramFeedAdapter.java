/*
 * Binds SocialPost items to rows of a feed list and wires each row's actions. getView inflates or
 * recycles a row, caches its child views in a ViewHolder tag, then fills in the author, relative
 * time, title, like and comment counts and the first image, and attaches click handlers. Tapping
 * like runs an AsyncTask against the likes endpoint; on success it adds a local LikeEntity and
 * refreshes the list. Tapping a count or the comment label opens a likes or comments activity for
 * result. The medias list is the same list given to the ArrayAdapter, so changes to it appear
 * after notifyDataSetChanged.
 */
package com.peldetra.friendthem.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.InstagramCommentsActivity;
import com.peldetra.friendthem.activity.InstagramLikesActivity;
import com.peldetra.friendthem.database.entity.ImageContent;
import com.peldetra.friendthem.database.entity.LikeEntity;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.fragment.friend.pager.FeedFragment;
import com.peldetra.friendthem.fragment.pager.FeedListFragment;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;

public class InstagramFeedAdapter extends ArrayAdapter<SocialPost> {
    protected FeedFragment feedListFragment;
    /**
     * Set by the comment listener just before the comments activity starts. That Intent carries no
     * extras, so this static field is the only data the listener hands over.
     */
    public static SocialPost showCommentsMediaItem;
    /**
     * The same list the ArrayAdapter was built with; getView reads each row from it by position.
     */
    public List<SocialPost> medias;
    protected LayoutInflater inflater;

    public InstagramFeedAdapter(FeedFragment excludeFragment,
                                final List<SocialPost> items) {
        super(excludeFragment.getActivity(), R.layout.instagram_feed_item_layout,
                items);
        feedListFragment = excludeFragment;
        medias = items;
        inflater = LayoutInflater.from(feedListFragment.getActivity());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A null view means no recycled row is available, so the layout is inflated and its
        // children are looked up once and cached in the tag. Recycled rows reuse that holder and
        // skip findViewById.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.instagram_feed_item_layout, parent, false);
            holder.userAvatar = (ImageView) view.findViewById(R.id.self_user_avatar);
            holder.userName = (TextView) view.findViewById(R.id.user_name);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.contentType = (TextView) view.findViewById(R.id.content_type);
            holder.contentTitle = (TextView) view.findViewById(R.id.content_title);
            holder.content = (RelativeLayout) view.findViewById(R.id.content);
            holder.likes = (TextView) view.findViewById(R.id.likes);
            holder.comments = (TextView) view.findViewById(R.id.comments);
            holder.like = (TextView) view.findViewById(R.id.like);
            holder.comment = (TextView) view.findViewById(R.id.comment);
            holder.imgLike = (ImageView) view.findViewById(R.id.imglike);
            holder.imgComment = (ImageView) view.findViewById(R.id.imgcomment);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // data source
        final SocialPost media = medias.get(position);
        // set data to views
        holder.userName.setText(media.getUserName());
        ImageLoader.getInstance().displayImage(media.getAvatar(),
                holder.userAvatar);
        holder.contentType.setText(getContext().getString(
                R.string.published_pronoun) + " " + media.getPostType() + ":");
        // The creation date is read as epoch seconds and multiplied by 1000 for Date; for example,
        // "1400000000" becomes 1400000000000 ms.
        holder.time.setText(getDateDifference(new Date(Long.valueOf(media.getPostCreationDate()) * 1000)));
        if (media.getTitle() != null)
            holder.contentTitle.setText(media.getTitle());
        else
            holder.contentTitle.setText("");
        String likesText = media.getLikeEntities().size() + " "
                + getContext().getString(R.string.likes_text_pronoun);
        SpannableString contentLikes = new SpannableString(likesText);
        // The underline spans the whole text, both the count and the word.
        contentLikes.setSpan(new UnderlineSpan(), 0, likesText.length(), 0);
        holder.likes.setText(contentLikes);

        String commentsString = media.getCommentEntities().size() + " "
                + getContext().getString(R.string.comments_text_pronoun);
        SpannableString contentComments = new SpannableString(commentsString);
        contentComments.setSpan(new UnderlineSpan(), 0, commentsString.length(), 0);
        holder.comments.setText(contentComments);

        // content
        holder.content.removeAllViews();
        ImageView photo = new ImageView(feedListFragment.getActivity());
        holder.content.addView(photo);
        if (media.getImageContent().size() > 0) {
            // Only the first element of the image collection is shown.
            String urlForImage = ((ImageContent) media.getImageContent().iterator().next()).getImageUrl();
            ImageLoader.getInstance().displayImage(urlForImage, photo);
        }

        // Each view gets its own listener object for the same post, so tapping either the text or
        // the icon runs the same like flow.
        holder.like.setOnClickListener(getLikeListener(media));
        holder.imgLike.setOnClickListener(getLikeListener(media));

        // Clearing the listener in the empty case matters because a recycled row would otherwise
        // keep the handler of the post it showed before.
        if (media.getLikeEntities().size() > 0) {
            processLikeView(holder, media, position);
        } else {
            holder.likes.setOnClickListener(null);
        }

        View.OnClickListener commentListener = new View.OnClickListener() {
            public void onClick(View v) {
                showCommentsMediaItem = media;
                // The result returns to the hosting activity with request code 40404, and the post
                // itself travels through showCommentsMediaItem.
                Intent commentActivityDialog = new Intent(getContext(), InstagramCommentsActivity.class);
                ((Activity) getContext()).startActivityForResult(commentActivityDialog, 40404);
            }
        };
        holder.comment.setOnClickListener(commentListener);

        if (media.getCommentEntities().size() > 0) {
            holder.comments.setOnClickListener(commentListener);
        } else {
            holder.comments.setOnClickListener(null);
        }
        // With video content, tapping the photo hands the video URL to whatever app handles
        // ACTION_VIEW.
        if (media.getVideoContent() != null) {
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(media.getVideoContent().getVideoUrl()));
                    feedListFragment.getActivity().startActivity(intent);
                }
            });
        }
        return view;
    }

    /**
     * Installs the handler that opens the likes list; getView calls this only when the post has at
     * least one like.
     */
    protected void processLikeView(ViewHolder holder, final SocialPost data, final int position) {
        holder.likes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> likeNames = new ArrayList<String>();
                // The likes are copied into an indexed list, and their names are read in the
                // collection's iteration order.
                ArrayList<LikeEntity> likesList = new ArrayList<LikeEntity>(data.getLikeEntities());
                for (int i = 0; i < likesList.size(); i++) {
                    likeNames.add(likesList.get(i).getLikerName());
                }
                Intent showLikesIntent = new Intent(feedListFragment.getActivity(), InstagramLikesActivity.class);
                // Only the liker names and the row position are passed, and request code 63 tags
                // the result for the hosting activity.
                showLikesIntent.putStringArrayListExtra("likes_view_data", likeNames);
                showLikesIntent.putExtra("position", position);
                feedListFragment.getActivity().startActivityForResult(showLikesIntent, 63);
            }
        });
    }

    /**
     * A RetrofitError is only logged. The post gets a local like and loses like permission only
     * when the request succeeded.
     */
    public View.OnClickListener getLikeListener(final SocialPost data) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // A new AsyncTask is built on every click because a single AsyncTask instance can
                // be executed only once.
                AsyncTask<String, Object, Object> likeTask = new AsyncTask<String, Object, Object>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The progress timer opens before the network call and is closed in
                        // onPostExecute on both the success path and the failure path.
                        ProgressTimer.showProgressTimer(feedListFragment.getActivity());
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            // This runs off the UI thread, and the post ID arrives as params[0]
                            // from execute.
                            BaseApplication.instagram.getLikesEndpoint().like(params[0]);
                            return params[0];
                        } catch (RetrofitError error) {
                            Log.e("Xxx", "retrofit", error);
                        }
                        // A null result tells onPostExecute that the request failed.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute(result);
                        if (result == null) {
                            ProgressTimer.closeProgressTimer();
                            return;
                        }
                        // onPostExecute runs on the UI thread, so the post can be changed and the
                        // adapter refreshed here. Clearing like permission makes a second tap show
                        // the toast instead of sending another request.
                        LikeEntity newLikeEntity = new LikeEntity();
                        newLikeEntity.setLikerName(FeedListFragment.myProfile.getFullName());
                        data.setIsHasLikePermission(false);
                        data.addLike(newLikeEntity);
                        notifyDataSetChanged();
                        ProgressTimer.closeProgressTimer();
                    }
                };
                if (data.isHasLikePermission()) {

                    // From Honeycomb on, plain execute runs tasks one at a time on a serial
                    // executor. The thread pool lets the like run alongside other tasks, and on
                    // older versions execute already runs in parallel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        likeTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                data.getPostID());
                    } else {
                        likeTask.execute(data.getPostID());
                    }
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.unlike_text_pronoun) , Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Turns a past time into a label by splitting the elapsed milliseconds into days, hours,
     * minutes and seconds, using division and then remainder at each step. For example, 90,061,000
     * ms gives 1 day, 1 hour, 1 minute and 1 second, and so the text "1 days, 1 hours, 1 minutes
     * ago".
     */
    public String getDateDifference(Date oldTime) {
        String displayDate = null;
        long seconds = 0;
        long minutes = 0;
        long hours = 0;
        long days = 0;
        Date presentTime = new Date();
        long different = presentTime.getTime() - oldTime.getTime();
        long secondsInMilli = 1000;
        long minutesInMilli = 1000 * 60;
        long hoursInMilli = 1000 * 60 * 60;
        long daysInMilli = 1000 * 60 * 60 * 24;
        days = different / daysInMilli;
        different = different % daysInMilli;
        hours = different / hoursInMilli;
        different = different % hoursInMilli;
        minutes = different / minutesInMilli;
        different = different % minutesInMilli;
        seconds = different / secondsInMilli;
        // More than 23 whole days switches to an absolute date in the default locale, where LLLL
        // is the standalone month name. Each branch below keeps only the two or three largest
        // units. A time in the future gives negative parts and falls through to the last branch.
        if (days > 23) {
            SimpleDateFormat normalFormat = new SimpleDateFormat("dd LLLL yyyy HH:mm");
            displayDate = normalFormat.format(oldTime);
        } else if (days > 0) {
            displayDate = String.format("%d days, %d hours, %d minutes ago",
                    days, hours, minutes);
        } else if (hours > 0) {
            // %n inserts the platform line separator, so in the last three formats "ago" appears
            // on its own line.
            displayDate = String.format("%d hours, %d minutes, %d seconds%n ago",
                    hours, minutes, seconds);
        } else if (minutes > 0) {
            displayDate = String.format("%d minutes, %d seconds%n ago",
                    minutes, seconds);
        } else {
            displayDate = String.format("%d seconds%n ago", seconds);
        }
        return displayDate;
    }

    /**
     * Caches a row's child views so that recycled rows skip lookups; getView fills it once for
     * each inflation.
     */
    protected static class ViewHolder {
        public ImageView userAvatar;
        public TextView userName;
        public TextView time;
        public TextView contentTitle;
        public TextView contentType;

        public RelativeLayout content;

        public TextView likes;
        public TextView comments;

        public TextView like;
        public TextView comment;

        public ImageView imgLike;
        public ImageView imgComment;
    }
}
