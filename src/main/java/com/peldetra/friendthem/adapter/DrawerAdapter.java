/*
 * Binds a list of DrawerListModel rows into navigation drawer rows and recycles views through
 * DrawerHolder tags. Row 0 shows the profile picture from profilePictureUrl, loaded with Picasso
 * and CircleTransform; a Facebook Graph URL is first passed through FacebookPhoto. Other rows show
 * either the selected or the unselected icon resource. Selection sets the title color to the theme
 * yellow or to white. The row at DRAWER_NOTIFICATIONS also has its holder's receiver registered
 * with LocalBroadcastManager. The receiver is registered again when the row view attaches to the
 * window and removed when it detaches, so badge updates sent under BROADCAST_LISTENER_NAME reach
 * that row.
 */
package com.peldetra.friendthem.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.rest.FacebookPhoto;
import com.peldetra.friendthem.util.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter {
    /**
     * These are list positions, not item ids: getView compares its position argument with
     * DRAWER_USER and DRAWER_NOTIFICATIONS, so adapterList must be ordered to match.
     */
    public static final int DRAWER_USER = 0;
    public static final int DRAWER_ACCOUNT = 1;
    public static final int DRAWER_NEARBY = 2;
    public static final int DRAWER_MY_FB_FRIENDS = 3;
    public static final int DRAWER_HISTORY = 4;
    public static final int DRAWER_SHARE = 5;
    public static final int DRAWER_NOTIFICATIONS = 6;
    public static final int DRAWER_MORE = 7;
    private ArrayList<DrawerListModel> adapterList = null;
    /**
     * Null until setProfilePictureUrl is called, and while null, row 0 is drawn like any other row
     * from its resource ids. It is read only in getView, so a change shows on the next bind.
     */
    private String profilePictureUrl = null;
    private Activity activity;
    /**
     * Ensures the attach-state listener is added to the notifications row only once per adapter;
     * it is cleared after the first bind of that position.
     */
    private boolean isMustRegisterBroadcast = true;

    public DrawerAdapter(ArrayList<DrawerListModel> adapterList, Activity activity) {
        this.adapterList = adapterList;
        this.activity = activity;
        isMustRegisterBroadcast = true;
    }

    @Override
    public int getCount() {
        return adapterList.size();
    }

    @Override
    public Object getItem(int position) {
        return adapterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public String getProfilePictureUrl() {
        return profilePictureUrl;
    }

    public void setProfilePictureUrl(String profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DrawerHolder drawerHolder;
        if (convertView == null) {
            // Inflates through the application instance rather than the activity; the parent is
            // passed only for layout params, with attachToRoot false.
            final LayoutInflater layoutInflater = (LayoutInflater) BaseApplication.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.drawer_row_item, parent, false);

            drawerHolder = new DrawerHolder(convertView);

            convertView.setTag(drawerHolder);
        } else {
            drawerHolder = (DrawerHolder) convertView.getTag();
        }


        final DrawerListModel drawerListModel = adapterList.get(position);

        // Row 0 takes this branch only once a URL is set; its title color still follows
        // isSelected.
        if (position == DRAWER_USER && profilePictureUrl != null) {
            // URLs on the Facebook Graph host go to FacebookPhoto, and Picasso loads the URL it
            // hands to onPicUrlTaken; any other URL is loaded as it is.
            if (profilePictureUrl.contains("graph.facebook.com")) {
                final DrawerHolder finalDrawerHolder = drawerHolder;
                new FacebookPhoto(profilePictureUrl, new FacebookPhoto.TakeFacebookPhotoCallback() {
                    @Override
                    public void onPicUrlTaken(String smoothUrl) {
                        // FacebookPhoto calls back at once, inside its constructor, so the holder
                        // still belongs to this row.
                        Picasso.with(activity)
                                .load(smoothUrl)
                                .error(R.mipmap.ic_user_photo_default)
                                .transform(new CircleTransform())
                                .into(finalDrawerHolder.getPictureView());
                    }
                });
            } else {
                // Falls back to the default user icon if the load fails, and passes the loaded
                // bitmap through CircleTransform.
                Picasso.with(activity)
                        .load(profilePictureUrl)
                        .error(R.mipmap.ic_user_photo_default)
                        .transform(new CircleTransform())
                        .into(drawerHolder.getPictureView());
            }


            if (drawerListModel.isSelected) {
                drawerHolder.textViewTitle.setTextColor(BaseApplication.instance.getResources().getColor(R.color.app_yellow_theme_color));
            } else {
                drawerHolder.textViewTitle.setTextColor(Color.WHITE);
            }
        } else {
            // noFade skips Picasso's fade-in, so icons swap without animation each time a row is
            // rebound after a selection change.
            if (drawerListModel.isSelected) {
                Picasso.with(activity)
                        .load(drawerListModel.imagerResId)
                        .noFade()
                        .into(drawerHolder.getPictureView());
                drawerHolder.textViewTitle.setTextColor(BaseApplication.instance.getResources().getColor(R.color.app_yellow_theme_color));
            } else {
                Picasso.with(activity)
                        .load(drawerListModel.unSelectedResId)
                        .noFade()
                        .into(drawerHolder.getPictureView());
                drawerHolder.textViewTitle.setTextColor(Color.WHITE);
            }
            /**
             *  Register to Broadcast for Notifications Count Start
             */
            if (position == DrawerAdapter.DRAWER_NOTIFICATIONS && isMustRegisterBroadcast) {
                // The receiver is registered now and again on each attach, and
                // initBroadcastReceiver unregisters first, so the repeated calls still leave one
                // registration.
                drawerHolder.initBroadcastReceiver();
                convertView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        drawerHolder.initBroadcastReceiver();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        // Stops badge updates while the row is off the window; the next attach
                        // registers the receiver again.
                        LocalBroadcastManager.getInstance(BaseApplication.instance).unregisterReceiver(drawerHolder.mMessageReceiver);
                    }
                });
                isMustRegisterBroadcast = false;
            }
            /**
             *  Register to Broadcast for Notifications Count End
             */
        }

        drawerHolder.textViewTitle.setText(drawerListModel.title);

        return convertView;
    }


    public static class DrawerHolder {
        /**
         * Values of the MUST_DO extra. Any other value, including the default 3 when the extra is
         * missing, leaves the badge as it is.
         */
        public static final int SHOW_NOTIFICATIONS_COUNT = 11;
        public static final int HIDE_NOTIFICATIONS_COUNT = 22;
        /**
         * The action of the IntentFilter. A sender uses it as the Intent action and puts MUST_DO
         * as an int extra, plus NOTIFICATIONS_COUNT when showing the badge.
         */
        public static final String BROADCAST_LISTENER_NAME = "broadcast_listener_name";
        public static final String MUST_DO = "must_do";
        public static final String NOTIFICATIONS_COUNT = "notifications_count";
        private ImageView pictureView;
        private TextView textViewTitle;
        private RelativeLayout notificationsCountLayout;
        private TextView notificationsCountTextView;

        public DrawerHolder(View view) {
            pictureView = (ImageView) view.findViewById(R.id.imageViewIcon);
            textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            notificationsCountLayout = (RelativeLayout) view.findViewById(R.id.notificationsCountLayout);
            notificationsCountTextView = (TextView) view.findViewById(R.id.notificationsCountTextView);
        }

        /**
         * Each holder creates its own receiver, so a receiver updates only the badge views of the
         * row it was created with.
         */
        protected BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int mustDo = intent.getIntExtra(MUST_DO, 3);
                switch (mustDo) {
                    case SHOW_NOTIFICATIONS_COUNT:
                        Log.e("action", "SHOW_NOTIFICATIONS_COUNT");
                        // A missing count shows the badge with 0 rather than hiding it.
                        int notifCount = intent.getIntExtra(NOTIFICATIONS_COUNT, 0);
                        notificationsCountLayout.setVisibility(View.VISIBLE);
                        notificationsCountTextView.setText(String.valueOf(notifCount));
                        break;

                    case HIDE_NOTIFICATIONS_COUNT:
                        Log.e("action", "HIDE_NOTIFICATIONS_COUNT");
                        // INVISIBLE rather than GONE keeps the badge's space reserved in the row
                        // layout.
                        notificationsCountLayout.setVisibility(View.INVISIBLE);
                        break;
                }

            }
        };


        /**
         * Registers with the application-wide LocalBroadcastManager, replacing any earlier
         * registration of this receiver.
         */
        public void initBroadcastReceiver() {
            // LocalBroadcastManager ignores the unregister when this receiver is not registered,
            // so the first call is harmless.
            LocalBroadcastManager.getInstance(BaseApplication.instance).unregisterReceiver(mMessageReceiver);
            LocalBroadcastManager.getInstance(BaseApplication.instance).registerReceiver(mMessageReceiver,
                    new IntentFilter(BROADCAST_LISTENER_NAME));
        }

        public ImageView getPictureView() {
            return pictureView;
        }

        public void setPictureView(ImageView pictureView) {
            this.pictureView = pictureView;
        }

        public TextView getTextViewTitle() {
            return textViewTitle;
        }

        public void setTextViewTitle(TextView textViewTitle) {
            this.textViewTitle = textViewTitle;
        }
    }

    /**
     * Plain row data. The adapter reads title, isSelected, imagerResId and unSelectedResId
     * directly, and never reads itemType.
     */
    public static class DrawerListModel {
        private String title;
        private boolean isSelected;
        private int unSelectedResId;
        /**
         * Icon resource shown when the row is selected; unSelectedResId is shown otherwise.
         */
        private int imagerResId;
        private int itemType;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setIsSelected(boolean selected) {
            isSelected = selected;
        }

        public int getUnSelectedResId() {
            return unSelectedResId;
        }

        public void setUnSelectedResId(int unSelectedResId) {
            this.unSelectedResId = unSelectedResId;
        }

        public int getImagerResId() {
            return imagerResId;
        }

        public void setImagerResId(int imagerResId) {
            this.imagerResId = imagerResId;
        }

        public int getItemType() {
            return itemType;
        }

        public void setItemType(int itemType) {
            this.itemType = itemType;
        }


    }
}
