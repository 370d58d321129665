/*
 * Wraps a bio EditText with a counter that shows how many characters remain out of the
 * max_characters integer resource. A TextWatcher sends every change to handleTextChanges, which
 * updates the counter and passes the full text to the optional TextChangeListener. The counter
 * starts at the full maximum and is recomputed from the text length on each change. Nothing here
 * clamps it, so a length over the limit gives a negative count.
 */
package com.peldetra.friendthem.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetra.friendthem.R;

public class EditProfileAboutMeView extends RelativeLayout {
	private EditText editText;
	private TextView charsCountView;
	private int maxCharacters;

	private TextChangeListener textChangeListener;

	public EditProfileAboutMeView(Context context) {
		super(context);
		init();
	}

	public EditProfileAboutMeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditProfileAboutMeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(21)
	public EditProfileAboutMeView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		final View root = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.edit_profile_about_me_view, this);

		// Read once at init, so a different limit takes effect only in a new view.
		maxCharacters = getContext().getResources().getInteger(R.integer.max_characters);
		charsCountView = (TextView) root.findViewById(R.id.characters_left_count);
		//set default text when init view
		charsCountView.setText(String.valueOf(maxCharacters));
		
		editText = (EditText) root.findViewById(R.id.edit_text_bio);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// s is the whole current text, not just the changed part, so the counter uses the
				// full length.
				handleTextChanges(String.valueOf(s));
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
	 * Empty text counts as 0. The listener gets the text as is, including "". With a limit of 200
	 * and 15 characters typed, the counter reads 185.
	 */
	private void handleTextChanges(String enteredText) {
		if (!TextUtils.isEmpty(enteredText)) {
			checkCharactersLeft(enteredText.length());
		} else {
			checkCharactersLeft(0);
		}
		if (textChangeListener != null) {
			textChangeListener.textChanged(enteredText);
		}
	}

	private void checkCharactersLeft(int presentCharsCount) {
		charsCountView.setText(String.valueOf(maxCharacters - presentCharsCount));
	}

	public void setTextAboutMe(String textAboutMe) {
		// setText fires the watcher, so the counter updates and the listener is notified just as
		// for typed input.
		editText.setText(textAboutMe);
	}

	public String getTextAboutMe() {
		Editable editable = editText.getText();
		// Empty text yields ""; the text is not trimmed.
		return !TextUtils.isEmpty(editable) ? String.valueOf(editable) : "";
	}

	public void setTextChangeListener(TextChangeListener textChangeListener) {
		this.textChangeListener = textChangeListener;

	}

	public static interface TextChangeListener {
		/**
		 * @param changedText
		 *            : current edittext
		 */
		void textChanged(String changedText);

	}
}
