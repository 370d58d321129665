/*
 * Formats an EditText's contents as a dashed phone number on every edit and repositions the
 * cursor. beforeTextChanged records the cursor and whether the edit removed text; afterTextChanged
 * rewrites the whole text through PhoneUtils.handlePhoneNumber, trims it to 18 characters and then
 * moves the cursor using that recorded state. Rewriting the Editable fires the callbacks again, so
 * the isRunning flag makes the nested afterTextChanged skip its work.
 */
package com.peldetra.friendthem.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskWatcher implements TextWatcher {

    /**
     * Length cap on the formatted text, dashes included.
     */
    private final int MAX_LENGTH = 18;
    private EditText currentEditText;
    /**
     * -1 means no cursor has been captured for the current edit; it is reset after
     * afterTextChanged uses it.
     */
    private int currentCursorPosition = -1;
    private boolean isRunning = false;
    private boolean isDeleting = false;

    public MaskWatcher(EditText currentEditText) {
        this.currentEditText = currentEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only the first callback of an edit records state, so the clear and insert below do not
        // overwrite it.
        if (currentCursorPosition == -1) {
            // More characters removed than inserted counts as deletion.
            isDeleting = count > after;
            currentCursorPosition = currentEditText.getSelectionEnd();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if(!isRunning) {
            isRunning = true;
            String phoneNumber = PhoneUtils.handlePhoneNumber(s.toString());
            if(phoneNumber.length() > MAX_LENGTH) {
                phoneNumber = phoneNumber.substring(0, MAX_LENGTH);
            }
            // The whole content is replaced rather than patched, which is why the cursor must be
            // restored afterwards.
            s.clear();
            s.insert(0, phoneNumber);
            final int phoneNumberLength = phoneNumber.length();
            if(currentCursorPosition != -1) {
                if(currentCursorPosition >= phoneNumberLength) {
                    currentCursorPosition = phoneNumberLength;
                }
                else {
                    if(isDeleting) {
                        if(phoneNumberLength != 0) {
                            --currentCursorPosition;
                        }
                        else {
                            currentCursorPosition = 0;
                        }
                    }
                    else if(phoneNumberLength > 0) {
                        final String value = s.toString();
                        // Typing a fourth digit into "123" with the cursor at 3 yields "123-4";
                        // the dash at index 3 is two before the end, so the cursor moves to 5,
                        // past the new digit.
                        if(phoneNumberLength > 1 && value.charAt(phoneNumberLength - 2) == '-') {
                            currentCursorPosition += 2;
                        }
                        else if(phoneNumberLength > currentCursorPosition && value.charAt(currentCursorPosition) == '-') {
                            currentCursorPosition += 2;
                        }
                        else {
                            if (currentCursorPosition < MAX_LENGTH) {
                                ++currentCursorPosition;
                            }
                        }
                    }
                    else  {
                        ++currentCursorPosition;
                    }
                }
                // Clamp to 0 through min(18, length) so setSelection never receives an index
                // outside the text.
                if(currentCursorPosition < 0) {
                    currentCursorPosition = 0;
                }
                else if(currentCursorPosition > MAX_LENGTH) {
                    currentCursorPosition = MAX_LENGTH;
                }
                else if(currentCursorPosition > phoneNumberLength) {
                    currentCursorPosition = phoneNumberLength;
                }
                currentEditText.setSelection(currentCursorPosition);
                currentCursorPosition = -1;
            }
            isRunning = false;
        }
    }
}
