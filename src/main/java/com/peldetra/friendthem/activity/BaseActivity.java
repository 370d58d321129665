/*
 * Base screen that replaces the support ActionBar's contents with an inflated custom bar and
 * offers methods for screens to change its left icon, right item, switch, bottom line and
 * notification badge. onCreate inflates and wires the bar and then applies the default state, so a
 * subclass that calls super.onCreate first gets a ready bar. Clicks pass through a list of
 * ActionBarObserver objects, and only the most recently added one receives each event. The badge
 * count comes from a server call and is mirrored to the drawer through a local broadcast.
 */
package com.peldetra.friendthem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.adapter.DrawerAdapter;
import com.peldetra.friendthem.interfaces.ActionBarObserver;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.network.BaseServerHelper;
import com.peldetra.friendthem.rest.entities.NewNotificationCountResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the app's own bar, shown as the support ActionBar's custom view. Clicks on the left icon
 * reach the observers as LeftButtonClicked; the right icon, right text and invite icon as
 * RightButtonClicked.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Declared as View but cast to TextView wherever its text is set, so action_bar_title in the
     * layout must be a TextView.
     */
    public View titleView;

    public SwitchCompat switchCompat;

    protected View notificationsCountLayout;

    /**
     * When false, checkNewNotifications still stores the count and updates the drawer but does not
     * show the bar badge.
     */
    protected boolean isCanShowNotificationsInToolbar = true;

    /**
     * The last count received from the server. A null response leaves it unchanged.
     */
    protected int newNotificationsCount;

    /**
     * Kept in the order each observer was first added; the last entry receives the events.
     */
    private final List<ActionBarObserver> barObservers = new ArrayList<>();

    private View barView;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView rightTextView;
    private ImageView inviteIcon;
    private View barLine;
    private TextView notificationsCountTextView;

    /**
     * What showRightIcon brings back after hideRightIcon: the icon or the text last set.
     */
    private View lastRightItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // installBar must run first because configureBarToDefaultState uses the views that
        // installBar looks up.
        installBar();
        configureBarToDefaultState();
    }

    private void installBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Inflated with the action bar's themed context so it picks up the bar's styling. It
            // has no parent yet because setCustomView attaches it.
            barView = LayoutInflater.from(actionBar.getThemedContext()).inflate(R.layout.action_bar_layout, null);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(barView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The view gets its parent only after setCustomView. When that parent is a Toolbar,
            // its content insets are zeroed so the bar runs edge to edge.
            ViewParent parent = barView.getParent();
            if (parent instanceof Toolbar) {
                ((Toolbar) parent).setContentInsetsAbsolute(0, 0);
            }
        } else {
            // Theme without an action bar: the views still exist so callers keep working.
            Log.e(BaseActivity.class.getSimpleName(), "no support action bar for the custom bar");
            barView = LayoutInflater.from(this).inflate(R.layout.action_bar_layout, null);
        }

        // The bar methods below use these fields without null checks, so action_bar_layout must
        // contain every one of these ids.
        leftIcon = (ImageView) barView.findViewById(R.id.action_bar_left_icon);
        titleView = barView.findViewById(R.id.action_bar_title);
        switchCompat = (SwitchCompat) barView.findViewById(R.id.action_bar_switch);
        rightIcon = (ImageView) barView.findViewById(R.id.action_bar_right_icon);
        rightTextView = (TextView) barView.findViewById(R.id.action_bar_right_text);
        inviteIcon = (ImageView) barView.findViewById(R.id.action_bar_invite_icon);
        barLine = barView.findViewById(R.id.action_bar_line);
        notificationsCountLayout = barView.findViewById(R.id.action_bar_notifications_layout);
        notificationsCountTextView = (TextView) barView.findViewById(R.id.action_bar_notifications_count);

        // Checked (card mode) is the thumb NearbyFragment starts with.
        switchCompat.setThumbResource(R.drawable.image_right);
        inviteIcon.setImageResource(R.drawable.ic_white_add);

        ((TextView) titleView).setText(getTitle());
        ((TextView) titleView).setTypeface(BaseApplication.fontRegular);
        rightTextView.setTypeface(BaseApplication.fontRegular);

        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyBarObservers(BarEvent.LeftButtonClicked);
            }
        });
        // One listener is shared by the right icon, the right text and the invite icon, so an
        // observer cannot tell which of them was clicked.
        View.OnClickListener rightClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyBarObservers(BarEvent.RightButtonClicked);
            }
        };
        rightIcon.setOnClickListener(rightClickListener);
        rightTextView.setOnClickListener(rightClickListener);
        inviteIcon.setOnClickListener(rightClickListener);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // onTitleChanged can be called before installBar has set titleView, hence the null check.
        if (titleView != null) {
            ((TextView) titleView).setText(title);
        }
    }

    public void addBarObserver(ActionBarObserver observer) {
        // Adding an observer that is already present does not move it to the end of the list, so
        // it does not become the one that receives clicks.
        if (!barObservers.contains(observer)) {
            barObservers.add(observer);
        }
    }

    public void removeBarObserver(ActionBarObserver observer) {
        barObservers.remove(observer);
    }

    /**
     * Only the screen on top, the observer started last, takes the click: the screens stacked
     * under it stay started.
     */
    private void notifyBarObservers(BarEvent barEvent) {
        if (!barObservers.isEmpty()) {
            // Example: with observers [A, B], a click goes to B only. After removeBarObserver(B),
            // the next click goes to A. With no observers, the click is dropped.
            barObservers.get(barObservers.size() - 1).onBarEvent(barEvent);
        }
    }

    public void setLeftIconResourse(int drawableRes) {
        leftIcon.setImageResource(drawableRes);
        // Unlike simpleSetLeftIconResourse, this also makes the icon visible.
        leftIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Changes the image only; visibility stays as it is.
     */
    public void simpleSetLeftIconResourse(int drawableRes) {
        leftIcon.setImageResource(drawableRes);
    }

    public void setRightIconResourse(int drawableRes) {
        // The three right-hand views are shown one at a time: setting the icon or the text hides
        // the other two views and records the shown one in lastRightItem.
        rightTextView.setVisibility(View.GONE);
        inviteIcon.setVisibility(View.GONE);
        rightIcon.setImageResource(drawableRes);
        rightIcon.setVisibility(View.VISIBLE);
        lastRightItem = rightIcon;
    }

    public void setRightMenuText(int stringRes) {
        setRightMenuText(getString(stringRes));
    }

    public void setRightMenuText(String text) {
        rightIcon.setVisibility(View.GONE);
        inviteIcon.setVisibility(View.GONE);
        rightTextView.setText(text);
        rightTextView.setVisibility(View.VISIBLE);
        lastRightItem = rightTextView;
    }

    public TextView getRightTextView() {
        return rightTextView;
    }

    public void hideRightMenuItems() {
        rightIcon.setVisibility(View.GONE);
        rightTextView.setVisibility(View.GONE);
        inviteIcon.setVisibility(View.GONE);
        // Cleared so that a later showRightIcon brings nothing back.
        lastRightItem = null;
    }

    /**
     * lastRightItem is left as it was, so a later showRightIcon can make the earlier icon or text
     * visible next to the invite icon.
     */
    public void showInviteRightMenu() {
        rightIcon.setVisibility(View.GONE);
        rightTextView.setVisibility(View.GONE);
        inviteIcon.setVisibility(View.VISIBLE);
    }

    public void hideInviteIcon() {
        inviteIcon.setVisibility(View.GONE);
    }

    public void setBarVisibility(int viewVisibility) {
        // Toggles both the custom view and the ActionBar. Any value other than VISIBLE, including
        // INVISIBLE, hides the ActionBar.
        barView.setVisibility(viewVisibility);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (viewVisibility == View.VISIBLE) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    public void setBarLineVisibility(int viewVisibility) {
        barLine.setVisibility(viewVisibility);
    }

    /**
     * Hides the right item (icon or text) until showRightIcon.
     */
    public void hideRightIcon() {
        // The invite icon and lastRightItem are left as they are.
        rightIcon.setVisibility(View.GONE);
        rightTextView.setVisibility(View.GONE);
    }

    public void showRightIcon() {
        // Does nothing if no icon or text has been set since the last hideRightMenuItems.
        if (lastRightItem != null) {
            lastRightItem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bar shown with the menu icon and the title; no right items, switch or bottom line. The
     * notification badge is left as it is.
     */
    public void configureBarToDefaultState() {
        setBarVisibility(View.VISIBLE);
        setLeftIconResourse(R.drawable.ic_menu);
        hideRightMenuItems();
        switchCompat.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        barLine.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the badge on the drawer's notifications row (DrawerAdapter.DrawerHolder).
     */
    public void sendActionToDrawer(boolean show, int count) {
        // The action and extras are the keys DrawerAdapter.DrawerHolder defines. The count is sent
        // on both show and hide; a hide always sends 0 from the caller below.
        Intent intent = new Intent(DrawerAdapter.DrawerHolder.BROADCAST_LISTENER_NAME);
        intent.putExtra(DrawerAdapter.DrawerHolder.MUST_DO, show
                ? DrawerAdapter.DrawerHolder.SHOW_NOTIFICATIONS_COUNT
                : DrawerAdapter.DrawerHolder.HIDE_NOTIFICATIONS_COUNT);
        intent.putExtra(DrawerAdapter.DrawerHolder.NOTIFICATIONS_COUNT, count);
        // Sent as a local broadcast through the application context, so only receivers registered
        // in this process for that action get it.
        LocalBroadcastManager.getInstance(BaseApplication.instance).sendBroadcast(intent);
    }

    /**
     * Asks the server for the count of new notifications and shows it on the bar badge (while
     * allowed) and on the drawer row.
     */
    public void checkNewNotifications() {
        BaseServerHelper.getNewNotificationsCount(this, new ActionCallBack<NewNotificationCountResponse>() {
            @Override
            public void onActionFinished(NewNotificationCountResponse data) {
                // The reply can arrive after the screen has started finishing; the views are then
                // left alone. A null response also keeps the previous badge.
                if (data == null || isFinishing()) {
                    return;
                }
                newNotificationsCount = data.getCount();
                // Example: a count of 5 shows "5" on the bar badge when allowed and sends show
                // with 5 to the drawer. A count of 0 or less hides the bar badge even when the bar
                // may not show it, and sends hide with 0.
                if (newNotificationsCount > 0) {
                    if (isCanShowNotificationsInToolbar) {
                        notificationsCountTextView.setText(String.valueOf(newNotificationsCount));
                        notificationsCountLayout.setVisibility(View.VISIBLE);
                    }
                    sendActionToDrawer(true, newNotificationsCount);
                } else {
                    notificationsCountLayout.setVisibility(View.GONE);
                    sendActionToDrawer(false, 0);
                }
            }
        });
    }

    /**
     * Public so that dialogs (TumblrOAuthDialog) can hand a result straight to the host.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
