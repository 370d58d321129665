/*
 * Hosts a nested mutual-friends list for one person. newInstance stores the person and the social
 * network as arguments, onCreate reads them back, and onViewCreated places a MutualFriendsFragment
 * for that network in its container through the child fragment manager. Networks other than
 * Facebook, Twitter and Tumblr leave the container empty.
 */
package com.peldetra.friendthem.fragment.friend.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment.SocialType;

/**
 * Social friends fragment. Hosts a MutualFriendsFragment for the given person and social network.
 */

public class SocialFriendsFragment extends Fragment {
    /**
     * Both fields are filled in onCreate from the arguments and read in onViewCreated.
     */
    public ProfileTable friend;
    public BasePagerFragment.SocialType socialType;

    /**
     * Newinstance factory method.
     *
     * @param contact    person, whose social friends will be displayed
     * @param savedSocial social network to show friends from
     * @return new SocialFriendsFragment
     */
    public static SocialFriendsFragment newInstance(ProfileTable contact, SocialType savedSocial) {
        SocialFriendsFragment fragment = new SocialFriendsFragment();

        // These keys must match those read in onCreate: the person under the ProfileTable class
        // name, and the network under social_network.
        Bundle args = new Bundle();
        args.putSerializable(ProfileTable.class.getName(), contact);
        args.putSerializable("social_network", savedSocial);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null unless the fragment came from newInstance, and then this line
        // throws NullPointerException.
        friend = (ProfileTable) getArguments().getSerializable(ProfileTable.class.getName());
        socialType = (SocialType) getArguments().getSerializable("social_network");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentTransaction transaction;
        // Each supported network replaces the social_friends_fragment container with a
        // MutualFriendsFragment for the same person and network. The child fragment manager is
        // used so the nested fragment belongs to this fragment. Any other type reaches default and
        // adds nothing, and a null socialType throws NullPointerException at the switch.
        switch (socialType) {
            case FACEBOOK:
                transaction = getChildFragmentManager().beginTransaction();

                transaction.replace(
                        R.id.social_friends_fragment,
                        MutualFriendsFragment.newInstance(friend, SocialType.FACEBOOK));
                // commit schedules the transaction to run later on the main thread instead of
                // running it at once.
                transaction.commit();
                break;
            case TWITTER:
                transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(
                        R.id.social_friends_fragment,
                        MutualFriendsFragment.newInstance(friend, SocialType.TWITTER));
                transaction.commit();
                break;
            case TUMBLR:
                transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(
                        R.id.social_friends_fragment,
                        MutualFriendsFragment.newInstance(friend, SocialType.TUMBLR));
                transaction.commit();
                break;
            default:
                break;
        }

    }
}
