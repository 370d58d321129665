/*
 * Binds SocialPost entries to rows of the feed_item_common layout for a FeedFragment and wires
 * each row's like, reblog and likes-list actions. getView reuses inflated rows through a
 * ViewHolder kept in the row's tag. It fills the header, builds the content area from the post
 * type, and formats the age text with getDateDifference. The like and reblog listeners each start
 * an AsyncTask that calls BaseApplication.jumblrClient off the main thread and closes the progress
 * timer afterwards. After a successful like, the post is changed in memory, the list is redrawn
 * and the post is saved through the DAO.
 */
package com.peldetra.friendthem.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.TumblrLikesActivity;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.ImageContent;
import com.peldetra.friendthem.database.entity.LikeEntity;
import com.peldetra.friendthem.database.entity.SocialPost;
import com.peldetra.friendthem.fragment.friend.pager.FeedFragment;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TumblerFeedAdapter extends ArrayAdapter<SocialPost>

{
	/**
	 * Caches each row's child views once at inflation, so a reused row skips the findViewById
	 * calls.
	 */
	protected static class ViewHolder {
		public RelativeLayout content;
		public TextView contentType;
		public ImageView userAvatar;
		public TextView userName;
		public TextView time;
		public TextView likes;
		public TextView like;
		public TextView share;
		public ImageView imgLike;
		public ImageView imgShare;
	}

	/**
	 * The same list object is handed to the ArrayAdapter superclass, so getView and getCount see
	 * the same entries.
	 */
	public List<SocialPost> posts;
	protected LayoutInflater inflater;
	/**
	 * Supplies the Activity used as the context for inflation, created views, intents and the
	 * progress timer.
	 */
	protected FeedFragment fragment;

	public TumblerFeedAdapter(FeedFragment fragment, List<SocialPost> posts)
	{
		super(fragment.getActivity(), R.layout.feed_item_common, posts);

		this.fragment = fragment;
		this.posts = posts;
		inflater = LayoutInflater.from(fragment.getActivity());
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A null convertView means no recycled row is available, so one is inflated and its holder
		// is stored as the tag; otherwise the holder saved earlier is read back.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.feed_item_common, parent, false);

			holder.userAvatar = (ImageView) convertView.findViewById(R.id.userAvatar);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.time = (TextView) convertView.findViewById(R.id.time);

			holder.contentType = (TextView) convertView.findViewById(R.id.contentType);
			holder.content = (RelativeLayout) convertView.findViewById(R.id.content);

			holder.likes = (TextView) convertView.findViewById(R.id.likes);

			holder.like = (TextView) convertView.findViewById(R.id.like);
			holder.share = (TextView) convertView.findViewById(R.id.share);

			holder.imgLike = (ImageView) convertView.findViewById(R.id.imgLike);
			holder.imgShare = (ImageView) convertView.findViewById(R.id.imgShare);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SocialPost post = posts.get(position);
		holder.userName.setText(post.getUserName());
		ImageLoader.getInstance().displayImage(post.getAvatar(), holder.userAvatar);
		// The count and the localized word are joined and the whole string is underlined; for
		// example, three likes gives "3 " plus the likes string.
		String likes = post.getLikeEntities().size() + " " + getContext().getString(R.string.likes);
		SpannableString contentLikes = new SpannableString(likes);
		contentLikes.setSpan(new UnderlineSpan(), 0, likes.length(), 0);
		holder.likes.setText(contentLikes);

		// The listener is cleared when there are no likes because a recycled row may still hold a
		// listener bound to an earlier post.
		if (post.getLikeEntities().size() > 0) {
			holder.likes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Collects one liker name per LikeEntity, in list order, for
					// TumblrLikesActivity, and passes the row position along under the "position"
					// extra.
					ArrayList<String> fullNames = new ArrayList<>();
					for (LikeEntity note : post.getLikeEntities()) {
						fullNames.add(note.getLikerName());
					}
					Intent intent = new Intent(fragment.getActivity(), TumblrLikesActivity.class);
					intent.putStringArrayListExtra("likes_view_data", fullNames);
					intent.putExtra("position", position);
					fragment.getActivity().startActivityForResult(intent, 22222);
				}
			});
		} else {
			holder.likes.setOnClickListener(null);
		}

		// Each call builds a new listener, so the image and the text each get their own listener
		// for the same post.
		holder.imgLike.setOnClickListener(getLikeListener(post));
		holder.like.setOnClickListener(getLikeListener(post));

		holder.imgShare.setOnClickListener(getReblogListener(post));
		holder.share.setOnClickListener(getReblogListener(post));

		// The date must match "yyyy-MM-dd HH:mm:ss z". On a parse failure the error is logged
		// and the time text is cleared.
		try {
			holder.time.setText(getDateDifference(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")
					.parse(post.getPostCreationDate())));
		} catch (ParseException e) {
			Log.e(FacebookFeedListAdapter.class.getCanonicalName(), "parse created date", e);
			holder.time.setText("");
		}

		holder.contentType.setText(getContext().getString(R.string.content_type) + " " + post.getPostType() + ":");
		// A recycled row still holds the content views of its previous post, so they are cleared
		// before the views for this post type are added.
		holder.content.removeAllViews();
		switch (post.getPostType()) {
			case TEXT:
				TextView textView = new TextView(fragment.getActivity());
				textView.setText(Html.fromHtml(post.getTextContent().getContent()));
				textView.setTextAppearance(fragment.getActivity(), R.style.contentText);
				holder.content.addView(textView);
				break;
			case IMAGE:
				LinearLayout layout = new LinearLayout(fragment.getActivity());
				layout.setOrientation(LinearLayout.VERTICAL);
				// Only the caption of the last photo in the loop survives, because each pass
				// overwrites it; a post with no photos gets no caption view.
				String photoCaption = null;
				for (ImageContent photo : post.getImageContent()) {
					photoCaption = photo.getCaption();
					final ImageView imageView = new ImageView(fragment.getActivity());
					layout.addView(imageView);
					ImageLoader.getInstance().displayImage(photo.getImageUrl(), imageView);
				}
				if (photoCaption != null) {
					TextView caption = new TextView(fragment.getActivity());
					caption.setTextAppearance(fragment.getActivity(), R.style.contentText);
					caption.setText(Html.fromHtml(photoCaption));
					layout.addView(caption);
				}
				holder.content.addView(layout);
				break;
			case QUOTE:
				TextView quoteTextView = new TextView(fragment.getActivity());
				quoteTextView.setTextAppearance(fragment.getActivity(), R.style.contentText);
				holder.content.addView(quoteTextView);
				quoteTextView.setText("\"" + post.getQuoteContent().getQuoteText() + "\"");
				break;
			case LINK:
				TextView linkDescription = new TextView(fragment.getActivity());
				// Linkify.ALL makes URLs, e-mail addresses, phone numbers and map addresses in the
				// description clickable.
				linkDescription.setAutoLinkMask(Linkify.ALL);
				linkDescription.setText(Html.fromHtml(post.getLinkContent().getLinkDescription()));
				linkDescription.setTextAppearance(fragment.getActivity(), R.style.contentText);
				TextView linkTitle = new TextView(fragment.getActivity());
				linkTitle.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				linkTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				linkTitle.setText(post.getLinkContent().getLinkTitle());
				linkTitle.setTextAppearance(fragment.getActivity(), R.style.contentText);
				TextView linkUrl = new TextView(fragment.getActivity());
				linkUrl.setAutoLinkMask(Linkify.ALL);
				linkUrl.setText(post.getLinkContent().getUrl());
				linkUrl.setTextAppearance(fragment.getActivity(), R.style.contentText);
				// Adds the title, description and URL to a vertical layout in that order, so they
				// stack top to bottom.
				LinearLayout linkLayout = new LinearLayout(fragment.getActivity());
				linkLayout.setOrientation(LinearLayout.VERTICAL);
				linkLayout.addView(linkTitle);
				linkLayout.addView(linkDescription);
				linkLayout.addView(linkUrl);
				holder.content.addView(linkLayout);
				break;
			case CHAT:
				TextView chatTextView = new TextView(fragment.getActivity());
				chatTextView.setTextAppearance(fragment.getActivity(), R.style.contentText);
				holder.content.addView(chatTextView);
				chatTextView.setText(post.getChatContent().getContent());
				break;
			case VIDEO:
				final ImageView thumb = new ImageView(fragment.getActivity());
				holder.content.addView(thumb);
				ImageLoader.getInstance().displayImage(post.getVideoContent().getThumb(), thumb);
				thumb.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(post.getVideoContent().getVideoUrl()));
						// FLAG_ACTIVITY_NEW_TASK is set because the intent is started from the
						// adapter's context rather than through the fragment's activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(intent);
					}
				});
				break;
		}
		return convertView;
	}

	public View.OnClickListener getLikeListener(final SocialPost post)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new task is built on every click because an AsyncTask instance can be executed
				// only once.
				AsyncTask<SocialPost, Object, Object> likeTask = new AsyncTask<SocialPost, Object, Object>()
				{
					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();
						ProgressTimer.showProgressTimer(fragment.getActivity());
					}

					@Override
					protected Object doInBackground(SocialPost... params)
					{

						try {
							// The simple post ID is parsed as a long. A parse failure or an error
							// from the client is caught, logged and turned into a null result.
							BaseApplication.jumblrClient.like(Long.valueOf(params[0].getSimplePostID()),
									params[0].getPostID());
							return Boolean.TRUE;
						} catch (Exception e) {
							Log.e(TumblerFeedAdapter.class.getName(), "like post", e);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Object o)
					{
						super.onPostExecute(o);
						// The progress timer is closed before the null check, so it is closed on
						// failure as well as on success.
						ProgressTimer.closeProgressTimer();
						if (o == null) {
							return;
						}
						LikeEntity likeEntity = new LikeEntity();
						likeEntity.setLikerName(FeedFragment.myProfile.getFullName());
						// Clearing the permission makes a later click on this post show the
						// already-liked toast instead of starting another task.
						post.setIsHasLikePermission(false);
						post.addLike(likeEntity);
						// Redraws the rows so the new like count appears. A failed database update
						// below is only logged, so the in-memory change stays either way.
						notifyDataSetChanged();
						try {
							DatabaseManager.getInstance().getHelper().socialPostDAO().update(post);
						} catch (SQLException e) {
							Log.e(TumblerFeedAdapter.class.getName(), "save post", e);
						}
					}
				};
				// From Honeycomb on, plain execute() runs tasks one after another, so the thread
				// pool executor is requested there to run tasks in parallel.
				if ( post.isHasLikePermission()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						likeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post);
					} else {
						likeTask.execute(post);
					}
				} else {
					Toast.makeText(getContext(), getContext().getString(R.string.all_ready_liked), Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private View.OnClickListener getReblogListener(final SocialPost post)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AsyncTask<SocialPost, Object, Object> likeTask = new AsyncTask<SocialPost, Object, Object>()
				{
					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();
						ProgressTimer.showProgressTimer(fragment.getActivity());
					}

					@Override
					protected Object doInBackground(SocialPost... params)
					{

						try {
							SocialPost post = params[0];
							// The current user's name is fetched first and used as the target
							// blog; postReblog's result becomes the task result, or null if any
							// step throws.
							String ownerBlogName = BaseApplication.jumblrClient.user().getName();
							long idPost = Long.valueOf(post.getSimplePostID());
							return BaseApplication.jumblrClient.postReblog(ownerBlogName, Long.valueOf(idPost), post.getPostID());
						} catch (Exception e) {
							Log.e(TumblerFeedAdapter.class.getName(), "reblog post", e);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Object o)
					{

						ProgressTimer.closeProgressTimer();
						// The toast appears only when the reblog returned a result.
						if (o != null) {
							Toast.makeText(getContext(), fragment.getString(R.string.reblog_answer), Toast.LENGTH_SHORT).show();
						}
					}
				};
				// The task is started the same way as in getLikeListener, but with no permission
				// check, so every click starts a reblog.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					likeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post);
				} else {
					likeTask.execute(post);
				}
			}
		};
	}

	@SuppressLint("SimpleDateFormat")
	public String getDateDifference(Date creationDate)
	{
		Date curDate = new Date();
		// The millisecond difference is split into days, hours, minutes and seconds, each from the
		// remainder of the larger unit. For example, 90,061,000 ms gives 1 day, 1 hour, 1 minute
		// and 1 second, shown as "1 days, 1 hours, 1 minutes ago".
		long different = curDate.getTime() - creationDate.getTime();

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
		// At 24 or more whole days the creation date is shown as day, full month name, year and
		// time instead of a relative age.
		if (elapsedDays > 23) {
			return new SimpleDateFormat("dd LLLL yyyy HH:mm").format(creationDate);
		} else if (elapsedDays > 0) {
			return String.format("%d days, %d hours, %d minutes ago", elapsedDays, elapsedHours, elapsedMinutes);
		} else if (elapsedHours > 0) {
			// Each lower branch is reached only when every larger unit is zero, so an age of 125
			// seconds gives the minutes branch with 2 minutes and 5 seconds.
			return String.format("%d hours, %d minutes, %d seconds%n ago", elapsedHours, elapsedMinutes, elapsedSeconds);
		} else if (elapsedMinutes > 0) {
			return String.format("%d minutes, %d seconds%n ago", elapsedMinutes, elapsedSeconds);
		} else {
			return String.format("%d seconds%n ago", elapsedSeconds);
		}
	}


}
