/*
 * Profile field editor with a title, an EditText, and Facebook and LinkedIn toggle icons that can
 * fill the field from a social site. A caller registers a watcher with one of three type codes.
 * Each text change is reported with that type and the isFromSocial and isRedrawViews flags;
 * setEditFieldText sets the flags just before changing the text, and the watcher resets them to
 * false after reporting. Typed edits switch any visible social icons back to deselected. The
 * SocialSite overload of setEditFieldText toggles the chosen site's icon, deselects the other, and
 * clears the text when that site was already selected.
 */
package com.peldetra.friendthem.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.SocialSite;
import com.squareup.picasso.Picasso;

public class EditProfileInfoView extends RelativeLayout {
	/**
	 * Event codes (50, 150) go to SocialButtonClickListener; type codes (100, 200, 300) are the
	 * only ones addEditorTextChangeListener accepts.
	 */
	public static final int LINKED_IN_BUTTON_EVENT = 150;
	public static final int HOMETOWN_TYPE = 300;
	public static final int OCCUPATION_TYPE = 200;
	public static final int EDUCATION_TYPE = 100;
	public static final int FACEBOOK_BUTTON_EVENT = 50;

	private ImageView imageViewLinkedIn;
	private ImageView imageViewFacebook;
	private EditText editTextInfo;
	private TextView textViewTitle;

	/**
	 * Both flags are set just before setText so that the onTextChanged call it triggers sees them;
	 * they are reset only when a watcher is registered.
	 */
	public boolean isFromSocial;
	public boolean isRedrawViews;
	
	/**
	 * Stays -1 until addEditorTextChangeListener or setInfoViewType sets it; setInfoViewType does
	 * not validate the value.
	 */
	private int type = -1;

	private EditTextProfileWatcher editTextProfileWatcher;

	public EditProfileInfoView(Context context) {
		super(context);
		init();
	}

	public EditProfileInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditProfileInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@SuppressLint("NewApi")
	@TargetApi(21)
	public EditProfileInfoView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		// Inflated with no parent and then added with addView, so layout params on the layout's
		// root tag are ignored.
		final View root = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.edit_profile_info_view, null);

		textViewTitle = (TextView) root.findViewById(R.id.textViewTitle);
		editTextInfo = (EditText) root.findViewById(R.id.edit_text_bio);
		imageViewFacebook = (ImageView) root.findViewById(R.id.imageViewFacebook);
		imageViewLinkedIn = (ImageView) root.findViewById(R.id.imageViewLinkedIn);
		addView(root);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
	}
	
	public void setOnTitleViewClickListener(OnClickListener listener) {
		textViewTitle.setOnClickListener(listener);
	}

	public void setOnSocialButtonClickListener(final SocialButtonClickListener listener) {
		// A null listener removes the click handlers from both icons.
		if (listener == null) {
			imageViewFacebook.setOnClickListener(null);
			imageViewLinkedIn.setOnClickListener(null);
		} else {
			imageViewFacebook.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onClick(v, FACEBOOK_BUTTON_EVENT);
				}
			});

			imageViewLinkedIn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onClick(v, LINKED_IN_BUTTON_EVENT);
				}
			});

		}
	}

	public void addEditorTextChangeListener(final EditTextProfileWatcher listener, final int type) {
		// Any type other than the three codes throws before the listener is stored. Each call adds
		// another TextWatcher rather than replacing one. Each watcher reports the type it
		// captured, but all of them share editTextProfileWatcher and the flags, so the first
		// watcher to run resets the flags for the rest.
		if (EDUCATION_TYPE != type && OCCUPATION_TYPE != type && HOMETOWN_TYPE != type) {
			throw new RuntimeException("Invalid info type");
		} else {
			this.type = type;
		}
		editTextProfileWatcher = listener;

		editTextInfo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typed edits, and setText calls with isFromSocial false, deselect only the icons
				// that are visible.
				if (!isFromSocial) {
					if (imageViewFacebook.getVisibility() == View.VISIBLE) {
						Picasso.with(getContext()).load(R.drawable.ic_facebook_deselected).into(imageViewFacebook);
						imageViewFacebook.setSelected(false);
					}
					
					if (imageViewLinkedIn.getVisibility() == View.VISIBLE) {
						Picasso.with(getContext()).load(R.drawable.ic_linkedin_deselected).into(imageViewLinkedIn);
						imageViewLinkedIn.setSelected(false);
					}
				}
				// With no watcher registered, the flags are not reset and keep their values until
				// the next setEditFieldText.
				if (editTextProfileWatcher != null) {
					editTextProfileWatcher.onTextChanged(s.toString().trim(), type, isFromSocial, isRedrawViews);
					isFromSocial = false;
					isRedrawViews = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * The TextWatcher stays attached; icon deselection still runs, and only the report is skipped.
	 */
	public void removeEditorTextChangeListener() {
		editTextProfileWatcher = null;
	}

	public void setInfoViewType(int type) {
		this.type = type;
	}

	/**
	 * For example, setEditFieldText("Paris", true, false) reports ("Paris", type, true, false),
	 * after which both flags go back to false.
	 */
	public void setEditFieldText(String text, boolean isFromSocial, boolean isRedrawViews) {
		this.isFromSocial = isFromSocial;
		this.isRedrawViews = isRedrawViews;
		editTextInfo.setText(text);
	}
	
	/**
	 * The report always carries isFromSocial true and isRedrawViews false; the isRedrawViews
	 * argument only decides whether the icons are toggled.
	 */
	public void setEditFieldText(String text, SocialSite socialSite, boolean isRedrawViews) {
		this.isFromSocial = true;
		this.isRedrawViews = false;
		
		// A null socialSite, or isRedrawViews false, skips the icon changes and sets the text as
		// given.
		if (socialSite != null && isRedrawViews) {
			switch (socialSite) {
			case Facebook:
				if (imageViewFacebook.isSelected()) {
					Picasso.with(getContext()).load(R.drawable.ic_facebook_deselected).into(imageViewFacebook);
					// When the site is already selected it is deselected and the field is cleared,
					// so requesting Facebook twice ends with an empty field.
					text = "";
				} else {
					Picasso.with(getContext()).load(R.drawable.ic_facebook_selected).into(imageViewFacebook);
				}
				// The selection state flips only after the icon image has been chosen from the old
				// state.
				imageViewFacebook.setSelected(imageViewFacebook.isSelected() ? false : true);
				Picasso.with(getContext()).load(R.drawable.ic_linkedin_deselected).into(imageViewLinkedIn);
				imageViewLinkedIn.setSelected(false);
				break;
			case LinkedIn:
				// LinkedIn deselects Facebook before toggling itself, while the Facebook case
				// deselects LinkedIn afterwards.
				Picasso.with(getContext()).load(R.drawable.ic_facebook_deselected).into(imageViewFacebook);
				imageViewFacebook.setSelected(false);
				if (imageViewLinkedIn.isSelected()) {
					Picasso.with(getContext()).load(R.drawable.ic_linkedin_deselected).into(imageViewLinkedIn);
					text = "";
				} else {
					Picasso.with(getContext()).load(R.drawable.ic_linkedin_selected).into(imageViewLinkedIn);
				}
				imageViewLinkedIn.setSelected(imageViewLinkedIn.isSelected() ? false : true);
				break;
			}
		}
		// Runs on both paths; because isFromSocial is true, the resulting watcher call leaves the
		// icons as they are.
		editTextInfo.setText(text);
	}
	
	public void setTitleText(String titleText) {
		textViewTitle.setText(titleText);
	}

	public ImageView getImageViewFacebook() {
		return imageViewFacebook;
	}

	public ImageView getImageViewLinkedIn() {
		return imageViewLinkedIn;
	}

	public EditText getEditTextInfo() {
		return editTextInfo;
	}

	public static interface EditTextProfileWatcher {
		/**
		 * @param changedTextInfo
		 *            : {@link String} with name info.
		 * @param type
		 *            : EDUCATION_TYPE, OCCUPATION_TYPE or HOMETOWN_TYPE;
		 * @param isFromSocial
		 *            : text was set from a social site
		 * @param isRedrawViews
		 *            : social buttons were requested to be redrawn
		 */
		void onTextChanged(String changedTextInfo, int type, boolean isFromSocial, boolean isRedrawViews);

	}

	public static interface SocialButtonClickListener {
		/**
		 * @param view
		 *            : clicked view
		 * @param eventType
		 *            : FACEBOOK_BUTTON_EVENT or LINKED_IN_BUTTON_EVENT
		 */
		void onClick(View view, int eventType);

	}
}
