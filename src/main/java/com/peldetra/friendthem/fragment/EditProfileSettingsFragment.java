/*
 * Shows a profile's name, a swipeable picture carousel and a list of social handles, and lets the
 * user edit and save those handles. The profile comes in as a serialized argument; onStart fills
 * the pager through the inner ImagesAdapter and fetches handles from the server, keeping clones in
 * reserveHandles so Back in edit mode can undo edits. When a changed, non-empty handle at
 * positions 2 to 4 loses focus, a dialog can open that handle's page in a WebView, after which the
 * user confirms or clears it. Flags shared across callbacks (currentEditText, isPressedDone,
 * isMustShowTestDialog, isFullStop, dialog) decide when a save posts to the server and when a
 * dialog may appear. A one-time tutorial overlay, added to the activity's container, points at the
 * edit button.
 */
package com.peldetra.friendthem.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.adapter.SocialHandlesAdapter;
import com.peldetra.friendthem.event.HandlesUpdatedEvent;
import com.peldetra.friendthem.interfaces.ActionCallbacks;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.interfaces.OnFocusListener;
import com.peldetra.friendthem.interfaces.StatusCallBack;
import com.peldetra.friendthem.network.BaseServerHelper;
import com.peldetra.friendthem.rest.FacebookPhoto;
import com.peldetra.friendthem.rest.entities.HandleResponse;
import com.peldetra.friendthem.rest.entities.HandlesRequest;
import com.peldetra.friendthem.rest.entities.HandlesResponse;
import com.peldetra.friendthem.rest.entities.Profile;
import com.peldetra.friendthem.rest.entities.ProfilePicture;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.peldetra.friendthem.widget.RectangleOverlayView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditProfileSettingsFragment extends BaseActionBarFragment {

    private ViewPager mPager;
    private CirclePageIndicator circlePageIndicator;
    private TextView viewProfileName;
    private Profile profile;
    private RecyclerView socialHandlesRecycler;
    private WebView socialWebView;
    private LinearLayout mainLayout;
    private LinearLayout profileLayout;
    private FrameLayout frameLayout;
    private FrameLayout tutorialScreenLayout;
    private SocialHandlesAdapter adapter;
    /**
     * loadingFinished and redirect track WebView navigation so onPageFinished can tell the final
     * page from an intermediate redirect; showSocialWebView resets both before each new load.
     */
    private boolean loadingFinished = true;
    private boolean redirect = false;
    /**
     * -1 means no handle field has focus; the adapter's focus listener sets this together with
     * currentEditText, and focus loss or a save clears both.
     */
    private int currentPosition = -1;
    private EditText currentEditText;
    /**
     * Set by the Done button and consumed by saveNameAndSendToServer, so saving a single field
     * posts to the server only when it happens as part of Done.
     */
    private boolean isPressedDone = false;
    /**
     * While true, losing focus on a handle field runs createTestAccountDialog; it is set false
     * once the user chooses to view the page and back to true when the page dialog closes or there
     * is no network.
     */
    private boolean isMustShowTestDialog = true;
    private ArrayList<String> arrayImageUrls = new ArrayList<>();
    /**
     * Holds the page-confirmation dialog only while it is open; onPageFinished checks it for null
     * so a second one is not opened. The local dialog variables in other methods shadow this
     * field.
     */
    private AlertDialog dialog;
    /**
     * Clones of the last known server state, from the initial fetch or the last successful post;
     * Back in edit mode restores the list from these.
     */
    private List<HandleResponse> reserveHandles = new ArrayList<>();

    /**
     * Becomes true once the page dialog has been triggered, by a finished load or a cancelled
     * spinner, so later onPageFinished calls do not trigger it again; reset for each new page.
     */
    private boolean isFullStop = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle; without a "profile" entry,
        // profile stays null and loadProfileData does nothing.
        profile = (Profile) getArguments().getSerializable("profile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_profile_settings, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        baseActivity.setLeftIconResourse(R.drawable.ic_arrow_back_no_outline);
        baseActivity.setRightMenuText(R.string.edit);
        // Runs on every start, so returning to this fragment rebuilds the pager and fetches the
        // handles again.
        loadProfileData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewProfileName = (TextView) view.findViewById(R.id.profile_name);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        circlePageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        circlePageIndicator.setCentered(true);
        socialHandlesRecycler = (RecyclerView) view.findViewById(R.id.handles_recycler);
        mainLayout = (LinearLayout) view.findViewById(R.id.main_layout);
        profileLayout = (LinearLayout) view.findViewById(R.id.profile);
        // Runs after the views are bound because the tutorial measures the action bar's right text
        // view.
        checkIsMustShowTutorial();
    }

    /**
     * Builds the overlay only while the tutorial helper reports it still has to be shown.
     */
    private void checkIsMustShowTutorial() {
        if (BaseApplication.TutorialScreenHelper.isMustEditHandlesTutorialShow()) {
            setupContainerForTutorialScreens();
        }
    }

    private void setupContainerForTutorialScreens() {
        // The overlay goes into the activity's container, not this fragment's view, so it covers
        // the whole content area; removeTutorialScreen takes it out again.
        frameLayout = (FrameLayout) getActivity().findViewById(R.id.container);
        tutorialScreenLayout = (FrameLayout) LayoutInflater.
                from(frameLayout.getContext()).inflate(R.layout.layout_frame_rel, null, false);
        RectangleOverlayView rectangleOverlayView = new
                RectangleOverlayView(frameLayout.getContext(), 0f, 0f, 0f, 0f);
        rectangleOverlayView.setDefaultColor(false);
        tutorialScreenLayout.addView(rectangleOverlayView);
        frameLayout.addView(tutorialScreenLayout);
        setupTutorialProfileScreen(rectangleOverlayView);
    }

    /**
     * Highlights the edit button and places an arrow pointing at it. A previous top screen found
     * by tag is removed first, so repeated calls do not stack copies.
     */
    private void setupTutorialProfileScreen(RectangleOverlayView rectangleOverlayView) {
        View view = tutorialScreenLayout.findViewWithTag("top_screen");
        if (null != view) {
            tutorialScreenLayout.removeView(view);
        }
        int[] location = new int[2];
        TextView editButton = baseActivity.getRightTextView();
        editButton.measure(0, 0);
        editButton.getLocationOnScreen(location);
        // getLocationOnScreen includes the status bar, so its height is subtracted to line the y
        // coordinate up with the overlay drawn inside the container.
        location[1] -= getStatusBarHeight();
        int width = editButton.getWidth();
        int height = editButton.getHeight();
        int[] screenSize = Utils.getScreenSize(BaseApplication.instance);
        rectangleOverlayView.setTouchable(false);
        final float strokeWidth = getResources().getDimension(R.dimen.stroke_paint_width);
        rectangleOverlayView.setLeftCoord(location[0]);
        // The highlight runs from the button's left edge to the right edge of the screen, with the
        // top pushed down by the stroke width.
        rectangleOverlayView.setTopCoord(location[1] + strokeWidth);
        rectangleOverlayView.setRightCoord(screenSize[0]);
        rectangleOverlayView.setBottomCoord(location[1] + height);
        rectangleOverlayView.invalidate();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rectangleOverlayView.setLayoutParams(lp);
        RelativeLayout topScreen = (RelativeLayout)
                LayoutInflater.from(frameLayout.getContext()).
                        inflate(R.layout.layout_tutorial_profile_top, tutorialScreenLayout, false);
        topScreen.setTag("top_screen");
        ImageView arrow = (ImageView) topScreen.findViewById(R.id.profile_top_tut_arrow_img);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        int paddingRightLeft = (int) getResources().getDimension(R.dimen.double_padding_four_divine);
        int rightMargin = width + paddingRightLeft;
        // Example: a 1080 px screen, a 200 px button and 40 px padding give a right margin of 240
        // and an arrow width of 540 - 240 = 300, with the arrow's top at the button's vertical
        // middle.
        params.setMargins(0, location[1] + height / 2, rightMargin, 0);
        params.width = screenSize[0] / 2 - rightMargin;
        arrow.setLayoutParams(params);
        ImageView gotItButton = (ImageView) topScreen.findViewById(R.id.profile_top_tut_got_it_img);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records through the helper that the tutorial was dismissed, then detaches the
                // overlay.
                BaseApplication.TutorialScreenHelper.setScreenOfEditHandleSkipped();
                removeTutorialScreen();
            }
        });
        tutorialScreenLayout.addView(topScreen);
    }

    private void removeTutorialScreen() {
        // Both views exist only if the tutorial was built; onDestroy calls this unconditionally.
        if (null != frameLayout && null != tutorialScreenLayout) {
            frameLayout.removeView(tutorialScreenLayout);
        }
    }

    /**
     * Returns 0 when the platform defines no status_bar_height dimension.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getActivity().getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Appends a fresh full-size WebView to mainLayout without removing an earlier one; the page
     * dialog buttons and onDestroyView remove and destroy socialWebView.
     */
    private void createdNewWebView() {
        socialWebView = new WebView(BaseApplication.instance);
        ViewGroup.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        socialWebView.setLayoutParams(params);
        mainLayout.addView(socialWebView);
    }

    @Override
    public void onDestroyView() {
        // The WebView is detached before destroy() and then nulled, so later null checks see that
        // there is no page.
        if (socialWebView != null) {
            mainLayout.removeView(socialWebView);
            socialWebView.destroy();
            socialWebView = null;
        }
        super.onDestroyView();
    }

    /**
     * Rebuilds the picture list and pager, then fetches handles asynchronously and installs the
     * handles adapter when they arrive; nothing happens when profile is null.
     */
    private void loadProfileData() {
        // Drops Picasso's cached images so pictures are loaded again on each start.
        PicassoTools.clearCache(Picasso.with(getActivity()));
        if (null != profile) {
            arrayImageUrls.clear();
            viewProfileName.setText(profile.getName());
            // The main picture comes first, followed by extra pictures in comparator order,
            // skipping empty URLs and order id 0. Example: a main URL plus pictures with ids 0, 1
            // and 2 give three pages.
            if (!TextUtils.isEmpty(profile.pictureUrl)) {
                arrayImageUrls.add(profile.pictureUrl);
            }
            if (null != profile.profilePictures && profile.profilePictures.size() > 0) {
                Collections.sort(profile.profilePictures, new ProfilePicture.OrderComparator());
                for (ProfilePicture profilePicture : profile.profilePictures) {
                    String url = profilePicture.getPictureURL();
                    if (!TextUtils.isEmpty(url) && profilePicture.getOrderID() != 0) {
                        arrayImageUrls.add(url);
                    }
                }
            }
            ImagesAdapter imagesAdapter = new ImagesAdapter(arrayImageUrls);
            mPager.setAdapter(imagesAdapter);
            // Keeps up to six pages on each side of the current one alive instead of recreating
            // them on swipe.
            mPager.setOffscreenPageLimit(6);
            // The dot indicator appears only for two or more pictures.
            if (imagesAdapter.getCount() > 1) {
                circlePageIndicator.setVisibility(View.VISIBLE);
                circlePageIndicator.setViewPager(mPager);
            } else {
                circlePageIndicator.setVisibility(View.GONE);
            }
            imagesAdapter.notifyDataSetChanged();
            socialHandlesRecycler.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            socialHandlesRecycler.setLayoutManager(layoutManager);
            // The adapter is set only in this callback, so the recycler has no adapter until the
            // fetch succeeds; onBarEvent checks for that.
            BaseServerHelper.getHandles(getActivity(), new ActionCallbacks<HandlesResponse>() {
                @Override
                public void onActionFinished(HandlesResponse object) {
                    // The backup holds clones, so edits made through the adapter's handle objects
                    // do not reach it.
                    reserveHandles.clear();
                    for (HandleResponse handleResponse : object.handles) {
                        try {
                            reserveHandles.add(handleResponse.clone());
                        } catch (CloneNotSupportedException e) {
                            Log.e(EditProfileSettingsFragment.class.getSimpleName(), e.getMessage());
                        }
                    }
                    adapter = new SocialHandlesAdapter(object.handles);
                    adapter.setOnFocusListener(new OnFocusListener() {
                        @Override
                        public void focusLost(EditText view, int position) {
                            // Focus tracking is cleared before validation, so sendChangesToServer
                            // sees no pending field.
                            currentEditText = null;
                            currentPosition = -1;
                            if (isMustShowTestDialog) {
                                createTestAccountDialog(view, position);
                            }
                        }

                        @Override
                        public void onFocus(EditText view, int position) {
                            currentEditText = view;
                            currentPosition = position;
                        }
                    });
                    adapter.setOnSocialClickListener(new SocialHandlesAdapter.OnSocialClickListener() {
                        @Override
                        public void onSocialClicked(int position) {
                            // Tapping a handle switches the list to edit mode and focuses that
                            // row.
                            createEditMode(position);
                        }
                    });
                    socialHandlesRecycler.setAdapter(adapter);
                }

                @Override
                public void onActionError() {
                    // On failure no adapter is installed, and the bar buttons fall back to their
                    // no-adapter behaviour.
                    Log.e(EditProfileSettingsFragment.class.getName(), "error");
                }
            });
        }
    }

    /**
     * Works only in edit mode. Non-empty text at positions 2, 3 and 4 goes to the confirmation for
     * Instagram, Twitter and Facebook; other positions and empty text are saved directly.
     */
    private void createTestAccountDialog(View view, int position) {
        if (!((SocialHandlesAdapter) socialHandlesRecycler.getAdapter()).isReadMode()) {
            if (!((EditText) view).getText().toString().isEmpty()) {
                switch (position) {
                    case 2:
                        showTestAccountDialog(getString(R.string.instagram), view, position);
                        break;
                    case 3:
                        showTestAccountDialog(getString(R.string.twitter), view, position);
                        break;
                    case 4:
                        showTestAccountDialog(getString(R.string.facebook), view, position);
                        break;
                    default:
                        hideKeyboard(view);
                        saveNameAndSendToServer(view, position);
                }
            } else {
                saveNameAndSendToServer(view, position);
            }
        }
    }

    /**
     * Clears focus tracking and copies the text into the adapter item, then posts to the server
     * only if Done was pressed, so a single field's focus loss alone never uploads.
     */
    private void saveNameAndSendToServer(View view, int position) {
        currentPosition = -1;
        currentEditText = null;
        setChangedNameToObject((EditText) view, position);
        if (isPressedDone) {
            isPressedDone = false;
            sendChangesToServer();
        }
    }

    private void setChangedNameToObject(EditText view, int position) {
        SocialHandlesAdapter socialHandlesAdapter = (SocialHandlesAdapter) socialHandlesRecycler.getAdapter();
        SocialHandlesAdapter.SocialHandleItem socialHandleItem = socialHandlesAdapter.
                getmItems().get(position);
        // The name is stored trimmed, so "  bob " becomes "bob".
        socialHandleItem.setName(view.getText().toString().trim());
    }

    private void showTestAccountDialog(final String socialName, final View view, final int position) {
        SocialHandlesAdapter socialHandlesAdapter = (SocialHandlesAdapter) socialHandlesRecycler.getAdapter();
        SocialHandlesAdapter.SocialHandleItem socialHandleItem = socialHandlesAdapter.
                getmItems().get(position);
        // Unchanged text skips the dialog. Otherwise the negative button saves the handle as
        // typed, and the positive button opens the page check.
        if (((EditText) view).getText().toString().trim().equals(socialHandleItem.getName())) {
            saveNameAndSendToServer(view, position);
        } else {
            View alertLayout = getActivity().getLayoutInflater().inflate(R.layout.ok_cancel_dialog_layout, null);
            TextView textInfo = (TextView) alertLayout.findViewById(R.id.dialog_ok_cancel_details);
            textInfo.setText(getString(R.string.are_you_sure_enter_empty_handle) + " " + socialName + "?");
            Button negativeButton = (Button) alertLayout.findViewById(R.id.bt_negative);
            AlertDialog.Builder alert = new AlertDialog.Builder(alertLayout.getContext());
            alert.setCancelable(false);
            alert.setView(alertLayout);
            final AlertDialog dialog = alert.create();
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(v);
                    dialog.dismiss();
                    saveNameAndSendToServer(view, position);
                }
            });
            Button okButton = (Button) alertLayout.findViewById(R.id.bt_positive);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(v);
                    // The page opens from the dismiss listener, so it starts only after the dialog
                    // is gone. Clearing isMustShowTestDialog stops focus changes during the web
                    // view from reopening this dialog.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            isMustShowTestDialog = false;
                            showSocialWebView(position, view);
                        }
                    });
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    private void showSocialWebView(final int position, final View view) {
        // Utils.isNetworkConnected decides which branch runs; the listener passed to it only
        // dismisses the dialog it is handed.
        if (Utils.isNetworkConnected(getActivity(), true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })) {
            loadingFinished = true;
            redirect = false;
            createWebViewMode();
            final EditText editText = (EditText) view;
            String userName = editText.getText().toString().trim();
            String url = "";
            String socialName = "";
            // A new WebView is created per check. Instagram and Twitter insert the user name into
            // a format string, while Facebook appends it; any other position leaves the URL empty.
            createdNewWebView();
            switch (position) {
                case 2:
                    url = String.format(getString(R.string.instagram_url), userName);
                    socialName = getString(R.string.instagram);
                    break;
                case 3:
                    url = String.format(getString(R.string.twitter_url), userName);
                    socialName = getString(R.string.twitter);
                    break;
                case 4:
                    url = getString(R.string.facebook_url) + userName;
                    socialName = getString(R.string.facebook_str);
                    break;
                default:
                    break;
            }
            socialWebView.getSettings().setJavaScriptEnabled(true);
            final String finalSocialName = socialName;

            // Any earlier spinner is closed and a new one started. Cancelling it stops loading and
            // detaches the client, so no later onPageFinished can open a second dialog, and then
            // asks directly.
            isFullStop = false;
            ProgressTimer.closeProgressTimer();
            ProgressTimer.showProgressTimerWithCallback(getActivity(), new ProgressTimer.SpinerCallback() {
                @Override
                public void onSecondPhaseStart() {

                }

                @Override
                public void onDialogCanceled(SpinerPhase phases) {
                    isFullStop = true;
                    socialWebView.stopLoading();
                    socialWebView.setWebViewClient(null);
                    showAskIsThisPageDialog(finalSocialName, position, editText);
                }

            });

            socialWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    // URLs not starting with http are left to the WebView itself by returning
                    // false.
                    if (!(urlNewString.trim().startsWith("http") || urlNewString.trim().startsWith("https"))) {
                        redirect = false;
                        return false;
                    }
                    // A new URL requested while the previous one is still loading is marked as a
                    // redirect.
                    if (!loadingFinished) {
                        redirect = true;
                    }
                    loadingFinished = false;
                    view.loadUrl(urlNewString);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.e(EditProfileSettingsFragment.class.getSimpleName(), "onPageStarted");
                    Log.e(EditProfileSettingsFragment.class.getSimpleName(), "isFullStop= " + isFullStop);
                    loadingFinished = false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Trace: page A starts and sets loadingFinished false; A redirects to B and
                    // sets redirect true; A's finish only resets redirect; B's finish sees no
                    // redirect, sets loadingFinished, and asks once.
                    if (!redirect) {
                        loadingFinished = true;
                    }
                    if (loadingFinished && !redirect) {
                        // Asks only when no page dialog is open and none has been triggered for
                        // this load.
                        if (null == dialog && !isFullStop) {
                            Log.e(EditProfileSettingsFragment.class.getSimpleName(), "onPageFinished");
                            isFullStop = true;
                            socialWebView.clearCache(true);
                            Log.e(EditProfileSettingsFragment.class.getSimpleName(), "showAskIsThisPageDialog");
                            showAskIsThisPageDialog(finalSocialName, position, editText);
                        }
                        Log.e(EditProfileSettingsFragment.class.getSimpleName(), "closeProgressTimer");
                        // The spinner closes on every final finish, even when the dialog is
                        // skipped.
                        ProgressTimer.closeProgressTimer();
                    } else {
                        redirect = false;
                    }
                }
            });
            socialWebView.loadUrl(url);
        } else {
            // Offline, the handle is saved as typed without a check, and the test dialog is
            // re-enabled for the next field.
            isMustShowTestDialog = true;
            saveNameAndSendToServer(view, position);
        }
    }

    /**
     * Opens a full-screen dialog asking whether the loaded page is right. No clears the field and
     * its item, drops the web view and shows a retry notice. Yes keeps the name, drops the web
     * view and saves it, posting if Done was pressed.
     */
    private void showAskIsThisPageDialog(final String socialName, final int position, final View editView) {
        View alertLayout = getActivity().getLayoutInflater().inflate(R.layout.is_the_page_correct_dialog_layout, null);
        TextView textInfo = (TextView) alertLayout.findViewById(R.id.dialog_ok_cancel_details);
        textInfo.setText(String.format(getString(R.string.is_it_the_correct_page), socialName));
        Button negativeButton = (Button) alertLayout.findViewById(R.id.bt_negative);
        AlertDialog.Builder alert = new AlertDialog.Builder(alertLayout.getContext());
        alert.setCancelable(false);
        alert.setView(alertLayout);
        dialog = alert.create();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The window attributes are copied and widened to match_parent here, then applied just
        // before show().
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_light_gray_background)));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) editView;
                editText.setText("");
                setChangedNameToObject(editText, position);
                // Reset so that clearing the handle does not post to the server.
                isPressedDone = false;
                mainLayout.removeView(socialWebView);
                socialWebView.destroy();
                socialWebView = null;
                hideKeyboardAndDialog(v);
                showTryAgainDialog(socialName);
            }
        });
        Button okButton = (Button) alertLayout.findViewById(R.id.bt_positive);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardAndDialog(v);
                mainLayout.removeView(socialWebView);
                socialWebView.destroy();
                socialWebView = null;
                saveNameAndSendToServer(editView, position);
            }
        });
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    /**
     * Re-enables the test dialog, then dismisses and nulls the field dialog so the next page can
     * ask again. Restores the profile section and the right icon.
     */
    private void hideKeyboardAndDialog(View v) {
        isMustShowTestDialog = true;
        hideKeyboard(v);
        dialog.dismiss();
        dialog = null;
        createProfileScreenMode();
    }

    /**
     * Informational only: its single button hides the keyboard and dismisses it.
     */
    private void showTryAgainDialog(String socialName) {
        View alertLayout = getActivity().getLayoutInflater().inflate(R.layout.try_again_dialog_layout, null);
        TextView textInfo = (TextView) alertLayout.findViewById(R.id.dialog_ok_cancel_details);
        textInfo.setText(String.format(getString(R.string.try_again), socialName));
        AlertDialog.Builder alert = new AlertDialog.Builder(alertLayout.getContext());
        alert.setCancelable(false);
        alert.setView(alertLayout);
        final AlertDialog dialog = alert.create();
        Button tryAgainButton = (Button) alertLayout.findViewById(R.id.bt_try_again);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Web view mode hides the profile section and the right bar icon; createProfileScreenMode
     * undoes both.
     */
    private void createWebViewMode() {
        profileLayout.setVisibility(View.GONE);
        ((MainActivity) getActivity()).hideRightIcon();
    }

    private void createProfileScreenMode() {
        profileLayout.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).showRightIcon();
    }

    /**
     * The keyboard is hidden through profileLayout's window token; the argument is used only as a
     * null check.
     */
    private void hideKeyboard(View view) {
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(profileLayout.getWindowToken(), 0);
        }
    }

    /**
     * Pages over the list passed in, which is the fragment's arrayImageUrls object, one picture
     * per page.
     */
    private class ImagesAdapter extends PagerAdapter {

        private ArrayList<String> urls = new ArrayList<>();

        public ImagesAdapter(ArrayList<String> urls) {
            this.urls = urls;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = (LayoutInflater)
                    collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each page is inflated without a parent, added by hand, and returned as its own key,
            // matched by identity in isViewFromObject.
            View view = inflater.inflate(R.layout.profile_image_pager_layout, null);
            collection.addView(view);
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.holder_layout);
            int padding = (int) getResources().getDimension(R.dimen.view_pager_image_padding);
            relativeLayout.setPadding(padding, padding, padding, padding);
            loadProfilePicture(urls.get(position), (ImageView) view.findViewById(R.id.imageView));
            return view;
        }

        /**
         * Shows the placeholder while loading and the no_image drawable if the load fails.
         */
        private void loadImage(String url, ImageView imageView) {
            Picasso.with(getActivity()).
                    load(url).placeholder(R.drawable.placeholder)
                    .error(R.drawable.no_image).into(imageView);
        }

        private void loadProfilePicture(String url, final ImageView imageView) {
            // A null URL shows only the placeholder drawable.
            if (url == null) {
                Picasso.with(getActivity()).
                        load(R.drawable.placeholder).into(imageView);
            } else {
                // Facebook graph picture links are resolved to a direct image URL first
                if (url.contains("graph.facebook.com")) {
                    new FacebookPhoto(url, new FacebookPhoto.TakeFacebookPhotoCallback() {
                        @Override
                        public void onPicUrlTaken(String smoothUrl) {
                            loadImage(smoothUrl, imageView);
                        }
                    });
                } else {
                    loadImage(url, imageView);
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the page view returned by instantiateItem for this position.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * If a field still has focus, it is validated first. With isPressedDone still true,
     * saveNameAndSendToServer calls back here, and now that currentEditText is null, every field
     * is posted.
     */
    private void sendChangesToServer() {
        if (null != currentEditText) {
            createTestAccountDialog(currentEditText, currentPosition);
        } else {
            final List<HandleResponse> handleResponses = ((SocialHandlesAdapter) socialHandlesRecycler.
                    getAdapter()).getAllFields();
            final HandlesRequest handlesRequest = new HandlesRequest();
            handlesRequest.handles.addAll(handleResponses);
            BaseServerHelper.postHandles(this, handlesRequest, new StatusCallBack() {
                @Override
                public void onSuccess() {
                    // On success the update is broadcast on the bus, the list returns to read
                    // mode, and the backup is refreshed with clones of what was posted.
                    BaseApplication.bus.post(new HandlesUpdatedEvent(handlesRequest.handles));
                    isPressedDone = false;
                    ((SocialHandlesAdapter) socialHandlesRecycler.getAdapter()).setReadMode(true);
                    baseActivity.setRightMenuText(R.string.edit);
                    hideKeyboard(socialHandlesRecycler);
                    reserveHandles.clear();
                    for (HandleResponse handleResponse : handleResponses) {
                        try {
                            reserveHandles.add(handleResponse.clone());
                        } catch (CloneNotSupportedException e) {
                            Log.e(EditProfileSettingsFragment.class.getSimpleName(), e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailure() {
                    // On failure the list stays in edit mode with the user's edits kept.
                    isPressedDone = false;
                    Log.e(EditProfileSettingsFragment.class.getSimpleName(), "failure");
                }
            });
        }
    }

    @Override
    public void onBarEvent(BarEvent barEvent) {
        super.onBarEvent(barEvent);
        switch (barEvent) {
            // With no adapter or in read mode, Back leaves the screen. In edit mode it returns to
            // read mode and restores fresh clones of the backup, so the backup stays untouched by
            // later edits.
            case LeftButtonClicked:
                if (null == socialHandlesRecycler.getAdapter()
                        || ((SocialHandlesAdapter) socialHandlesRecycler.getAdapter()).isReadMode()) {
                    getFragmentManager().popBackStack();
                } else {
                    ((SocialHandlesAdapter) socialHandlesRecycler.getAdapter()).setReadMode(true);
                    baseActivity.setRightMenuText(R.string.edit);
                    hideKeyboard(socialHandlesRecycler);
                    List<HandleResponse> handles = new ArrayList<>();
                    for (HandleResponse handleResponse : reserveHandles) {
                        try {
                            handles.add(handleResponse.clone());
                        } catch (CloneNotSupportedException e) {
                            Log.e(EditProfileSettingsFragment.class.getSimpleName(), e.getMessage());
                        }
                    }
                    adapter.setHandles(handles);
                }
                break;
            // Ignored until handles have loaded; in read mode it enters edit mode with no row
            // focused, and in edit mode it acts as Done.
            case RightButtonClicked:
                if (null == socialHandlesRecycler.getAdapter()) {
                    break;
                }
                if (((SocialHandlesAdapter) socialHandlesRecycler.getAdapter()).isReadMode()) {
                    createEditMode(-1);
                } else {
                    isPressedDone = true;
                    hideKeyboard(socialHandlesRecycler);
                    sendChangesToServer();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches to edit mode; after the recycler's next pass it scrolls to the given row and opens
     * its keyboard, where -1 means no row. A row not yet laid out yields a null holder and gets no
     * keyboard.
     */
    private void createEditMode(final int position) {
        final SocialHandlesAdapter adapter = ((SocialHandlesAdapter) socialHandlesRecycler.getAdapter());
        adapter.setReadMode(false);
        socialHandlesRecycler.post(new Runnable() {
            @Override
            public void run() {
                if (position != -1) {
                    socialHandlesRecycler.smoothScrollToPosition(position);
                    final SocialHandlesAdapter.SocialHandlesHolder holder =
                            (SocialHandlesAdapter.SocialHandlesHolder) socialHandlesRecycler.findViewHolderForAdapterPosition(position);
                    if (null != holder) {
                        holder.socialHandleView.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.socialHandleView.showSocialEditTextKeyboard();
                            }
                        });
                    }
                }
            }
        });
        baseActivity.setRightMenuText(R.string.done);
        // Cleared on entering edit mode so an earlier Done cannot trigger a post.
        isPressedDone = false;
    }

    @Override
    public void onDestroy() {
        // The tutorial overlay lives in the activity's container, so it is removed explicitly
        // here.
        removeTutorialScreen();
        super.onDestroy();
    }
}
