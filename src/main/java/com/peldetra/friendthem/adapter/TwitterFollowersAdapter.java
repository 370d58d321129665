/*
 * Shows MutualFriend entries as rows with a full name and a profile photo, taken from the list
 * passed in at construction. friend_list_item is inflated only when no recycled view is passed,
 * and the holder in the view's tag keeps the name and photo views for reuse.
 */
package com.peldetra.friendthem.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.database.entity.MutualFriend;
import com.squareup.picasso.Picasso;

import java.util.List;

public final class TwitterFollowersAdapter extends BaseAdapter{
	private final LayoutInflater inflater;
	
	private final List<MutualFriend> items;

	
	public TwitterFollowersAdapter(List<MutualFriend> items) {
		this.items = items;
		// The inflater is built from the application instance, not from an activity.
		this.inflater = LayoutInflater.from(BaseApplication.instance);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MutualFriend getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, not stable item ids.
		return position;
	}

	@Override
	public View getView(int position, View itemView, ViewGroup viewGroup) {
		ViewHolder holder = null;

		ViewGroup itemRootView = null;
		if (null == itemView) {
			holder = new ViewHolder();
			itemRootView = (ViewGroup) this.inflater.inflate(
					R.layout.friend_list_item, viewGroup, false);
			holder.textName = (TextView) itemRootView.findViewById(R.id.txtName);
			holder.imgProfile = (ImageView) itemRootView.findViewById(R.id.imgProfile);
			holder.textName.setTypeface(BaseApplication.fontRegular);
			// Font and text style are set once at inflation, and recycled rows keep them because
			// rebinding never changes them.
			holder.textName.setTextAppearance(viewGroup.getContext(), R.style.blue_text_style);
			itemRootView.setTag(holder);
		} else {
			itemRootView = (ViewGroup) itemView;
			holder = (ViewHolder) itemRootView.getTag();
		}
		
		MutualFriend currentItem = this.items.get(position);

		holder.textName.setText(currentItem.getFullName());
		// Picasso cancels any earlier request for the same view, so a recycled row shows this
		// friend's photo rather than one that finishes loading later.
		Picasso.with(BaseApplication.instance).load(currentItem.getPhotoURL()).into(holder.imgProfile);
		
		return itemRootView;
	}
	
	private static final class ViewHolder {
		public ImageView imgProfile;
		public TextView textName;
	} 
}
