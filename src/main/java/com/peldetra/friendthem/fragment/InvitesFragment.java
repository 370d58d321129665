/*
 * Shows the invites list from an adapter handed in through setInvitesAdapter, or an empty-state
 * message with an invite button. The choice depends on whether the adapter's first group has
 * children. onViewCreated and onStart make the same check, so the list and the action bar's right
 * menu match. Tapping a child in group 0 opens FriendDetailsFragment, and both the empty-state
 * button and the right bar button open the Facebook invite dialog.
 */
package com.peldetra.friendthem.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.adapter.InvitesAdapter;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.model.Friend;

public final class InvitesFragment extends BaseActionBarFragment {

    /**
     * May be null; null is handled the same as an adapter whose first group is empty.
     */
    private InvitesAdapter invitesAdapter;

    /**
     * Must be called before the view is created, because onViewCreated and onStart read it only
     * then.
     */
    public void setInvitesAdapter(InvitesAdapter invitesAdapter) {
        this.invitesAdapter = invitesAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invites,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only group 0's child count decides which view is shown; children in other groups do not
        // count.
        if (invitesAdapter != null && invitesAdapter.getChildrenCount(0) > 0) {
            View inviteFriendsMessage = view.findViewById(R.id.invite_friends_message_layout);
            inviteFriendsMessage.setVisibility(View.GONE);

            ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.fragment_invites_list);
            listView.setAdapter(invitesAdapter);
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                            int childPosition, long id) {
                    if (groupPosition == 0) { //with FriendThem
                        // Group 0 is read from the adapter's withFt list by child index.
                        ProfileTable thisFriend = invitesAdapter.withFt.get(childPosition);
                        // Sets CONFIRMED on the adapter's own object before it is passed on.
                        thisFriend.facebookStatus = Friend.Status.CONFIRMED;

                        Bundle args = new Bundle();
                        args.putSerializable("FriendthemContact", thisFriend);

                        getFragmentManager().beginTransaction()
                                .replace(R.id.main_activity_container, Fragment.instantiate(BaseApplication.instance,
                                        FriendDetailsFragment.class.getName(), args))
                                .addToBackStack(InvitesFragment.class.getName()).commit();
                    }

                    // Taps are consumed in every group, including groups that open nothing.
                    return true;
                }
            });
        } else {
            View inviteFriendsMessage = view.findViewById(R.id.invite_friends_message_layout);
            inviteFriendsMessage.setVisibility(View.VISIBLE);

            View inviteButton = view.findViewById(R.id.activity_invites_invite_button);
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Guards against a click arriving after the fragment has left its activity.
                    if (getActivity() != null) {
                        FaceBookHelper.showInviteDialog(getActivity());
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        baseActivity.setLeftIconResourse(R.drawable.back_button);

        // Same test as onViewCreated, so the invite menu shows only when the list does.
        if (invitesAdapter != null && invitesAdapter.getChildrenCount(0) > 0) {
            baseActivity.showInviteRightMenu();
        } else {
            baseActivity.hideRightMenuItems();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the invite icon when the fragment stops, so it does not stay on other screens.
        baseActivity.hideInviteIcon();
    }

    @Override
    public void onBarEvent(BarEvent barEvent) {
        switch (barEvent) {
            case LeftButtonClicked:
                callDrawer();
                break;

            case RightButtonClicked:
                if (getActivity() != null) {
                    FaceBookHelper.showInviteDialog(getActivity());
                }
                break;
        }
    }

}
