/*
 * Shows friends in an expandable list grouped by the highest status of their friend requests:
 * saved, confirmed and pending each form a group, keyed 0 to 2. The constructor sorts the profiles
 * once into a multimap, and group and child lookups read it by key, so a group position is also
 * its key. Group headers are built fresh on each call and expand their group as they are drawn.
 * Child rows reuse tagged holders, load the cover or profile photo with Picasso and pass avatar
 * taps to an optional listener.
 */
package com.peldetra.friendthem.adapter;

import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.ArrayListMultimap;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.database.entity.ProfilePicturesTable;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.rest.entities.FriendRequest;
import com.peldetra.friendthem.util.GraphicsUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public final class HistoryAdapter extends BaseExpandableListAdapter {

    public static interface OnUserAvatarClickListener {

        public void onUserAvatarClicked(final ProfileTable aProfile);
    }

    /**
     * Keyed by the constants below; Guava's ArrayListMultimap returns an empty list for a key with
     * no entries, so an empty group reports zero children instead of failing.
     */
    final ArrayListMultimap<Integer, ProfileTable> items;
    /**
     * Keys double as group positions, so their values fix the on-screen order: saved, approved,
     * pending.
     */
    private final int                              KEY_SAVE_LATER = 0;
    private final int                              KEY_APPROVED   = 1;
    private final int                              KEY_PENDING    = 2;
    private final int                              KEY_DELETE     = 3;
    private OnUserAvatarClickListener              onUserAvatarClickListener;

    public HistoryAdapter(final List<ProfileTable> friends) {
        items = ArrayListMultimap.create();
        // Group friends by their highest request status
        if (friends != null) {
            for (ProfileTable friend : friends) {
                final String status = friend.getHighestStatus().name();
                if (status.equalsIgnoreCase(FriendRequest.Status.CONFIRMED.name())) {
                    items.put(KEY_APPROVED ,
                              friend);
                }
                else if (status.equalsIgnoreCase(FriendRequest.Status.PENDING.name())) {
                    items.put(KEY_PENDING ,
                              friend);
                }
                else if (status.equalsIgnoreCase(FriendRequest.Status.SAVE_LATER.name()) ||
                         status.equalsIgnoreCase(FriendRequest.Status.SAVED.name())) {
                    items.put(KEY_SAVE_LATER ,
                              friend);
                }
                else if (status.equalsIgnoreCase(FriendRequest.Status.DELETE.name())) {
                    items.put(KEY_DELETE ,
                              friend);
                }
            }
        }
    }

    @Override
    public int getGroupCount() {
        // Only positions 0 to 2 exist, so profiles stored under KEY_DELETE are kept in the map but
        // no group shows them.
        return 3; // SaveLater, Approved, Pending
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        return items.get(groupPosition).size();
    }

    @Override
    public List<ProfileTable> getGroup(final int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public ProfileTable getChild(final int groupPosition ,
                                 final int childPosition) {
        return items.get(groupPosition)
        .get(childPosition);
    }

    @Override
    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(final int groupPosition ,
                           final int childPosition) {
        // Child ids restart at 0 in every group, so they are unique only together with the group
        // id.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition ,
                             final boolean isExpanded ,
                             final View convertView ,
                             final ViewGroup parent) {
        ((ExpandableListView) parent).expandGroup(groupPosition);
        // convertView is not used: a new layout and header are built each time, and the group is
        // expanded whenever its header is drawn.
        final LinearLayout layout = new LinearLayout(parent.getContext());
        final TextView header = new TextView(parent.getContext());
        header.setTextAppearance(parent.getContext() ,
                                 R.style.TextAppearance_Card_Body_Gray);
        header.setBackgroundResource(R.drawable.background_history_header);
        // 6dp converted to pixels for the current screen density.
        int padding = GraphicsUtils.convertDpToPx(6f);
        header.setPadding(padding ,
                          padding ,
                          padding ,
                          padding);
        switch (groupPosition) {
            case KEY_SAVE_LATER :
                final int childrenCount = getChildrenCount(KEY_SAVE_LATER);
                // The count is made bold through Html.fromHtml, and an s is added to the label
                // unless the count is exactly 1, so 0 and 2 get the s while 1 does not.
                header.setText(Html.fromHtml("<b>" + childrenCount + "</b> " + parent.getContext()
                                             .getString(R.string.saved) + (childrenCount == 1 ? "" : "s")));
                break;
            case KEY_APPROVED :
                final int approvedCount = getChildrenCount(KEY_APPROVED);
                header.setText(Html.fromHtml("<b>" + approvedCount + "</b> " + parent.getContext()
                                             .getString(R.string.friends) + (approvedCount == 1 ? "" : "s")));
                break;
            case KEY_PENDING :
                final int pendingCount = getChildrenCount(KEY_PENDING);
                header.setText(Html.fromHtml("<b>" + pendingCount + "</b> " + parent.getContext()
                                             .getString(R.string.invites) + (pendingCount == 1 ? "" : "s")));
                break;
            case KEY_DELETE :
                // We skip that status
                break;
        }
        layout.addView(header ,
                       new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,
                                                     LinearLayout.LayoutParams.WRAP_CONTENT));
        // getDimension returns pixels as a float, and the cast drops the fraction.
        int bottomPadding = (int) parent.getContext().getResources().getDimension(R.dimen.double_padding);
        layout.setPadding(0 ,
                          0 ,
                          0 ,
                          bottomPadding);
        return layout;
    }

    @Override
    public View getChildView(final int groupPosition ,
                             final int childPosition ,
                             final boolean isLastChild ,
                             final View convertView ,
                             final ViewGroup parent) {
        ViewHolder holder = null;
        ViewGroup layout = (ViewGroup) convertView;
        // Read before the holder is set up so the avatar listener below can capture it.
        final ProfileTable currentItem = items.get(groupPosition)
        .get(childPosition);
        if (layout == null) {
            holder = new ViewHolder();
            layout = (ViewGroup) LayoutInflater.from(parent.getContext())
            .inflate(2130903129 ,
                     parent ,
                     false);
            layout.setTag(holder);
            holder.contentTextView = (TextView) layout.findViewById(R.id.nameView);
            holder.profileImageView = (ImageView) layout.findViewById(R.id.avatarIcon);
            holder.contentTextView.setTypeface(BaseApplication.fontBold);
            holder.divider = layout.findViewById(R.id.divider);
        }
        else {
            holder = (ViewHolder) layout.getTag();
        }
        // Rebound on every call so a recycled row reports its current profile
        holder.profileImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (onUserAvatarClickListener != null) {
                    onUserAvatarClickListener.onUserAvatarClicked(currentItem);
                }
            }
        });
        String photoURL = null;
        // The first picture flagged as cover wins; otherwise, or with no pictures, the profile
        // picture URL is used.
        if (currentItem.getPicturesUrls().size() > 0) {
            for (final ProfilePicturesTable picture : currentItem.getPicturesUrls()) {
                if (picture.isCover()) {
                    photoURL = picture.getUrl();
                    break;
                }
            }
            if (photoURL == null) {
                photoURL = currentItem.getProfilePictureUrl();
            }
        }
        else {
            photoURL = currentItem.getProfilePictureUrl();
        }
        if (photoURL == null) {
            // With no URL at all, the numeric drawable is addressed as an android.resource URI
            // under this app's package so the same load call can handle it.
            photoURL = Uri.parse("android.resource://" + BaseApplication.instance.getPackageName() + "/2130837585")
            .toString();
        }
        if (photoURL != null) {
            // If building or starting the request throws, the numeric drawable is loaded by id
            // instead; fit() scales either image to the ImageView's measured size and waits until
            // the view is laid out.
            try {
                Picasso.with(BaseApplication.instance)
                .load(photoURL)
                .fit()
                .into(holder.profileImageView);
            }
            catch (final Exception anException) {
                Picasso.with(BaseApplication.instance)
                .load(2130837585)
                .fit()
                .into(holder.profileImageView);
            }
        }
        holder.contentTextView.setText(currentItem.getFullName());
        // The last child of each group hides its divider, and other rows set it visible again
        // because a recycled row may come from a last position.
        final int lastChildIndex = getChildrenCount(groupPosition) - 1;
        if (lastChildIndex == childPosition) {
            holder.divider.setVisibility(View.GONE);
        }
        else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        return layout;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition ,
                                     final int childPosition) {
        return true;
    }

    public void setOnUserAvatarClickListener(final OnUserAvatarClickListener onUserAvatarClickListener) {
        this.onUserAvatarClickListener = onUserAvatarClickListener;
    }

    /**
     * Cached views of a child row, kept on its tag.
     */
    protected static final class ViewHolder {

        protected TextView  contentTextView;
        protected ImageView profileImageView;
        protected View      divider;
    }
}
