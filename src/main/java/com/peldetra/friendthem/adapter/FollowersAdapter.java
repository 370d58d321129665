/*
 * Shows MutualFriend entries as rows, each with a name and a profile photo. Both constructors set
 * items and an inflater built from the application instance. The Collection form copies its
 * argument into a new ArrayList, while the List form keeps the caller's list, so changes made to
 * that list show after notifyDataSetChanged. getView inflates item_followers only for a new row,
 * caches its two child views in a ViewHolder tag, and rebinds the name and photo on every call.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FollowersAdapter extends BaseAdapter {

    private final List<MutualFriend> items;
    private final LayoutInflater inflater;

	/**
	 * Takes a snapshot, so later changes to the source collection do not reach the adapter.
	 */
	public FollowersAdapter(final Collection<MutualFriend> items) {
		this.items = new ArrayList<>(items);
		inflater = LayoutInflater.from(BaseApplication.instance);
	}

	public FollowersAdapter(final List<MutualFriend> items) {
        this.items = items;
		inflater = LayoutInflater.from(BaseApplication.instance);
	}

	@Override
	public int getCount() {
		return items.size();
	}

    @Override
	public MutualFriend getItem(final int position) {
		return items.get(position);
	}

    @Override
	public long getItemId(final int position) {
		// The position serves as the id, so ids change whenever the list is reordered.
		return position;
	}

    @Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_followers, parent, false);
            holder.textName = (TextView) convertView
                    .findViewById(R.id.fragment_profile_text_view_name);
            holder.imgProfile = (ImageView) convertView
                    .findViewById(R.id.fragment_profile_image_view_profile);
            // Typeface and text appearance are set only at inflation, and recycled rows keep them.
            holder.textName.setTypeface(BaseApplication.fontRegular);
            holder.textName.setTextAppearance(parent.getContext(),
                    R.style.TextViewItemMy);

            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        final MutualFriend currentItem = items.get(position);
        holder.textName.setText(currentItem.getFullName());

        // fit() scales the image to the ImageView's measured size and waits for layout; the
        // placeholder shows meanwhile, including while a recycled row waits for its new photo.
        Picasso.with(BaseApplication.instance).load(currentItem.getPhotoURL()).fit()
                .placeholder(R.mipmap.ic_account_college_default).into(holder.imgProfile);

		return convertView;
	}

	private static final class ViewHolder {
        public TextView textName;
        public ImageView imgProfile;
	}
}
