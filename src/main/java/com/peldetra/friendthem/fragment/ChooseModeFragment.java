/*
 * Shows a mode-choice screen whose three targets open a help video, the nearby screen, or an
 * invites screen that needs a Facebook connection. The invites path is a strict chain of
 * asynchronous callbacks. It reads the stored Facebook-sourced profiles and the stored friend
 * records, then clears the friend table. It then fetches friends from Facebook, stores them and
 * deletes the old Facebook profiles, posts the friend ids to the check_invites endpoint, saves the
 * returned profiles, and opens InvitesFragment with them. Each step starts only from the previous
 * step's completion callback, and one progress indicator spans the whole chain.
 */
package com.peldetra.friendthem.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.activity.VideoActivity;
import com.peldetra.friendthem.adapter.InvitesAdapter;
import com.peldetra.friendthem.database.DatabaseHelper;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.interfaces.CompleteCallback;
import com.peldetra.friendthem.interfaces.GenericListCallback;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.SocialConnectivityManager;
import com.peldetra.friendthem.model.FriendsInvitesResponse;
import com.peldetra.friendthem.network.Ut8StringEntity;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.FacebookFriend;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.rest.entities.CheckInvitesRequest;
import com.peldetra.friendthem.rest.entities.InviteProfile;
import com.peldetra.friendthem.rest.entities.Uid;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Mode selection screen; relies on the base class for baseActivity, callDrawerBehavior and the
 * bar-event hook.
 */
public final class ChooseModeFragment extends BaseActionBarFragment
{  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_choose_mode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Picasso loads the text drawable into the image view instead of setting the resource
        // directly on it.
        Picasso.with(getActivity()).load(R.drawable.choose_mode_text).into((ImageView) view.findViewById(R.id.choose_mode_iv));

        view.findViewById(R.id.see_how_it_works_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                seeHowItWorks();
            }
        });

        view.findViewById(R.id.nearby_r_icon).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String nearbyName = NearbyFragment.class.getName();
                // Replaces whatever is in profile_container and pushes the transaction under the
                // class name, so Back returns to this screen.
                getFragmentManager().beginTransaction().replace(R.id.profile_container, Fragment.instantiate(BaseApplication.instance, nearbyName, null)).addToBackStack(nearbyName).commit();
            }
        });
        view.findViewById(R.id.invites_r_icon).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without a Facebook connection only an explanatory dialog is shown and nothing is
                // loaded or shown as progress.
                if (!SocialConnectivityManager.isConnectedToFacebook())
                {
                    AlertDialogBuilder.showDialogWithButton(getActivity(), getString(R.string.not_connected_to_facebook_to_retrieve), getResources().getString(R.string.not_connected_to_facebook_retrieve_connect_text), getResources().getString(R.string.not_connected_to_facebook_retrieve_connect_button_text), null);
                    return;
                }
                loadInvitePage();
            }
        });
    }

    private void loadInvitePage()
    {
        // The indicator opened here is closed only by navigateToInvitesPage or by the error paths
        // of the server step.
        ProgressTimer.showInfinityProgressTimer(getActivity());
        // Both lists are final so the nested callbacks can fill them; they outlive this method
        // through those callbacks.
        final List<ProfileTable> facebookProfiles = new ArrayList<>();
        final List<FacebookFriend> friendList = new ArrayList<>();
        final DatabaseHelper helper = DatabaseManager.getInstance().getHelper();
        helper.getProfileDAO().getFacebookProfiles(new GenericListCallback<ProfileTable>()
        {
            @Override
            public void onComplete(List<ProfileTable> list)
            {
                facebookProfiles.addAll(list);
                helper.getFacebookProfilesDAO().getAllRecords(new GenericListCallback<FacebookFriend>()
                {
                    @Override
                    public void onComplete(List<FacebookFriend> list)
                    {
                        // friendList captures the previously stored friend records before the
                        // table is dropped below, so the later server filtering works on this old
                        // list.
                        friendList.addAll(list);
                        // The time is the first stored Facebook profile's creation time plus 72
                        // hours, or now plus 72 hours when none is stored; a profile created at
                        // 09:00 gives 09:00 three days later.
                        Calendar expiredTime = Calendar.getInstance();
                        if (facebookProfiles.size() > 0)
                        {
                            expiredTime.setTimeInMillis(facebookProfiles.get(0).getDateCreation());
                        }
                        expiredTime.add(Calendar.HOUR, 72);

                        // The friend table is emptied before refetching so the new Facebook list
                        // replaces the old records instead of adding to them.
                        DatabaseManager.getInstance().dropDatabaseTable(FacebookFriend.class, new CompleteCallback()
                        {
                            @Override
                            public void onCompleted()
                            {
                                updateFacebookAndProcess(friendList);
                            }
                        });
                    }
                });
            }
        });
    }

    private void updateFacebookAndProcess(final List<FacebookFriend> friendList)
    {
        //grab facebook list
        FaceBookHelper.getUserFriends(new FaceBookHelper.FriendFaceBookCallBack()
        {
            @Override
            public void friendsFromFaceBook(List<FaceBookHelper.FaceBookFriend> friends)
            {
                // Each Facebook friend becomes both a Uid in the server request and a
                // FacebookFriend record for the local table.
                final List<FacebookFriend> adapterFriends = new ArrayList<>();
                final CheckInvitesRequest inviteRequest = new CheckInvitesRequest();
                for (FaceBookHelper.FaceBookFriend friend : friends)
                {
                    Uid ouid = new Uid(friend.id);
                    inviteRequest.uids.add(ouid);
                    FacebookFriend facebookFriend = new FacebookFriend();
                    facebookFriend.facebook_id = friend.id;
                    facebookFriend.name = friend.name;
                    adapterFriends.add(facebookFriend);
                }

                // Only a non-empty friend list is stored and triggers deletion of the old Facebook
                // profiles; with no friends the existing profiles stay and the request is sent
                // with an empty uid list.
                if (adapterFriends.size() > 0)
                {
                    final DatabaseHelper helper = DatabaseManager.getInstance().getHelper();
                    helper.getFacebookProfilesDAO().createListInDatabase(adapterFriends, new CompleteCallback()
                    {
                        @Override
                        public void onCompleted()
                        {
                            // Old Facebook profiles are deleted only after the new friends are
                            // saved, and the server load starts only after the delete completes,
                            // so the profiles it saves are not deleted by this step.
                            helper.getProfileDAO().deleteFacebookProfiles(new CompleteCallback()
                            {
                                @Override
                                public void onCompleted()
                                {
                                    startLoadProfilesFromServer(inviteRequest, friendList);
                                }
                            });
                        }
                    });
                }
                else
                {
                    startLoadProfilesFromServer(inviteRequest, friendList);
                }
            }
        });
    }

    /**
     * Any exception thrown while building or sending the request closes the progress indicator and
     * is logged; no dialog is shown in this case.
     */
    private void startLoadProfilesFromServer(CheckInvitesRequest inviteRequest, List<FacebookFriend> friendList)
    {
        try
        {
            loadCheckProfilesFromServer(inviteRequest, friendList);
        }
        catch (Exception e)
        {
            ProgressTimer.closeProgressTimer();
            PrintLog.printIgnoreBuildType(ChooseModeFragment.class.getSimpleName(), e.getMessage());
        }
    }

    private void loadCheckProfilesFromServer(CheckInvitesRequest inviteRequest, final List<FacebookFriend> friendList) throws Exception
    {
        // Jackson serializes the request to JSON, wrapped in a UTF-8 string entity with an
        // explicit JSON content type.
        Ut8StringEntity jsonParam = new Ut8StringEntity(new ObjectMapper().writeValueAsString(inviteRequest));
        jsonParam.setContentType(new BasicHeader("Content-Type", "application/json"));

        String url = AuthUtils.getAuthorizedUrl("https://dev.app.example/1/check_invites");

        AsyncHttp.getDefaultClient(false).post(null, url, jsonParam, "application/json", new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                PrintLog.v(ChooseModeFragment.class.getSimpleName(), responseBody);
                try
                {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Unknown fields in the server reply are ignored so added response properties
                    // do not make parsing fail.
                    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    // new String(responseBody) decodes with the platform default charset.
                    FriendsInvitesResponse frep = objectMapper.readValue(new String(responseBody), FriendsInvitesResponse.class);

                    // drop friends who already have a facebook authentication on the server
                    Iterator<FacebookFriend> iter = friendList.listIterator();
                    // For each stored friend the response profiles are scanned until an
                    // authentication with provider facebook and a matching uid is found; that
                    // friend is removed once and the scan moves to the next friend. Example:
                    // stored friends A and B with one returned profile holding a facebook
                    // authentication for B leaves only A.
                    while (iter.hasNext())
                    {
                        FacebookFriend facebookFriend = iter.next();
                        boolean isFriendDeleted = false;
                        for (InviteProfile inviteProfile : frep.response)
                        {
                            if (!isFriendDeleted)
                            {
                                for (AuthenticationTable authentication : inviteProfile.authentications)
                                {
                                    if (authentication.uid != null && authentication.uid.equals(facebookFriend.facebook_id) && authentication.provider.equals("facebook"))
                                    {
                                        iter.remove();
                                        isFriendDeleted = true;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                //friend already removed, stop checking the remaining profiles
                                break;
                            }
                        }
                    }
                    // Every returned profile becomes a ProfileTable flagged as coming from
                    // Facebook and stamped with the current time, the kind of creation time
                    // loadInvitePage reads back on the next visit.
                    final List<ProfileTable> frepTables = new ArrayList<>();
                    for (InviteProfile inviteProfile : frep.response)
                    {
                        ProfileTable profileTable = new ProfileTable();
                        profileTable.inputDataFromInvites(inviteProfile);
                        profileTable.setIsFromFacebook(true);
                        profileTable.setDateCreation(System.currentTimeMillis());
                        frepTables.add(profileTable);
                    }
                    // An empty reply skips the database write but still navigates, so the invites
                    // screen opens with an empty adapter.
                    if (frepTables.size() > 0)
                    {
                        DatabaseManager.getInstance().getHelper().getProfileDAO().createListProfiles(frepTables, new CompleteCallback()
                        {
                            @Override
                            public void onCompleted()
                            {
                                navigateToInvitesPage(frepTables);
                            }
                        });
                    }
                    else
                    {
                        navigateToInvitesPage(frepTables);
                    }
                }
                catch (Exception e)
                {
                    ProgressTimer.closeProgressTimer();
                    PrintLog.printIgnoreBuildType(ChooseModeFragment.class.getSimpleName(), e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // After detachment getActivity() would be null, so the failure dialog is skipped;
                // runOnUiThread ensures the dialog and indicator are touched on the UI thread.
                if (isAdded())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ProgressTimer.closeProgressTimer();
                            AlertDialogBuilder.showNotCompletedRequestDialog(getActivity(), null);
                        }
                    });
                }
            }
        });
    }

    private void navigateToInvitesPage(final List<ProfileTable> adapterProfiles)
    {
        // The indicator is closed before the isAdded check so it is dismissed even when the
        // fragment is gone and navigation is skipped.
        ProgressTimer.closeProgressTimer();
        if (!isAdded())
        {
            return;
        }
        String invitesName = InvitesFragment.class.getName();
        // The fragment is created without arguments and its adapter is supplied directly on the
        // instance before the transaction.
        InvitesFragment ivFragment = (InvitesFragment) Fragment.instantiate(BaseApplication.instance, invitesName);
        ivFragment.setInvitesAdapter(new InvitesAdapter(adapterProfiles, getActivity()));
        // The transaction goes through the activity's fragment manager and tags the fragment with
        // its class name, both for lookup and for the back stack.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.profile_container, ivFragment, invitesName).addToBackStack(invitesName).commit();
    }

    private void seeHowItWorks()
    {
        // The help video plays in its own activity, leaving this fragment in place underneath.
        startActivity(new Intent(getActivity(), VideoActivity.class));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, including a return from the back stack, so the bar shows this
        // screen's menu icon and no right-side items.
        baseActivity.setLeftIconResourse(R.drawable.mode_selector_menu);
        baseActivity.hideRightMenuItems();
    }

    @Override
    public void onBarEvent(BarEvent barEvent)
    {
        // Bar events are all passed to the shared drawer handling of the base class.
        callDrawerBehavior(barEvent);
    }
}
