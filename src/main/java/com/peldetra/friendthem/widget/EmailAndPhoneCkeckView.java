/*
 * Shows three check boxes (both, email only and phone only) from an inflated layout and keeps
 * their checked state in fields that callers read through the getters. Each box has two listeners:
 * a change listener copies its state into a flag, and a click listener clears the other two boxes.
 * A user click therefore leaves at most one box checked, and possibly none if the click unchecked
 * the box.
 */
package com.peldetra.friendthem.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.peldetra.friendthem.R;

public class EmailAndPhoneCkeckView extends LinearLayout {
    private CheckBox checkBoxBoth;

    private CheckBox checkBoxEmail;

    private CheckBox checkBoxPhone;
    private Context context;
    /**
     * These flags change only through the check-change listeners, so they also follow programmatic
     * setChecked calls, not just user clicks.
     */
    private boolean isEmailChecked = false;
    private boolean isPhoneChecked = false;
    private boolean isBothChecked = false;

    public EmailAndPhoneCkeckView(Context context) {
        super(context);
        this.context = context;
        initViews();

    }

    public EmailAndPhoneCkeckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public EmailAndPhoneCkeckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmailAndPhoneCkeckView(Context context, AttributeSet attrs,
                                  int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initViews();
    }

    /**
     * Called from every constructor. It inflates the layout into this view, then looks up each box
     * and attaches its two listeners.
     */
    private void initViews() {
        inflate(context, R.layout.contacts_ckeckbox_view, this);
        checkBoxBoth = (CheckBox) findViewById(R.id.check_box_both);
        checkBoxBoth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isBothChecked = isChecked;
            }
        });
        // This handler refers to checkBoxPhone and checkBoxEmail, which are assigned further down.
        // That works because a click can only arrive after initViews has returned. setChecked does
        // not fire click listeners, so mutual exclusion applies only to user clicks.
        checkBoxBoth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each setChecked(false) fires the cleared box's change listener, which resets
                // that box's flag. The three flags stay in step with what is on screen.
                checkBoxPhone.setChecked(false);
                checkBoxEmail.setChecked(false);
            }
        });
        checkBoxEmail = (CheckBox) findViewById(R.id.check_box_email);
        checkBoxEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isEmailChecked = isChecked;
            }
        });
        checkBoxEmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxBoth.setChecked(false);
                checkBoxPhone.setChecked(false);
            }
        });
        checkBoxPhone = (CheckBox) findViewById(R.id.check_box_phone);
        checkBoxPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isPhoneChecked = isChecked;
            }
        });
        checkBoxPhone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxBoth.setChecked(false);
                checkBoxEmail.setChecked(false);
            }
        });
    }

    /**
     * Reflects the last value reported by the email box's change listener. It starts false.
     */
    public boolean isEmailChecked() {
        return isEmailChecked;
    }

    public boolean isPhoneChecked() {
        return isPhoneChecked;
    }

    public boolean isBothChecked() {
        return isBothChecked;
    }
}
