/*
 * Supplies the three tabs of a friend's profile pager: mutual friends, feed and friend details.
 * Each tab is built from the same friend, own profile and social type. The constructor stores
 * these values and then fills the fragments array through addFragments, so getItem only returns
 * prebuilt instances and never creates one. getCount is the array length, 3, and getFragments
 * hands out the same array.
 */
package com.peldetra.friendthem.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.peldetra.friendthem.database.entity.FriendInfo;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.fragment.friend.pager.BaseFriendFragment;
import com.peldetra.friendthem.fragment.friend.pager.FeedFragment;
import com.peldetra.friendthem.fragment.friend.pager.FriendFragment;
import com.peldetra.friendthem.fragment.friend.pager.MutualFriendsFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment.SocialType;

public class FriendTabsAdapter extends FragmentPagerAdapter {

    /**
     * Index order is the tab order: 0 mutual friends, 1 feed, 2 friend details.
     */
    BaseFriendFragment[] fragments = new BaseFriendFragment[3];
    public SocialType socialType;
    protected  ProfileTable friend;
    protected  ProfileTable myProfile;
    protected  FriendInfo friendInfo;
    protected  boolean isSavedFriend;

    public FriendTabsAdapter(FragmentManager fm, SocialType type, ProfileTable friend,
                             ProfileTable myProfile, FriendInfo friendInfo, boolean isSavedFriend) {
        super(fm);
        this.socialType = type;
        this.friend = friend;
        this.myProfile = myProfile;
        this.friendInfo = friendInfo;
        this.isSavedFriend = isSavedFriend;
        // Must come after the field assignments, because addFragment reads them.
        addFragments();
    }

    @Override
    public BaseFriendFragment getItem(int pos) {
        return fragments[pos];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    public void addFragment(int pos) {
        switch (pos) {
            case 0:
                MutualFriendsFragment mutualFriendsFragment = null;

                // Slot 0 gets a fragment only for FACEBOOK, TWITTER and TUMBLR, each passed
                // through unchanged to MutualFriendsFragment.newInstance.
                switch (socialType) {
                case FACEBOOK:
                    mutualFriendsFragment = MutualFriendsFragment.newInstance(
                            friend, SocialType.FACEBOOK);
                    break;
                case TWITTER:
                    mutualFriendsFragment = MutualFriendsFragment.newInstance(
                            friend, SocialType.TWITTER);
                    break;
                case TUMBLR:
                    mutualFriendsFragment = MutualFriendsFragment.newInstance(
                            friend, SocialType.TUMBLR);
                    break;

                }
                fragments[0] = mutualFriendsFragment;
            case 1:
            	
            	// Only the feed and details fragments receive myProfile; the details fragment also
            	// gets friendInfo and isSavedFriend.
            	final FeedFragment feedFragment = FeedFragment.newInstance(friend, myProfile, socialType);
                fragments[1] = feedFragment;
                
            case 2:
                final FriendFragment friendFragment = FriendFragment.newInstance(
                        friend, myProfile, socialType, friendInfo, isSavedFriend);
                fragments[2] = friendFragment;
        }

    }

    private void addFragments() {
        for (int i = 0; i < fragments.length; i++) {
            addFragment(i);
        }
    }

    /**
     * Returns the live array rather than a copy, so callers see the same instances the pager
     * shows.
     */
    public BaseFriendFragment[] getFragments() {
        return fragments;
    }
}
