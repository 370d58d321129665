/*
 * Shows people near the device in a grid, first from the local profile database and then refreshed
 * from the server based on the device location. When the view is first created,
 * AsyncCacheProfileLoader reads the cached nearby rows. If no saved position or sync time exists,
 * it shows them and may start a full reload; otherwise checkDistanceDifference chooses between a
 * full reload (location PUT, then loadProfiles) and an incremental sync
 * (getLastChangesFromServer). AsyncProfilesManager turns server profiles into ProfileTable rows,
 * which are then merged with the current list through AsyncAddNewUsers or replace it, shown by
 * showNearbyPeople and written back by AsyncCacheSaver. The flags isUpdating and isProcessBgTask
 * gate the manual refresh button, and setFinishUpdateState closes the progress dialog and clears
 * both when an update ends.
 */
package com.peldetra.friendthem.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.activity.UserPhotoViewActivity;
import com.peldetra.friendthem.adapter.DrawerAdapter;
import com.peldetra.friendthem.adapter.FriendsAdapter;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.FriendInfo;
import com.peldetra.friendthem.database.entity.ProfilePicturesTable;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.interfaces.BooleanCallback;
import com.peldetra.friendthem.location.FZLocation;
import com.peldetra.friendthem.model.NearbyFriendsResponse;
import com.peldetra.friendthem.network.Ut8StringEntity;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.entities.ClosestUsersRequest;
import com.peldetra.friendthem.rest.entities.ClosestUsersResponse;
import com.peldetra.friendthem.rest.entities.LocationRequest;
import com.peldetra.friendthem.rest.entities.Profile;
import com.peldetra.friendthem.util.DateUtils;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.util.TempConstants;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

/**
 * Registered as TextWatcher on the search field, so each edit re-filters the grid through
 * onTextChanged.
 */
public class NearbyFragment extends BaseActionBarFragment implements TextWatcher {

    private static final String TAG = NearbyFragment.class.getName();

    /**
     * Mode values handed to FriendsAdapter.changeMode by the toolbar switch: CARD_MODE goes with
     * one grid column, USERS_MODE with three.
     */
    public static final int CARD_MODE = 0;
    public static final int USERS_MODE = 1;
    /**
     * Provider names given to the Location objects built in checkDistanceDifference; they only
     * label the objects, since the coordinates are set by hand.
     */
    private final String SAVED_LOCATION = "saved_location";
    private final String CURRENT_LOCATION = "current_location";
    private GridView gridViewFriends;
    /**
     * True while the cache loader, the cache saver or the sync started from the cache is running;
     * the refresh button is ignored until it drops. Volatile because setFinishUpdateState can
     * clear it from network callback threads.
     */
    private volatile boolean isProcessBgTask = false;
    /**
     * The full, unfiltered nearby list: showNearbyPeople replaces its contents and
     * filterAdapterData reads from it. It belongs to the fragment instance rather than the view,
     * so a rebuilt view that finds entries here skips the cache load.
     */
    private List<ProfileTable> historyFriends = new ArrayList<ProfileTable>();
    private EditText searchEditText;
    private ImageView searchIcon;
    private FriendsAdapter adapter;
    /**
     * The list instance backing the adapter; filterAdapterData clears and refills it in place, so
     * it must stay the same object the adapter was built with.
     */
    private List<ProfileTable> adapterFriends = new ArrayList<ProfileTable>();
    /**
     * Copy of the last list passed to showNearbyPeople; AsyncCacheSaver snapshots it to carry
     * FriendInfo over to freshly downloaded rows with the same profile ID.
     */
    private List<ProfileTable> cachedProfiles = new ArrayList<ProfileTable>();

    private TextView emptyText;
    private SwitchCompat switchCompat;
    private TextView countTextView;
    private View plateLayout;

    /**
     * Set by startUploadingProcess and cleared in setFinishUpdateState; while set, the bar button
     * does not start another refresh.
     */
    private volatile boolean isUpdating;
    private boolean isMustResetLeftIcons = true;

    /**
     * Meters, matching Location.distanceTo: a move of 12 km (12000 > 10000) triggers a full
     * reload, while a move of 3 km leads only to an incremental sync.
     */
    public static final double MAX_DISTANCE = 10000; //10 km

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nearby, container, false);
    }

    /**
     * Wires up the views, the search box, the adapter and the toolbar switch, then either reuses
     * historyFriends or starts the cache load.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Picasso.with(BaseApplication.instance).load(R.drawable.cardbackground_card).config(Bitmap.Config.RGB_565).noFade().into((ImageView) view.findViewById(R.id.backgroundCard));
        gridViewFriends = (GridView) view.findViewById(R.id.friendsList);
        searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter from a hardware key or the IME done action closes the search box but keeps
                // its text, so the current filter stays applied.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    behaviorBySearchVisibility(true, false);
                }
                // Returning false lets the editor also run its default handling of the action.
                return false;
            }
        });
        searchIcon = (ImageView) view.findViewById(R.id.searchIcon);
        plateLayout = view.findViewById(R.id.plateLayout);
        configureSearchView();

        // Reset for each new view, so a refresh flag left from an earlier view does not block the
        // bar button.
        isUpdating = false;

        emptyText = (TextView) view.findViewById(R.id.emptyText);
        emptyText.setTypeface(BaseApplication.fontRegular);

        countTextView = (TextView) view.findViewById(R.id.countText);
        countTextView.setTypeface(BaseApplication.fontRegular);
        // Starts with the search field hidden and empty and the count label showing.
        behaviorBySearchVisibility(true, true);

        // The adapter is built on adapterFriends; later filtering mutates that list and then
        // notifies the adapter.
        adapter = new FriendsAdapter(adapterFriends);
        adapter.setOnAvatarClickListener(new FriendsAdapter.OnAvatarClickListener() {
            @Override
            public void onAvatarClicked(ProfileTable friend) {
                showUserPhoto(friend);
            }
        });
        gridViewFriends.setAdapter(adapter);
        gridViewFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

                // The item is read and the detail screen opened on a later pass of the UI queue,
                // after the click dispatch has returned.
                gridViewFriends.post(new Runnable() {
                    @Override
                    public void run() {
                        ProfileTable profileTable = adapter.getItem(position);
                        showProfileScreen(profileTable);
                    }
                });
            }
        });

        adapter.setOnShowPostsClickListener(new FriendsAdapter.OnShowPostsClickListener() {
            @Override
            public void onShowPostsClicked(int position) {
                showAggregatedPosts(position);
            }

            @Override
            public void onReadAboutClicked(int position) {
                showAboutMeAlertDialog(position);
            }
        });

        // A non-empty historyFriends means this fragment instance kept its data across a view
        // rebuild, so only the count is restored and no loading starts.
        if (historyFriends.size() > 0) {
            setSomeViewVisibility(countTextView, View.VISIBLE);
            countTextView.setText(historyFriends.size() + " " + getResources().getString(R.string.go_frienthem_text));
            MainActivity activity = (MainActivity) getActivity();
            if (MainActivity.ITEM_CLICKED_POSITION == DrawerAdapter.DRAWER_NEARBY) {
                activity.showSetupProfileDialog();
            }
        } else {
            // load profile from cache
            isProcessBgTask = true;
            // From API 11 on, plain execute runs tasks one after another on a shared serial queue;
            // executeOnExecutor with the thread pool lets this load run alongside other tasks.
            // isProcessBgTask was raised just before, so the refresh button stays disabled during
            // the read.
            if (Build.VERSION.SDK_INT > 10) {
                new AsyncCacheProfileLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new AsyncCacheProfileLoader().execute();
            }
        }

        // The switch and the title belong to the hosting activity's bar; the title is hidden here
        // and both are restored in onDestroyView.
        switchCompat = baseActivity.switchCompat;
        baseActivity.titleView.setVisibility(View.GONE);
        switchCompat.setVisibility(View.VISIBLE);
        // The switch is checked before the listener is attached, so setting this initial state
        // does not call changeMode.
        switchCompat.setChecked(true);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows one card per row; unchecked shows a three-column grid of users,
                // and each state sets its own thumb image.
                if (isChecked) {
                    switchCompat.setThumbResource(R.drawable.image_right);
                    gridViewFriends.setNumColumns(1);
                    adapter.changeMode(CARD_MODE);
                } else {
                    switchCompat.setThumbResource(R.drawable.image_left);
                    gridViewFriends.setNumColumns(3);
                    adapter.changeMode(USERS_MODE);
                }
            }
        });
    }

    /**
     * Replaces the main container with FriendDetailsFragment, passing the profile under the
     * "FriendthemContact" key and adding the change to the back stack so that Back returns here.
     */
    private void showProfileScreen(ProfileTable profileTable) {
        Bundle args = new Bundle();
        args.putSerializable("FriendthemContact", profileTable);
        String fragmentName = FriendDetailsFragment.class.getName();
        getFragmentManager().beginTransaction().replace(R.id.container,
                Fragment.instantiate(BaseApplication.instance, fragmentName, args)).addToBackStack(fragmentName).commit();
    }

    /**
     * Shows a non-cancelable dialog with the profile's about text. One button opens the aggregated
     * posts for the same grid position and the other two only dismiss it; since cancelable is
     * false, these buttons are the way out.
     */
    private void showAboutMeAlertDialog(final int position) {
        final ProfileTable profileTable = adapter.getItem(position);
        View alertLayout = getActivity().getLayoutInflater()
                .inflate(R.layout.alert_settings_in_app, null);
        Button buttonGoToPosts = (Button) alertLayout.findViewById(R.id.btnUnsubscribe);
        AlertDialog.Builder alert = new AlertDialog.Builder(alertLayout.getContext());
        alert.setCancelable(false);
        alert.setView(alertLayout);
        final AlertDialog dialog = alert.create();

        buttonGoToPosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showAggregatedPosts(position);
            }
        });

        Button buttonClose = (Button) alertLayout.findViewById(R.id.close_btn);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        alertLayout.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView aboutMeTextView = (TextView) alertLayout.findViewById(R.id.text);
        aboutMeTextView.setText(profileTable.getAboutMe());
        aboutMeTextView.setText(profileTable.getAboutMe());

        dialog.show();
    }

    /**
     * Same hand-off as showProfileScreen but to AggregatedFeedFragment; position indexes the
     * adapter, so it refers to the filtered list currently on screen.
     */
    private void showAggregatedPosts(int position) {
        Bundle args = new Bundle();
        final ProfileTable profileTable = adapter.getItem(position);
        args.putSerializable("FriendthemContact", profileTable);
        String fragmentName = AggregatedFeedFragment.class.getName();
        getFragmentManager().beginTransaction()
                .replace(R.id.container,
                        Fragment.instantiate(BaseApplication.instance, fragmentName, args)).addToBackStack(fragmentName)
                .commit();
    }

    /**
     * Opens the photo viewer with every gallery URL plus the avatar. Because a HashSet collects
     * them, an avatar that is also in the gallery is passed once, and the order is not fixed.
     */
    private void showUserPhoto(ProfileTable friend) {
        isMustResetLeftIcons = false;
        Intent intent = new Intent(getActivity(), UserPhotoViewActivity.class);

        Set<String> galleryUrls = new HashSet<>();
        String avatar = friend.getProfilePictureUrl();
        if (friend.getPicturesUrls() != null) {
            for (ProfilePicturesTable picture : friend.getPicturesUrls()) {
                galleryUrls.add(picture.getUrl());
            }
        }
        if (!TextUtils.isEmpty(avatar)) {
            galleryUrls.add(avatar);
        }

        intent.putStringArrayListExtra("gallery_urls", new ArrayList<>(galleryUrls));

        startActivity(intent);
    }

    /**
     * Sets the bar icons each time the fragment starts; onBarEvent maps the left icon to the
     * drawer and the right icon to a refresh.
     */
    @Override
    public void onStart() {
        super.onStart();
        baseActivity.setBarLineVisibility(View.VISIBLE);
        baseActivity.setLeftIconResourse(R.drawable.icon_burger);
        baseActivity.setRightIconResourse(R.drawable.icon_drop);

    }

    @Override
    public void onBarEvent(BarEvent barEvent) {
        switch (barEvent) {
            case LeftButtonClicked:
                callDrawer();
                break;
            case RightButtonClicked:
                // A manual refresh is a full reload (location PUT, then the whole list). It is
                // skipped while an update or a background cache task is pending, so the button
                // does not start a second one on top.
                if (!isUpdating && !isProcessBgTask) {
                    startUploadingProcess(true);
                }
                break;
        }
    }

    /**
     * Undoes the bar changes made in onViewCreated before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        switchCompat.setVisibility(View.GONE);
        baseActivity.titleView.setVisibility(View.VISIBLE);
        super.onDestroyView();
    }

    /**
     * Compares the saved position with a fresh fix. The cache loader calls this only after finding
     * a saved longitude, latitude and sync time, so the stored coordinates exist here.
     */
    private void checkDistanceDifference() {
        double longitude = Double.valueOf(SharedPreferencesHelper.getLongitude());
        double latitude = Double.valueOf(SharedPreferencesHelper.getLatitude());

        Location savedLocation = new Location(SAVED_LOCATION);
        savedLocation.setLatitude(latitude);
        savedLocation.setLongitude(longitude);

        FZLocation fzLocation = new FZLocation();
        fzLocation.getLocation(getActivity(), new FZLocation.LocationResult() {
            @Override
            public void gotLocation(final Location location) {
                // A fix that arrives after the fragment is hidden only ends the update state.
                if (isVisible()) {
                    Location currentLocation = new Location(CURRENT_LOCATION);
                    currentLocation.setLatitude(location.getLatitude());
                    currentLocation.setLongitude(location.getLongitude());

                    // distanceTo returns meters. Beyond MAX_DISTANCE the position is sent and the
                    // whole list is reloaded; otherwise only changes since the last sync are
                    // requested. Both paths are posted to the main looper rather than run on the
                    // callback's thread.
                    float distance = savedLocation.distanceTo(currentLocation);
                    if (distance > MAX_DISTANCE) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                processSendLocationToServer(location);
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                getLastChangesFromServer(location);
                            }
                        });

                    }
                } else {
                    setFinishUpdateState();
                }
            }
        });
    }

    /**
     * Incremental sync: posts the current coordinates and the stored lastUpdatedAt as JSON; the
     * response says whether anything changed and lists the new users.
     */
    private void getLastChangesFromServer(final Location location) {
        AsyncHttpClient httpClient = AsyncHttp.getDefaultClient(false);
        ClosestUsersRequest request = new ClosestUsersRequest();
        request.location.lat = location.getLatitude();
        request.location.lng = location.getLongitude();
        request.lastUpdatedAt = SharedPreferencesHelper.getLastUpdatedAt();

        Ut8StringEntity jsonParam = null;
        try {
            // Serialization or entity errors fall into the outer catch, which shows a generic
            // toast and ends the update.
            jsonParam = new Ut8StringEntity(new ObjectMapper().writeValueAsString(request));
            String params = new ObjectMapper().writeValueAsString(request);
            Log.e(TAG, "Params: " + params);
            jsonParam.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, TempConstants.getApplicationJson()));
            httpClient.post(null, AuthUtils.getAuthorizedUrl("https://dev.service.example//1/nearby_users_sync"), jsonParam, TempConstants.getApplicationJson(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Results that arrive after the fragment is hidden are dropped, and the update
                    // state is ended.
                    if (isVisible()) {
                        ClosestUsersResponse response = null;
                        try {
                            String jsonString = new String(responseBody);
                            Log.e(TAG, "response: " + jsonString);
                            response = new ObjectMapper().readValue(new String(responseBody),
                                    ClosestUsersResponse.class);
                        } catch (Exception e) {
                            PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
                            setFinishUpdateState();
                            return;
                        }

                        //save new location and lastUpdatedAt
                        SharedPreferencesHelper.saveLongitude(location.getLongitude());
                        SharedPreferencesHelper.saveLatitude(location.getLatitude());
                        // The new sync time is the device clock at the moment the response is
                        // handled, formatted by DateUtils.
                        SharedPreferencesHelper.saveLastUpdatedAt(DateUtils.lastUpdateDateToString(new Date(System.currentTimeMillis())));

                        // New users go through AsyncProfilesManager with false, which sends them
                        // to AsyncAddNewUsers to be added to the current list rather than replace
                        // it.
                        if (response.response.isUpdateNeeded) {
                            List<Profile> profiles = response.response.newUsers;
                            try {

                                if (Build.VERSION.SDK_INT > 10) {
                                    new AsyncProfilesManager(profiles, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new AsyncProfilesManager(profiles, false).execute();
                                }

                            } catch (Exception e) {
                                PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
                                setFinishUpdateState();
                            }
                        } else {
                            // No changes, so the current list is shown again. A copy is passed
                            // because showNearbyPeople clears historyFriends before adding its
                            // argument; passing historyFriends itself would empty it.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    List<ProfileTable> savedProfiles = new ArrayList<ProfileTable>();
                                    savedProfiles.addAll(historyFriends);
                                    showNearbyPeople(savedProfiles);
                                    gridViewFriends.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // This path closes the dialog and clears
                                                // isProcessBgTask here instead of calling
                                                // setFinishUpdateState.
                                                ProgressTimer.closeProgressTimer();
                                                MainActivity activity = (MainActivity) getActivity();
                                                if (MainActivity.ITEM_CLICKED_POSITION == DrawerAdapter.DRAWER_NEARBY) {
                                                    activity.showSetupProfileDialog();
                                                }
                                                isProcessBgTask = false;
                                            } catch (Exception e) {
                                                isProcessBgTask = false;
                                                PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        setFinishUpdateState();
                    }
                }


                // A network error ends the update, and the list on screen stays as it was.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    setFinishUpdateState();
                    PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), error);
                }
            });
        } catch (Exception e) {
            BaseApplication.showToast(getString(R.string.error_unknown));
            PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
            setFinishUpdateState();
        }


    }


    /**
     * Starts a full reload: marks an update as in progress and asks for a location fix. With true,
     * any open progress dialog is closed first; sendLocationToServer then opens its own.
     */
    private void startUploadingProcess(boolean isShowDialog) {
        isUpdating = true;
        if (isShowDialog) {
            ProgressTimer.closeProgressTimer();
        }
        sendLocationToServer();
    }

    /**
     * Changes the view only when the visibility actually differs.
     */
    private void setSomeViewVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Makes profileList the displayed data: null counts as empty, cachedProfiles and
     * historyFriends are both replaced, and the grid is re-filtered with the current search text.
     * If the fragment is no longer attached, nothing is drawn and the update is ended.
     */
    protected void showNearbyPeople(List<ProfileTable> profileList) {
        if (profileList == null) {
            profileList = new ArrayList<ProfileTable>();
        }
        cachedProfiles.clear();
        cachedProfiles.addAll(profileList);

        historyFriends.clear();
        historyFriends.addAll(profileList);

        if (isAdded()) {
            // With nothing to show, the count is hidden and the adapter list is cleared directly,
            // leaving the search text as it is.
            if (historyFriends.size() == 0) {
                setSomeViewVisibility(countTextView, View.INVISIBLE);
                adapterFriends.clear();
                adapter.notifyDataSetChanged();
            } else {
                setSomeViewVisibility(countTextView, View.VISIBLE);
                for (ProfileTable nbfriend : historyFriends) {
                    String profilePicture = nbfriend.getProfilePictureUrl();
                    // facebook picture urls are replaced by their encrypted form
                    if (profilePicture != null && profilePicture.contains("https://graph.facebook.com/"))
                        nbfriend.setProfilePictureUrl(Utils.getEncryptedUrl(profilePicture));
                }
                // The count reflects the filtered list: with 20 people and "ann" typed, it may
                // show 2.
                filterAdapterData(searchEditText.getText().toString());
                countTextView.setText(adapterFriends.size() + " " + getResources().getString(R.string.go_frienthem_text));
            }
        } else {
            setFinishUpdateState();
        }
    }

    /**
     * Rebuilds adapterFriends from historyFriends. An empty query copies everything; otherwise the
     * full name is tested as a case-insensitive substring, so "ann" matches "Joanna" and "ANNE".
     * Runs on every keystroke and after each new list.
     */
    private void filterAdapterData(String searchText) {
        adapterFriends.clear();
        if (TextUtils.isEmpty(searchText)) {
            adapterFriends.addAll(historyFriends);
        } else {
            for (ProfileTable profile : historyFriends) {
                if (profile.getFullName().toLowerCase().contains(searchText.toLowerCase())) {
                    adapterFriends.add(profile);
                }
            }
        }
        adapter.notifyDataSetChanged();
        countTextView.setText(adapterFriends.size() + " " + getResources().getString(R.string.go_frienthem_text));
    }

    /**
     * First step of the full reload: PUTs the position as a two-element list, latitude first and
     * then longitude. Only on success does loadProfiles fetch the complete nearby list.
     */
    private void processSendLocationToServer(Location location) {
        AsyncHttpClient httpClient = AsyncHttp.getDefaultClient(false);
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.location.add(Double.valueOf(location.getLatitude()));
        locationRequest.location.add(Double.valueOf(location.getLongitude()));
        try {
            String params = new ObjectMapper().writeValueAsString(locationRequest);
            Ut8StringEntity jsonParam = new Ut8StringEntity(params);
            jsonParam.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, TempConstants.getApplicationJson()));

            httpClient.put(null, AuthUtils.getAuthorizedUrl("https://dev.service.example/1/me/location"), jsonParam, TempConstants.getApplicationJson(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    loadProfiles(location);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    setFinishUpdateState();
                    PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), error);
                }
            });
        } catch (Exception e) {
            BaseApplication.showToast(getString(R.string.error_unknown));
            PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
            setFinishUpdateState();
            isProcessBgTask = false;
        }
    }

    /**
     * Shows the progress dialog, whose cancel marks the pending fix as canceled through
     * setCanceled, and then requests a location.
     */
    private void sendLocationToServer() {
        final FZLocation fzLocation = new FZLocation();
        ProgressTimer.showProgressTimerWithCallback(getActivity(), new ProgressTimer.SpinerCallback() {
            @Override
            public void onSecondPhaseStart() {

            }

            @Override
            public void onDialogCanceled(ProgressTimer.SpinerCallback.SpinerPhase phases) {
                fzLocation.setCanceled(true);
            }
        });

        fzLocation.getLocation(getActivity(), new FZLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                if (isVisible()) {
                    // With no fix, the request still goes out, with coordinates 0,0 under the
                    // provider label "dummyprovider".
                    if (location == null) {
                        location = new Location("dummyprovider");
                        location.setLatitude(0.0);
                        location.setLongitude(0.0);
                    }
                    // processSendLocationToServer is always started on the main thread: a callback
                    // on any other thread is re-posted to the main looper.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        final Location finalLocation = location;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                processSendLocationToServer(finalLocation);
                            }
                        });
                    } else {
                        processSendLocationToServer(location);
                    }
                } else {
                    setFinishUpdateState();
                }
            }
        });
    }

    /**
     * Shared exit for the update paths: closes the progress dialog on the UI thread, or posts the
     * close through the activity when called from another thread (skipped if detached). The
     * finally block clears both flags even if closing throws.
     */
    private void setFinishUpdateState() {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ProgressTimer.closeProgressTimer();
            } else {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressTimer.closeProgressTimer();
                        }
                    });
                }
            }
        } catch (Exception e) {
            PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
        } finally {
            isUpdating = false;
            isProcessBgTask = false;
        }
    }

    /**
     * Second step of the full reload: GETs the complete nearby list with the token parameters plus
     * lat and lon.
     */
    private void loadProfiles(final Location location) {
        if (isVisible()) {
            AsyncHttpClient asyncHttpClient = AsyncHttp.getDefaultClient(false);
            RequestParams requestParams = AsyncHttp.getTokenParams();
            requestParams.put("lat", String.valueOf(location.getLatitude()));
            requestParams.put("lon", String.valueOf(location.getLongitude()));
            PrintLog.v("get + https://dev.service.example/1/near_by", requestParams.toString());
            asyncHttpClient.get("https://dev.service.example/1/near_by", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (isVisible()) {
                        List<Profile> profiles = null;
                        try {

                            String jsonString = new String(responseBody);
                            Log.e(TAG, "response: " + jsonString);
                            NearbyFriendsResponse response = new ObjectMapper().readValue(new String(responseBody),
                                    NearbyFriendsResponse.class);
                            profiles = response.response;
                        } catch (Exception e) {
                            PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
                        }

                        try {
                            //save current location
                            // and date of last update profiles
                            SharedPreferencesHelper.saveLongitude(location.getLongitude());
                            SharedPreferencesHelper.saveLatitude(location.getLatitude());
                            SharedPreferencesHelper.saveLastUpdatedAt(DateUtils.lastUpdateDateToString(new Date(System.currentTimeMillis())));

                            // Passing true makes AsyncProfilesManager replace the shown list and
                            // makes the cache saver delete the stored nearby rows before writing.
                            if (Build.VERSION.SDK_INT > 10) {
                                new AsyncProfilesManager(profiles, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new AsyncProfilesManager(profiles, true).execute();
                            }
                        } catch (Exception e) {
                            PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
                            setFinishUpdateState();
                        }
                    } else {
                        setFinishUpdateState();
                    }
                }

                // A network error only ends the update.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    setFinishUpdateState();
                }
            });
        } else {
            setFinishUpdateState();
        }
    }

    /**
     * Hands freshly synced rows to AsyncAddNewUsers for the database write and the merge.
     */
    private void saveNewUsersToDatabase(List<ProfileTable> profileTables) {
        if (Build.VERSION.SDK_INT > 10) {
            new AsyncAddNewUsers(profileTables).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AsyncAddNewUsers(profileTables).execute();
        }
    }

    /**
     * INVISIBLE counts as hidden; behaviorBySearchVisibility switches the box only between VISIBLE
     * and INVISIBLE.
     */
    private boolean isSearchVisible() {
        return searchEditText.getVisibility() == View.VISIBLE;
    }

    /**
     * searchVisibility says whether the box is open now. true closes it (search icon, keyboard
     * hidden, count shown, plate gone); false opens it (close icon, focus, keyboard, plate shown).
     * withClear empties the text on close, which through onTextChanged also lifts the filter.
     */
    private void behaviorBySearchVisibility(boolean searchVisibility, boolean withClear) {
        if (searchVisibility) {
            Picasso.with(BaseApplication.instance).load(R.drawable.icon_search).noFade().into(searchIcon);
            searchEditText.setVisibility(View.INVISIBLE);
            if (withClear)
                searchEditText.setText("");
            countTextView.setVisibility(View.VISIBLE);
            Utils.hideKeyboard(getActivity());
            plateLayout.setVisibility(View.GONE);
        } else {
            searchEditText.setVisibility(View.VISIBLE);
            Picasso.with(BaseApplication.instance).load(R.drawable.icon_close).noFade().into(searchIcon);
            searchEditText.requestFocus();
            countTextView.setVisibility(View.INVISIBLE);
            plateLayout.setVisibility(View.VISIBLE);
            Utils.showKeyboard(searchEditText);
        }
    }

    /**
     * Tapping the icon toggles the box, and closing it this way clears the query.
     */
    private void configureSearchView() {
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                behaviorBySearchVisibility(isSearchVisible(), true);
            }
        });
        searchEditText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Exceptions from filtering are logged and not rethrown, so typing goes on.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            filterAdapterData(s.toString());
        } catch (Exception e) {
            PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e.getMessage());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Turns server Profile objects into ProfileTable rows off the main thread. On the main thread
     * it then either merges them into the list (false) or replaces the list and the cache with
     * them (true).
     */
    private class AsyncProfilesManager extends AsyncTask<Void, List<ProfileTable>, List<ProfileTable>> {

        private List<Profile> profileList;
        private boolean isNeedRemoveOldProfiles;

        public AsyncProfilesManager(List<Profile> profileList, boolean isNeedRemoveOldProfiles) {
            this.profileList = profileList;
            this.isNeedRemoveOldProfiles = isNeedRemoveOldProfiles;
        }

        @Override
        protected List<ProfileTable> doInBackground(Void... voids) {
            List<ProfileTable> profileTableList = new ArrayList<ProfileTable>();
            if (profileList != null) {
                for (Profile profile : profileList) {
                    // Profiles without authentications or email are skipped. Each kept row is
                    // flagged nearby and stamped with the current time, which the 24-hour check in
                    // the cache loader later reads.
                    if (profile.authentications != null
                            && profile.email != null) {
                        ProfileTable profileTable = new ProfileTable();
                        profileTable.addProfileDataInMemoty(profile);
                        profileTable.setIsNearby(true);
                        profileTable.setDateCreation(Calendar.getInstance().getTimeInMillis());
                        profileTableList.add(profileTable);
                    }
                }
            }
            return profileTableList;
        }

        @Override
        protected void onPostExecute(List<ProfileTable> profileTables) {
            super.onPostExecute(profileTables);
            if (isVisible()) {
                if (!isNeedRemoveOldProfiles) {
                    saveNewUsersToDatabase(profileTables);
                } else {
                    // The saver is built before showNearbyPeople, so its snapshot of
                    // cachedProfiles is still the previous list from which FriendInfo is copied
                    // onto the new rows.
                    AsyncCacheSaver cacheSaver = new AsyncCacheSaver(profileTables, isNeedRemoveOldProfiles);
                    showNearbyPeople(profileTables);
                    // emptyText appears only when no usable profile was returned.
                    if (profileTables.size() == 0) {
                        setSomeViewVisibility(emptyText, View.VISIBLE);
                    } else {
                        setSomeViewVisibility(emptyText, View.INVISIBLE);
                    }

                    if (Build.VERSION.SDK_INT > 10) {
                        cacheSaver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        cacheSaver.execute();
                    }
                    // The update is ended on a later UI pass, after the grid has taken the new
                    // data.
                    gridViewFriends.post(new Runnable() {
                        @Override
                        public void run() {
                            setFinishUpdateState();
                        }
                    });
                }
            } else {
                setFinishUpdateState();
            }
        }
    }

    /**
     * Writes synced profiles to the database in the background, keeping those the DAO reports as
     * added, then shows them after the current list and caches the merged set.
     */
    private class AsyncAddNewUsers extends AsyncTask<Void, Void, Void> {
        private List<ProfileTable> profileList;

        public AsyncAddNewUsers(List<ProfileTable> profileList) {
            this.profileList = profileList;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Current rows go in front of the added ones, so people already listed stay first.
            profileList.addAll(0, historyFriends);
            // As in AsyncProfilesManager, the saver is created before showNearbyPeople replaces
            // cachedProfiles, so it sees the old snapshot.
            AsyncCacheSaver cacheSaver = new AsyncCacheSaver(profileList, false);
            showNearbyPeople(profileList);
            if (profileList.size() == 0) {
                setSomeViewVisibility(emptyText, View.VISIBLE);
            } else {
                setSomeViewVisibility(emptyText, View.INVISIBLE);
            }

            if (Build.VERSION.SDK_INT > 10) {
                cacheSaver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                cacheSaver.execute();
            }
            gridViewFriends.post(new Runnable() {
                @Override
                public void run() {
                    setFinishUpdateState();
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (profileList != null) {
                final List<ProfileTable> addedProfiles = new ArrayList<ProfileTable>();
                for (final ProfileTable profile : profileList) {
                    try {
                        // The DAO callback decides which rows are kept. A row that throws is
                        // logged, clearNearByValues is called, and the loop moves on to the next
                        // row.
                        DatabaseManager.getInstance().getHelper().getProfileDAO().createOrUpdateAddedProfile(
                                profile, new BooleanCallback() {
                                    @Override
                                    public void completeRequest(boolean isTrue) {
                                        if (isTrue)
                                            addedProfiles.add(profile);
                                    }
                                });
                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
                        SharedPreferencesHelper.clearNearByValues();
                    }
                }
                // The list handed in is replaced by every newly added profile; onPostExecute puts
                // the cached rows from historyFriends in front of them, so it shows the merged set.
                // showNearbyPeople then receives this separate list, not historyFriends itself, so
                // its clear-then-add keeps the contents.
                profileList.clear();
                profileList.addAll(addedProfiles);
            }
            return null;
        }
    }

    //save on cache
    private class AsyncCacheSaver extends AsyncTask<Void, Void, Void> {
        private List<ProfileTable> profileList;
        private boolean isNeedRemoveOldProfiles;
        /**
         * The field initializer runs on the constructing thread when the task is created, so this
         * copy holds cachedProfiles as of that moment, not as of when the task runs.
         */
        private final List<ProfileTable> oldCachedProfiles = new ArrayList<ProfileTable>(cachedProfiles);

        public AsyncCacheSaver(List<ProfileTable> profileList, boolean isNeedRemoveOldProfiles) {
            this.profileList = profileList;
            this.isNeedRemoveOldProfiles = isNeedRemoveOldProfiles;
        }

        /**
         * Raises isProcessBgTask for the length of the write, so the refresh button waits for it.
         */
        @Override
        protected void onPreExecute() {
            isProcessBgTask = true;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            isProcessBgTask = false;
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With true, all stored nearby rows are deleted before the new set is written, so the
            // cache matches the list just shown.
            if (isNeedRemoveOldProfiles) {
                DatabaseManager.getInstance().getHelper().getProfileDAO().deleteNearbyProfiles();
            }
            if (profileList != null) {
                for (ProfileTable profile : profileList) {

                    // Looks up the old row by profile ID, ignoring case; for n new and m old rows
                    // this is up to n×m comparisons.
                    boolean isFound = false;
                    ProfileTable foundCachedProfile = null;
                    for (ProfileTable cachedProfile : oldCachedProfiles) {
                        if (profile.getProfileID().equalsIgnoreCase(
                                cachedProfile.getProfileID())) {
                            isFound = true;
                            foundCachedProfile = cachedProfile;
                            break;
                        }
                    }

                    // FriendInfo is copied only from a different object; a row merged in from
                    // historyFriends is the same instance and already holds its own.
                    if (isFound && foundCachedProfile != profile && foundCachedProfile.getFriendInfo() != null) {
                        for (FriendInfo friendInfo : foundCachedProfile.getFriendInfo()) {
                            profile.addFriendInfoInMemory(friendInfo);
                        }
                    }

                    // Each row is saved separately, so one failure does not stop the rest; a
                    // failure also calls clearNearByValues.
                    try {
                        DatabaseManager.getInstance().getHelper().getProfileDAO().createOrUpdate(profile);
                        profile.saveToBaseProfileData();
                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
                        SharedPreferencesHelper.clearNearByValues();
                    }
                }
            }
            return null;
        }

    }

    /**
     * Reads the cached nearby rows behind a progress dialog whose cancel stops the task.
     */
    private class AsyncCacheProfileLoader extends AsyncTask<Void, List<ProfileTable>, List<ProfileTable>> {
        boolean isCanceled = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                ProgressTimer.showProgressTimerWithCallback(getActivity(), new ProgressTimer.SpinerCallback() {
                    @Override
                    public void onSecondPhaseStart() {

                    }

                    @Override
                    public void onDialogCanceled(ProgressTimer.SpinerCallback.SpinerPhase phases) {
                        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, and
                        // onCancelled clears isProcessBgTask.
                        isCanceled = true;
                        cancel(true);
                    }
                });
            } catch (Exception e) {
                PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
            }
        }

        @Override
        protected List<ProfileTable> doInBackground(Void... params) {
            return DatabaseManager.getInstance().getHelper().getProfileDAO().getNearbyProfiles();
        }

        @Override
        protected void onCancelled() {
            isProcessBgTask = false;
        }

        @Override
        protected void onPostExecute(List<ProfileTable> profileTables) {
            // Without a saved position or sync time, no incremental sync is possible, so the
            // cached rows are shown and a full reload may follow.
            if (SharedPreferencesHelper.getLongitude() == null || SharedPreferencesHelper.getLatitude() == null
                    || SharedPreferencesHelper.getLastUpdatedAt() == null) {
                showNearbyPeople(profileTables);
                gridViewFriends.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ProgressTimer.closeProgressTimer();
                            // The age check uses the first row's creation time plus 24 hours: a
                            // row stamped 08:00 yesterday expires at 08:00 today, so at 09:00 a
                            // full reload starts. With no rows, it starts at once.
                            Calendar expiredTime = Calendar.getInstance();
                            int friendsSize = historyFriends.size();
                            if (friendsSize > 0) {
                                expiredTime.setTimeInMillis(historyFriends.get(0).getDateCreation());
                            }
                            expiredTime.add(Calendar.HOUR, 24); //+24 hours
                            if (friendsSize == 0 || expiredTime.before(Calendar.getInstance())) {
                                // false skips a second close, since the dialog was closed just
                                // above; sendLocationToServer opens a new one.
                                startUploadingProcess(false);
                            } else {
                                MainActivity activity = (MainActivity) getActivity();
                                if (MainActivity.ITEM_CLICKED_POSITION == DrawerAdapter.DRAWER_NEARBY) {
                                    activity.showSetupProfileDialog();
                                }
                            }
                        } catch (Exception e) {
                            PrintLog.printIgnoreBuildType(NearbyFragment.class.getSimpleName(), e);
                        }
                    }
                });
                // Cleared right away, before the posted check runs; if a reload starts, isUpdating
                // then covers it.
                isProcessBgTask = false;
            } else {
                // A saved position and sync time exist: the cached rows become historyFriends
                // without being drawn yet, and the distance check chooses a full reload or an
                // incremental sync. isProcessBgTask stays raised until that work ends.
                historyFriends.clear();
                historyFriends.addAll(profileTables);
                checkDistanceDifference();
            }
        }
    }

    /**
     * Hides the bar line that onStart showed.
     */
    @Override
    public void onStop() {
        super.onStop();
        baseActivity.setBarLineVisibility(View.GONE);
    }
}
