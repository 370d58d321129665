/*
 * Listener told when an EditText at a position gains or loses focus.
 */
package com.peldetra.friendthem.interfaces;

import android.widget.EditText;

public interface OnFocusListener {
	void onFocus(EditText editText, int position);

	void focusLost(EditText editText, int position);
}
