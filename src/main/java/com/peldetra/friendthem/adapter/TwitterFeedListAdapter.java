/*
 * Binds a list of stored social posts to feed rows and links each row's buttons to Twitter
 * actions. getView reuses row views through ViewHolder and fills in the name, avatar, relative
 * time and title. It then builds the content area: a video thumbnail with a play button that swaps
 * in an embedded YouTube player fragment, a TweetView, or plain images. A single player field is
 * shared by every row. Retweet and favorite taps call TwitterManager with this adapter as the
 * DialogCallBack. On success the adapter raises the post's count, saves it through the DAO and
 * refreshes the list.
 */
package com.peldetra.friendthem.adapter;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Intent;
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

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.ShareDialogActivity;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.ImageContent;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.fragment.friend.pager.FeedFragment;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.manager.TwitterManager;
import com.peldetra.friendthem.util.DateUtils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.tweetui.TweetView;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TwitterFeedListAdapter extends ArrayAdapter<SocialPost> implements DialogCallBack {

    /**
     * This is the same list reference handed to the ArrayAdapter superclass. getView reads rows
     * from it by position, and the action callbacks change its elements in place before calling
     * notifyDataSetChanged.
     */
    public List<SocialPost> tweets;
    private FeedFragment fragment;

    /**
     * Holds the player of the most recently started video. It is set only in
     * onInitializationSuccess and is paused and set to null when another play button is pressed.
     */
    protected YouTubePlayer player = null;

    private LayoutInflater inflater;

    /**
     * Also used as the back stack name of the player fragment transaction, so the earlier player
     * fragment can be popped by that name.
     */
    private static final String TAG = TwitterFeedListAdapter.class.getSimpleName();

    /**
     * Inflation and image loading use the fragment's activity, so the fragment must be attached
     * when the adapter is built.
     */
    public TwitterFeedListAdapter(FeedFragment fragment, List<SocialPost> tweets) {
        super(fragment.getActivity(), R.layout.feed_list_item, tweets);
        inflater = LayoutInflater.from(fragment.getActivity());
        this.fragment = fragment;
        this.tweets = tweets;
    }

    /**
     * Builds one row. When a recycled view is passed, it reuses the holder cached in that view's
     * tag; otherwise it inflates feed_list_item and looks up the children once.
     */
    @SuppressLint("SimpleDateFormat")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any row rebind pauses a running video. The play button also pauses an earlier video
        // before a new player starts.
        pausePlayer();
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.feed_list_item, parent, false);
            holder.userAvatar = (ImageView) convertView.findViewById(R.id.userAvater);
            holder.userName = (TextView) convertView.findViewById(R.id.userName);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.contentTitle = (TextView) convertView.findViewById(R.id.txtContentTitle);
            holder.content = (RelativeLayout) convertView.findViewById(R.id.content);
            holder.imgFavotire = (ImageView) convertView.findViewById(R.id.imgFavoriteIcon);
            holder.imgReply = (ImageView) convertView.findViewById(R.id.imgReply);
            holder.imgRetweet = (ImageView) convertView.findViewById(R.id.imgRetweetIcon);
            holder.retweetes = (TextView) convertView.findViewById(R.id.retweetes);
            holder.favorites = (TextView) convertView.findViewById(R.id.favorites);

            holder.reply = (TextView) convertView.findViewById(R.id.txtReply);
            holder.retweet = (TextView) convertView.findViewById(R.id.txtRetweet);
            holder.favorite = (TextView) convertView.findViewById(R.id.txtFavorite);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SocialPost tweet = tweets.get(position);
        holder.userName.setText(tweet.getUserName());
        ImageLoader.getInstance().displayImage(tweet.getAvatar(), holder.userAvatar);
        
        //set date time
        try {
            String createdDate = tweet.getPostCreationDate();
            // Expects weekday, month name, day, time, numeric zone offset and year, in that order.
            // The English locale keeps the day and month names parseable on devices with another
            // default locale.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZ yyyy", Locale.ENGLISH);
            Date date = simpleDateFormat.parse(createdDate);
            String time = DateUtils.getDateDifference(date);
            holder.time.setText(time);
        }
        catch (ParseException e) {
            Log.e(TwitterFeedListAdapter.class.getName(), "parse creation date", e);
            // An unparseable date blanks the time so a recycled row does not keep the previous
            // post's text.
            holder.time.setText("");
        }
        
        holder.contentTitle.setText(tweet.getTitle());

        //Post content. Fetch image.
        holder.content.removeAllViews();
        // The video branch runs only for posts that have video content and no embedded Tweet. A
        // post with both falls through to the image branch.
        if (tweet.getVideoContent() != null && tweet.getTweet() == null) {
            final String videoUrl = tweet.getVideoContent().getVideoUrl();

            ImageView imageView = new ImageView(fragment.getActivity());
            holder.content.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, (int) (BaseApplication.instance.getResources().getDimension(R.dimen.txt_small_text_size)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // videoUrl is treated as a bare video id, because it is spliced into the thumbnail
            // path here and later passed to loadVideo.
            String url = "https://img.youtube.com/vi/" + videoUrl + "/0.jpg";
            Picasso
                    .with(fragment.getActivity())
                    .load(url)
                    .noFade()
                    .into(imageView);
            final ImageView playButton = new ImageView(fragment.getActivity());
            playButton.setImageResource(R.mipmap.ic_video_play_icon);
            holder.content.addView(playButton, ViewGroup.LayoutParams.WRAP_CONTENT, (int) (BaseApplication.instance.getResources().getDimension(R.dimen.play_button_size)));
            // holder is not final, so the anonymous click listener needs this final copy to reach
            // this row's container.
            final ViewHolder holderRef = holder;
            // The cast holds because addView into a RelativeLayout gives the child RelativeLayout
            // params. Centering places the play icon over the thumbnail.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playButton.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            playButton.setLayoutParams(lp);

            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pausePlayer();
                    player = null;
                    // Pops the previous player fragment by its TAG back stack entry before a new
                    // one is added.
                    fragment.getActivity().getFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    holderRef.content.removeAllViews();
                    // The fragment manager places fragments by container id, so this row's
                    // container takes the post id as its view id before the transaction names it.
                    holderRef.content.setId(tweet.getId());
                    final YouTubePlayerFragment youTubePlayerFragment = YouTubePlayerFragment.newInstance();
                    fragment.getActivity().getFragmentManager().beginTransaction().add(holderRef.content.getId(), youTubePlayerFragment).addToBackStack(TAG).commit();
                    // Initialization finishes asynchronously, and player stays null until it
                    // succeeds, so pausePlayer does nothing in the meantime. On failure player
                    // stays null.
                    youTubePlayerFragment.initialize(BaseApplication.instance.getString(R.string.DEVELOPER_KEY), new YouTubePlayer.OnInitializedListener() {

                        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                            player = youTubePlayer;
                            player.loadVideo(videoUrl);
                            player.setShowFullscreenButton(false);
                        }

                        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                            Log.e(TAG, "Error");
                        }
                    });
                }
            });
        }
        //reuse Tweetview widget
        else if (tweet.getImageContent().size() > 0) {
            if (tweet.getTweet() != null){
                TweetView tweetView = new TweetView(convertView.getContext(), tweet.getTweet());
                holder.content.addView(tweetView);
            }
            else {
                // Each image gets a new ImageView on every bind, and ImageLoader fills it
                // asynchronously.
                for (final ImageContent imageContent : tweet.getImageContent()) {
                    ImageView imageView = new ImageView(fragment.getActivity());
                    holder.content.addView(imageView);
                    ImageLoader.getInstance().displayImage(imageContent.getImageUrl(), imageView);
                }
            }
        }

        // Listeners are reattached on every bind so a recycled row acts on the post it now shows.
        // The text label and the icon trigger the same action.
        holder.retweet.setOnClickListener(getRetweetListener(tweet));
        holder.imgRetweet.setOnClickListener(getRetweetListener(tweet));
        holder.favorite.setOnClickListener(getAddToFavoritesListener(tweet));
        holder.imgFavotire.setOnClickListener(getAddToFavoritesListener(tweet));

        holder.imgReply.setOnClickListener(getReplyListener(tweet));
        holder.reply.setOnClickListener(getReplyListener(tweet));

        paintRetvites(tweet, holder);
        paintFavorites(tweet, holder);


        return convertView;

    }

    /**
     * Does nothing when no player has initialized yet or when the current video is not playing.
     */
    public void pausePlayer() {
        if (this.player != null && this.player.isPlaying()) {
            this.player.pause();
        }
    }

    /**
     * Shows the retweet count followed by the R.string.comments label, underlined over its full
     * length. For example, a count of 3 becomes "3 " plus that label.
     */
    protected void paintRetvites(SocialPost tweet, ViewHolder holder) {
        String comments = tweet.getRetweetCount() + " " + getContext().getString(R.string.comments);
        SpannableString contentComments = new SpannableString(comments);
        contentComments.setSpan(new UnderlineSpan(), 0, comments.length(), 0);
        holder.retweetes.setText(contentComments);
    }

    /**
     * Shows the favorites count followed by the R.string.likes label, underlined over its full
     * length in the same way.
     */
    protected void paintFavorites(SocialPost tweet, ViewHolder holder) {
        String likes = tweet.getFavoritesCount() + " " + getContext().getString(R.string.likes);
        SpannableString contentLikes = new SpannableString(likes);
        contentLikes.setSpan(new UnderlineSpan(), 0, likes.length(), 0);
        holder.favorites.setText(contentLikes);
    }

    /**
     * This adapter is passed to TwitterManager as its DialogCallBack, whose methods below show and
     * close the progress timer.
     */
    protected View.OnClickListener getRetweetListener(final SocialPost tweet) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                TwitterManager.makeReTweet(Long.valueOf(tweet.getPostID()), new Callback<Object>() {
                    public void success(Result<Object> objectResult) {
                        // The count is raised locally instead of being re-read from Twitter.
                        // Because this is the object held in the list, the refreshed row shows the
                        // new value.
                        tweet.setRetweetCount(tweet.getRetweetCount() + 1);
                        try {
                            DatabaseManager.getInstance().getHelper().getSocialPostDAO().update(tweet);
                        }
                        catch (SQLException e) {
                            // A failed save is only logged, so the in-memory count and the row
                            // still show the increase.
                            Log.e(TwitterFeedListAdapter.class.getName(), "save retweet", e);
                        }
                        TwitterFeedListAdapter.this.notifyDataSetChanged();
                    }

                    public void failure(TwitterException e) {
                        // On failure nothing is changed and only the shared social error is shown.
                        BaseApplication.showUnifiedSocialError();
                    }
                }, TwitterFeedListAdapter.this);
            }
        };
    }

    /**
     * Follows the same flow as the retweet listener, but calls addTweetToFavorite and raises the
     * favorites count instead.
     */
    protected View.OnClickListener getAddToFavoritesListener(final SocialPost tweet) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                TwitterManager.addTweetToFavorite(Long.valueOf(tweet.getPostID()), new Callback<Object>() {
                    public void success(Result<Object> objectResult) {
                        tweet.setFavoritesCount(tweet.getFavoritesCount() + 1);
                        try {
                            DatabaseManager.getInstance().getHelper().getSocialPostDAO().update(tweet);
                        }
                        catch (SQLException e) {
                            Log.e(TwitterFeedListAdapter.class.getName(), "save retweet", e);
                        }
                        TwitterFeedListAdapter.this.notifyDataSetChanged();
                    }

                    public void failure(TwitterException e) {
                        BaseApplication.showUnifiedSocialError();
                    }
                }, TwitterFeedListAdapter.this);
            }
        };
    }

    protected View.OnClickListener getReplyListener(final SocialPost tweet) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // Opens ShareDialogActivity with the post in the feed_post_data extra. The result
                // returns to the fragment's activity under request code 30303.
                Intent shareIntent = new Intent(fragment.getActivity(),
                        ShareDialogActivity.class);
                shareIntent.putExtra("feed_post_data", tweet);
                fragment.getActivity().startActivityForResult(shareIntent, 30303);
            }
        };
    }

    public void onStartDataLoading() {
        ProgressTimer.showProgressTimer(fragment.getActivity(), null);
    }

    public void onFinishDataLoading(boolean isSuccess) {
        // Closes the timer whether or not loading succeeded.
        ProgressTimer.closeProgressTimer();
    }

    /**
     * Cached in each row view's tag so recycled rows skip the findViewById lookups.
     */
    protected static class ViewHolder {
        public ImageView userAvatar;
        public TextView userName;
        public TextView time;
        public TextView retweetes;
        public TextView favorites;
        public TextView reply;
        public TextView retweet;
        public TextView favorite;
        public TextView contentTitle;
        public RelativeLayout content;
        public ImageView imgRetweet;
        public ImageView imgFavotire;
        public ImageView imgReply;
    }
}
