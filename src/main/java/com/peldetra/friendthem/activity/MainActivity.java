/*
 * Runs the app's main screen: a navigation drawer whose rows choose which fragment fills the
 * content container. It also ties in the server profile, push registration, event-bus updates and
 * social sign-in results. onCreate builds the drawer and asks the server for the user's profile.
 * When the profile arrives, the drawer header is filled, push registration starts, the first
 * screen is shown and the handles are fetched; a failed load still shows the first screen. Drawer
 * taps go through onItemClick to showNextScreen. The Facebook friends row runs a chain of
 * database, Facebook and HTTP callbacks that ends on the invites screen.
 */
package com.peldetra.friendthem.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.adapter.DrawerAdapter;
import com.peldetra.friendthem.adapter.InvitesAdapter;
import com.peldetra.friendthem.database.DatabaseHelper;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.event.ActionBarBackEvent;
import com.peldetra.friendthem.event.AddNewNotificationEvent;
import com.peldetra.friendthem.event.AuthEvent;
import com.peldetra.friendthem.event.HandlesUpdatedEvent;
import com.peldetra.friendthem.event.MyProfileChanged;
import com.peldetra.friendthem.event.PushNotificationEvent;
import com.peldetra.friendthem.event.UpdateScreenEvent;
import com.peldetra.friendthem.fragment.AccountsFragment;
import com.peldetra.friendthem.fragment.ChooseModeFragment;
import com.peldetra.friendthem.fragment.FriendDetailsFragment;
import com.peldetra.friendthem.fragment.HistoryFragment;
import com.peldetra.friendthem.fragment.InvitesFragment;
import com.peldetra.friendthem.fragment.MoreFragment;
import com.peldetra.friendthem.fragment.NearbyFragment;
import com.peldetra.friendthem.fragment.NotificationsFragment;
import com.peldetra.friendthem.fragment.ProfileInfoPage;
import com.peldetra.friendthem.fragment.SetupProfileHandlesFragment;
import com.peldetra.friendthem.fragment.TellFriendFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;
import com.peldetra.friendthem.interfaces.ActionCallbacks;
import com.peldetra.friendthem.interfaces.CompleteCallback;
import com.peldetra.friendthem.interfaces.GenericListCallback;
import com.peldetra.friendthem.interfaces.TwitterCallBack;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.SocialConnectivityManager;
import com.peldetra.friendthem.manager.TwitterManager;
import com.peldetra.friendthem.model.FriendsInvitesResponse;
import com.peldetra.friendthem.network.BaseServerHelper;
import com.peldetra.friendthem.network.Ut8StringEntity;
import com.peldetra.friendthem.notifications.RegistrationIntentService;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.FacebookFriend;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.rest.entities.CheckInvitesRequest;
import com.peldetra.friendthem.rest.entities.HandleResponse;
import com.peldetra.friendthem.rest.entities.HandlesResponse;
import com.peldetra.friendthem.rest.entities.InviteProfile;
import com.peldetra.friendthem.rest.entities.Profile;
import com.peldetra.friendthem.rest.entities.ProfilePicture;
import com.peldetra.friendthem.rest.entities.Uid;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

/**
 * The activity is its own drawer click listener, so onItemClick serves both real taps and direct
 * calls from code, which pass null views.
 */
public final class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Intent extra key; when it is true in the launch intent, the first screen is Notifications
     * instead of Nearby.
     */
    public static final String FROM_PUSH_NOTIFICATION = "from_push_notification";

    /**
     * One row model per drawer entry, indexed by the DrawerAdapter position constants; filled in
     * prepareNavDrawer and then changed in place for titles and selection.
     */
    private ArrayList<DrawerAdapter.DrawerListModel> adapterArray = new ArrayList<>();

    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    /**
     * Position of the drawer entry whose screen is shown. It starts at Nearby and this class never
     * sets it to the user row, so opening the profile keeps the previous entry highlighted.
     */
    private int currentPosition = DrawerAdapter.DRAWER_NEARBY;
    private DrawerAdapter drawerAdapter;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * isHasHandles is true when some fetched handle has a non-empty user name, and it gates the
     * setup popup. isFromPushNotification is used once by showStartFragment.
     * isNewNotificationCreated makes the next Notifications screen refresh.
     */
    private boolean isReceiverRegistered, isHasHandles = false, isFromPushNotification = false, isNewNotificationCreated = false;
    /**
     * Facebook callback manager set from outside through setFbManager; onActivityResult forwards
     * one result to it and then drops it, so every login flow must set it again.
     */
    private CallbackManager fbManager;
    /**
     * Set by authorizeToTwitter so the next onActivityResult goes to the Twitter client instead of
     * fragments and Facebook; cleared when that result arrives.
     */
    private boolean isFromTwitter;
    private TwitterAuthClient twitterAuthClient;
    private Profile mProfile;
    /**
     * Set in onDestroy so the profile callback, which can return after the activity is gone, skips
     * view updates and follow-up requests.
     */
    private boolean isActivityDestroyed;
    /**
     * Last handle list received from the server or from a HandlesUpdatedEvent; passed on to the
     * handle setup screen.
     */
    private List<HandleResponse> handles;
    /**
     * Static record of the drawer entry that showNextScreen last opened, or -1 after an
     * UpdateScreenEvent. Because it is static, other classes can read it, and every instance
     * shares it.
     */
    public static int ITEM_CLICKED_POSITION = -1;

    /**
     * Opening the drawer also hides the toolbar notification badge and clears
     * isCanShowNotificationsInToolbar, both inherited from BaseActivity; closing it leaves them
     * unchanged.
     */
    public void toggleDrawer() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerVisible(mDrawerList))
                mDrawerLayout.closeDrawer(mDrawerList);
            else {
                mDrawerLayout.openDrawer(mDrawerList);
                notificationsCountLayout.setVisibility(View.GONE);
                isCanShowNotificationsInToolbar = false;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        // Registers this activity for the @Subscribe handlers below; the matching unregister is in
        // onDestroy.
        BaseApplication.bus.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Builds the drawer rows from three parallel resource arrays (titles, selected icons,
     * unselected icons) by index. The arrays must therefore be the same length and ordered to
     * match the DrawerAdapter position constants. It then requests the profile from the server,
     * and the rest of start-up continues in that callback: header, push registration, first screen
     * and handles.
     */
    public void prepareNavDrawer() {
        String[] titles = getResources().getStringArray(R.array.drawer_data_string_array_sign);
        TypedArray arraySelected = getResources().obtainTypedArray(R.array.drawer_images_array_selected);
        TypedArray arrayUnSelected = getResources().obtainTypedArray(R.array.drawer_images_array_unselected);

        int titlesSize = titles.length;
        for (int i = 0; i < titlesSize; i++) {
            DrawerAdapter.DrawerListModel drawerListModel = new DrawerAdapter.DrawerListModel();
            drawerListModel.setTitle(titles[i]);
            // getResourceId returns -1 when an entry has no resource.
            drawerListModel.setImagerResId(arraySelected.getResourceId(i, -1));
            drawerListModel.setUnSelectedResId(arrayUnSelected.getResourceId(i, -1));
            adapterArray.add(drawerListModel);
        }

        // TypedArrays are pooled by the framework and must be recycled once read.
        arraySelected.recycle();
        arrayUnSelected.recycle();
        // Shows the locally known user name at once; the server profile below can overwrite it.
        String name = AuthUtils.getUserName();
        if (!TextUtils.isEmpty(name)) {
            adapterArray.get(DrawerAdapter.DRAWER_USER).setTitle(name);
        }
        // Highlights the starting entry, which is Nearby unless currentPosition was changed
        // earlier.
        adapterArray.get(currentPosition).setIsSelected(true);
        drawerAdapter = new DrawerAdapter(adapterArray, this);
        mDrawerList.setAdapter(drawerAdapter);
        mDrawerList.setOnItemClickListener(this);
        BaseServerHelper.getProfileFromServer(new BaseServerHelper.ProfileInfoCallback() {
            @Override
            public void onSuccess(Profile profile) {
                // The request can finish after onDestroy; the flag stops view updates and further
                // requests for a dead activity. A null profile also ends the start-up here, with
                // no first screen shown.
                if (profile != null && !isActivityDestroyed) {
                    mProfile = profile;
                    // Push registration needs the server user id, so it starts only after the
                    // profile has loaded.
                    prepareReceiver(profile.id_);
                    String name = profile.getName();
                    // An empty name puts a prompt string in the header row instead.
                    if (!name.isEmpty()) {
                        adapterArray.get(DrawerAdapter.DRAWER_USER).setTitle(name);
                    } else {
                        adapterArray.get(DrawerAdapter.DRAWER_USER).setTitle(MainActivity.this.getString(R.string.choose_profile_info_full));
                    }

                    // A direct picture URL takes priority. Otherwise the first profile picture
                    // with a non-null URL is used. If none has one, the header keeps whatever
                    // picture it had.
                    if (null != profile.pictureUrl) {
                        drawerAdapter.setProfilePictureUrl(profile.pictureUrl);
                    } else if (null != profile.profilePictures) {
                        for (ProfilePicture profilePicture : profile.profilePictures) {
                            if (null != profilePicture.getPictureURL()) {
                                drawerAdapter.setProfilePictureUrl(profilePicture.getPictureURL());
                                break;
                            }
                        }
                    }
                    drawerAdapter.notifyDataSetChanged();
                    // Shows the first screen and then starts the handle fetch.
                    getHandles();
                }
            }

            @Override
            public void onFailure(int statusCode, String response, Throwable error) {
                Log.e(MainActivity.class.getSimpleName(), "getProfileFromServer " + response);
                // Even without a profile the user gets a first screen, but push registration and
                // the handle fetch are skipped on this path.
                showStartFragment();
            }
        });
    }

    /**
     * The first screen is committed before the handle fetch starts, so it does not wait for the
     * network.
     */
    private void getHandles() {
        showStartFragment();
        getHandlesFromServer();
    }

    private void getHandlesFromServer() {
        BaseServerHelper.getHandles(null, new ActionCallbacks<HandlesResponse>() {
            @Override
            public void onActionFinished(HandlesResponse object) {
                // Errors below are only logged and leave isHasHandles at its previous value.
                checkHandles(object.handles);
            }

            @Override
            public void onActionError() {
                Log.e("MainActivity", "error");
            }
        });
    }

    /**
     * Scans the handles in order and stops at the first one with a non-empty user name, leaving
     * isHasHandles true. Null or empty names set it false and the scan goes on, so the result is
     * true only if some handle has a name. Example: names [null, "", "abc"] give false, false,
     * then true and stop. An empty list leaves the previous value untouched.
     */
    private void checkHandles(List<HandleResponse> handles) {
        this.handles = handles;

        for (HandleResponse handleResponse : handles) {
            if (null == handleResponse.userName) {
                isHasHandles = false;
                continue;
            }
            if (!handleResponse.userName.isEmpty()) {
                isHasHandles = true;
                break;
            } else {
                isHasHandles = false;
            }

        }
    }

    /**
     * From a push, this clears the flag so later calls take the normal path. It marks
     * notifications as new so that screen refreshes, and it opens Notifications only after a fresh
     * handle fetch ends, on error as well. Otherwise Nearby is placed in the content container.
     */
    private void showStartFragment() {
        if (isFromPushNotification) {
            isFromPushNotification = false;
            isNewNotificationCreated = true;
            BaseServerHelper.getHandles(this, new ActionCallbacks<HandlesResponse>() {
                @Override
                public void onActionFinished(HandlesResponse object) {
                    checkHandles(object.handles);
                    // Calls the click handler directly with null views to reuse its selection and
                    // navigation logic; the handler does nothing if currentPosition already equals
                    // the Notifications position.
                    onItemClick(null, null, DrawerAdapter.DRAWER_NOTIFICATIONS, 0);
                }

                @Override
                public void onActionError() {
                    Log.e("MainActivity", "error");
                    onItemClick(null, null, DrawerAdapter.DRAWER_NOTIFICATIONS, 0);
                }
            });
        } else {
            String nearbyName = NearbyFragment.class.getName();
            // Tagged and stacked under its class name, so onBackFromProfileEvent can find this
            // instance again with findFragmentByTag.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new NearbyFragment(), nearbyName)
                    .addToBackStack(nearbyName)
                    .commit();
        }
    }

    /**
     * The Facebook SDK is initialised before any Facebook call. The two views must be found before
     * prepareNavDrawer runs, because it sets the list's adapter and listener.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_screen);
        FacebookSdk.sdkInitialize(BaseApplication.instance);
        mDrawerList = (ListView) findViewById(R.id.mDrawerList);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.mDrawerLayout);
        prepareNavDrawer();
        // showStartFragment reads this flag inside the server callback that prepareNavDrawer
        // starts, so the flag must be set before that callback runs.
        isFromPushNotification = getIntent().getBooleanExtra(FROM_PUSH_NOTIFICATION, false);
    }

    /**
     * The isReceiverRegistered guard stops a second registration of the receiver; onDestroy resets
     * it.
     */
    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }


    /**
     * Creates a receiver that logs whether push registration succeeded, based on the
     * sentTokenToServer flag in default shared preferences. It registers that receiver for local
     * broadcasts, then starts RegistrationIntentService with the user id if Google Play services
     * is available.
     */
    private void prepareReceiver(final String userId) {
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                // A missing key reads as false and is logged as a failure.
                boolean sentToken = sharedPreferences
                        .getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    Log.e("MainActivity", "Token retrieved and sent to server! You can now use gcmsender to\n" +
                            "        send downstream messages to this app.");
                } else {
                    Log.e("MainActivity", "An error occurred while either fetching the InstanceID token,\n" +
                            "        sending the fetched token to the server or subscribing to the PubSub topic. Please try\n" +
                            "        running the sample again.");
                }
            }
        };
        // Registering BroadcastReceiver
        registerReceiver();
        // When Play services is unavailable, checkPlayServices has already shown a dialog or
        // finished the activity, so the service is not started.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            intent.putExtra("user_id", userId);
            startService(intent);
        }
    }

    /**
     * Returns true only when Play services reports SUCCESS. A user-resolvable error shows the
     * library's resolution dialog; any other error logs and finishes the activity. Both failure
     * cases return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000)
                        .show();
            } else {
                Log.i("MainActivity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Shows the popup only while isHasHandles is false. The popup can close only through its three
     * buttons, and only the "now" button opens the handle setup screen.
     */
    public void showSetupProfileDialog() {
        if (!isHasHandles) {
            View alertLayout = getLayoutInflater().inflate(R.layout.setup_profile_popup_dialog, null);
            Button buttonNow = (Button) alertLayout.findViewById(R.id.button_now);
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    alertLayout.getContext());
            // Back presses and taps outside the dialog cannot dismiss it.
            alert.setCancelable(false);
            alert.setView(alertLayout);

            // The dialog is created before the click listeners so each listener can dismiss this
            // same instance.
            final AlertDialog dialog = alert.create();
            buttonNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showEditHandlesScreen();
                }
            });

            Button buttonLater = (Button) alertLayout.findViewById(R.id.button_later);
            buttonLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            alertLayout.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Passes the current profile and the last fetched handles as serializable arguments. The list
     * is wrapped in a HandlesResponse to fit in the bundle. Either value is null if the matching
     * server call has not finished.
     */
    private void showEditHandlesScreen() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile", mProfile);
        HandlesResponse handlesResponse = new HandlesResponse();
        handlesResponse.handles = this.handles;
        bundle.putSerializable("handles", handlesResponse);
        Fragment fragment = new SetupProfileHandlesFragment();
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, SetupProfileHandlesFragment.class.getName())
                .addToBackStack(SetupProfileHandlesFragment.class.getName()).commit();
    }

    /**
     * Routes results one of two ways. After authorizeToTwitter, the result goes only to the
     * Twitter client and the flag is cleared. Otherwise the first FriendDetailsFragment in the
     * manager gets it, then the Facebook callback manager, which is dropped after that one use.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!isFromTwitter) {

            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            for (Fragment f : fragmentList) {
                if (f instanceof FriendDetailsFragment) {
                    f.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
            if (fbManager != null) {
                fbManager.onActivityResult(requestCode, resultCode, data);
                fbManager = null;
            }
        } else {
            isFromTwitter = false;
            if (twitterAuthClient != null)
                twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back never pops the fragment back stack here. It asks for confirmation and finishes the
     * activity on Yes; No is given no listener.
     */
    @Override
    public void onBackPressed() {
        AlertDialogBuilder.showAlertDialog(this, null, getString(R.string.really_want_to_quit), "Yes", "No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
    }

    /**
     * Marks exactly the row at selectedIndex as selected and clears the rest, then redraws. An
     * index outside the list clears every row.
     */
    public void markItemSelected(int selectedIndex) {
        for (int i = 0; i < adapterArray.size(); i++) {
            adapterArray.get(i).setIsSelected(i == selectedIndex);
        }
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the stored handles and recomputes isHasHandles from the event's list.
     */
    @Subscribe
    public void onBackFromProfileEvent(HandlesUpdatedEvent event) {
        checkHandles(event.getHandles());
    }

    /**
     * Only sets the flag. The next Notifications screen opened through showNextScreen then gets
     * must_update_info true once.
     */
    @Subscribe
    public void newNotificationCreatedEvent(AddNewNotificationEvent event) {
        isNewNotificationCreated = true;
    }

    /**
     * Repeats the header update from prepareNavDrawer for a changed profile: the name or the
     * prompt text, then the picture with the same priority. A null profile is ignored.
     */
    @Subscribe
    public void profileChangeEvent(MyProfileChanged event) {
        Profile profile = event.getProfile();
        if (null != profile) {
            mProfile = profile;
            String name = profile.getName();
            if (!name.isEmpty()) {
                adapterArray.get(DrawerAdapter.DRAWER_USER).setTitle(name);
            } else {
                adapterArray.get(DrawerAdapter.DRAWER_USER).setTitle(MainActivity.this.getString(R.string.choose_profile_info_full));
            }

            if (null != profile.pictureUrl) {
                drawerAdapter.setProfilePictureUrl(profile.pictureUrl);
            } else if (null != profile.profilePictures) {
                for (ProfilePicture profilePicture : profile.profilePictures) {
                    if (null != profilePicture.getPictureURL()) {
                        drawerAdapter.setProfilePictureUrl(profilePicture.getPictureURL());
                        break;
                    }
                }
            }
            drawerAdapter.notifyDataSetChanged();

        }

    }

    /**
     * Recreates the fragment for the current drawer position, then resets ITEM_CLICKED_POSITION to
     * -1, overwriting the value showNextScreen just stored.
     */
    @Subscribe
    public void updateScreenEvent(UpdateScreenEvent event) {
        showNextScreen(currentPosition);
        ITEM_CLICKED_POSITION = -1;
    }

    /**
     * Handles a toolbar back from the profile screen. The selection returns to Nearby, and the
     * Nearby fragment still held under its tag is reused; if none is held, a new one is created.
     * Back events not from the profile are ignored.
     */
    @Subscribe
    public void onBackFromProfileEvent(ActionBarBackEvent event) {
        if (event.isFromProfile) {
            currentPosition = DrawerAdapter.DRAWER_NEARBY;
            markItemSelected(currentPosition);
            configureBarToDefaultState();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(NearbyFragment.class.getName());
            if (fragment != null) {
                NearbyFragment nearbyFragment = (NearbyFragment) fragment;
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, nearbyFragment, NearbyFragment.class.getName())
                        .addToBackStack(NearbyFragment.class.getName()).commit();
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.content, new NearbyFragment(), NearbyFragment.class.getName())
                        .addToBackStack(NearbyFragment.class.getName()).commit();
            }
        }
    }

    /**
     * Posting to the main looper keeps the view work in checkNewNotifications on the UI thread,
     * whichever thread posted the event.
     */
    @Subscribe
    public void onNotificationReceivedEvent(PushNotificationEvent event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                isCanShowNotificationsInToolbar = true;
                checkNewNotifications();
            }
        });

    }

    /**
     * isActivityDestroyed lets late server callbacks stop early. Then the push receiver and the
     * bus subscription taken in onStart are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityDestroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        BaseApplication.bus.unregister(this);
    }

    /**
     * Always closes the drawer first and does nothing when the target is already current. The user
     * row opens the profile without changing currentPosition. The Facebook friends row shows a
     * connect prompt instead when no Facebook connection exists, leaving the screen and selection
     * unchanged. The parent and view arguments are never read, so direct calls pass null.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        mDrawerLayout.closeDrawer(mDrawerList); //If position of selected item is equal of current position then we don't do anything.
        if (currentPosition != position) {
            if (position != DrawerAdapter.DRAWER_USER) {
                if (position == DrawerAdapter.DRAWER_MY_FB_FRIENDS && !SocialConnectivityManager.isConnectedToFacebook()) {
                    AlertDialogBuilder.showDialogWithButton(this, getString(R.string.connect_to_facebook),
                            getResources().getString(R.string.cancel_btn),
                            getResources().getString(R.string.connect_btn), null);
                    return;
                }
                currentPosition = position;
            }
            markItemSelected(currentPosition);
            showNextScreen(position);
        }
    }


    /**
     * Each branch stores the chosen entry in ITEM_CLICKED_POSITION before swapping the content
     * fragment. User, Nearby, Notifications and More go on the back stack; Accounts, History and
     * Share replace the content without it. Facebook friends leaves the swap to the asynchronous
     * invite loader. An unknown position swaps nothing.
     */
    private void showNextScreen(int position) {
        Fragment fragment;
        switch (position) {
            case DrawerAdapter.DRAWER_USER:
                ITEM_CLICKED_POSITION = DrawerAdapter.DRAWER_USER;
                fragment = new ProfileInfoPage();
                String fragmentName = ProfileInfoPage.class.getName();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, fragment, fragmentName)
                        .addToBackStack(fragmentName)
                        .commit();
                break;
            case DrawerAdapter.DRAWER_ACCOUNT:
                ITEM_CLICKED_POSITION = DrawerAdapter.DRAWER_ACCOUNT;
                configureBarToDefaultState();
                AccountsFragment accountsFragment = new AccountsFragment();
                accountsFragment.setMode(AccountsFragment.INSIDE_APP_MODE);
                getSupportFragmentManager().beginTransaction().replace(R.id.content, accountsFragment,
                        AccountsFragment.class.getName()).commit();
                break;
            case DrawerAdapter.DRAWER_NEARBY:
                ITEM_CLICKED_POSITION = DrawerAdapter.DRAWER_NEARBY;
                configureBarToDefaultState();
                fragment = new NearbyFragment();
                String nearbyName = NearbyFragment.class.getName();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, fragment, nearbyName)
                        .addToBackStack(nearbyName)
                        .commit();
                break;
            case DrawerAdapter.DRAWER_MY_FB_FRIENDS:
                ITEM_CLICKED_POSITION = DrawerAdapter.DRAWER_MY_FB_FRIENDS;
                loadInvitePage();
                break;
            case DrawerAdapter.DRAWER_HISTORY:
                ITEM_CLICKED_POSITION = DrawerAdapter.DRAWER_HISTORY;
                fragment = Fragment.instantiate(BaseApplication.instance, HistoryFragment.class.getName());
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, HistoryFragment.class.getName()).commit();
                break;
            case DrawerAdapter.DRAWER_SHARE:
                ITEM_CLICKED_POSITION = DrawerAdapter.DRAWER_SHARE;
                configureBarToDefaultState();
                fragment = Fragment.instantiate(BaseApplication.instance, TellFriendFragment.class.getName());
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, TellFriendFragment.class.getName()).commit();
                break;
            case DrawerAdapter.DRAWER_NOTIFICATIONS:
                ITEM_CLICKED_POSITION = DrawerAdapter.DRAWER_NOTIFICATIONS;
                configureBarToDefaultState();
                Bundle bundle = new Bundle();
                // A pending new-notification flag forces one refresh and is then cleared;
                // otherwise a refresh is requested only when the inherited unread count is
                // non-zero.
                if (isNewNotificationCreated) {
                    bundle.putBoolean("must_update_info", true);
                    isNewNotificationCreated = false;
                } else {
                    bundle.putBoolean("must_update_info", newNotificationsCount != 0);
                }
                // Opening Notifications hides the toolbar badge.
                notificationsCountLayout.setVisibility(View.INVISIBLE);
                sendActionToDrawer(false, 0);
                String notificationsFragmentName = NotificationsFragment.class.getName();
                fragment = Fragment.instantiate(BaseApplication.instance, notificationsFragmentName);
                fragment.setArguments(bundle);
                // This fragment is added with no tag, so findFragmentByTag cannot find it; only
                // its back stack entry carries the class name.
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, null).
                        addToBackStack(notificationsFragmentName)
                        .commit();
                break;
            case DrawerAdapter.DRAWER_MORE:
                ITEM_CLICKED_POSITION = DrawerAdapter.DRAWER_MORE;
                configureBarToDefaultState();
                fragment = new MoreFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, MoreFragment.class.getName()).addToBackStack(MoreFragment.class.getName()).commit();
                break;
        }
        // Runs after every call, whatever the position: the static memory cache of
        // BasePagerFragment is emptied and its socialNetwork field cleared.
        if (null != BasePagerFragment.memoryCache) {
            BasePagerFragment.memoryCache.clear();
        }
        BasePagerFragment.socialNetwork = null;
    }


    /**
     * Starts a chain of callbacks. It reads cached Facebook profiles and the stored friend list,
     * then drops the friend table and fetches friends from Facebook. The new friends are stored,
     * cached Facebook profiles are deleted, and the friend ids are posted to the server. The
     * returned profiles are saved and the invites screen opens. The progress indicator shown here
     * is closed at the end of the chain, on the caught error paths and on HTTP failure.
     */
    private void loadInvitePage() {
        ProgressTimer.showInfinityProgressTimer(this);

        // Final lists are filled inside the callbacks so the later nested steps can read them.
        final List<ProfileTable> facebookProfiles = new ArrayList<>();
        final List<FacebookFriend> friendList = new ArrayList<>();
        final DatabaseHelper helper = DatabaseManager.getInstance().getHelper();

        helper.getProfileDAO().getFacebookProfiles(new GenericListCallback<ProfileTable>() {
            @Override
            public void onComplete(List<ProfileTable> list) {
                facebookProfiles.addAll(list);

                helper.getFacebookProfilesDAO().getAllRecords(new GenericListCallback<FacebookFriend>() {
                    @Override
                    public void onComplete(List<FacebookFriend> list) {
                        // friendList holds the friends stored before the table is dropped. This
                        // old list is passed on and filtered against the server response.
                        friendList.addAll(list);

                        Calendar expiredTime = Calendar.getInstance();

                        if (facebookProfiles.size() > 0) {
                            expiredTime.setTimeInMillis(facebookProfiles.get(0).getDateCreation());
                        }
                        expiredTime.add(Calendar.HOUR, 72);
                        // The friend table is emptied before the fresh Facebook list is written,
                        // so the stored friends afterwards are only those from the latest fetch.
                        DatabaseManager.getInstance().dropDatabaseTable(FacebookFriend.class, new CompleteCallback() {
                            @Override
                            public void onCompleted() {
                                updateFacebookAndProcess(friendList);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Turns each Facebook friend into both a Uid for the invite check and a FacebookFriend row.
     * With at least one friend, the rows are written and the cached Facebook profiles deleted
     * before the server call. With none, the call goes out at once with an empty uid list and the
     * cached profiles stay.
     */
    private void updateFacebookAndProcess(final List<FacebookFriend> friendList) {
        FaceBookHelper.getUserFriends(new FaceBookHelper.FriendFaceBookCallBack() {
            @Override
            public void friendsFromFaceBook(List<FaceBookHelper.FaceBookFriend> friends) {
                List<FacebookFriend> adapterFriends = new ArrayList<>();

                final CheckInvitesRequest inviteRequest = new CheckInvitesRequest();
                for (FaceBookHelper.FaceBookFriend friend : friends) {
                    Uid uid = new Uid(friend.id);
                    inviteRequest.uids.add(uid);
                    FacebookFriend facebookFriend = new FacebookFriend();
                    facebookFriend.facebook_id = friend.id;
                    facebookFriend.name = friend.name;
                    adapterFriends.add(facebookFriend);
                }

                if (adapterFriends.size() > 0) {
                    final DatabaseHelper helper = DatabaseManager.getInstance().getHelper();
                    helper.getFacebookProfilesDAO().createListInDatabase(adapterFriends, new CompleteCallback() {
                        @Override
                        public void onCompleted() {
                            helper.getProfileDAO().deleteFacebookProfiles(new CompleteCallback() {
                                @Override
                                public void onCompleted() {
                                    startLoadProfilesFromServer(inviteRequest, friendList);
                                }
                            });
                        }
                    });
                } else {
                    startLoadProfilesFromServer(inviteRequest, friendList);
                }
            }
        });
    }


    /**
     * Wraps request set-up so a JSON or entity error closes the progress indicator and is logged
     * under ChooseModeFragment's name.
     */
    private void startLoadProfilesFromServer(CheckInvitesRequest inviteRequest, final List<FacebookFriend> friendList) {
        try {
            loadCheckProfilesFromServer(inviteRequest, friendList);
        } catch (Exception e) {
            ProgressTimer.closeProgressTimer();
            PrintLog.printIgnoreBuildType(ChooseModeFragment.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * Serialises the uid list with Jackson and posts it as a UTF-8 JSON body to a URL that
     * AuthUtils makes authorised.
     */
    private void loadCheckProfilesFromServer(CheckInvitesRequest inviteRequest, final List<FacebookFriend> friendList) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        String asJson = mapper.writeValueAsString(inviteRequest);
        Ut8StringEntity jsonParam = new Ut8StringEntity(asJson);
        jsonParam.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        String url = AuthUtils.getAuthorizedUrl("https://dev.api.example/1/check_invites");
        // The null context means the async HTTP client does not link this request to the activity
        // for cancellation.
        AsyncHttp.getDefaultClient(false).post(null, url, jsonParam, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                PrintLog.v(ChooseModeFragment.class.getSimpleName(), bytes);
                String response = new String(bytes);
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Unknown JSON fields are ignored, so extra server fields do not break
                    // parsing.
                    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    FriendsInvitesResponse friendsResponse = objectMapper.readValue((new String(bytes)), FriendsInvitesResponse.class);

                    /**
                     * process response with local database
                     */
                    Iterator<FacebookFriend> iter = friendList.listIterator();
                    while (iter.hasNext()) {
                        FacebookFriend facebookFriend = iter.next();
                        boolean isFriendDeleted = false;
                        for (InviteProfile inviteProfile : friendsResponse.response) {
                            if (!isFriendDeleted) {
                                for (AuthenticationTable authentication : inviteProfile.authentications) {
                                    // Both the uid and the provider name must match for a removal.
                                    if (authentication.uid != null && authentication.uid.equals(facebookFriend.facebook_id) && authentication.provider.equals("facebook")) {
                                        iter.remove();
                                        isFriendDeleted = true;
                                        break;
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    }

                    // Each returned profile becomes a ProfileTable marked as from Facebook and
                    // stamped with the current time; loadInvitePage later reads that time from the
                    // first cached profile.
                    final List<ProfileTable> frepTables = new ArrayList<>();

                    for (InviteProfile inviteProfile : friendsResponse.response) {
                        ProfileTable profileTable = new ProfileTable();
                        profileTable.inputDataFromInvites(inviteProfile);
                        profileTable.setIsFromFacebook(true);
                        profileTable.setDateCreation(System.currentTimeMillis());
                        frepTables.add(profileTable);
                    }
                    // Profiles are saved before navigating. An empty response skips the write and
                    // opens the invites screen with an empty list.
                    if (frepTables.size() > 0) {
                        DatabaseManager.getInstance().getHelper().getProfileDAO().createListProfiles(frepTables, new CompleteCallback() {
                            @Override
                            public void onCompleted() {
                                navigateToInvitesPage(frepTables);
                            }
                        });
                    } else {
                        navigateToInvitesPage(frepTables);
                    }

                } catch (Exception e) {
                    // A parse or processing error closes the progress indicator and logs. No
                    // screen change happens, and the drawer selection stays on the Facebook entry
                    // set by onItemClick.
                    ProgressTimer.closeProgressTimer();
                    PrintLog.printIgnoreBuildType(ChooseModeFragment.class.getSimpleName(), e.getMessage());
                }

            }

            @Override
            public void onFailure(final int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Closes the progress indicator and shows a request-failed dialog on the UI
                // thread.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressTimer.closeProgressTimer();
                        AlertDialogBuilder.showNotCompletedRequestDialog(MainActivity.this, null);
                    }
                });
            }
        });
    }


    /**
     * Closes the progress indicator and shows InvitesFragment. The fragment gets an adapter built
     * from the saved profiles, set directly on the instance rather than passed through fragment
     * arguments.
     */
    private void navigateToInvitesPage(List<ProfileTable> adapterProfiles) {
        ProgressTimer.closeProgressTimer();
        String invitesName = InvitesFragment.class.getName();
        InvitesFragment ivFragment = (InvitesFragment) Fragment.instantiate(BaseApplication.instance, invitesName);
        InvitesAdapter invitesAdapter = new InvitesAdapter(adapterProfiles, MainActivity.this);
        ivFragment.setInvitesAdapter(invitesAdapter);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, ivFragment, invitesName)
                .addToBackStack(invitesName)
                .commit();
    }


    /**
     * Sets isFromTwitter before the sign-in flow starts so the resulting activity result reaches
     * the Twitter client. The client is created once and reused. Success is posted on the bus as
     * an AuthEvent for Twitter; failure is only logged, under SignInActivity's tag.
     */
    public void authorizeToTwitter() {
        isFromTwitter = true;
        if (null == twitterAuthClient) {
            twitterAuthClient = new TwitterAuthClient();
        }

        TwitterManager.authorizeUser(twitterAuthClient, this, new TwitterCallBack<Result<TwitterSession>, TwitterException>() {
            @Override
            public void onSuccess(Result<TwitterSession> session) {
                BaseApplication.bus.post(new AuthEvent(SocialSite.Twitter, true));

            }

            @Override
            public void onFailure(TwitterException e) {
                Log.e(SignInActivity.class.getSimpleName(), "onFailure", e);
            }
        });

    }

    /**
     * Returns the manager that the next onActivityResult will forward to, or null once a result
     * has consumed it.
     */
    public CallbackManager getFbManager() {
        return fbManager;
    }

    /**
     * Must be called before a Facebook login starts, because onActivityResult forwards only one
     * result and then clears the field.
     */
    public void setFbManager(CallbackManager fbManager) {
        this.fbManager = fbManager;
    }
}
