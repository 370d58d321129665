/*
 * Shows the notification list, and initViews decides whether to refresh it from the server or read
 * it from the local store. A refresh runs getNewNotifications, then removeAllNotificationsFromDB,
 * then addNewNotifications. The server set replaces the stored table, and AsyncNotificationsLoader
 * then reads every row back and passes it to initiateAdapter, which chooses between the list and
 * an empty-state layout. Answering a notification sends it to the server, then updates both the
 * stored row and the visible item. Tapping a notification opens the sender's details; if the
 * sender's profile is not stored yet, it is fetched and stored first. onCreate reads the arguments
 * bundle without a null check, so the fragment needs arguments set; a missing MUST_UPDATE_INFO key
 * reads as false.
 */
package com.peldetra.friendthem.fragment;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.adapter.DrawerAdapter;
import com.peldetra.friendthem.adapter.NotificationsAdapter;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.NotificationTable;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.event.ActionBarBackEvent;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.interfaces.CompleteCountCallback;
import com.peldetra.friendthem.interfaces.StatusCallBack;
import com.peldetra.friendthem.network.BaseServerHelper;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.entities.NotificationResponse;
import com.peldetra.friendthem.rest.entities.NotificationsResponse;
import com.peldetra.friendthem.rest.entities.Profile;
import com.peldetra.friendthem.rest.entities.ProfileResponse;
import com.peldetra.friendthem.rest.entities.ResponseMessage;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;

public class NotificationsFragment extends BaseActionBarFragment {
    private static final String TAG = NotificationsFragment.class.getSimpleName();
    /**
     * Argument key. When true, the list is fetched from the server again even if notifications are
     * already stored.
     */
    public static final String MUST_UPDATE_INFO = "must_update_info";
    private View view;
    private NotificationsAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RelativeLayout noNotificationsLayout;

    /**
     * Copied from the arguments in onCreate and read only by initViews to choose the data source.
     */
    private boolean isMustUpdateNotifications = false;

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the menu icon comes back when this fragment returns from the
        // back stack after the details screen.
        baseActivity.simpleSetLeftIconResourse(R.drawable.ic_menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isMustUpdateNotifications = getArguments().getBoolean(MUST_UPDATE_INFO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept in a field because initViews finds its child views through it.
        this.view = view;
        initViews();
    }

    private void initViews() {
        noNotificationsLayout = (RelativeLayout) view.findViewById(R.id.noNotificationsLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.notificationsRecyclerView);
        mRecyclerView.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        // The stored count picks the source. Zero rows, or the forcing argument, sends a server
        // request. For example, 5 stored rows with the flag false go straight to the local loader.
        int notificationsCount = DatabaseManager.getInstance().getHelper().getNotificationDAO().getNotificationsCount();
        if (notificationsCount == 0 || isMustUpdateNotifications) {
            getNewNotifications();
        } else {
            new AsyncNotificationsLoader().execute();
        }


    }

    private void getNewNotifications() {
        // This progress timer is closed only at the end of the chain, when the loader's
        // onPostExecute runs.
        ProgressTimer.showProgressTimer(getActivity());
        BaseServerHelper.getAllNotifications(getActivity(), new ActionCallBack<NotificationsResponse>() {
            @Override
            public void onActionFinished(final NotificationsResponse object) {
                removeAllNotificationsFromDB(object);
            }
        });
    }

    private void removeAllNotificationsFromDB(final NotificationsResponse object) {
        // Old rows are cleared before the new set is written, so on success the table holds only
        // what the server just returned.
        DatabaseManager.getInstance().getHelper().getNotificationDAO().removeAllNotifications(new StatusCallBack() {
            @Override
            public void onSuccess() {
                addNewNotifications(object);
            }

            @Override
            public void onFailure() {
                // If clearing fails, the new notifications go in with create-or-update instead, so
                // existing rows are overwritten rather than inserted twice. Rows the server no
                // longer sends stay in the table.
                DatabaseManager.getInstance().getHelper().getNotificationDAO().createOrUpdateNotifications(
                        object.getNotifications(), new CompleteCountCallback() {
                    @Override
                    public void completeCount(int count) {
                        new AsyncNotificationsLoader().execute();
                    }
                });
            }
        });
    }

    private void addNewNotifications(final NotificationsResponse object) {
        // After a successful clear, plain creation is enough. The count passed back is ignored
        // because the loader reads the whole table again.
        DatabaseManager.getInstance().getHelper().getNotificationDAO().createNotifications(object.getNotifications(),
                new CompleteCountCallback() {
                    @Override
                    public void completeCount(int count) {
                        new AsyncNotificationsLoader().execute();
                    }
                });
    }

    private void initiateAdapter(List<NotificationTable> notifications) {
        // With an empty list the recycler is swapped for the empty-state layout, but the adapter
        // is still created and attached.
        if (notifications.size() > 0) {
            createNotificationsMode();
        } else {
            createNoNotificationsMode();
        }
        mAdapter = new NotificationsAdapter(notifications);
        mAdapter.setOnClickAnswerListener(new NotificationsAdapter.OnClickAnswerListener() {
            @Override
            public void onAnswerClicked(final NotificationResponse notificationResponse, final NotificationsAdapter.NotificationHolder holder, final int position) {
                ProgressTimer.showProgressTimer(getActivity());
                BaseServerHelper.putNotification(NotificationsFragment.this, notificationResponse,
                        new ActionCallBack<ResponseMessage>() {
                            @Override
                            public void onActionFinished(final ResponseMessage object) {
                                // When the server replies, the holder switches to its done state:
                                // it shows the returned message, hides the answer controls and
                                // shows the done icon.
                                holder.userInfoText.setText(object.getMessage());
                                holder.askLayout.setVisibility(View.INVISIBLE);
                                holder.doneIcon.setVisibility(View.VISIBLE);

                                ProgressTimer.closeProgressTimer();
                                // The same message is stored against the notification id, so a
                                // later reload from the database shows the answered state.
                                DatabaseManager.getInstance().getHelper().getNotificationDAO().updateNotification(
                                        notificationResponse.getNotificationId(), object.getMessage());
                                // The in-memory item is retyped as "report" and rebound, so the
                                // adapter redraws only that position.
                                mAdapter.getItem(position).setNotificationType("report");
                                mAdapter.notifyItemChanged(position);
                            }
                });
            }
        });

        mAdapter.setOnNotificationClickListener(new NotificationsAdapter.OnNotificationClickListener() {
            @Override
            public void onNotificationClicked(String userId) {
                // A profile already in the database opens at once; only an unknown sender costs a
                // network request.
                ProfileTable profileTable = DatabaseManager.getInstance().getHelper().getProfileDAO().findUserByID(userId);
                if (profileTable == null) {
                    saveFriendToDatabase(userId);
                } else {
                    showFriendDetailsScreen(profileTable);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        MainActivity activity = (MainActivity) getActivity();
        // The setup-profile dialog shows only when the drawer's last click was the notifications
        // entry and the activity is still attached.
        if (MainActivity.ITEM_CLICKED_POSITION == DrawerAdapter.DRAWER_NOTIFICATIONS && activity != null) {
            activity.showSetupProfileDialog();
        }
    }

    private void saveFriendToDatabase(String userId) {
        ProgressTimer.showProgressTimer(getActivity());
        AsyncHttpClient client = AsyncHttp.getDefaultClient(false);
        // The request carries the default client's token parameters, and the user id is appended
        // to the users path.
        RequestParams params = AsyncHttp.getTokenParams();
        String url = "https://dev.app.example/1/users/" + userId;
        PrintLog.v("get + " + url, params.toString());
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                ProgressTimer.closeProgressTimer();
                // If the fragment is no longer visible when the reply arrives, only the progress
                // timer is closed and nothing is parsed or stored.
                if (isVisible()) {
                    Profile profile = null;
                    try {
                        String response = "response: " + new String(bytes);
                        Log.e(TAG, response);
                        ObjectMapper mapper = new ObjectMapper();
                        // If parsing fails, the error is logged and no details screen is opened.
                        profile = mapper.readValue(new String(bytes), ProfileResponse.class).profile;

                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
                        return;
                    }
                    try {
                        // Above API level 10 the task runs on the thread-pool executor, so it does
                        // not queue behind other AsyncTasks on the serial default. Older levels
                        // use execute.
                        if (Build.VERSION.SDK_INT > 10) {
                            new AsyncProfileManager(profile)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new AsyncProfileManager(profile).execute();
                        }
                    } catch (Exception e) {
                        ProgressTimer.closeProgressTimer();
                        PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
                    }
                } else {
                    ProgressTimer.closeProgressTimer();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                ProgressTimer.closeProgressTimer();
            }
        });
    }

    // Stores a fetched friend's profile locally, then opens its details screen.
    private class AsyncProfileManager extends AsyncTask<Void, ProfileTable, ProfileTable> {
        private Profile profile;

        public AsyncProfileManager(Profile profile_) {
            this.profile = profile_;
        }

        @Override
        protected ProfileTable doInBackground(Void... params) {
            ProfileTable profileTable = new ProfileTable();
            // When profile is null, the empty ProfileTable is returned unchanged and unsaved, and
            // onPostExecute still opens details for it.
            if (profile != null) {
                if (profile.authentications != null && profile.email != null) {
                    profileTable.addProfileDataInMemoty(profile);
                    profileTable.setIsNearby(false);
                    profileTable.setDateCreation(Calendar.getInstance().getTimeInMillis());
                    // A failed insert is only logged, so the details screen still opens with the
                    // row that was not stored.
                    try {
                        DatabaseManager.getInstance().getHelper().getProfileDAO().create(profileTable);
                    } catch (SQLException e) {
                        Log.e(TAG, e.getMessage());
                    }
                } else {
                    profileTable = null;
                }
            }
            return profileTable;
        }

        @Override
        protected void onPostExecute(ProfileTable profile) {
            super.onPostExecute(profile);
            if (isVisible()) {
                ProgressTimer.closeProgressTimer();

                // A sender without an email or authentications gives null, and no details open.
                if (profile != null) {
                    showFriendDetailsScreen(profile);
                }
            }
        }
    }

    private void showFriendDetailsScreen(ProfileTable profileTable) {
        Bundle bundle = new Bundle();
        // The profile travels under the FriendthemContact key. Adding the replacement to the back
        // stack makes back return to this list.
        bundle.putSerializable("FriendthemContact", profileTable);
        String fragmentName = FriendDetailsFragment.class.getName();
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, Fragment.instantiate(BaseApplication.instance, fragmentName, bundle))
                .addToBackStack(fragmentName)
                .commit();
    }

    private class AsyncNotificationsLoader extends AsyncTask<Void, List<NotificationTable>, List<NotificationTable>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any exception from showing the timer is only logged, so the database read still
            // runs.
            try {
                ProgressTimer.showProgressTimer(getActivity());
            } catch (Exception e) {
                PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
            }
        }

        @Override
        protected List<NotificationTable> doInBackground(Void... params) {
            // Reads every stored notification on a background thread; onPostExecute then builds
            // the adapter on the main thread and closes the timer.
            return DatabaseManager.getInstance().getHelper().getNotificationDAO().getAllNotifications();
        }

        @Override
        protected void onPostExecute(List<NotificationTable> profileTables) {
            initiateAdapter(profileTables);
            ProgressTimer.closeProgressTimer();
        }
    }

    @Override
    public void onBarEvent(BarEvent barEvent) {
        switch (barEvent){
            case LeftButtonClicked:
                callDrawer();
                break;
        }

    }

    private StatusCallBack statusCallBack = new StatusCallBack() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onFailure() {
            popFragmentFromStack();
            BaseApplication.bus.post(new ActionBarBackEvent(true));
        }
    };

    /**
     * The two modes are exclusive: exactly one of the empty-state layout and the recycler is
     * visible.
     */
    private void createNoNotificationsMode() {
        noNotificationsLayout.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    private void createNotificationsMode() {
        noNotificationsLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }
}
