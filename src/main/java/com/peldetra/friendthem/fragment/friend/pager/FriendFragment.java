/*
 * Shows one friend beside the user's own avatar and lets the user befriend them on the chosen
 * social network, either now or later, with an optional pager tutorial overlay on top. newInstance
 * packs the friend, the user's profile, the network, the FriendInfo and the saved flag into
 * arguments, and onCreate unpacks them. onViewCreated then binds the views, loads both avatars and
 * wires the two buttons. A click checks FriendInfo for an existing connection, then sendRequests
 * either handles Facebook here (a history POST for later, the profile page for now) or hands off
 * to a per-network manager. onFriendingEvent updates FriendInfo, confirms and repaints the
 * buttons, and tryShowTutorial needs onViewCreated to have run because it reads buttonsLayout.
 */
package com.peldetra.friendthem.fragment.friend.pager;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.activity.FacebookLinkActivity;
import com.peldetra.friendthem.activity.UserPhotoViewActivity;
import com.peldetra.friendthem.database.entity.FriendInfo;
import com.peldetra.friendthem.database.entity.ProfilePicturesTable;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.event.FriendingEvent;
import com.peldetra.friendthem.fragment.pager.AddFriendFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment.SocialType;
import com.peldetra.friendthem.manager.InstagramOperationsManager;
import com.peldetra.friendthem.manager.LinkedInOperationsManager;
import com.peldetra.friendthem.manager.TumblrOperationsManager;
import com.peldetra.friendthem.manager.TwitterManager;
import com.peldetra.friendthem.network.Ut8StringEntity;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.entities.HistoryRequest;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.TempConstants;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.SwipableViewPager;
import com.peldetra.friendthem.widget.TwoRectanglesOverlayView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Friend fragment. Shows a single friend's profile next to the user's own,
 * with buttons to friend them now or later.
 */

public class FriendFragment extends BaseFriendFragment {
    /**
     * Per instance, so each FriendFragment keeps the values set by its own onCreate.
     * These names also hide the protected fields of the same name in BaseFriendFragment, so code
     * there sees its own fields, not these.
     */
    public ProfileTable friend;
    /**
     * The user's own profile; initViews reads its pictures to pick the avatar shown on the user's
     * side.
     */
    public ProfileTable myProfile;
    public BasePagerFragment.SocialType socialType;
    /**
     * Per-network connection flags for this friend; isAlreadyConnected reads them and
     * onFriendingEvent writes them, so later clicks see the updates made by earlier requests.
     */
    protected FriendInfo friendInfo;

    /**
     * When false, the later button starts selected; the now button is selected either way.
     */
    protected boolean isSavedFriend;
    private Button friendThenLater;
    private Button friendThenNow;
    private LinearLayout buttonsLayout;
    private ImageView myAvatar;
    private ImageView friendAvatar;
    private TextView myNameTextView;
    private TextView friendNameTextView;
    View view;
    /**
     * frameLayout and tutorialScreenLayout stay null unless the tutorial overlay was built;
     * removeTutorialScreen checks both before removing anything.
     */
    private FrameLayout frameLayout;
    /**
     * Set by tryShowTutorial from the application's tutorial helper, and cleared only when the
     * user taps the got-it button.
     */
    private boolean isMustShowTutorial;
    private FrameLayout tutorialScreenLayout;

    /**
     * Factory method to create new instance of FriendFragment.
     *
     * @param contact       friend of user, shown in this fragment
     * @param myProfile     user's profile, that must be shown in this fragment
     * @param savedSocial   social network to friend on
     * @param friendInfo    info about friend
     * @param isSavedFriend whether the friend is a saved friend
     * @return new FriendFragment
     */
    public static FriendFragment newInstance(ProfileTable contact, ProfileTable myProfile,
                                             SocialType savedSocial,
                                             FriendInfo friendInfo,
                                             boolean isSavedFriend) {
        FriendFragment fragment = new FriendFragment();

        // These keys must match the ones onCreate reads: the friend is stored under the
        // ProfileTable class name, and the other values under string keys.
        Bundle args = new Bundle();
        args.putSerializable(ProfileTable.class.getName(), contact);
        args.putSerializable("social_network", savedSocial);
        args.putSerializable("my_profile", myProfile);
        args.putSerializable("friend_info", friendInfo);
        args.putBoolean("IsSavedFriend", isSavedFriend);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance; a fragment built any other way has null arguments
        // and throws NullPointerException here.
        friend = (ProfileTable) getArguments().getSerializable(ProfileTable.class.getName());
        socialType = (SocialType) getArguments().getSerializable("social_network");
        myProfile = (ProfileTable) getArguments().getSerializable("my_profile");
        friendInfo = (FriendInfo) getArguments().getSerializable("friend_info");
        isSavedFriend = getArguments().getBoolean("IsSavedFriend");
    }

    @Override
    public void tryShowTutorial() {
        // The helper decides whether the pager tutorial is still due;
        // setupContainerForTutorialScreens then builds the overlay only if it is and the fragment
        // is attached.
        isMustShowTutorial = BaseApplication.TutorialScreenHelper.isMustScreenOfPagerTutorialShow();
        setupContainerForTutorialScreens();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All view lookups and data binding happen here, so the buttons and buttonsLayout are null
        // until onViewCreated runs.
        initViews(view);
    }

    private void initViews(View view) {
        this.view = view;
        myNameTextView = (TextView) view.findViewById(R.id.my_name);
        myAvatar = (ImageView) view.findViewById(R.id.my_avatar);

        friendNameTextView = (TextView) view.findViewById(R.id.friend_name);
        friendAvatar = (ImageView) view.findViewById(R.id.friend_avatar);

        friendThenNow = (Button) view.findViewById(R.id.btn_friend_then_now);
        friendThenLater = (Button) view.findViewById(R.id.btn_friend_then_later);
        buttonsLayout = (LinearLayout) view.findViewById(R.id.buttons_layout);

        // The friend's avatar goes through showProfileImage, which also lets it open the photo
        // gallery; the user's avatar below is loaded without a click handler.
        friendNameTextView.setText(friend.getFullName());
        showProfileImage(friend, friendAvatar);

        myNameTextView.setText("You");

        if (!isSavedFriend) {
            friendThenLater.setSelected(true);
        }

        friendThenNow.setSelected(true);
        String photoUrl = null;
        // Picks the first picture marked as cover, and uses the profile picture URL while no cover
        // has been seen. For example, pictures [plain, cover A, cover B] give A, and [plain,
        // plain] give the profile picture URL.
        if (myProfile.getPicturesUrls().size() > 0) {
            for (ProfilePicturesTable picture : myProfile.getPicturesUrls()) {
                if (picture.isCover()) {
                    photoUrl = picture.getUrl();
                    break;
                } else {
                    photoUrl = myProfile.getProfilePictureUrl();
                }
            }
        } else {
            photoUrl = myProfile.getProfilePictureUrl();
        }

        // A null or empty URL falls back to the anonymous-avatar URL from Utils.
        if (TextUtils.isEmpty(photoUrl)) {
            photoUrl = Utils.getAnonymusUrl();
        }
        ImageLoader.getInstance().displayImage(photoUrl, myAvatar);

        // Button state depends on friendInfo and socialType, and the logo depends on socialType,
        // so both need the values onCreate read from the arguments.
        initLogDetailsViews();
        initSocialNetworkViewTheme(view);
    }

    private void setupContainerForTutorialScreens() {
        // getActivity is checked because the overlay goes into the activity's pager container and
        // tabs, not into this fragment's own view.
        if (isMustShowTutorial && getActivity() != null) {
            // The overlay is a tutorial layout holding a TwoRectanglesOverlayView, added over the
            // pager container; its two rectangles are then set to the third tab and to this page's
            // button row.
            frameLayout = (FrameLayout) getActivity().findViewById(R.id.pager_container);
            tutorialScreenLayout = (FrameLayout) LayoutInflater.from(frameLayout.getContext())
                    .inflate(R.layout.tutorial_screen_layout, null, false);
            TwoRectanglesOverlayView rectangleOverlayView = new TwoRectanglesOverlayView(frameLayout.getContext());
            tutorialScreenLayout.addView(rectangleOverlayView);
            frameLayout.addView(tutorialScreenLayout);

            TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
            // Index 2 is the third tab, and its custom view supplies the position and size of the
            // top rectangle.
            TabLayout.Tab tab = tabLayout.getTabAt(2);
            View tabView = tab.getCustomView();
            tabLayout.measure(0, 0);

            setupRectangleTab(rectangleOverlayView, tabView, tabLayout);
            setupRectangleWithButtons(rectangleOverlayView);
            // The overlay is invalidated only after all eight coordinates are set, so it redraws
            // with both rectangles in place.
            rectangleOverlayView.invalidate();
            // The text and buttons are added last, so in the FrameLayout they are drawn above the
            // rectangle overlay.
            addTopScreen(frameLayout, tutorialScreenLayout);
        }
    }

    private void addTopScreen(final FrameLayout frameLayout, FrameLayout tutorialScreenLayout) {
        final RelativeLayout topScreen = (RelativeLayout) LayoutInflater.from(frameLayout.getContext())
                .inflate(R.layout.explain_text_layout, tutorialScreenLayout, false);

        TextView textInfoView = (TextView) topScreen.findViewById(R.id.info_text);
        String textResourse;
        // Facebook gets its own tutorial text, and every other network uses the Twitter text;
        // either string takes the friend's first name as its format argument.
        if (socialType == SocialType.FACEBOOK) {
            textResourse = getString(R.string.text_tutorial_screen_5_fb);
        } else {
            textResourse = getString(R.string.text_tutorial_screen_5_tw);
        }
        String text = String.format(textResourse, friend.getFirstName());

        textInfoView.setText(text);

        // Taken from the activity because the tutorial buttons control the whole pager, not just
        // this page.
        final SwipableViewPager mViewPager = (SwipableViewPager) getActivity().findViewById(R.id.pager);

        ImageView backButtonTutorial = (ImageView) topScreen.findViewById(R.id.btn_back_tutorial);
        backButtonTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back removes the overlay and moves the pager to index 1, but does not mark the
                // tutorial as seen, so isMustShowTutorial stays set.
                removeTutorialScreen();
                mViewPager.setCurrentItem(1);
            }
        });

        ImageView gotItButton = (ImageView) topScreen.findViewById(R.id.btn_gotit_roundcorner);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Got it is the only path that clears the flag, turns swiping back on and records
                // the tutorial as skipped in the helper.
                isMustShowTutorial = false;
                mViewPager.setCanSwipe(true);
                BaseApplication.TutorialScreenHelper.setScreenOfPagerSkipped();
                removeTutorialScreen();
            }
        });
        LinearLayout topViews = (LinearLayout) topScreen.findViewById(R.id.top_views);

        // Places the text block so that its bottom edge sits just above the button row.
        RelativeLayout.LayoutParams topViewsParams = (RelativeLayout.LayoutParams) topViews.getLayoutParams();
        int[] buttonsLayoutLocation = new int[2];
        buttonsLayout.getLocationOnScreen(buttonsLayoutLocation);
        int displayH = Utils.getScreenSize(BaseApplication.instance)[1];
        int statusH = Utils.getStatusBarHeight();
        // For example, a 1920-pixel display, a button row whose top is at 1500 on screen and a
        // 72-pixel status bar give a bottom margin of 1920 - 1500 + 72 = 492.
        topViewsParams.bottomMargin = displayH - buttonsLayoutLocation[1] + statusH;
        topViews.setLayoutParams(topViewsParams);
        tutorialScreenLayout.addView(topScreen);
    }

    private void setupRectangleWithButtons(TwoRectanglesOverlayView rectangleOverlayView) {
        // A measure spec of 0 is read by Android as unspecified with no size, so the measured
        // width and height follow the row's content rather than its parent's limits.
        buttonsLayout.measure(0, 0);
        int[] locationLayout = new int[2];
        buttonsLayout.getLocationOnScreen(locationLayout);
        int[] stringSize = Utils.getScreenSize(BaseApplication.instance);
        // The left edge is the row's screen x minus the screen width, and the top is its screen y
        // minus the status-bar height; right and bottom add the measured width and height. For
        // example, x 1130 on a 1080-wide screen with width 980 gives left 50 and right 1030.
        int topX = locationLayout[0] - stringSize[0];
        int topY = locationLayout[1] - Utils.getStatusBarHeight();
        int width = buttonsLayout.getMeasuredWidth();
        int bottomX = topX + width;
        int bottomY = topY + buttonsLayout.getMeasuredHeight();

        rectangleOverlayView.setLeftCoordBottomRect(topX);
        rectangleOverlayView.setTopCoordBottomRect(topY);
        rectangleOverlayView.setRightCoordBottomRect(bottomX);
        rectangleOverlayView.setBottomCoordBottomRect(bottomY);
    }

    private void setupRectangleTab(TwoRectanglesOverlayView rectangleOverlayView, View tabView, TabLayout tabLayout) {
        int[] locationTab = new int[2];
        tabView.getLocationOnScreen(locationTab);
        // The tab rectangle uses the tab view's screen position with the status-bar height taken
        // off its top, and its right edge is pulled in by default_margin; the float sum is
        // truncated toward zero by the int cast.
        float margin = getResources().getDimension(R.dimen.default_margin);
        int topX = locationTab[0];
        int topY = locationTab[1] - Utils.getStatusBarHeight();
        int bottomX = (int) (topX + tabView.getWidth() - margin);
        int bottomY = topY + tabView.getHeight();

        rectangleOverlayView.setLeftCoordTopRect(topX);
        rectangleOverlayView.setTopCoordTopRect(topY);
        rectangleOverlayView.setRightCoordTopRect(bottomX);
        rectangleOverlayView.setBottomCoordTopRect(bottomY);
    }


    private void removeTutorialScreen(){
        // The null checks make this do nothing when the overlay was never built.
        if (frameLayout != null && tutorialScreenLayout != null){
            frameLayout.removeView(tutorialScreenLayout);
        }
    }

    private void initLogDetailsViews() {
        friendThenNow.setVisibility(View.VISIBLE);
        friendThenLater.setVisibility(View.VISIBLE);

        // If the friend is already connected on this network, both buttons are painted disabled;
        // otherwise now is painted blue and later white.
        if (isAlreadyConnected(friendInfo, socialType)) {
            paintFriendThemButtonsToDisabled(true);
        } else {
            paintFriendThemButtons();
        }

        friendThenLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check is repeated at click time because onFriendingEvent may have changed
                // friendInfo since the view was built; a connected friend gets a toast instead of
                // a second request.
                if (!isAlreadyConnected(friendInfo, socialType)) {
                    sendRequests(true, socialType, friend);
                } else {
                    BaseApplication.showToast(getString(R.string.error_already_sent_request));
                }
            }
        });
        friendThenNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAlreadyConnected(friendInfo, socialType)) {
                    sendRequests(false, socialType, friend);
                } else {
                    BaseApplication.showToast(getString(R.string.error_already_sent_request));
                }
            }
        });

    }

    private void sendRequests(boolean later,
                              SocialType socialType,
                              ProfileTable friend) {
        // Facebook is handled in this class. Each other listed network passes the friend's ID for
        // that network, the later flag and this fragment to its manager class, and any other type
        // only shows a toast naming the friend. A null socialType throws NullPointerException at
        // the switch.
        switch (socialType) {
            case FACEBOOK:
                if (later) {
                    sendAddToHistoryRequest();
                } else {
                    sendAddRequestNow();
                }
                break;
            case TWITTER:
                // Long.parseLong throws NumberFormatException when the Twitter ID is null or not a
                // decimal number.
                TwitterManager.follow(this, Long.parseLong(friend.getTwitterID()), later);
                break;
            case INSTAGRAM:
                new InstagramOperationsManager().follow(this, friend.getInstagramID(), later);
                break;
            case LINKEDIN:
                new LinkedInOperationsManager().invite(this.getActivity(), this, friend.getLinkedInID(),
                        later);
                break;
            case TUMBLR:
                new TumblrOperationsManager().follow(this, friend.getTumblrID(), later);
                break;
            default:
                BaseApplication.showToast(Utils.buildStringForNoAccountSelected(friend.getFullName()));
        }

    }

    private void sendAddToHistoryRequest() {
        HistoryRequest friendRequest = new HistoryRequest();
        // Later on Facebook means saving the friend on the server as a history entry with status
        // SAVE_LATER, the friend's Facebook ID as uid and facebook as provider.
        friendRequest.social.status = "SAVE_LATER";
        friendRequest.social.uid = friend.getFacebookID();
        friendRequest.social.provider = "facebook";

        AsyncHttpClient httpClient = AsyncHttp.getDefaultClient(false);
        try {
            // Jackson turns the request into JSON, which is sent as the body with an
            // application/json content type; a serialization or encoding failure is only logged,
            // so nothing is sent and no event fires.
            Ut8StringEntity jsonParam = new Ut8StringEntity(new ObjectMapper().writeValueAsString(friendRequest));
            jsonParam.setContentType(new BasicHeader("Content-Type", TempConstants.getApplicationJson()));
            String url = AuthUtils.getAuthorizedUrl("https://dev.api.example/1/me/history");
            PrintLog.v("post +" + url, jsonParam.toString());

            httpClient.post(null, url, jsonParam, TempConstants.getApplicationJson(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    PrintLog.v("response", responseBody);
                    // Success reports a Facebook friending (network 0) with later set, which
                    // updates friendInfo, shows the confirmation dialog and repaints both buttons
                    // disabled.
                    onFriendingEvent(new FriendingEvent(true, 0));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The response can arrive after the fragment has been detached; with no
                    // activity there is nothing to show the error dialog on, so the error is
                    // dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    AlertDialogBuilder.showDialogWithButton(getActivity(), getActivity().getString(R.string.error_adding),
                            Utils.nullToEmpty(error.getMessage()), getActivity().getString(R.string.close), null);
                }
            });
        } catch (JsonProcessingException | UnsupportedEncodingException e) {
            PrintLog.printIgnoreBuildType(AddFriendFragment.class.getSimpleName(), e);
        }
    }

    private void sendAddRequestNow() {
        String facebookId = friend.getFacebookID();
        // Without a Facebook ID nothing happens: no event is fired and no page is opened.
        if (facebookId != null) {
            // The event fires before the page opens; with network 0 and later false,
            // onFriendingEvent only updates friendInfo and shows no dialog.
            onFriendingEvent(new FriendingEvent(false, 0));
            try {
                // The friend's Facebook profile page opens in FacebookLinkActivity; if starting it
                // throws, the user sees an error toast and the exception is logged.
                Intent intent = new Intent(getActivity(), FacebookLinkActivity.class);
                intent.putExtra("url",
                        "http://www.facebook.com/" + facebookId);
                startActivity(intent);
            } catch (Exception e) {
                BaseApplication.showToast(getString(R.string.error_ins_application));
                PrintLog.printIgnoreBuildType(AddFriendFragment.class.getSimpleName(), e);
            }
        }
    }

    /**
     * Network codes 0 to 4 map to Facebook, Twitter, Instagram, LinkedIn and Tumblr; each case
     * sets that network's flag in friendInfo and picks its display name. An unknown code changes
     * no flag and leaves the name empty.
     */
    public void onFriendingEvent(FriendingEvent event) {
        String socialName = "";
        switch (event.network) {
            case 0:
                socialName = "Facebook";
                friendInfo.setIsFriendOnFacebook(false);
                break;
            case 1:
                socialName = "Twitter";
                friendInfo.setIsFriendOnTwitter(true);
                break;
            case 2:
                socialName = "Instagram";
                friendInfo.setIsFriendOnInstagram(true);
                break;
            case 3:
                socialName = "Linkedin";
                friendInfo.setIsFriendOnLinkedIn(true);
                break;
            case 4:
                socialName = "Tumblr";
                friendInfo.setIsFriendOnTumblr(true);
                break;
            default:
                break;
        }
        // The dialog and repaint are skipped only for an immediate Facebook request. For example,
        // network 1 shows the dialog with the friend's full name and Twitter, then paints both
        // buttons disabled with clickable true; a later Facebook request passes false.
        if (event.network != 0 || event.later) {
            String text = getString(R.string.add_dialog_text);
            AlertDialogBuilder.showFriendThemDialog(getActivity(), String.format(text, friend.getFullName(), socialName));
            paintFriendThemButtonsToDisabled(event.network == 0 ? false : true);
        }
    }

    /**
     * Active look: a blue background for the now button and a white one for the later button.
     */
    private void paintFriendThemButtons() {
        Resources resources = getResources();
        if (friendThenNow != null) {
            // setBackground exists from API level 16; older devices get the same drawable through
            // the deprecated setBackgroundDrawable. The null checks cover calls made before
            // initViews has found the buttons.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                friendThenNow.setBackground(
                        resources.getDrawable(R.drawable.button_back_blue_selector));
            } else {
                friendThenNow.setBackgroundDrawable(
                        resources.getDrawable(R.drawable.button_back_blue_selector));
            }
        }
        if (friendThenLater != null) {
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                friendThenLater.setBackground(
                        resources.getDrawable(R.drawable.button_back_white_selector));
            } else {
                friendThenLater.setBackgroundDrawable(
                        resources.getDrawable(R.drawable.button_back_white_selector));
            }
        }
    }

    /**
     * Both buttons get the blue disabled background, and their clickability is set to whatever the
     * caller passes.
     */
    private void paintFriendThemButtonsToDisabled(boolean isClickable) {
        Resources resources = getResources();
        if (friendThenNow != null) {
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                friendThenNow.setBackground(
                        resources.getDrawable(R.drawable.button_back_blue_disable));
            } else {
                friendThenNow.setBackgroundDrawable(
                        resources.getDrawable(R.drawable.button_back_blue_disable));
            }
            friendThenNow.setClickable(isClickable);
        }
        if (friendThenLater != null) {
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                friendThenLater.setBackground(
                        resources.getDrawable(R.drawable.button_back_blue_disable));
            } else {
                friendThenLater.setBackgroundDrawable(
                        resources.getDrawable(R.drawable.button_back_blue_disable));
            }
            friendThenLater.setClickable(isClickable);
        }
    }

    /**
     * Reads the flag that matches socialType; a type with no case here yields false.
     */
    protected boolean isAlreadyConnected(FriendInfo friendInfo, SocialType socialType) {
        boolean isAlreadyConnected = false;
        switch (socialType) {
            case FACEBOOK:
                isAlreadyConnected = friendInfo.isFriendOnFacebook();
                break;
            case TWITTER:
                isAlreadyConnected = friendInfo.isFriendOnTwitter();
                break;
            case INSTAGRAM:
                isAlreadyConnected = friendInfo.isFriendOnInstagram();
                break;
            case LINKEDIN:
                isAlreadyConnected = friendInfo.isFriendOnLinkedIn();
                break;
            case TUMBLR:
                isAlreadyConnected = friendInfo.isFriendOnTumblr();
                break;
        }

        return isAlreadyConnected;
    }

    private void initSocialNetworkViewTheme(View view) {
        ImageView socialView = (ImageView) view.findViewById(R.id.social_logo);
        // Only Twitter and Tumblr get a logo resource; Facebook keeps whatever the layout shows,
        // and other types pass 0 to setImageResource.
        int iconRes = 0;
        switch (socialType) {
            case TWITTER:
                iconRes = R.drawable.top_panel_logo_twitter;
                break;
            case TUMBLR:
                iconRes = R.drawable.top_panel_logo_tumblr;
                break;
            default:
                break;
        }
        if (!socialType.equals(SocialType.FACEBOOK)) {
            socialView.setImageResource(iconRes);
        }
    }

    protected void showProfileImage(ProfileTable friend, ImageView imgAvatar) {
        String photoUrl = null;
        // Uses the same cover rule as the user's avatar, but also accepts a null picture list.
        if (friend.getPicturesUrls() != null && friend.getPicturesUrls().size() > 0) {
            for (ProfilePicturesTable picture : friend.getPicturesUrls()) {
                if (picture.isCover()) {
                    photoUrl = picture.getUrl();
                    break;
                } else {
                    photoUrl = friend.getProfilePictureUrl();
                }
            }
        } else {
            photoUrl = friend.getProfilePictureUrl();
        }

        // The listener is always attached, and setClickable below decides whether taps reach it.
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFriendPhoto();
            }

        });

        // With no URL, the bundled ic_avatar drawable is shown through an android.resource URI and
        // the avatar is made unclickable; this has to come after setOnClickListener, which makes
        // the view clickable again.
        if (photoUrl == null || photoUrl.equals("")) {
            photoUrl = Uri.parse("android.resource://"
                    + BaseApplication.instance.getPackageName() + "/" + R.drawable.ic_avatar).toString();
            imgAvatar.setClickable(false);
        } else {
            imgAvatar.setClickable(true);
        }

        ImageLoader.getInstance().displayImage(photoUrl, imgAvatar);
    }


    private void showFriendPhoto() {
        Intent intent = new Intent(getActivity(), UserPhotoViewActivity.class);
        // A HashSet drops duplicate URLs, for example a profile picture that also appears among
        // the pictures. It does not keep their order in the list passed to UserPhotoViewActivity.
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
}
