/*
 * Lets the user review their profile pictures and edit social handles, then posts the handles and
 * leaves the screen. Pictures from the Profile argument feed a ViewPager, and the HandlesResponse
 * argument feeds an editable SocialHandlesAdapter list. When a non-empty, changed handle at
 * position 2, 3 or 4 loses focus, the user is asked whether to test it. Accepting opens a WebView
 * on that network's page for the handle, and a second dialog asks whether the page is theirs
 * before the name is kept or cleared. The Done button sets isPressedDone, and any field that still
 * has focus is finished through the same flow before sendChangesToServer posts everything.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.MainActivity;
import com.peldetra.friendthem.adapter.SocialHandlesAdapter;
import com.peldetra.friendthem.event.HandlesUpdatedEvent;
import com.peldetra.friendthem.event.UpdateScreenEvent;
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
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SetupProfileHandlesFragment extends BaseActionBarFragment {

    /**
     * The confirmation dialog while it is showing, and null otherwise; onPageFinished only opens a
     * new one while it is null.
     */
    private AlertDialog dialog;

    private ViewPager mPager;
    private CirclePageIndicator circlePageIndicator;
    private RecyclerView socialHandlesRecycler;
    private WebView socialWebView;

    /**
     * Together with redirect, tracks redirects in the WebView so the confirmation dialog waits for
     * the final page rather than an intermediate one; see the WebViewClient in showSocialWebView.
     */
    private boolean loadingFinished = true;
    private boolean redirect = false;

    private Profile profile;
    private EditText currentEditText;
    /**
     * Index of the handle field that has focus, or -1 with currentEditText null when none does;
     * Done uses these to finish the focused field first.
     */
    private int currentPosition = -1;
    /**
     * While false, a handle field losing focus only clears the tracked field and does not start
     * the test flow. It becomes false once the user accepts a test, and true again when the
     * confirmation dialog closes or no network is found.
     */
    private boolean isMustShowTestDialog = true;

    /**
     * Image URLs shown in the pager, rebuilt by each loadProfileData call.
     */
    private ArrayList<String> arrayImageUrls = new ArrayList<String>();
    /**
     * Stays an empty list when the arguments hold no handles.
     */
    private List<HandleResponse> mHandles = new ArrayList<>();

    private TextView viewProfileName;
    private LinearLayout mainLayout;
    private LinearLayout profileLayout;
    /**
     * Set once the confirmation dialog has been triggered for the current WebView load, by page
     * finish or by cancelling the progress timer, so later page finishes open no second one.
     */
    private boolean isFullStop = false;
    /**
     * Set by Done. saveNameAndSendToServer consumes it to post the handles after the last field is
     * saved, and a rejected page clears it so nothing is posted.
     */
    private boolean isPressedDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment must be created with an arguments bundle holding "profile" and, optionally,
        // "handles"; getArguments() returns null otherwise and the reads below throw.
        super.onCreate(savedInstanceState);

        //get profile
        profile = (Profile) getArguments().getSerializable("profile");


        //get handles
        HandlesResponse handlesResponse = (HandlesResponse) getArguments().getSerializable("handles");
        if (handlesResponse != null) {
            mHandles = handlesResponse.handles;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_profile_handles, container, false);
    }

    @Override
    public void onStart() {
        // loadProfileData runs on every start, so returning to this fragment rebuilds both
        // adapters from profile and mHandles.
        super.onStart();

        //setup header
        baseActivity.setLeftIconResourse(R.drawable.back_arrow);
        baseActivity.setRightMenuText(R.string.done);

        //load data
        loadProfileData();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //findViews
        viewProfileName = (TextView) view.findViewById(R.id.viewProfileName);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        circlePageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        // The dots are centred; loadProfileData shows them only when there is more than one image.
        circlePageIndicator.setCentered(true);

        socialHandlesRecycler = (RecyclerView) view.findViewById(R.id.socialHandlesRecycler);
        mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
        profileLayout =  (LinearLayout) view.findViewById(R.id.profileLayout);

    }

    /**
     * Adds a fresh WebView that fills mainLayout, built on the application context rather than the
     * activity; callers remove and destroy it before dropping the reference.
     */
    private void createdNewWebView() {
        socialWebView = new WebView(BaseApplication.instance);
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewPager.LayoutParams.MATCH_PARENT;
        params.height = ViewPager.LayoutParams.MATCH_PARENT;
        socialWebView.setLayoutParams(params);
        mainLayout.addView(socialWebView);
    }

    @Override
    public void onDestroyView() {
        // Releases a WebView that is still attached when the view is torn down, such as when the
        // user leaves in the middle of a test.
        if (socialWebView != null) {
            mainLayout.removeView(socialWebView);
            socialWebView.destroy();
            socialWebView = null;
        }
        super.onDestroyView();
    }

    /**
     * Fills the picture pager and the handle list from the arguments. It does nothing when profile
     * is null, which leaves the recycler without the adapter that the other methods cast and use.
     */
    private void loadProfileData() {

        PicassoTools.clearCache(Picasso.with(getActivity()));

        if (profile != null) {

            // Cleared first because this runs on every onStart and would otherwise append
            // duplicates.
            arrayImageUrls.clear();

            viewProfileName.setText(profile.getName());

            // When present, the main picture URL is always the first page.
            if (!TextUtils.isEmpty(profile.pictureUrl)) {
                arrayImageUrls.add(profile.pictureUrl);
            }

            if (profile.profilePictures != null && profile.profilePictures.size() > 0) {
                // Sorts the profile's own list in place. Entries with orderID 0 or an empty URL
                // are skipped; for example, pictureUrl "a" plus pictures 0:"x" and 1:"y" gives the
                // pages ["a", "y"].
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
            // Keeps up to six pages on each side of the current one alive, so swiping does not
            // rebuild them.
            mPager.setOffscreenPageLimit(6);


            // With zero images or one image the dots are hidden.
            if (imagesAdapter.getCount() > 1) {
                circlePageIndicator.setVisibility(View.VISIBLE);
                circlePageIndicator.setViewPager(mPager);
            } else {
                circlePageIndicator.setVisibility(View.GONE);
            }

            imagesAdapter.notifyDataSetChanged();


            //fill recyclerView
            socialHandlesRecycler.setHasFixedSize(true);

            // use a linear layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            socialHandlesRecycler.setLayoutManager(layoutManager);

            // specify an adapter
            SocialHandlesAdapter adapter = new SocialHandlesAdapter(mHandles);
            // Edit mode; createTestAccountDialog acts only while the adapter is not in read mode.
            adapter.setReadMode(false);
            adapter.setOnFocusListener(new OnFocusListener() {
                @Override
                public void focusLost(EditText view, int position) {
                    currentEditText = null;
                    currentPosition = -1;
                    if (isMustShowTestDialog) {
                        createTestAccountDialog(view, position);
                    }
                }

                @Override
                public void onFocus(EditText view, int position) {
                    // Remembered so that Done can finish this field before posting.
                    currentEditText = view;
                    currentPosition = position;
                }
            });
            socialHandlesRecycler.setAdapter(adapter);
        }
    }

    /**
     * Routes a field that lost focus. An empty field is saved as it is; positions 2, 3 and 4 go
     * through the test dialog for Instagram, Twitter and Facebook; any other position hides the
     * keyboard and saves directly. For example, "bob" at position 3 asks whether to test it on
     * Twitter.
     */
    private void createTestAccountDialog(final View view, final int position) {
        SocialHandlesAdapter socialHandlesAdapter = (SocialHandlesAdapter) socialHandlesRecycler.getAdapter();
        if (!socialHandlesAdapter.isReadMode()) {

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
                        break;
                }
            } else {
                saveNameAndSendToServer(view, position);
            }
        }
    }

    /**
     * Each path of the field flow ends here. It clears the focus tracking and writes the text into
     * the adapter item. If Done is pending, it clears that flag and posts via sendChangesToServer,
     * which now sees no focused field.
     */
    private void saveNameAndSendToServer(final View view, final int position) {
        currentPosition = -1;
        currentEditText = null;
        setChangedNameToObject((EditText) view, position);
        if(isPressedDone){
            isPressedDone = false;
            sendChangesToServer();
        }
    }

    /**
     * Stores the trimmed text as the item's name; position indexes the adapter's item list
     * directly.
     */
    private void setChangedNameToObject(EditText view, int position) {

        SocialHandlesAdapter socialHandlesAdapter = (SocialHandlesAdapter) socialHandlesRecycler.getAdapter();
        SocialHandlesAdapter.SocialHandleItem socialHandleItem =
                socialHandlesAdapter.getmItems().get(position);
        socialHandleItem.setName(view.getText().toString().trim());
    }

    /**
     * Skips the dialog when the trimmed text equals the stored name, so an unchanged handle is
     * saved without a test. The negative button saves the handle untested; OK opens the web view
     * only after the dialog is dismissed.
     */
    private void showTestAccountDialog(String socialName, final View view, final int position) {

        SocialHandlesAdapter socialHandlesAdapter = (SocialHandlesAdapter) socialHandlesRecycler.getAdapter();
        SocialHandlesAdapter.SocialHandleItem socialHandleItem =
                socialHandlesAdapter.getmItems().get(position);
        if (((EditText) view).getText().toString().trim().equals(socialHandleItem.getName())) {
            saveNameAndSendToServer(view, position);
        } else {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View alertLayout = inflater.inflate(R.layout.dialog_alert, null);
            TextView textInfo = (TextView) alertLayout.findViewById(R.id.textInfo);
            textInfo.setText(getString(R.string.test_account) + " " + socialName + "?");
            Button negativeButton = (Button) alertLayout.findViewById(R.id.negativeButton);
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
            Button okButton = (Button) alertLayout.findViewById(R.id.okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(v);
                    // The listener is attached before dismiss so that showSocialWebView runs after
                    // the dialog is gone. Setting isMustShowTestDialog to false stops later focus
                    // losses from asking again until the confirmation dialog closes.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isMustShowTestDialog = false;
                            showSocialWebView(position, view);
                        }
                    });
                    dialog.dismiss();
                }
            });
            // show dialog
            dialog.show();
        }
    }

    /**
     * Opens the handle's page in a new WebView while a progress timer runs. When the page settles,
     * or the timer is cancelled, showAskIsThisPageDialog asks the user to confirm. Without a
     * network the test is dropped: the dialog flag is restored and the name is saved untested.
     */
    private void showSocialWebView(final int position, final View view) {

        if (Utils.isNetworkConnected(getActivity(), true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })){

        // Reset for each test so that state from an earlier load does not mark this one as a
        // redirect.
        loadingFinished = true;
        redirect = false;

        // Hides the profile area and the bar's right icon while the page is shown.
        createWebViewMode();

        final EditText editText = (EditText) view;
        final String userName = editText.getText().toString().trim();
        String url = "";
        String socialName = "";
        createdNewWebView();

        // Instagram and Twitter format the handle into their resource URL, and Facebook appends
        // it; only these three positions reach this method.
        switch (position) {
            case 2:
                url = String.format(getString(R.string.instagramToAdd), userName);
                socialName = getString(R.string.instagram);
                break;
            case 3:
                url = String.format(getString(R.string.twitterToAdd), userName);
                socialName = getString(R.string.twitter);
                break;
            case 4:
                url = getString(R.string.facebookToAdd) + userName;
                socialName = getString(R.string.fb);
                break;
        }
        socialWebView.getSettings().setJavaScriptEnabled(true);
        final String finalSocialName = socialName;

        isFullStop = false;
        // Any earlier timer is closed before the new one opens.
        ProgressTimer.closeProgressTimer();
        ProgressTimer.showProgressTimerWithCallback(getActivity(), new ProgressTimer.SpinerCallback() {
            @Override
            public void onSecondPhaseStart() {
            }

            @Override
            public void onDialogCanceled(ProgressTimer.SpinerCallback.SpinerPhase phases) {
                isFullStop = true;
                socialWebView.stopLoading();
                socialWebView.setWebViewClient(null);
                showAskIsThisPageDialog(finalSocialName, position, editText);
            }

        });

        socialWebView.setWebViewClient(new WebViewClient() {
            // Non-http URLs are left for the WebView to handle itself. An http URL loads in this
            // same view, and one requested before the previous load finished counts as a redirect.
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                if (!urlNewString.trim().startsWith("http") && !urlNewString.trim().startsWith("https")) {
                    redirect = false;
                    return false;
                }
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

            // A finish that happens during a redirect is ignored and only resets the flag. For
            // example, page A starts and redirects to B before finishing: redirect becomes true,
            // A's finish is skipped and clears it, then B's finish sets loadingFinished and opens
            // the dialog.
            public void onPageFinished(WebView view, String url) {
                if (!redirect) {
                    loadingFinished = true;
                }
                if (loadingFinished && !redirect) {

                    // Asks only once per load, and only when no confirmation dialog exists.
                    if (dialog == null && !isFullStop) {
                        Log.e(EditProfileSettingsFragment.class.getSimpleName(), "onPageFinished");
                        isFullStop = true;
                        socialWebView.clearCache(true);
                        Log.e(EditProfileSettingsFragment.class.getSimpleName(), "showAskIsThisPageDialog");
                        showAskIsThisPageDialog(finalSocialName, position, editText);
                    }
                    Log.e(EditProfileSettingsFragment.class.getSimpleName(), "closeProgressTimer");
                    ProgressTimer.closeProgressTimer();
                } else {
                    redirect = false;
                }
            }

        });

        socialWebView.loadUrl(url);
    } else {
        isMustShowTestDialog = true;
        saveNameAndSendToServer(view, position);
    }

    }

    /**
     * Full-screen confirmation over the WebView. The negative button clears the field and its
     * stored name, cancels a pending Done, removes the web view and shows the try-again dialog. OK
     * removes the web view and saves the handle, posting it if Done is pending. Both buttons call
     * hideKeyboardAndDialog, which restores the profile layout.
     */
    private void showAskIsThisPageDialog(final String socialName, final int position, final View editView) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog_alert_picture, null);
        TextView textInfo = (TextView) alertLayout.findViewById(R.id.textInfo);
        textInfo.setText(String.format(getString(R.string.sthPage), socialName));
        Button negativeButton = (Button) alertLayout.findViewById(R.id.negativeButton);
        AlertDialog.Builder alert = new AlertDialog.Builder(alertLayout.getContext());
        alert.setCancelable(false);
        alert.setView(alertLayout);
        dialog = alert.create();

        // The dialog window's attributes are copied, widened to MATCH_PARENT and applied before
        // show, so the dialog covers the screen over the translucent grey background.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dark_gray_transparent)));

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) editView;
                // Clearing the text first means setChangedNameToObject stores an empty name for
                // this handle.
                editText.setText("");
                setChangedNameToObject(editText, position);
                isPressedDone = false;

                mainLayout.removeView(socialWebView);
                socialWebView.destroy();
                socialWebView = null;
                hideKeyboardAndDialog(v);
                showTryAgainDialog(socialName);
            }
        });

        Button okButton = (Button) alertLayout.findViewById(R.id.okButton);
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

        dialog.getWindow().setAttributes(layoutParams);

        // show dialog
        dialog.show();

    }

    /**
     * Closes the confirmation dialog and ends web view mode. Re-enabling isMustShowTestDialog lets
     * the next focus loss ask again, and nulling dialog lets a later test show its own.
     */
    private void hideKeyboardAndDialog(View v) {
        isMustShowTestDialog = true;
        hideKeyboard(v);
        dialog.dismiss();
        dialog = null;
        createProfileScreenMode();
    }

    /**
     * Only informs the user; its single button dismisses it and nothing is retried automatically.
     */
    private void showTryAgainDialog(String socialName) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.order_try_again_dialog, null);
        TextView textInfo = (TextView) alertLayout.findViewById(R.id.textInfo);
        textInfo.setText(String.format(getString(R.string.tryAgain), socialName));

        AlertDialog.Builder alert = new AlertDialog.Builder(alertLayout.getContext());
        alert.setCancelable(false);
        alert.setView(alertLayout);
        final AlertDialog dialog = alert.create();

        Button tryAgainButton = (Button) alertLayout.findViewById(R.id.tryAgainButton);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void createWebViewMode() {
        profileLayout.setVisibility(View.GONE);
        ((MainActivity) getActivity()).hideRightIcon();
    }

    private void createProfileScreenMode() {
        profileLayout.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).showRightIcon();
    }

    /**
     * The passed view is only checked for null; the keyboard is hidden using profileLayout's
     * window token.
     */
    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(profileLayout.getWindowToken(), 0);
        }
    }

    /**
     * If a field still has focus, its flow runs first. When that flow ends in
     * saveNameAndSendToServer with Done pending, it calls back here with no focused field.
     * Otherwise all handles are posted. Success broadcasts HandlesUpdatedEvent, and both success
     * and failure close the screen.
     */
    private void sendChangesToServer() {

        if(currentEditText != null){
            createTestAccountDialog(currentEditText, currentPosition);
        } else {

            List<HandleResponse> handleResponses = ((SocialHandlesAdapter) socialHandlesRecycler.getAdapter()).getAllFields();

            final HandlesRequest handlesRequest = new HandlesRequest();
            handlesRequest.handles.addAll(handleResponses);

            hideKeyboard(socialHandlesRecycler);
            BaseServerHelper.postHandles(this, handlesRequest, new StatusCallBack() {
                @Override
                public void onSuccess() {
                    BaseApplication.bus.post(new HandlesUpdatedEvent(handlesRequest.handles));
                    closeScreen();
                }

                @Override
                public void onFailure() {
                    Log.e(EditProfileSettingsFragment.class.getSimpleName(), "failure");
                    closeScreen();
                }
            });
        }
    }

    /**
     * Pager adapter over the URL list it is given; loadProfileData passes arrayImageUrls, so the
     * pages follow that list.
     */
    private class ImagesAdapter extends PagerAdapter {

        private ArrayList<String> urls = new ArrayList<>();

        public ImagesAdapter(ArrayList<String> urls) {
            this.urls = urls;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each page is inflated, added to the container and returned as its own key.
            View view = inflater.inflate(R.layout.pager_item_setup_profile, null);
            collection.addView(view);

            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
            int padding = (int) getResources().getDimension(R.dimen.padding_normal);
            relativeLayout.setPadding(padding, padding, padding, padding);

            loadProfilePicture(urls.get(position), (ImageView) view.findViewById(R.id.imageView));

            return view;
        }

        private void loadImage(String url, final ImageView imageView) {
            // Shows a placeholder while loading and profile_picture_old on error.
            Picasso.with(getActivity()).load(url)
                    .placeholder(R.drawable.profile_picture_placeholder)
                    .error(R.drawable.profile_picture_old)
                    .into(imageView);
        }

        /**
         * A null URL shows the placeholder. A Facebook graph URL is first resolved by
         * FacebookPhoto, and the URL it returns is loaded in the callback; any other URL loads
         * directly.
         */
        private void loadProfilePicture(String url, final ImageView imageView) {
            if (url == null) {
                Picasso.with(getActivity()).load(R.drawable.profile_picture_placeholder)
                        .into(imageView);
            } else if (url.contains("graph.facebook.com")) {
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

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity check matches it.
            return view == object;
        }
    }

    @Override
    public void onBarEvent(BarEvent barEvent) {
        super.onBarEvent(barEvent);
        switch (barEvent) {
            case LeftButtonClicked:
                closeScreen();
                break;
            case RightButtonClicked:
                isPressedDone = true;
                hideKeyboard(socialHandlesRecycler);
                sendChangesToServer();
                break;
        }
    }

    /**
     * Every exit path pops this fragment and posts UpdateScreenEvent on the app bus.
     */
    private void closeScreen() {
        hideKeyboard(socialHandlesRecycler);
        getFragmentManager().popBackStack();
        // send event to update screen
        BaseApplication.bus.post(new UpdateScreenEvent());
    }

}
