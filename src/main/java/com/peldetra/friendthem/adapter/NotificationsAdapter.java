/*
 * Recycler adapter for notification rows. Each bound row shows the sender's avatar, name and
 * message, and its controls depend on the notification type. Tapping the row reports the sender's
 * user ID to an optional click listener. For friend requests, the confirm and cancel buttons build
 * a NotificationResponse in sendAnswer and hand it, with the holder and position, to an optional
 * answer listener. The adapter never changes its own list, and clicks are dropped while no
 * listener is set.
 */
package com.peldetra.friendthem.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.database.entity.NotificationTable;
import com.peldetra.friendthem.rest.entities.NotificationResponse;
import com.peldetra.friendthem.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationHolder> {

    /**
     * The empty initializer list is replaced by the constructor argument, which is kept as the
     * same list object.
     */
    private List<NotificationTable> mItems = new ArrayList<>();
    private OnClickAnswerListener onClickAnswerListener;
    private OnNotificationClickListener onNotificationClickListener;
    /**
     * Type given to answered notifications in sendAnswer; rows of this type show the done icon.
     */
    public static final String REPORT = "report";
    public static final String SENT_REQUEST = "sent_request";

    public NotificationsAdapter(List<NotificationTable> items) {
        mItems = items;
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(2130903152, null);
        return new NotificationHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, int position) {
        final NotificationTable notification = mItems.get(position);
        showPhoto(notification.getUserAvatarURL(), holder.userPicture);
        holder.userName.setText(notification.getUserName());
        holder.userInfoText.setText(notification.getMessage());
        initiateViews(notification, holder, position);
    }

    private void initiateViews(final NotificationTable notification, final NotificationHolder holder, final int position) {
        String notificationType = notification.getNotificationType();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps are ignored when no listener is set or the notification carries no user
                // ID.
                if (onNotificationClickListener != null
                        && notification.getUserID() != null) {
                    onNotificationClickListener.onNotificationClicked(notification.getUserID());
                }
            }
        });
        // Types are compared as exact strings. A null type throws NullPointerException here. A
        // type matching none of the four branches leaves the ask layout and done icon as the
        // recycled holder last had them.
        if (notificationType.equals("request")) {
            holder.askLayout.setVisibility(View.VISIBLE);
            // Confirm and cancel differ only in the accepted flag passed to sendAnswer.
            holder.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAnswer(notification, holder, true, position);
                }
            });
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAnswer(notification, holder, false, position);
                }
            });
            holder.doneIcon.setVisibility(View.INVISIBLE);

        } else if (notificationType.equals(NotificationsAdapter.SENT_REQUEST)) {
            holder.askLayout.setVisibility(View.INVISIBLE);
            holder.doneIcon.setVisibility(View.INVISIBLE);
        } else if (notificationType.equals("response")) {
            holder.askLayout.setVisibility(View.INVISIBLE);
            holder.doneIcon.setVisibility(View.INVISIBLE);
        } else if (notificationType.equals(NotificationsAdapter.REPORT)) {
            holder.askLayout.setVisibility(View.INVISIBLE);
            holder.doneIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the reply from the incoming notification: it keeps the ID and sender details, is
     * marked new and is typed REPORT. asksFor always holds two entries, email then phone, even if
     * either is null. The accepted flag is sent as the string "true" or "false".
     */
    private void sendAnswer(NotificationTable notification, NotificationHolder holder, boolean isAccepted, int position) {
        NotificationResponse notificationResponse = new NotificationResponse();
        notificationResponse.setNew(true);
        notificationResponse.setNotificationId(notification.getNotificationID());
        notificationResponse.setNotificationType(NotificationsAdapter.REPORT);
        notificationResponse.setUserId(notification.getUserID());
        notificationResponse.setUserName(notification.getUserName());
        notificationResponse.setUserAvatarURL(notification.getUserAvatarURL());
        notificationResponse.setQuestion(notification.getQuestion());
        List<String> asksFor = new ArrayList<>();
        asksFor.add(notification.getEmail());
        asksFor.add(notification.getPhone());
        notificationResponse.setAsksFor(asksFor);
        notificationResponse.setIsAccepted(isAccepted ? "true" : "false");
        // Without an answer listener the response is built and then discarded.
        if (onClickAnswerListener != null) {
            onClickAnswerListener.onAnswerClicked(notificationResponse, holder, position);
        }
    }

    /**
     * An empty or null avatar URL is replaced by the anonymous avatar URL from Utils, and the
     * image is made non-clickable. A real URL makes it clickable again, which matters for recycled
     * holders.
     */
    private void showPhoto(String avatarURL, ImageView imgAvatar) {
        if (TextUtils.isEmpty(avatarURL)) {
            avatarURL = Utils.getAnonymusUrl();
            imgAvatar.setClickable(false);
        } else {
            imgAvatar.setClickable(true);
        }
        ImageLoader.getInstance().displayImage(avatarURL, imgAvatar);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnClickAnswerListener(OnClickAnswerListener listener) {
        this.onClickAnswerListener = listener;
    }

    public void setOnNotificationClickListener(OnNotificationClickListener listener) {
        this.onNotificationClickListener = listener;
    }

    /**
     * Returns the entry at a position straight from the list; out-of-range positions throw as
     * List.get does.
     */
    public NotificationTable getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Looks up a row's views once at creation so they can be reused across binds.
     */
    public class NotificationHolder extends RecyclerView.ViewHolder {
        public ImageView userPicture;
        public TextView userName;
        public TextView userInfoText;
        public ImageView confirmButton;
        public ImageView cancelButton;
        public RelativeLayout askLayout;
        public ImageView doneIcon;

        public NotificationHolder(View itemView) {
            super(itemView);
            userPicture = (ImageView) itemView.findViewById(R.id.user_picture);
            userName = (TextView) itemView.findViewById(R.id.text_user_name);
            userInfoText = (TextView) itemView.findViewById(R.id.text_user_info);
            doneIcon = (ImageView) itemView.findViewById(R.id.done);
            askLayout = (RelativeLayout) itemView.findViewById(R.id.ask_layout);
            cancelButton = (ImageView) itemView.findViewById(R.id.cancel_button);
            confirmButton = (ImageView) itemView.findViewById(R.id.confirm_button);
        }
    }

    /**
     * Receives the built response together with the holder and position, so the receiver can act
     * on that specific row.
     */
    public interface OnClickAnswerListener {
        void onAnswerClicked(NotificationResponse notificationResponse, final NotificationHolder holder, int position);
    }

    public interface OnNotificationClickListener {
        void onNotificationClicked(String userId);
    }
}
