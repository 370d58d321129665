/*
 * Shows the user's saved contact history in an expandable list and rebuilds it from the server.
 * updateHistory shows a progress timer and runs AsyncCacheLoader. Its background step reads the
 * stored history profiles, or skips the database when clearing. Its main-thread step requests the
 * user's profile, deletes the stored history rows and turns each history item into a ProfileTable
 * on a worker thread. It then fetches each friend's handles and posts fillListView plus a database
 * save back to the main thread. isUpdating blocks a second rebuild from the right bar button until
 * the request's onFinish clears it.
 */
package com.peldetra.friendthem.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.activity.UserPhotoViewActivity;
import com.peldetra.friendthem.adapter.DrawerAdapter;
import com.peldetra.friendthem.adapter.HistoryAdapter;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.dao.ProfileDAO;
import com.peldetra.friendthem.database.entity.ProfilePicturesTable;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.interfaces.CompleteCallback;
import com.peldetra.friendthem.network.BaseServerHelper;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.entities.FriendResponse;
import com.peldetra.friendthem.rest.entities.HandleResponse;
import com.peldetra.friendthem.rest.entities.HandlesResponse;
import com.peldetra.friendthem.rest.entities.HistoryItem;
import com.peldetra.friendthem.rest.entities.ProfileResponse;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;

/**
 * Depends on baseActivity and callDrawer from BaseActionBarFragment to drive the action bar and
 * drawer.
 */
public final class HistoryFragment extends BaseActionBarFragment {
    /**
     * Set in onViewCreated; every later method assumes it is non-null, so none of them may run
     * before the view exists.
     */
    protected ExpandableListView listView;
    /**
     * Replaced with a new adapter on each fillListView call; child clicks read friends from
     * whichever adapter is current.
     */
    protected HistoryAdapter historyAdapter;
    /**
     * Set to true by refreshList and buildList, and back to false only in the HTTP handler's
     * onFinish.
     */
    protected boolean isUpdating;

    /**
     * Builds one gallery from the friend's stored pictures plus the avatar, then opens
     * UserPhotoViewActivity with it.
     */
    private void showFriendPhoto(ProfileTable friend) {
        Intent intent = new Intent(getActivity(), UserPhotoViewActivity.class);

        // A set, so an avatar that is also among the pictures appears once; HashSet order means
        // the gallery order is not the stored order.
        Set<String> galleryUrls = new HashSet<>();

        String avatar = friend.getProfilePictureUrl();
        if (friend.getPicturesUrls() != null) {
            for (ProfilePicturesTable picture : friend.getPicturesUrls()) {
                galleryUrls.add(picture.getUrl());
            }
        }

        // An empty or null avatar is left out rather than added as a blank page.
        if (!TextUtils.isEmpty(avatar)) {
            galleryUrls.add(avatar);
        }

        intent.putStringArrayListExtra("gallery_urls",
                new ArrayList<>(galleryUrls));

        startActivity(intent);
    }

    /**
     * Runs on the worker thread started in onSuccess. It sets handles on the same ProfileTable
     * objects that are later shown and saved.
     */
    private void addFriendsHandles(final List<ProfileTable> friends, final ProfileDAO profileDAO) {
        for (final ProfileTable friend : friends) {
            String userID = friend.getProfileID();

            BaseServerHelper.getSyncHandlesForUserById(HistoryFragment.this, userID,
                    new ActionCallBack<HandlesResponse>() {
                @Override
                public void onActionFinished(HandlesResponse object) {
                    // Only four network names are recognised; any other handle is ignored, and a
                    // later handle with the same name overwrites an earlier one.
                    for (HandleResponse handleResponse : object.handles) {
                        if (handleResponse.socialNetworkName.equals("skype_handle")) {
                            friend.setSkypeName(handleResponse.userName);
                        } else if (handleResponse.socialNetworkName.equals("snapchat_handle")) {
                            friend.setSnapchatName(handleResponse.userName);
                        } else if (handleResponse.socialNetworkName.equals("phone_handle")) {
                            friend.setPhoneHandle(handleResponse.userName);
                        } else if (handleResponse.socialNetworkName.equals("email_handle")) {
                            friend.setEmailHandle(handleResponse.userName);
                        }
                    }
                }
            });
        }

        // The caller is a background thread, so the list update and the save are posted to the
        // main looper, where views may be touched.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fillListView(friends);

                // Saves the friends after the adapter is built from them, passing no completion
                // callback.
                profileDAO.createListProfiles(friends, null);
            }
        });
    }

    /**
     * isClearData true skips reading the database, so the loader hands an empty list to
     * onPostExecute.
     */
    public void updateHistory(boolean isClearData) {
        baseActivity.hideRightMenuItems();
        baseActivity.setLeftIconResourse(R.drawable.back_button);

        ProgressTimer.showProgressTimer(getActivity());

        AsyncCacheLoader task = new AsyncCacheLoader(isClearData);
        task.execute();
    }

    /**
     * Merges rows that share a profile ID. For a repeated ID, the five social statuses of the
     * later row overwrite the first row's, and the first row's other fields are kept. Example: two
     * rows for ID "7", the first with facebookStatus A and the second with B, become one row with
     * B. The output order follows HashMap iteration, not the input order.
     */
    protected void fillListView(List<ProfileTable> profileTables) {
        HashMap<String, ProfileTable> friendMap = Maps.newHashMap();

        for (ProfileTable friend : profileTables) {
            if (friendMap.containsKey(friend.getProfileID())) {
                ProfileTable existingFriend = friendMap.get(friend.getProfileID());

                existingFriend.facebookStatus = friend.facebookStatus;
                existingFriend.twitterStatus = friend.twitterStatus;
                existingFriend.instagramStatus = friend.instagramStatus;
                existingFriend.linkedinStatus = friend.linkedinStatus;
                existingFriend.tumblrStatus = friend.tumblrStatus;
            } else {
                friendMap.put(friend.getProfileID(), friend);
            }
        }

        List<ProfileTable> resultFinish = new ArrayList<>();
        for (String id : friendMap.keySet()) {
            resultFinish.add(friendMap.get(id));
        }

        historyAdapter = new HistoryAdapter(resultFinish);

        historyAdapter.setOnUserAvatarClickListener(new HistoryAdapter.OnUserAvatarClickListener() {
            @Override
            public void onUserAvatarClicked(ProfileTable friend) {
                showFriendPhoto(friend);
            }

        });

        listView.setAdapter(historyAdapter);
        listView.setVisibility(View.VISIBLE);

        // Casts the host to MainActivity, so this fragment must live in that activity.
        MainActivity activity = ((MainActivity) getActivity());
        // When the drawer's History item led here, the flag is reset to -1 first, so the
        // setup-profile dialog shows once per drawer click.
        if (MainActivity.ITEM_CLICKED_POSITION == DrawerAdapter.DRAWER_HISTORY) {
            MainActivity.ITEM_CLICKED_POSITION = -1;
            activity.showSetupProfileDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ExpandableListView) view.findViewById(R.id.fragment_history_list);
        // When scrolling stops, all visible rows are redrawn.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    listView.invalidateViews();
                }
            }

            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
            }
        });

        // Starts the first load as soon as the list view exists.
        refreshList();

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                String tag = FriendDetailsFragment.class.getName();
                // Reads from the current adapter, so the tapped row is the merged row built by
                // fillListView.
                ProfileTable friend = historyAdapter.getChild(groupPosition, childPosition);
                Bundle args = new Bundle();
                args.putSerializable("FriendthemContact", friend);
                // Marks the contact as already saved for FriendDetailsFragment.
                args.putSerializable("IsSavedFriend", true);

                getFragmentManager().beginTransaction().replace(R.id.main_activity_container,
                        Fragment.instantiate(BaseApplication.instance, tag, args))
                        .addToBackStack(tag).commit();

                // Returning true consumes the click so the list does no default handling.
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        baseActivity.setRightIconResourse(R.drawable.action_bar_config);
    }

    /**
     * Closes any open timer before updateHistory opens a new one, and hides the list until
     * fillListView shows it again.
     */
    private void refreshList() {
        isUpdating = true;
        ProgressTimer.closeProgressTimer();
        listView.setVisibility(View.INVISIBLE);

        updateHistory(false);
    }

    /**
     * Used by the right bar button; it rebuilds without reading the stored history first.
     */
    private void buildList() {
        isUpdating = true;
        updateHistory(true);
    }

    @Override
    public void onBarEvent(BarEvent barEvent) {
        switch (barEvent) {
            case LeftButtonClicked:
                callDrawer();
                break;
            case RightButtonClicked:
                // Taps during an update are ignored, so a rebuild cannot overlap one already
                // running.
                if (!isUpdating) {
                    buildList();
                }
                break;
        }
    }

    /**
     * Takes no input and reports no progress; its result is only used in onPostExecute to set
     * expiredTime.
     */
    private class AsyncCacheLoader extends AsyncTask<Void, List<ProfileTable>, List<ProfileTable>> {
        boolean isClearData;

        public AsyncCacheLoader(boolean isClearData) {
            this.isClearData = isClearData;
        }

        @Override
        protected List<ProfileTable> doInBackground(Void... params) {
            // Reads the database off the main thread; a clearing load returns a fresh empty list.
            return !isClearData ? DatabaseManager.getInstance().getHelper().getProfileDAO()
                    .getHistoryProfiles() : new ArrayList<ProfileTable>();
        }

        @Override
        protected void onPostExecute(List<ProfileTable> profileTables) {
            // Starts from now, or from the first stored row's creation time when rows exist, then
            // adds 72 hours. Example: a row created at noon gives noon three days later.
            Calendar expiredTime = Calendar.getInstance();
            if (profileTables.size() > 0)
                expiredTime.setTimeInMillis(profileTables.get(0).getDateCreation());

            expiredTime.add(Calendar.HOUR, 72);

            AsyncHttpClient asyncHttpClient = AsyncHttp.getDefaultClient(false);
            // Token parameters authenticate the request for the current user.
            final RequestParams requestParams = AsyncHttp.getTokenParams();

            PrintLog.v("get + https://dev.service.example/1/me", requestParams.toString());

            asyncHttpClient.get("https://dev.service.example/1/me",
                    requestParams,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // The response is parsed before the stored history is deleted, so a
                            // bad response keeps the stored history and reports the failure.
                            ProfileResponse parsed = null;
                            try {
                                parsed = new ObjectMapper().readValue(new String(responseBody), ProfileResponse.class);
                            } catch (Exception e) {
                                PrintLog.printIgnoreBuildType(HistoryFragment.class.getSimpleName(), e);
                            }
                            // A missing profile or history list is handled like an HTTP failure,
                            // with a null error.
                            if (parsed == null || parsed.profile == null || parsed.profile.histories == null) {
                                onFailure(statusCode, headers, responseBody, null);
                                return;
                            }
                            final ProfileResponse profileResponse = parsed;
                            final ProfileDAO profileDAO = DatabaseManager.getInstance().getHelper().getProfileDAO();
                            // New rows are built only after the delete completes, so stored and
                            // new history are never mixed.
                            profileDAO.deleteHistoryProfiles(
                                    new CompleteCallback() {
                                        @Override
                                        public void onCompleted() {

                                            // Building the friend list and the per-friend handle
                                            // requests run off the main thread.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        PrintLog.v("response", responseBody);
                                                        FriendResponse result = new FriendResponse();
                                                        List<ProfileTable> friends = new ArrayList<ProfileTable>();
                                                        result.friends = friends;

                                                        // History items without a profile are skipped.
                                                        for (HistoryItem item : profileResponse.profile.histories) {
                                                            if (item.profile != null) {
                                                                ProfileTable friend = new ProfileTable();
                                                                friend.inputDataFromHistory(item);

                                                                // Only picture URLs containing graph.facebook.com go
                                                                // through Utils.getEncryptedUrl; other URLs are kept
                                                                // as they are.
                                                                if (friend.getProfilePictureUrl() != null
                                                                        && friend.getProfilePictureUrl().contains("graph.facebook.com")) {

                                                                    friend.setProfilePictureUrl(Utils.getEncryptedUrl(friend.getProfilePictureUrl()));
                                                                }

                                                                friend.setIsHistory(true);
                                                                // Stamps every new row with the current time, which
                                                                // the next load reads as the first row's creation
                                                                // time.
                                                                friend.setDateCreation(System.currentTimeMillis());

                                                                friends.add(friend);
                                                            }
                                                        }

                                                        addFriendsHandles(friends, profileDAO);
                                                    } catch (Exception e) {
                                                        PrintLog.printIgnoreBuildType(HistoryFragment.class.getSimpleName(), e);
                                                    } finally {
                                                        // The finally block closes the timer on the main
                                                        // thread whether building succeeds or throws.
                                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ProgressTimer.closeProgressTimer();
                                                            }
                                                        });
                                                    }
                                                }
                                            }).start();
                                        }
                                    });
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            // Skips the dialog when the fragment is no longer attached, since
                            // getActivity would be null.
                            if (!isAdded())
                                return;

                            ProgressTimer.closeProgressTimer();
                            AlertDialogBuilder.showNotCompletedRequestDialog(getActivity(),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The retry button reruns the normal load, not the clearing
                                    // one.
                                    refreshList();
                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // onFinish follows success or failure, so the right button can start a
                            // new rebuild afterwards.
                            isUpdating = false;
                        }
                    });
        }
    }

}
