/*
 * Shows a friend's details for one network by swapping a child fragment into container_followers
 * whenever the network changes. loadFragmentContent forwards to onSocialNetworkChange unless the
 * data is marked fully loaded. That method first lets the base class update the shared current
 * network and cache, then picks the child fragment by type.
 */
package com.peldetra.friendthem.fragment.pager;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.database.entity.FriendInfo;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.fragment.FollowersFragment;
import com.peldetra.friendthem.fragment.LinkedinDetailsFragment;

public class SocialDetailsFragment extends BasePagerFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View contentView = inflater.inflate(2130903122, container, false);

        return contentView;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void loadFragmentContent(SocialType type, ProfileTable friend, ProfileTable myProfile,
                                    FriendInfo friendInfo) {
        // Skips the reload when isDataCompletelyLoaded is already true.
        if (!isDataCompletelyLoaded)
            onSocialNetworkChange(type, friend, myProfile, friendInfo);
    }

    @Override
    public void onSocialNetworkChange(SocialType socialType, ProfileTable friend, ProfileTable myProfile,
                               FriendInfo friendInfo) {
        // Returns early when the fragment is detached or its activity is missing or finishing,
        // before any shared state or child transaction is touched.
        if (isDetached() || getActivity() == null || getActivity().isFinishing())
            return;

        super.onSocialNetworkChange(socialType, friend, myProfile, friendInfo);
        // Facebook, Twitter, Instagram and Tumblr use FollowersFragment with a per-type int (0, 1,
        // 2 or 4). LinkedIn uses its own detail fragment keyed by the friend's LinkedIn ID.
        // PINTEREST has no case and leaves the container unchanged.
        switch (socialType) {
            case FACEBOOK:
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container_followers, FollowersFragment.newInstance(friend, 0));
                fragmentTransaction.commit();
                break;

            case TWITTER:
                fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container_followers, FollowersFragment.newInstance(friend, 1));
                fragmentTransaction.commit();
                break;

            case INSTAGRAM:
                fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container_followers, FollowersFragment.newInstance(friend, 2));
                fragmentTransaction.commit();
                break;

            case LINKEDIN:
                fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container_followers,
                        LinkedinDetailsFragment.newInstance(friend.getLinkedInID()));
                fragmentTransaction.commit();
                break;

            case TUMBLR:
                fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container_followers, FollowersFragment.newInstance(friend, 4));
                fragmentTransaction.commit();
                break;
        }

    }
}
