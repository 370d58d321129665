/*
 * Shows an avatar loaded with Picasso, a progress bar while it loads, and one manage button whose
 * click means add or remove depending on whether an image is set. setImage drives the state. An
 * empty url shows a placeholder and the add icon. A non-empty url starts loading, first resolves
 * graph.facebook.com urls through FacebookPhoto, and then passes the final url to showImage.
 * Picasso's callback swaps the button icon and hides the progress bar. The button's click handler
 * reads isEmptyImage, which setImage sets, to choose which listener to call.
 */
package com.peldetra.friendthem.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.rest.FacebookPhoto;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

/**
 * View that shows an avatar photo with an add/remove button.
 */
public class AvatarView extends RelativeLayout {
	protected RelativeLayout selectedBackground;
	protected ImageView avatar;
	public ImageView manageAvatar;
	private ProgressBar progressBar;
	private OnClickListener addButtonPressedListener;
	private OnClickListener removeButtonPressedListener;
	/**
	 * True while no url is set; the setImage(null) call in init makes it true before any caller
	 * can use the view.
	 */
	public boolean isEmptyImage = false;
	/**
	 * Last url given to setImage or showImage; for Facebook urls it becomes the resolved photo url
	 * once FacebookPhoto calls back. It is not reset when the image is cleared.
	 */
	public String url;

	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AvatarView(Context context) {
		this(context, null);
	}

	/**
	 * defStyle is not passed on; this delegates to the two-argument constructor, which runs init.
	 */
	public AvatarView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	protected void init() {
		View ourView = inflate(getContext(), R.layout.avatar_view, this);
		avatar = (ImageView) ourView.findViewById(R.id.avatar_view_avatar);
		selectedBackground = (RelativeLayout) ourView.findViewById(R.id.avatar_view_selected_image);
		manageAvatar = (ImageView) ourView.findViewById(R.id.avatar_view_manage_avatar_button);
		progressBar = (ProgressBar) ourView.findViewById(R.id.avatar_progress_bar);
		
		manageAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is chosen from isEmptyImage at click time; if that listener is
				// unset, the click does nothing.
				if (isEmptyImage) {
					//Add photo button action
					if (addButtonPressedListener != null) {
						addButtonPressedListener.onClick(v);
					}
				} else {
					//remove photo button action
					if (removeButtonPressedListener != null) {
						removeButtonPressedListener.onClick(v);
					}
				}
			}
		});

		// Puts the view in its empty state at construction: add icon, placeholder image, and
		// isEmptyImage true.
		setImage(null); //Image is not loaded when avatar view is generated
	}
	
	public void startLoading() {
		progressBar.setVisibility(VISIBLE);
	}
	
	public void stopLoading() {
		progressBar.setVisibility(GONE);
	}

	/**
	 * Load image via Picasso library.
	 * @param url : http/https or anonymous
	 */
	public void setImage(String url) {
		// Null and "" both count as empty.
		isEmptyImage = url == null || url.length() == 0;
		if (isEmptyImage) { //Request to remove photo. Replace it with anonymous
			manageAvatar.setImageResource(R.drawable.ic_white_add);
			avatar.setImageResource(2131558499);
		} else {
			// The progress bar shown here is hidden only by Picasso's success or error callback in
			// showImage.
			startLoading();
			this.url=url;
			if (url.contains("graph.facebook.com")) {
				new FacebookPhoto(url, new FacebookPhoto.TakeFacebookPhotoCallback() {
					
					@Override
					public void onPicUrlTaken(String photoUrl) {
						showImage(photoUrl);						
					}
				});
			} else {
				showImage(url);
			}
		}
	}
	
	/**
	 * Both network and memory caching are disabled, so every call fetches the image again from its
	 * source. On success the button shows the remove icon, and on error the add icon. isEmptyImage
	 * is not touched here and keeps the value setImage gave it.
	 */
	private void showImage(String url) {
		this.url=url;
		Picasso.with(getContext())
				.load(url)
				// Bypass network and memory caches
				.networkPolicy(NetworkPolicy.NO_CACHE,
						NetworkPolicy.NO_STORE)
				.memoryPolicy(MemoryPolicy.NO_CACHE,
						MemoryPolicy.NO_STORE).into(avatar, new Callback() {
							@Override
							public void onSuccess() {
								manageAvatar
										.setImageResource(R.drawable.ic_pic_remove);
								stopLoading();
							}

							@Override
							public void onError() {
								stopLoading();
								manageAvatar.setImageResource(R.drawable.ic_white_add);
							}
						});
	}

	public void removeImage() {
		setImage(null);
	}

	/**
	 * Drops both listeners and hides the button with INVISIBLE, which keeps its layout space,
	 * whereas hideManageAvatar uses GONE.
	 */
	public void clearManageClickListener() {
		addButtonPressedListener = null;
		removeButtonPressedListener = null;
		manageAvatar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The icon is set at once whatever isEmptyImage is, so a later setImage or load callback may
	 * change it again.
	 */
	public void setOnAddClickedListener(OnClickListener onClickListener) {
		addButtonPressedListener = onClickListener;
		manageAvatar.setImageResource(R.drawable.ic_white_add);
	}

	public void setOnRemoveClickedListener(OnClickListener onClickListener) {
		removeButtonPressedListener = onClickListener;
		manageAvatar.setImageResource(R.drawable.ic_pic_remove);
	}

	public ImageView getAvatar() {
		return avatar;
	}

	/**
	 * Method marks selected avatar view by drawing
	 * a padded colored frame as avatar main background.
	 * @param selection: true for selection color
	 * 					 false to erase selection
	 */
	public void selectImage(boolean selection) {
		// When selected, the frame shows as themecolor padding around the image; when deselected,
		// the padding is removed and the background is reset to light gray.
		if (selection) {
			int padding = (int) getResources().getDimension(
					R.dimen.selected_avatar_padding);
			selectedBackground.setPadding(padding, padding, padding, padding);
			selectedBackground.setBackgroundColor(getResources().getColor(
					R.color.themecolor));
		} else {
			selectedBackground.setPadding(0, 0, 0, 0);
			selectedBackground.setBackgroundColor(getResources().getColor(
					R.color.new_light_gray));
		}

	}

	public void hideManageAvatar() {
		manageAvatar.setVisibility(View.GONE);
	}

}
