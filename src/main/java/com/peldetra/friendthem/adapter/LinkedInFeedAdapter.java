/*
 * Binds a list of SocialPost objects to feed rows. Each row shows the author, the post's age, its
 * title, its like and comment counts, and either the first attached image with the description or
 * a status label. getView fills a recycled row through a cached ViewHolder, then attaches
 * listeners built by getShareListener, getLikeListener and processLikeView. Those listeners open
 * the share, comment and likers screens through the host activity, or record a like locally. The
 * like handler changes the post and calls notifyDataSetChanged, so the row is rebuilt through
 * getView.
 */
package com.peldetra.friendthem.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import com.peldetra.friendthem.R;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetra.friendthem.activity.LinkedInCommentActivity;
import com.peldetra.friendthem.activity.LinkedInLikesActivity;
import com.peldetra.friendthem.activity.ShareLinkedInDialog;
import com.peldetra.friendthem.database.entity.ImageContent;
import com.peldetra.friendthem.database.entity.LikeEntity;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.fragment.friend.pager.FeedFragment;
import com.peldetra.friendthem.fragment.pager.FeedListFragment;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LinkedInFeedAdapter extends ArrayAdapter<SocialPost>{
	protected LayoutInflater inflater;
	/**
	 * The same list object is handed to the ArrayAdapter superclass, so getView reads exactly the
	 * entries the superclass counts.
	 */
	public List<SocialPost> updateList;
	/**
	 * Static, so it is shared by every adapter instance. The comment listener stores the tapped
	 * post here just before starting the comment screen, and it keeps that post until the next
	 * tap.
	 */
	public static SocialPost commentedSocialPost;
	protected ListView listView;
	protected FeedFragment fragment;
	
	public LinkedInFeedAdapter(FeedFragment fragment, List<SocialPost> entries, ListView listView) {
		super(fragment.getActivity(), 2130903134, entries);
		this.fragment = fragment;
		this.updateList = entries;
		this.inflater = LayoutInflater.from(fragment.getActivity());
		this.listView = listView;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated and its child views are looked up once. The holder is stored as
		// the row's tag so recycled rows skip the lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(2130903134, parent, false);
			holder.userAvatar = (ImageView) convertView.findViewById(2131624110);
			holder.userName = (TextView) convertView.findViewById(2131624111);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.contentType = (TextView) convertView.findViewById(2131624113);
			holder.contentTitle = (TextView) convertView.findViewById(2131624116);
			holder.content = (LinearLayout) convertView.findViewById(2131624083);
			holder.likes = (TextView) convertView.findViewById(2131624125);
			holder.comments = (TextView) convertView.findViewById(2131624127);
			holder.like = (TextView) convertView.findViewById(2131624130);
			holder.comment = (TextView) convertView.findViewById(2131624132);
			holder.share = (TextView) convertView.findViewById(2131624087);
			holder.imgLike = (ImageView) convertView.findViewById(2131624129);
			holder.imgComment = (ImageView) convertView.findViewById(2131624131);
			holder.imgShare = (ImageView) convertView.findViewById(2131624133);
			holder.toolTipRelativeLayout = (ToolTipRelativeLayout) convertView.findViewById(2131624114);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SocialPost update = updateList.get(position);

		// The creation date is parsed as a millisecond epoch string; a non-numeric value makes
		// Long.parseLong throw NumberFormatException.
		holder.time.setText(getDateDifference(new Date(Long.parseLong(update
				.getPostCreationDate()))));
		holder.userName.setText(update.getUserName());
		ImageLoader.getInstance().displayImage(update.getAvatar(), holder.userAvatar);
		holder.contentTitle.setText(update.getTitle());
		// A null like list counts as zero likes, which also leaves the likes label without a click
		// listener below.
		int likesCount = 0;
		if(update.getLikeEntities() != null) {
			likesCount = update.getLikeEntities().size();
		}
		final String likes = String.valueOf(likesCount) + " " + getContext().getString(2131099851);
		SpannableString contentLikes = new SpannableString(likes);
		// The whole count label, the number plus a space plus the localized word, is underlined.
		contentLikes.setSpan(new UnderlineSpan(), 0, likes.length(), 0);
		holder.likes.setText(contentLikes);
		final int commentsCount = update.getCommentEntities().size();
		final String comments = String.valueOf(commentsCount)+ " " + getContext().getString(2131099774);
		SpannableString contentComments = new SpannableString(comments);
		contentComments.setSpan(new UnderlineSpan(), 0, comments.length(), 0);
		holder.comments.setText(contentComments);

		// Rows are recycled, so the listener is cleared explicitly when there are no likes;
		// otherwise a listener bound for an earlier post would stay attached.
		if (likesCount > 0) {
			processLikeView(holder, update, position);
		} else {
			holder.likes.setOnClickListener(null);
		}
		
		holder.share.setOnClickListener(getShareListener(update));
		holder.imgShare.setOnClickListener(getShareListener(update));
		
		holder.like.setOnClickListener(getLikeListener(update));
		holder.imgLike.setOnClickListener(getLikeListener(update));
		
		View.OnClickListener commentListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the post in the shared static field, then opens the comment screen with
				// the post as an extra and request code 50505, the same code the share screen
				// uses.
				commentedSocialPost = update;
				final Intent commentActivityDialog = new Intent(getContext(), LinkedInCommentActivity.class);
				commentActivityDialog.putExtra("feed_post_data", update);
				((Activity) getContext()).startActivityForResult(commentActivityDialog, 50505);
			}
		};
		// Only the count label's listener depends on the count; the comment text and icon always
		// get the listener, even while they are made invisible below.
		if (commentsCount > 0) {
			holder.comments.setOnClickListener(commentListener);
		} else {
			holder.comments.setOnClickListener(null);
		}
		holder.comment.setOnClickListener(commentListener);
		holder.imgComment.setOnClickListener(commentListener);
		
		// INVISIBLE rather than GONE hides the comment action but keeps its space in the row
		// layout.
		if (update.isHasCommentPermission()) {
			holder.comment.setVisibility(View.VISIBLE);
			holder.imgComment.setVisibility(View.VISIBLE);
		} else {
			holder.comment.setVisibility(View.INVISIBLE);
			holder.imgComment.setVisibility(View.INVISIBLE);
		}

		// The content container is emptied first because a recycled row may still hold views added
		// for another post.
		holder.content.removeAllViews();
		if (update.getImageContent() != null && update.getImageContent().size() > 0) {
			if (update.getImageContent() != null	&& update.getImageContent().size() > 0) {
				ImageView imageView = new ImageView(fragment.getActivity());
				holder.content.addView(imageView);
				// Only the first image from the collection's iterator is shown.
				ImageLoader.getInstance().displayImage(((ImageContent) update.getImageContent().iterator().next()).getImageUrl(), imageView);
				holder.contentType.setText(getContext().getString(2131099903) + " photo:");
				if (update.getVideoContent() != null) {
					// When the post also has video content, tapping the image opens the video URL
					// with an ACTION_VIEW intent in a new task.
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent video = new Intent(Intent.ACTION_VIEW, Uri.parse(update.getVideoContent().getVideoUrl()));
							video.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(video);
						}
					});
				} else {
					imageView.setOnClickListener(null);
				}
			}
			if (update.getDescription() != null	&& update.getDescription().length() > 0) {
				TextView textView = new TextView(fragment.getActivity());
				holder.content.addView(textView);
				textView.setText(update.getDescription());
			}
		} else {
			// Posts without images get the status label and no description view.
			holder.contentType.setText(getContext().getString(2131099903) + " status:");
		}
		return convertView;
	}


	/**
	 * Returns a fresh listener on each call, so the share text and the share icon each get their
	 * own. Both open the share dialog for this post with request code 50505.
	 */
	protected View.OnClickListener getShareListener(final SocialPost networkUpdate) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(fragment.getActivity(), ShareLinkedInDialog.class);
				shareIntent.putExtra(ShareLinkedInDialog.FEED_POST_DATA, networkUpdate);
				fragment.getActivity().startActivityForResult(shareIntent, 50505);				
			}
		};
	}
	
	/**
	 * Called only when the post has at least one like. The like list is copied at tap time, so it
	 * includes likes added after binding. The liker names and the row position go to the likes
	 * screen with request code 11111.
	 */
	protected void processLikeView(ViewHolder holder, final SocialPost data, final int position) {
		holder.likes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> fullNames = new ArrayList<>();
				List<LikeEntity> likeEntities = new ArrayList<>(data.getLikeEntities());
				for (LikeEntity likeEntity : likeEntities) {
					fullNames.add(likeEntity.getLikerName());
				}
				Intent intent = new Intent(fragment.getActivity(), LinkedInLikesActivity.class);
				intent.putStringArrayListExtra("likes_view_data", fullNames);
				intent.putExtra("position", position);
				fragment.getActivity().startActivityForResult(intent, 11111);
			}
		});
	}

	/**
	 * If the post still allows liking, the task runs: a progress timer is shown first. When the
	 * task finishes, a LikeEntity named after the current profile is added, like permission is
	 * cleared and the list refreshes. A second tap therefore shows the toast instead.
	 */
	public View.OnClickListener getLikeListener(final SocialPost post) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AsyncTask<String, Object, Object> likeTask = new AsyncTask<String, Object, Object>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						ProgressTimer.showProgressTimer(fragment.getActivity());
					}

					@Override
					protected String doInBackground(String... params) {
						return null;
					}

					@Override
					protected void onPostExecute(Object s) {
						super.onPostExecute(s);
						LikeEntity likeEntity = new LikeEntity();
						likeEntity.setLikerName(FeedListFragment.myProfile.getFullName());
						post.addLike(likeEntity);
						post.setIsHasLikePermission(false);
						notifyDataSetChanged();
						ProgressTimer.closeProgressTimer();
					}
				};
				if (post.isHasLikePermission()) {
					// From Honeycomb on, AsyncTask.execute runs tasks serially, so the thread pool
					// executor is requested explicitly; the post ID is passed as the task
					// parameter either way.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						likeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post.getPostID());
					} else {
						likeTask.execute(post.getPostID());
					}
				} else {
					Toast.makeText(getContext(), getContext().getString(2131099743), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	/**
	 * Caches the child views of one feed row; getView stores it as the row view's tag.
	 */
	protected static class ViewHolder {
		public ImageView userAvatar;
		public TextView userName;
		public TextView time;
		public LinearLayout content;
		public TextView contentType;
		public TextView contentTitle;
		public TextView likes;
		public TextView comments;
		public TextView like;
		public TextView comment;
		public TextView share;
		public ImageView imgLike;
		public ImageView imgComment;
		public ImageView imgShare;
		public ToolTipRelativeLayout toolTipRelativeLayout;
	}

	/**
	 * Splits the elapsed milliseconds into whole days, hours, minutes and seconds, each taken from
	 * the remainder of the larger unit. For example, 90,061,000 ms gives 1 day, the remainder
	 * 3,661,000 gives 1 hour, then 1 minute and 1 second, so the result is "1 days, 1 hours, 1
	 * minutes ago". A start date in the future makes the difference negative. For small gaps the
	 * truncating division keeps the larger units at zero, so -5,000 ms prints "-5 seconds" and
	 * then "ago".
	 */
	public String getDateDifference(Date startDate) {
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
		// Above 23 whole days, the absolute date is shown in US locale on a 24-hour clock. In the
		// three shorter forms, %n is a line separator, so "ago" goes on its own line.
		return elapsedDays > 23 ? new SimpleDateFormat("dd LLLL yyyy HH:mm", Locale.US).format(startDate)
			: elapsedDays > 0 ? String.format("%d days, %d hours, %d minutes ago", elapsedDays, elapsedHours, elapsedMinutes)
				: elapsedHours > 0 ? String.format("%d hours, %d minutes, %d seconds%n ago", elapsedHours, elapsedMinutes, elapsedSeconds)
					: elapsedMinutes > 0 ? String.format("%d minutes, %d seconds%n ago", elapsedMinutes, elapsedSeconds)
						: String.format("%d seconds%n ago", elapsedSeconds);
	}
}
