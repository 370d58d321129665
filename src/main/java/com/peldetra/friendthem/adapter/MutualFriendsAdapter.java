/*
 * Recycler adapter showing each mutual friend's full name and photo. onCreateViewHolder inflates a
 * row, and the holder looks up its two views once; onBindViewHolder fills them from the item at
 * that position.
 */
package com.peldetra.friendthem.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.database.entity.MutualFriend;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MutualFriendsAdapter extends RecyclerView.Adapter<MutualFriendsAdapter.MutualFriendsHolder> {

    /**
     * The caller's list is kept as given, so clearAll empties that same list and getItemCount
     * reads it live.
     */
    private List<MutualFriend> mItems;

    public MutualFriendsAdapter(List<MutualFriend> items) {
        mItems = items;
    }

    @Override
    public MutualFriendsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the row's root gets no layout params from the RecyclerView.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(2130903150, null);
        return new MutualFriendsHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(MutualFriendsHolder holder, int position) {
        MutualFriend friend = mItems.get(position);
        holder.userName.setText(friend.getFullName());
        // Strings URLUtil accepts as URLs are loaded directly. Anything else non-null is parsed as
        // a Uri first. Both paths show the same placeholder and fit the image to the view.
        if (URLUtil.isValidUrl(friend.getPhotoURL())) {
            Picasso.with(BaseApplication.instance).load(friend.getPhotoURL()).fit().placeholder(2130837585).into(holder.userIcon);
        } else {
            // A null photo URL becomes a null Uri instead of being passed to Uri.parse.
            Uri uri = friend.getPhotoURL() == null ? null : Uri.parse(friend.getPhotoURL());
            Picasso.with(BaseApplication.instance).load(uri).fit().placeholder(2130837585).into(holder.userIcon);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Does not notify the RecyclerView; callers must call notifyDataSetChanged afterwards for the
     * rows to disappear.
     */
    public void clearAll() {
        mItems.clear();
    }

    public class MutualFriendsHolder extends RecyclerView.ViewHolder {
        public ImageView userIcon;
        public TextView userName;

        public MutualFriendsHolder(View itemView) {
            super(itemView);
            userIcon = (ImageView) itemView.findViewById(2131624344);
            userName = (TextView) itemView.findViewById(2131624345);
        }
    }
}
