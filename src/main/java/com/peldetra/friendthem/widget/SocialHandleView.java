/*
 * A social-handle row with an icon, showing the handle either as a clickable label (read mode) or
 * as an editable field with a clear button (edit mode). Every constructor inflates the same layout
 * and starts in read mode. createEditMode swaps the visible section and routes focus gains, focus
 * losses and the Done key to the shared OnFocusListener, passing 0 each time. setName writes only
 * to the widget of the current mode, so the mode should be chosen before the value is set.
 */
package com.peldetra.friendthem.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.adapter.SocialHandlesAdapter;
import com.peldetra.friendthem.interfaces.OnFocusListener;
import com.peldetra.friendthem.util.MaskWatcher;
import com.peldetra.friendthem.util.Utils;

public class SocialHandleView extends RelativeLayout {
    private ImageView socialIcon;
    private RelativeLayout socialEditLayout;
    private EditText socialEditText;
    private ImageView socialEditCancelIcon;
    private TextView socialTextView;
    private View socialPrivateSection;

    private Context context;
    /**
     * Chooses which widget setName fills; it is true after construction because initViews ends by
     * calling createReadMode.
     */
    private boolean isReadMode = true;
    /**
     * May be null; every callback checks it before use.
     */
    private OnFocusListener onFocusListener;


    public SocialHandleView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public SocialHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public SocialHandleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SocialHandleView(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Passing this as root attaches the inflated children here, so the findViewById calls
        // below search them.
        inflate(context, R.layout.view_social_handle, this);
        socialIcon = (ImageView) findViewById(R.id.social_icon_view);
        socialTextView = (TextView) findViewById(R.id.social_handle_text_view);
        socialEditText = (EditText) findViewById(R.id.social_edit_text);
        socialEditLayout = (RelativeLayout) findViewById(R.id.edit_layout);
        socialEditCancelIcon = (ImageView) findViewById(R.id.cancel_social_edit);
        socialPrivateSection = findViewById(R.id.social_handle_private_section);
        createReadMode();
    }

    public void createEditMode() {
        isReadMode = false;
        socialTextView.setVisibility(GONE);
        socialEditLayout.setVisibility(VISIBLE);

        // Each call installs fresh listeners over earlier ones; createReadMode leaves them
        // attached and only hides the layout.
        socialEditCancelIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus moves to the field before the text is cleared, so typing continues in the
                // emptied field.
                socialEditText.requestFocus();
                socialEditText.setText("");
            }
        });

        socialEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (onFocusListener != null) {
                    if (hasFocus) {
                        onFocusListener.onFocus(socialEditText, 0);
                    } else {
                        onFocusListener.focusLost(socialEditText, 0);
                    }
                }
            }
        });

        socialEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Done is reported as focusLost without moving focus; returning true marks it
                // handled, while other actions return false and get the platform's default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (onFocusListener != null) {
                        onFocusListener.focusLost(socialEditText, 0);
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    public void addMask() {
        // Each call adds another watcher, so calling it twice stacks two MaskWatchers on the same
        // field.
        socialEditText.addTextChangedListener(new MaskWatcher(socialEditText));
    }


    /**
     * The label text is not refreshed here; it keeps whatever setName last wrote while in read
     * mode.
     */
    public void createReadMode() {
        isReadMode = true;
        socialTextView.setVisibility(VISIBLE);
        socialEditLayout.setVisibility(GONE);

    }

    /**
     * The position is captured when this is called and stays fixed until it is called again.
     */
    public void setOnSocialClickListener(final int position, final SocialHandlesAdapter.OnSocialClickListener listener) {
        socialTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSocialClicked(position);
                }
            }
        });
    }

    public void showSocialEditTextKeyboard() {
        // Focus is taken first so the keyboard shown next types into this field.
        socialEditText.requestFocus();
        Utils.showKeyboard(socialEditText);
    }

    public void showPrivateSection(boolean isShow) {
        // GONE also frees the section's space in the layout, unlike INVISIBLE.
        socialPrivateSection.setVisibility(isShow ? VISIBLE : GONE);
    }

    public void setInputType(int inputType) {
        socialEditText.setInputType(inputType);
    }

    public void setSocialHandleViewResoures(int resourse) {
        socialIcon.setImageResource(resourse);
    }

    /**
     * name must not be null, since isEmpty is called on it; text set in one mode is not copied
     * over when the mode later changes.
     */
    public void setName(String name) {
        if (isReadMode) {
            // An empty name in read mode shows the placeholder string in its own color, while a
            // real name uses the primary color.
            if (name.isEmpty()) {
                socialTextView.setText(R.string.view_social_handle_enter_here);
                socialTextView.setTextColor(getResources().getColor(R.color.view_social_handle_enter_here_text_color));
            } else {
                socialTextView.setText(name);
                socialTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        } else {
            // In edit mode an empty name clears the field, and no placeholder is shown.
            if (name.isEmpty()) {
                socialEditText.setText("");
            } else {
                socialEditText.setText(name);
            }
        }
    }

    public void setOnFocusListener(OnFocusListener onFocusListener) {
        this.onFocusListener = onFocusListener;
    }
}
