/*
 * Lists hiding spots, one row each, showing the spot's name and a delete control that passes the
 * spot's _id to the owning HidingSpotsFragment's remove method. Rows are recycled through a
 * ViewHolder kept on the view's tag, and a null list becomes an empty one.
 */
package com.peldetra.friendthem.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.fragment.HidingSpotsFragment;
import com.peldetra.friendthem.rest.entities.HidingSpot;

import java.util.ArrayList;
import java.util.List;

public final class HidingSpotsAdapter extends BaseAdapter {

    /**
     * getItems hands out this same list, so callers can change what the adapter reads.
     */
    final List<HidingSpot> hidingSpots;
    final HidingSpotsFragment pFragment;

    protected static final class ViewHolder {
        TextView name;
        TextView button;
    }

    public HidingSpotsAdapter(final HidingSpotsFragment fragment, final List<HidingSpot> list) {
        hidingSpots = list == null ? new ArrayList<HidingSpot>() : list;
        pFragment = fragment;
    }

    @Override
    public int getCount() {
        return hidingSpots.size();
    }

    @Override
    public HidingSpot getItem(int position) {
        return hidingSpots.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(BaseApplication.instance).inflate(R.layout.list_item_hiding_spot, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.hiding_spot_name);
            // Bold style is applied over the regular font once, at inflation, and carries over
            // when the row is recycled.
            holder.name.setTypeface(BaseApplication.fontRegular, Typeface.BOLD);
            holder.name.setText(hidingSpots.get(position).name);
            holder.button = (TextView) convertView.findViewById(R.id.delete_spot);
            holder.button.setTypeface(BaseApplication.fontRegular, Typeface.BOLD);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rebound on every call so a recycled row removes its current spot
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is checked when the tap happens, since the list may have shrunk
                // after this row was bound.
                if (position >= 0 && position < hidingSpots.size()) {
                    pFragment.remove(hidingSpots.get(position)._id);
                }
            }
        });
        holder.name.setText(hidingSpots.get(position).name);
        return convertView;
    }

    public List<HidingSpot> getItems() {
        return hidingSpots;
    }

}
