/*
 * Array adapter showing tutorial post images, one per entry. The row's management layouts are set
 * by the social network type chosen at construction. getView sets the image from the entry's
 * drawable resource and toggles three layouts by type.
 */
package com.peldetra.friendthem.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.fragment.friend.pager.FeedFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;

import java.util.List;

public class PostsTutorialAdapter extends ArrayAdapter<PostsTutorialAdapter.PostTutorial> {
	protected LayoutInflater inflater;
	private BasePagerFragment.SocialType socialType;
	private List<PostTutorial> mItems;

    public PostsTutorialAdapter(FeedFragment fragment, BasePagerFragment.SocialType socialType, List<PostTutorial> entries) {
		super(fragment.getActivity(), 2130903162, entries);
		this.inflater = LayoutInflater.from(fragment.getActivity());
		this.socialType = socialType;
        mItems = entries;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, convertView is not reused, and the holder is never
        // stored as a tag.
        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(2130903162, parent, false);
        holder.infoLayout = (LinearLayout) view.findViewById(R.id.manage_info);
        holder.manageFacebookLayout = (LinearLayout) view.findViewById(R.id.manage_facebook);
        holder.manageLayout = (LinearLayout) view.findViewById(R.id.manage);
        holder.content = (ImageView) view.findViewById(R.id.post_content);
        holder.content.setImageResource(mItems.get(position).getPostImageResource());
        // Facebook and Tumblr share one setup: the info and Facebook management layouts are shown
        // and the generic management layout is removed. Twitter hides the info layout but keeps
        // its space, and shows the generic management layout. Any other type keeps the layout
        // file's visibility, and a null type throws NullPointerException in the switch.
        switch (socialType) {
            case FACEBOOK:
                holder.infoLayout.setVisibility(View.VISIBLE);
                holder.manageFacebookLayout.setVisibility(View.VISIBLE);
                holder.manageLayout.setVisibility(View.GONE);
                break;
            case TWITTER:
                holder.infoLayout.setVisibility(View.INVISIBLE);
                holder.manageFacebookLayout.setVisibility(View.GONE);
                holder.manageLayout.setVisibility(View.VISIBLE);
                break;
            case TUMBLR:
                holder.infoLayout.setVisibility(View.VISIBLE);
                holder.manageFacebookLayout.setVisibility(View.VISIBLE);
                holder.manageLayout.setVisibility(View.GONE);
                break;
        }
        return view;
	}

    private static class ViewHolder {
        public LinearLayout infoLayout;
        public LinearLayout manageFacebookLayout;
        public LinearLayout manageLayout;
        public ImageView content;
    }

    /**
     * Holds one drawable resource ID for a tutorial post image, read by getView for the entry at
     * each position.
     */
    public static class PostTutorial {

        private int postImageResource;

        public PostTutorial(int postImageResource) {
            this.postImageResource = postImageResource;
        }

        public int getPostImageResource() {
            return postImageResource;
        }

        public void setPostImageResource(int postImageResource) {
            this.postImageResource = postImageResource;
        }
    }
}
