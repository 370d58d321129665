/*
 * Lets the signed-in user edit their profile: education, occupation, home town, about-me text, a
 * big photo and five small photo slots. On view creation the sections are wired up, then the
 * profile is either fetched from the server or the one already held is rendered. Rendering fills
 * the fields, asks Facebook and LinkedIn for the same fields to colour their source icons, and
 * binds each photo slot to an add or remove menu. Typed text and social imports are written
 * straight into the shared `profile` object, which the Save button serializes and PUTs. Photo
 * changes go through a context menu whose choice is carried in `orderID` and `isAddImage` until
 * the gallery or camera result is decoded, uploaded and the images are reloaded.
 */
package com.peldetra.friendthem.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.async.AsyncFileDeleter;
import com.peldetra.friendthem.async.AsyncImageDecoder;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.dialog.LoginDialog;
import com.peldetra.friendthem.event.MyProfileChanged;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.interfaces.SocialNetworkCallBack;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.LinkedInManager;
import com.peldetra.friendthem.manager.SocialConnectivityManager;
import com.peldetra.friendthem.model.LinkedInProfile;
import com.peldetra.friendthem.network.BaseServerHelper;
import com.peldetra.friendthem.network.Ut8StringEntity;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.entities.Profile;
import com.peldetra.friendthem.rest.entities.ProfilePicture;
import com.peldetra.friendthem.rest.entities.ProfileResponse;
import com.peldetra.friendthem.rest.entities.ProfileUpdateRequest;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.util.TempConstants;
import com.peldetra.friendthem.util.Utils;
import com.peldetra.friendthem.widget.EditProfileAboutMeView;
import com.peldetra.friendthem.widget.EditProfileInfoView;
import com.peldetra.friendthem.widget.ProfileImagesView;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Implements EditTextProfileWatcher so that the three info sections report each text change back
 * through onTextChanged, tagged with the type constant each section was registered with.
 */
public class EditProfileFragment extends BaseActionBarFragment implements EditProfileInfoView.EditTextProfileWatcher {
    /**
     * Result when take photo from gallery
     */
    public static final int RESULT_LOAD_IMAGE_FROM_GALLERY = 10457;
    /**
     * Result when take new photo
     */
    public static final int RESULT_TAKE_PHOTO = 10755;

    /**
     * Section views are looked up in initViews, so they are null until onViewCreated has run;
     * every later method and async callback that touches them depends on that having happened.
     */
    private EditProfileAboutMeView aboutMeSection;
    private EditProfileInfoView educationSection;
    private EditProfileInfoView occupationSection;
    private EditProfileInfoView homeTownSection;
    private ProfileImagesView profileImagesView;
    /**
     * Set by showContextMenu just before the menu is shown and read by onCreateContextMenu to
     * decide between the add options (gallery, camera) and the remove option.
     */
    private boolean isAddImage = false;
    /**
     * Slot number (1 to 5) of the photo the user last tapped. Add and delete listeners store it
     * here; DELETE_PHOTO and the upload in prepareAndSendImageToServer read it later, after the
     * gallery or camera round trip.
     */
    private int orderID;
    /****
     * The current user profile
     */
    private Profile profile;


    /**
     * Menu item ids shared by onCreateContextMenu and onContextItemSelected; they only need to
     * differ from each other, and CANCEL has no handling case, so choosing it just closes the
     * menu.
     */
    private final int FROM_GALLERY = 0;
    private final int TAKE_PHOTO = 2;
    private final int CANCEL = 3;
    private final int DELETE_PHOTO = 4;

    /**
     * Shared by the save request and both profile loads; each caller pairs it with
     * dismissIndicator in its finish or cancel callback.
     */
    private void showProgressIndicator() {
        ProgressTimer.showProgressTimer(getActivity());
    }

    private void dismissIndicator() {
        ProgressTimer.closeProgressTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.edit_profile_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though the sections contain
        // edit fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // initViews must run first, because the focus and behavior setup and the data load below
        // all dereference the section fields.
        initViews(view);
        configureViewFocusSections();
        configureViewBehavior();
        // If a profile is already held, it is rendered without a network call; otherwise the
        // fetch's success path stores it and then calls setProfileDataToView.
        if (profile == null)
            getProfileFromServer();
        else
            setProfileDataToView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows a close icon on the left and a save label on the right of the bar; taps on them
        // arrive in onBarEvent. Setting them in onResume reapplies them whenever the fragment
        // returns to the foreground.
        baseActivity.setLeftIconResourse(R.drawable.ic_close);
        baseActivity.setRightMenuText(getString(R.string.save));

    }

    /**
     * Only finds the views and sets the section titles; listeners and data are attached later in
     * onViewCreated.
     */
    private void initViews(View view) {
        profileImagesView = (ProfileImagesView) view.findViewById(R.id.profileImagesView);
        educationSection = (EditProfileInfoView) view.findViewById(R.id.educationSection);
        occupationSection = (EditProfileInfoView) view.findViewById(R.id.occupationSection);
        homeTownSection = (EditProfileInfoView) view.findViewById(R.id.homeTownSection);
        aboutMeSection = (EditProfileAboutMeView) view.findViewById(R.id.aboutMeSection);

        educationSection.setTitleText(getString(R.string.education_title));
        occupationSection.setTitleText(getString(R.string.occupation_title));
        homeTownSection.setTitleText(getString(R.string.home_town_title));
    }

    /***
     * Load Facebook and LinkedIn data and set the visibility and selected
     * state of the social buttons depending on whether the local field
     * matches the social one
     */
    private void prepareSocialButtons() {
        // For each connected network, the user's data is fetched asynchronously. A field's icon is
        // shown only when the network has a value for it, and is red and selected when that value
        // equals the locally stored field ignoring case, otherwise grey and unselected. Example:
        // Facebook education "MIT" with stored "mit" gives a red, selected icon; if Facebook is
        // not connected, all three Facebook icons are hidden.
        if (SocialConnectivityManager.isConnectedToFacebook()) {
            FaceBookHelper.getFullUserInfo(AccessToken.getCurrentAccessToken(), new FaceBookHelper.FaceBookUserCallBack() {
                @Override
                public void onReceiveResult(FaceBookHelper.UserFacebookModel userFacebookModel) {
                    // The result can arrive after the fragment has been detached, so this stops
                    // before getActivity() or any view is used.
                    if (!isAdded()) {
                        return;
                    }
                    if (userFacebookModel != null) {
                        final String faceBookEducation = userFacebookModel.education;
                        final String faceBookWork = userFacebookModel.work;
                        final String faceBookHomeTown = userFacebookModel.hometown;

                        if (!TextUtils.isEmpty(faceBookEducation)) {
                            educationSection.getImageViewFacebook().setVisibility(View.VISIBLE);
                            // Compares with the value stored in SharedPreferences (written by
                            // getProfileFromServer on success), not with the text now in the edit
                            // field, so unsaved typing does not change the icon state.
                            final String localEducation = SharedPreferencesHelper.getLocalProfileInfoValue(SharedPreferencesHelper.EDUCATION);
                            if (isFieldFromSocial(faceBookEducation, localEducation)) {
                                Picasso.with(getActivity()).load(R.drawable.ic_red_fb).into(educationSection.getImageViewFacebook());
                                educationSection.getImageViewFacebook().setSelected(true);
                            } else {
                                Picasso.with(getActivity()).load(R.drawable.ic_grey_fb).into(educationSection.getImageViewFacebook());
                                educationSection.getImageViewFacebook().setSelected(false);
                            }
                        } else {
                            // INVISIBLE rather than GONE keeps the icon's space in the layout, so
                            // the section does not shift when icons come and go.
                            educationSection.getImageViewFacebook().setVisibility(View.INVISIBLE);
                            educationSection.getImageViewFacebook().setSelected(false);
                        }

                        if (!TextUtils.isEmpty(faceBookWork)) {
                            occupationSection.getImageViewFacebook().setVisibility(View.VISIBLE);
                            final String localOccupation = SharedPreferencesHelper.getLocalProfileInfoValue(SharedPreferencesHelper.OCCUPATION);
                            if (isFieldFromSocial(faceBookWork, localOccupation)) {
                                Picasso.with(getActivity()).load(R.drawable.ic_red_fb).into(occupationSection.getImageViewFacebook());
                                occupationSection.getImageViewFacebook().setSelected(true);
                            } else {
                                Picasso.with(getActivity()).load(R.drawable.ic_grey_fb).into(occupationSection.getImageViewFacebook());
                                occupationSection.getImageViewFacebook().setSelected(false);
                            }
                        } else {
                            occupationSection.getImageViewFacebook().setVisibility(View.INVISIBLE);
                            occupationSection.getImageViewFacebook().setSelected(false);
                        }

                        if (!TextUtils.isEmpty(faceBookHomeTown)) {
                            homeTownSection.getImageViewFacebook().setVisibility(View.VISIBLE);
                            final String localHome = SharedPreferencesHelper.getLocalProfileInfoValue(SharedPreferencesHelper.HOMETOWN);
                            if (isFieldFromSocial(faceBookHomeTown, localHome)) {
                                Picasso.with(getActivity()).load(R.drawable.ic_red_fb).into(homeTownSection.getImageViewFacebook());
                                homeTownSection.getImageViewFacebook().setSelected(true);
                            } else {
                                Picasso.with(getActivity()).load(R.drawable.ic_grey_fb).into(homeTownSection.getImageViewFacebook());
                                homeTownSection.getImageViewFacebook().setSelected(false);
                            }
                        } else {
                            homeTownSection.getImageViewFacebook().setVisibility(View.INVISIBLE);
                            homeTownSection.getImageViewFacebook().setSelected(false);
                        }
                    } else {
                        // A null Facebook result hides all three Facebook icons but leaves their
                        // selected state as it was.
                        educationSection.getImageViewFacebook().setVisibility(View.INVISIBLE);
                        occupationSection.getImageViewFacebook().setVisibility(View.INVISIBLE);
                        homeTownSection.getImageViewFacebook().setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            educationSection.getImageViewFacebook().setVisibility(View.INVISIBLE);
            occupationSection.getImageViewFacebook().setVisibility(View.INVISIBLE);
            homeTownSection.getImageViewFacebook().setVisibility(View.INVISIBLE);
        }
        // For LinkedIn, occupation is compared with the headline, home town with location.homeTown
        // and education with education.education; each of these is checked for null or empty
        // before use.
        if (SocialConnectivityManager.isConnectedToLinkedIn()) {
            LinkedInManager.getUserInfo(new SocialNetworkCallBack<LinkedInProfile, Object>() {
                @Override
                public void onSuccess(LinkedInProfile linkedInProfile) {
                    if (!isAdded()) {
                        return;
                    }
                    // A null LinkedIn profile leaves every LinkedIn icon in whatever state it
                    // already had.
                    if (linkedInProfile != null) {
                        if (linkedInProfile.getLocation() != null && !TextUtils.isEmpty(linkedInProfile.getLocation().homeTown)) {
                            final String localHomeTown = SharedPreferencesHelper.getLocalProfileInfoValue(SharedPreferencesHelper.HOMETOWN);
                            if (isFieldFromSocial(linkedInProfile.getLocation().homeTown, localHomeTown)) {
                                Picasso.with(getActivity()).load(R.drawable.ic_red_linkedin).into(homeTownSection.getImageViewLinkedIn());
                                homeTownSection.getImageViewLinkedIn().setSelected(true);
                            } else {
                                Picasso.with(getActivity()).load(R.drawable.ic_grey_linkedin).into(homeTownSection.getImageViewLinkedIn());
                                homeTownSection.getImageViewLinkedIn().setSelected(false);
                            }
                            homeTownSection.getImageViewLinkedIn().setVisibility(View.VISIBLE);
                        } else {
                            homeTownSection.getImageViewLinkedIn().setSelected(false);
                            homeTownSection.getImageViewLinkedIn().setVisibility(View.INVISIBLE);
                        }


                        if (!TextUtils.isEmpty(linkedInProfile.getHeadline())) {
                            final String localOccupation = SharedPreferencesHelper.getLocalProfileInfoValue(SharedPreferencesHelper.OCCUPATION);
                            if (isFieldFromSocial(linkedInProfile.getHeadline(), localOccupation)) {
                                Picasso.with(getActivity()).load(R.drawable.ic_red_linkedin).into(occupationSection.getImageViewLinkedIn());
                                occupationSection.getImageViewLinkedIn().setSelected(true);
                            } else {
                                Picasso.with(getActivity()).load(R.drawable.ic_grey_linkedin).into(occupationSection.getImageViewLinkedIn());
                                occupationSection.getImageViewLinkedIn().setSelected(false);
                            }
                            occupationSection.getImageViewLinkedIn().setVisibility(View.VISIBLE);
                        } else {
                            occupationSection.getImageViewLinkedIn().setSelected(false);
                            occupationSection.getImageViewLinkedIn().setVisibility(View.INVISIBLE);
                        }

                        if (linkedInProfile.getEducation() != null && !TextUtils.isEmpty(linkedInProfile.getEducation().education)) {
                            educationSection.getImageViewLinkedIn().setVisibility(View.VISIBLE);
                            final String localEducation = SharedPreferencesHelper.getLocalProfileInfoValue(SharedPreferencesHelper.EDUCATION);

                            if (isFieldFromSocial(linkedInProfile.getEducation().education, localEducation)) {
                                Picasso.with(getActivity()).load(R.drawable.ic_red_linkedin).into(educationSection.getImageViewLinkedIn());
                                educationSection.getImageViewLinkedIn().setSelected(true);
                            } else {
                                Picasso.with(getActivity()).load(R.drawable.ic_grey_linkedin).into(educationSection.getImageViewLinkedIn());
                                educationSection.getImageViewLinkedIn().setSelected(false);
                            }
                        } else {
                            educationSection.getImageViewLinkedIn().setSelected(false);
                            educationSection.getImageViewLinkedIn().setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Object error) {
                    // A LinkedIn failure hides all three LinkedIn icons without changing their
                    // selected state.
                    educationSection.getImageViewLinkedIn().setVisibility(View.INVISIBLE);
                    occupationSection.getImageViewLinkedIn().setVisibility(View.INVISIBLE);
                    homeTownSection.getImageViewLinkedIn().setVisibility(View.INVISIBLE);
                }
            });
        } else {
            educationSection.getImageViewLinkedIn().setVisibility(View.INVISIBLE);
            occupationSection.getImageViewLinkedIn().setVisibility(View.INVISIBLE);
            homeTownSection.getImageViewLinkedIn().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the visibility first, then loads the red icon for a selected state or the grey one
     * otherwise; it does not call setSelected. With a null socialSite only the visibility changes.
     */
    public void updateSocialIcon(ImageView imageView, SocialSite socialSite, final int visibilityState, final boolean toSelected) {
        imageView.setVisibility(visibilityState);
        if (socialSite != null) {
            switch (socialSite) {
                case Facebook:
                    if (toSelected)
                        Picasso.with(getActivity()).load(R.drawable.ic_red_fb).into(imageView);
                    else
                        Picasso.with(getActivity()).load(R.drawable.ic_grey_fb).into(imageView);
                    break;
                case LinkedIn:
                    if (toSelected)
                        Picasso.with(getActivity()).load(R.drawable.ic_red_linkedin).into(imageView);
                    else
                        Picasso.with(getActivity()).load(R.drawable.ic_grey_linkedin).into(imageView);
                    break;
            }
        }
    }

    /***
     * Save the edited data to server
     *
     * @param profile the profile to send
     */
    private void saveProfile(final Profile profile) {
        // The given profile is wrapped in a ProfileUpdateRequest, serialized with Jackson and sent
        // as a JSON PUT to the authorized profile endpoint. The response replaces the held profile
        // and is broadcast on the app bus.
        AsyncHttpClient httpClient = AsyncHttp.getDefaultClient(false);
        ProfileUpdateRequest req = new ProfileUpdateRequest();
        req.profile = profile;
        // req.profile is the same object as the argument, so this overwrites pictureUrl on the
        // caller's profile (normally the fragment's held one) with the value returned by
        // Utils.getEncryptedUrl.
        req.profile.pictureUrl = Utils.getEncryptedUrl(profile.pictureUrl);

        try {
            // If serialization or building the entity throws, the outer catch only logs the error:
            // no request is sent and no progress indicator appears.
            String params = (new ObjectMapper()).writeValueAsString(req);
            Ut8StringEntity jsonParam = new Ut8StringEntity(params);
            String contentType = TempConstants.getApplicationJson();
            jsonParam.setContentType(new BasicHeader("Content-Type", contentType));
            String url = AuthUtils.getAuthorizedUrl("https://dev.app-server.example/1/me");
            PrintLog.v("put + " + url, jsonParam.toString());
            // The Content-Type is set both on the entity and as the content-type argument; the
            // null first argument means the request is not registered under any Context.
            httpClient.put(null, url, jsonParam, TempConstants.getApplicationJson(), new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // onStart, onFinish and onCancel bracket the request with the shared progress
                    // timer, so it is closed whether the request succeeds, fails or is cancelled.
                    showProgressIndicator();
                }

                @Override
                public void onFinish() {
                    dismissIndicator();
                }

                @Override
                public void onCancel() {
                    dismissIndicator();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    new String(responseBody);
                    PrintLog.v("response", responseBody);
                    try {
                        ObjectMapper objectMapper = new ObjectMapper();
                        // The body is parsed as a ProfileResponse; its profile becomes the held
                        // one and is posted as MyProfileChanged on the application bus. A parse
                        // failure is only logged, and the activity still closes below.
                        ProfileResponse profileResponse = objectMapper.readValue(new String(responseBody), ProfileResponse.class);
                        Profile profile = profileResponse.profile;
                        EditProfileFragment.this.profile = profile;
                        BaseApplication.bus.post(new MyProfileChanged(profile));
                    } catch (IOException e) {
                        Log.e(getClass().getCanonicalName(), "me response parsing", e);
                    }

                    // Any success status closes the hosting activity, whether or not the body
                    // parsed; getActivity() is null once the fragment is detached, hence the
                    // check.
                    Activity activity = getActivity();
                    if (activity != null)
                        activity.finish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    // The retry dialog is shown only while the fragment is attached; retrying
                    // resends the same profile object this call received.
                    if (isAdded())
                        AlertDialogBuilder.showStandardQuestionDialog(getActivity(), getString(R.string.popup_error),
                                getString(R.string.retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        saveProfile(profile);
                                    }
                                });
                }
            });
        } catch (Exception e) {
            PrintLog.printIgnoreBuildType(EditProfileFragment.class.getSimpleName(), e);
        }
    }

    /***
     * Fetch the user's profile from server
     */
    public void getProfileFromServer() {
        // Loads the profile through BaseServerHelper. On success it is stored, its home, work and
        // education are saved to SharedPreferences, and the view is rendered. On failure a dialog
        // offers a retry that calls this method again.
        BaseServerHelper.getProfileFromServer(new BaseServerHelper.ExtendedProfileInfoCallback() {

            @Override
            public void onStartLoading() {
                // The progress timer needs an activity, so nothing is shown while the fragment is
                // detached.
                if (getActivity() != null) {
                    showProgressIndicator();
                }
            }

            @Override
            public void onFinishLoading() {
                dismissIndicator();
            }

            @Override
            public void onSuccess(final Profile profile) {
                EditProfileFragment.this.profile = profile;
                // These values are saved before setProfileDataToView because that call starts
                // prepareSocialButtons, whose callbacks compare the social values with exactly
                // these stored fields.
                SharedPreferencesHelper.saveLocalProfileField(SharedPreferencesHelper.HOMETOWN, profile.home);
                SharedPreferencesHelper.saveLocalProfileField(SharedPreferencesHelper.OCCUPATION, profile.work);
                SharedPreferencesHelper.saveLocalProfileField(SharedPreferencesHelper.EDUCATION, profile.education);
                setProfileDataToView();
            }

            @Override
            public void onFailure(int statusCode, String response, Throwable error) {
                // The retry dialog appears only while the fragment is attached; its button repeats
                // the whole fetch.
                if (isAdded())
                    AlertDialogBuilder.showNotCompletedRequestDialog(getActivity(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getProfileFromServer();
                        }
                    });
            }
        });
    }

    /***
     * Setup the profile data to current view and prepare the social
     * buttons and profile images
     */
    private void setProfileDataToView() {
        // Empty server fields are skipped, so those sections keep whatever text they already had.
        // Social icons are prepared only when a profile exists; showProfileImages is called either
        // way and does nothing for null.
        if (profile != null) {
            if (!TextUtils.isEmpty(profile.education)) {
                educationSection.setEditFieldText(profile.education, true, false);
            }
            if (!TextUtils.isEmpty(profile.work)) {
                occupationSection.setEditFieldText(profile.work, true, false);
            }
            if (!TextUtils.isEmpty(profile.home)) {
                homeTownSection.setEditFieldText(profile.home, true, false);
            }
            if (!TextUtils.isEmpty(profile.aboutMe)) {
                aboutMeSection.setTextAboutMe(profile.aboutMe);
            }

            prepareSocialButtons();
        }
        // The argument here is the held profile itself, so the photo copy at the start of
        // showProfileImages assigns the fields to themselves, and only the view binding has an
        // effect.
        showProfileImages(profile);
    }

    /***
     * Setup the view behavior. The click and text change listeners
     */
    private void configureViewBehavior() {

        // The type constant registered for each section comes back as typeInfo in onTextChanged
        // and selects which profile field is overwritten.
        educationSection.addEditorTextChangeListener(this, EditProfileInfoView.EDUCATION_TYPE);
        occupationSection.addEditorTextChangeListener(this, EditProfileInfoView.OCCUPATION_TYPE);
        homeTownSection.addEditorTextChangeListener(this, EditProfileInfoView.HOMETOWN_TYPE);

        // button type 50 is Facebook (mode 0), 150 is LinkedIn (mode 3)
        educationSection.setOnSocialButtonClickListener(new EditProfileInfoView.SocialButtonClickListener() {
            @Override
            public void onClick(View view, int socialNetworkType) {
                // When the network is connected, the field is imported from it at once; otherwise
                // a LoginDialog opens with the same mode number that the import methods take.
                switch (socialNetworkType) {
                    case EditProfileInfoView.FACEBOOK_BUTTON_EVENT:
                        if (SocialConnectivityManager.isConnectedToFacebook())
                            getEducation(0);
                        else
                            LoginDialog.newInstance(0).show(getFragmentManager(), LoginDialog.class.getName());
                        break;
                    case EditProfileInfoView.LINKED_IN_BUTTON_EVENT:
                        if (SocialConnectivityManager.isConnectedToLinkedIn())
                            getEducation(3);
                        else
                            LoginDialog.newInstance(3).show(getFragmentManager(), LoginDialog.class.getName());
                        break;
                }
            }
        });

        // Same pattern as education: the Facebook or LinkedIn button imports occupation when
        // connected and opens LoginDialog otherwise.
        occupationSection.setOnSocialButtonClickListener(new EditProfileInfoView.SocialButtonClickListener() {
            @Override
            public void onClick(View view, int socialNetworkType) {
                switch (socialNetworkType) {
                    case EditProfileInfoView.FACEBOOK_BUTTON_EVENT:
                        if (SocialConnectivityManager.isConnectedToFacebook())
                            getOccupation(0);
                        else
                            LoginDialog.newInstance(0).show(getFragmentManager(), LoginDialog.class.getName());
                        break;
                    case EditProfileInfoView.LINKED_IN_BUTTON_EVENT:
                        if (SocialConnectivityManager.isConnectedToLinkedIn())
                            getOccupation(3);
                        else
                            LoginDialog.newInstance(3).show(getFragmentManager(), LoginDialog.class.getName());
                        break;
                }
            }
        });

        // Same pattern for home town, routed to getHomeTown.
        homeTownSection.setOnSocialButtonClickListener(new EditProfileInfoView.SocialButtonClickListener() {
            @Override
            public void onClick(View view, int socialNetworkType) {
                switch (socialNetworkType) {
                    case EditProfileInfoView.FACEBOOK_BUTTON_EVENT:
                        if (SocialConnectivityManager.isConnectedToFacebook())
                            getHomeTown(0);
                        else
                            LoginDialog.newInstance(0).show(getFragmentManager(), LoginDialog.class.getName());
                        break;
                    case EditProfileInfoView.LINKED_IN_BUTTON_EVENT:
                        if (SocialConnectivityManager.isConnectedToLinkedIn())
                            getHomeTown(3);
                        else
                            LoginDialog.newInstance(3).show(getFragmentManager(), LoginDialog.class.getName());
                        break;
                }
            }
        });

        // About-me text is written straight into the held profile; edits made while no profile is
        // held yet are not recorded anywhere.
        aboutMeSection.setTextChangeListener(new EditProfileAboutMeView.TextChangeListener() {
            @Override
            public void textChanged(String text) {
                if (profile != null)
                    profile.aboutMe = text;
            }
        });
    }

    /*****
     * Edit text watcher listener
     ****/
    @Override
    public void onTextChanged(String newText, int typeInfo, boolean isTextFromSocial, boolean isRedrawViews) {

        // typeInfo values as registered in configureViewBehavior
        switch (typeInfo) {
            // Each change reported by a section overwrites the matching field of the held profile,
            // so Save sends the fields without reading them back from the views; an unknown
            // typeInfo or a null profile changes nothing.
            case EditProfileInfoView.EDUCATION_TYPE:
                if (profile != null)
                    profile.education = newText;
                break;
            case EditProfileInfoView.OCCUPATION_TYPE:
                if (profile != null)
                    profile.work = newText;
                break;

            case EditProfileInfoView.HOMETOWN_TYPE:
                if (profile != null)
                    profile.home = newText;
                break;
        }
    }

    /**
     * Binds the big photo and slots 1 to 5 from the given profile; a null profile leaves the views
     * untouched. A slot with a picture gets a remove listener, and an empty slot gets an add
     * listener for its position.
     */
    private void showProfileImages(final Profile profile) {
        if (profile != null) {
            // Copies the passed profile's photos into the one that Save later sends, so typed
            // edits are kept. The passed profile is adopted when none is held yet.
            if (this.profile != null) {
                this.profile.pictureUrl = profile.pictureUrl;
                this.profile.profilePictures = profile.profilePictures;
            } else {
                this.profile = profile;
            }
            // The big photo's click handler is cleared and the view marked empty before any URL is
            // loaded, so a profile without pictureUrl leaves it in the empty state.
            profileImagesView.getBigPhoto().clearManageClickListener();
            profileImagesView.getBigPhoto().isEmptyImage = true;
            if (!TextUtils.isEmpty(profile.pictureUrl)) {
                profileImagesView.setBigPhoto(profile.pictureUrl); // loading big photo
            }

            // Duplicates are pruned before the lookups below. Example: two pictures with orderID 2
            // are both removed from the list and one server remove is sent for ID 2, so slot 2 is
            // then shown with an add button.
            if (profile.profilePictures != null && profile.profilePictures.size() > 0) {
                // sometimes it is nessessary check photos amount and delete
                //photos with same orderID
                validateProfilePhotos(profile);

                // loading mini photos
                ProfilePicture profilePicture1 = getProfilePicByOrderID(1, profile);
                // A slot counts as filled only when a picture with that order ID exists and its
                // URL is non-empty; otherwise it gets an add listener and a null image.
                if (profilePicture1 != null && !TextUtils.isEmpty(profilePicture1.getPictureURL())) {
                    profileImagesView.getMiniPhoto1().setOnRemoveClickedListener(getDeleteImageListener(profilePicture1.getOrderID()));
                    profileImagesView.setMiniPhoto1(profilePicture1.getPictureURL());
                } else {
                    profileImagesView.getMiniPhoto1().setOnAddClickedListener(getAddImageListener(1));
                    profileImagesView.setMiniPhoto1(null);
                }
                ProfilePicture profilePicture2 = getProfilePicByOrderID(2, profile);
                if (profilePicture2 != null && !TextUtils.isEmpty(profilePicture2.getPictureURL())) {
                    profileImagesView.getMiniPhoto2().setOnRemoveClickedListener(getDeleteImageListener(profilePicture2.getOrderID()));
                    profileImagesView.setMiniPhoto2(profilePicture2.getPictureURL());
                } else {
                    profileImagesView.getMiniPhoto2().setOnAddClickedListener(getAddImageListener(2));
                    profileImagesView.setMiniPhoto2(null);
                }
                ProfilePicture profilePicture3 = getProfilePicByOrderID(3, profile);
                if (profilePicture3 != null && !TextUtils.isEmpty(profilePicture3.getPictureURL())) {
                    profileImagesView.getMiniPhoto3().setOnRemoveClickedListener(getDeleteImageListener(profilePicture3.getOrderID()));
                    profileImagesView.setMiniPhoto3(profilePicture3.getPictureURL());
                } else {
                    profileImagesView.getMiniPhoto3().setOnAddClickedListener(getAddImageListener(3));
                    profileImagesView.setMiniPhoto3(null);
                }
                ProfilePicture profilePicture4 = getProfilePicByOrderID(4, profile);
                if (profilePicture4 != null && !TextUtils.isEmpty(profilePicture4.getPictureURL())) {
                    profileImagesView.getMiniPhoto4().setOnRemoveClickedListener(getDeleteImageListener(profilePicture4.getOrderID()));
                    profileImagesView.setMiniPhoto4(profilePicture4.getPictureURL());
                } else {
                    profileImagesView.getMiniPhoto4().setOnAddClickedListener(getAddImageListener(4));
                    profileImagesView.setMiniPhoto4(null);
                }
                ProfilePicture profilePicture5 = getProfilePicByOrderID(5, profile);
                if (profilePicture5 != null && !TextUtils.isEmpty(profilePicture5.getPictureURL())) {
                    profileImagesView.getMiniPhoto5().setOnRemoveClickedListener(getDeleteImageListener(profilePicture5.getOrderID()));
                    profileImagesView.setMiniPhoto5(profilePicture5.getPictureURL());
                } else {
                    profileImagesView.getMiniPhoto5().setOnAddClickedListener(getAddImageListener(5));
                    profileImagesView.setMiniPhoto5(null);
                }

            } else {
                // A null or empty picture list turns all five slots into add buttons.
                profileImagesView.getMiniPhoto1().setOnAddClickedListener(getAddImageListener(1));
                profileImagesView.setMiniPhoto1(null);
                profileImagesView.getMiniPhoto2().setOnAddClickedListener(getAddImageListener(2));
                profileImagesView.setMiniPhoto2(null);
                profileImagesView.getMiniPhoto3().setOnAddClickedListener(getAddImageListener(3));
                profileImagesView.setMiniPhoto3(null);
                profileImagesView.getMiniPhoto4().setOnAddClickedListener(getAddImageListener(4));
                profileImagesView.setMiniPhoto4(null);
                profileImagesView.getMiniPhoto5().setOnAddClickedListener(getAddImageListener(5));
                profileImagesView.setMiniPhoto5(null);
            }
        }
    }

    /**
     * Order IDs 0 to 5 are scanned. Any ID 0 picture, and any ID held by two or more pictures, is
     * removed on the server (with a null callback, so the result is not handled) and then dropped
     * from the local list. IDs above 5 are not checked.
     */
    private void validateProfilePhotos(final Profile profile) {
        for (int i = 0; i <= 5; i++) {
            int countPhotos = getCountPhotosByOrderId(profile.profilePictures, i);
            if (i == 0 && countPhotos > 0) {
                // removePhoto is called once per order ID, not once per matching picture.
                AsyncHttp.removePhoto(getActivity(), i, null);
                removeProfilePictureByOrderId(profile.profilePictures, i);
            } else {
                if (countPhotos > 1) {
                    AsyncHttp.removePhoto(getActivity(), i, null);
                    removeProfilePictureByOrderId(profile.profilePictures, i);
                }
            }
        }
    }

    /**
     * Removes every picture with the given order ID from the list in place.
     */
    private void removeProfilePictureByOrderId(List<ProfilePicture> profilePictures, int orderId) {
        for (int i = 0; i < profilePictures.size(); i++) {
            ProfilePicture profilePicture = profilePictures.get(i);
            if (profilePicture.getOrderID() == orderId) {
                profilePictures.remove(i);
                // Stepping back after a removal makes the element that shifted into index i get
                // checked next; without it, two adjacent matches would leave the second one
                // behind.
                i--;
            }
        }
    }

    /**
     * Iterates the list directly; callers reach this only after showProfileImages has found
     * profilePictures non-null.
     */
    private int getCountPhotosByOrderId(List<ProfilePicture> profilePictures, int orderId) {
        int count = 0;
        for (ProfilePicture profilePicture : profilePictures) {
            if (profilePicture.getOrderID() == orderId) {
                count++;
            }
        }
        return count;
    }

    /**
     * Captures the picture's order ID and stores it in orderID on click, so the remove menu item
     * later deletes that slot.
     */
    private View.OnClickListener getDeleteImageListener(final int orderId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderID = orderId;
                showContextMenu(false, v);
            }
        };
    }

    /**
     * Captures the slot position (1 to 5) and stores it in orderID on click, so the later gallery
     * or camera upload targets that slot.
     */
    private View.OnClickListener getAddImageListener(final int imgPosition) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderID = imgPosition;
                showContextMenu(true, v);
            }
        };
    }

    /**
     * isAddImage is set before showContextMenu because the menu contents are built from it in
     * onCreateContextMenu; the view is registered only for this one menu and unregistered straight
     * after.
     */
    private void showContextMenu(boolean isAddImage, View v) {
        this.isAddImage = isAddImage;
        EditProfileFragment.this.registerForContextMenu(v);
        v.showContextMenu();
        EditProfileFragment.this.unregisterForContextMenu(v);
    }

    /**
     * Returns the first picture with that order ID, or null; once validateProfilePhotos has run,
     * no order ID from 0 to 5 appears twice.
     */
    private ProfilePicture getProfilePicByOrderID(int id, Profile profile) {
        for (ProfilePicture profilePic : profile.profilePictures) {
            if (profilePic.getOrderID() == id) return profilePic;
        }
        return null;
    }

    /**
     * Add mode offers gallery and camera, remove mode offers remove, and a cancel item is added in
     * both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (isAddImage) {
            menu.add(Menu.NONE, FROM_GALLERY, Menu.NONE, R.string.from_gallery);
            menu.add(Menu.NONE, TAKE_PHOTO, Menu.NONE, R.string.take_photo);
        } else {
            menu.add(Menu.NONE, DELETE_PHOTO, Menu.NONE, R.string.remove);
        }
        menu.add(Menu.NONE, CANCEL, Menu.NONE, R.string.cancel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case FROM_GALLERY:
                // Picks an image from external media storage; the result comes back in
                // onActivityResult under RESULT_LOAD_IMAGE_FROM_GALLERY.
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, RESULT_LOAD_IMAGE_FROM_GALLERY);
                break;
            case TAKE_PHOTO:
                // startActivityForResult throws when no app can handle ACTION_IMAGE_CAPTURE; the
                // catch turns that into a toast.
                try {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(takePictureIntent, RESULT_TAKE_PHOTO);
                } catch (Exception e) {
                    BaseApplication.showToast(getString(R.string.unable_to_get_pic_path));
                }
                break;
            case DELETE_PHOTO:
                // Removes the slot recorded in orderID when the menu was opened, passing this
                // fragment to AsyncHttp.removePhoto.
                AsyncHttp.removePhoto(getActivity(), orderID, this);
                break;
        }
        return super.onContextItemSelected(item);
    }

    // mode 0 is Facebook, mode 3 is LinkedIn
    private void getEducation(int mode) {
        // The Facebook branch copies the education into the held profile, records Facebook as the
        // chosen source for this field under profile.id_ (LinkedIn false, Facebook true) and shows
        // the text with the Facebook marker. Modes other than 0 and 3 do nothing.
        switch (mode) {
            case 0:
                FaceBookHelper.getFullUserInfo(AccessToken.getCurrentAccessToken(), new FaceBookHelper.FaceBookUserCallBack() {
                    @Override
                    public void onReceiveResult(FaceBookHelper.UserFacebookModel userFacebookModel) {
                        // A null result or an empty Facebook education leaves the field, the
                        // stored flags and the view unchanged.
                        if (userFacebookModel != null && !Strings.isNullOrEmpty(userFacebookModel.education)) {
                            profile.education = userFacebookModel.education;
                            SharedPreferencesHelper.writeSocialButtonState(profile.id_, false, SharedPreferencesHelper.EDUCATION, SocialSite.LinkedIn);
                            SharedPreferencesHelper.writeSocialButtonState(profile.id_, true, SharedPreferencesHelper.EDUCATION, SocialSite.Facebook);
                            educationSection.setEditFieldText(profile.education, SocialSite.Facebook, true);
                        }
                    }
                });
                break;
            case 3:
                LinkedInManager.getUserInfo(new SocialNetworkCallBack<LinkedInProfile, Object>() {
                    @Override
                    public void onSuccess(LinkedInProfile linkedInProfile) {

                    }

                    @Override
                    public void onFailure(Object error) {

                    }
                });
                break;
        }
    }

    /**
     * Mode 3 imports the LinkedIn headline as occupation; every other mode is treated as Facebook.
     * In both branches the chosen network's source flag is written true and the other one false.
     */
    private void getOccupation(int mode) {
        if (mode == 3) {
            LinkedInManager.getUserInfo(new SocialNetworkCallBack<LinkedInProfile, Object>() {
                @Override
                public void onSuccess(LinkedInProfile linkedInProfile) {
                    if (linkedInProfile != null && !TextUtils.isEmpty(linkedInProfile.getHeadline())) {
                        profile.work = linkedInProfile.getHeadline();
                        SharedPreferencesHelper.writeSocialButtonState(profile.id_, true, SharedPreferencesHelper.OCCUPATION, SocialSite.LinkedIn);
                        SharedPreferencesHelper.writeSocialButtonState(profile.id_, false, SharedPreferencesHelper.OCCUPATION, SocialSite.Facebook);
                        occupationSection.setEditFieldText(profile.work, SocialSite.LinkedIn, true);
                    }
                }

                @Override
                public void onFailure(Object error) {

                }
            });
        } else {
            FaceBookHelper.getFullUserInfo(AccessToken.getCurrentAccessToken(), new FaceBookHelper.FaceBookUserCallBack() {
                @Override
                public void onReceiveResult(FaceBookHelper.UserFacebookModel userFacebookModel) {
                    if (userFacebookModel != null && !Strings.isNullOrEmpty(userFacebookModel.work)) {
                        profile.work = userFacebookModel.work;
                        SharedPreferencesHelper.writeSocialButtonState(profile.id_, false, SharedPreferencesHelper.OCCUPATION, SocialSite.LinkedIn);
                        SharedPreferencesHelper.writeSocialButtonState(profile.id_, true, SharedPreferencesHelper.OCCUPATION, SocialSite.Facebook);
                        occupationSection.setEditFieldText(userFacebookModel.work, SocialSite.Facebook, true);
                    }
                }
            });
        }
    }

    /**
     * Mode 3 imports LinkedIn's location.homeTown and writes the source flags; any other mode
     * imports the Facebook home town and only sets the profile field and the view.
     */
    private void getHomeTown(int mode) {
        if (mode == 3) {
            LinkedInManager.getUserInfo(new SocialNetworkCallBack<LinkedInProfile, Object>() {
                @Override
                public void onSuccess(LinkedInProfile linkedInProfile) {
                    if (linkedInProfile != null && linkedInProfile.getLocation() != null && !TextUtils.isEmpty(linkedInProfile.getLocation().homeTown)) {
                        profile.home = linkedInProfile.getLocation().homeTown;

                        homeTownSection.setEditFieldText(profile.home, SocialSite.LinkedIn, true);

                        SharedPreferencesHelper.writeSocialButtonState(profile.id_, true, SharedPreferencesHelper.HOMETOWN, SocialSite.LinkedIn);
                        SharedPreferencesHelper.writeSocialButtonState(profile.id_, false, SharedPreferencesHelper.HOMETOWN, SocialSite.Facebook);
                    }
                }

                @Override
                public void onFailure(Object error) {

                }
            });
        } else {
            FaceBookHelper.getFullUserInfo(AccessToken.getCurrentAccessToken(), new FaceBookHelper.FaceBookUserCallBack() {
                @Override
                public void onReceiveResult(FaceBookHelper.UserFacebookModel userFacebookModel) {
                    if (userFacebookModel != null && !Strings.isNullOrEmpty(userFacebookModel.hometown)) {
                        profile.home = userFacebookModel.hometown;
                        homeTownSection.setEditFieldText(profile.home, SocialSite.Facebook, true);
                    }
                }
            });
        }
    }

    /**
     * Each setOnFocusChangeListener replaces any earlier focus listener on the three edit fields
     * with one that takes no action.
     */
    private void configureViewFocusSections() {
        educationSection.getEditTextInfo().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        occupationSection.getEditTextInfo().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        homeTownSection.getEditTextInfo().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
    }

    /**
     * Compares both values without regard to case after passing each through Utils.nullToEmpty;
     * for example "Paris" and "PARIS" match.
     */
    private boolean isFieldFromSocial(String socialField, String localfield) {
        return Utils.nullToEmpty(socialField).equalsIgnoreCase(Utils.nullToEmpty(localfield));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored, so nothing is uploaded and no
        // toast appears.
        if (data != null && resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_LOAD_IMAGE_FROM_GALLERY:
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column; query can return null, and then the path stays null.
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    String picturePath = null;
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                // If the DATA column is missing, getColumnIndex returns -1 and
                                // getString throws; the catch logs that and the cursor is still
                                // closed in finally.
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                picturePath = cursor.getString(columnIndex);
                            }
                        } catch (Exception e) {
                            PrintLog.printIgnoreBuildType(EditProfileFragment.class.getSimpleName(), e);
                        } finally {
                            cursor.close();
                        }
                    }
                    // Only a resolved path is uploaded; otherwise the user sees the "unable to get
                    // picture path" toast.
                    if (picturePath != null) {
                        prepareAndSendImageToServer(picturePath);
                    } else {
                        BaseApplication.showToast(getString(R.string.unable_to_get_pic_path));
                    }
                    break;
                case RESULT_TAKE_PHOTO:
                    if (data.hasExtra("data")) {
                        // With no output URI in the capture intent, the camera returns a small
                        // bitmap in the "data" extra; it is written out through Utils.getImageUri
                        // and uploaded from the resulting path.
                        Bitmap photo = (Bitmap) data.getExtras().get("data");
                        Uri tempUri = Utils.getImageUri(getActivity().getApplicationContext(), photo);
                        if (tempUri != null) {
                            String path = Utils.getRealPathFromURI(tempUri);
                            prepareAndSendImageToServer(path);
                        } else {
                            BaseApplication.showToast(getString(R.string.unable_to_get_pic_path));
                        }
                    } else {
                        BaseApplication.showToast(getString(R.string.unable_to_get_pic_path));
                    }

                    break;
            }
        }
    }

    /**
     * The image is decoded in the background from picturePath; the decoder passes a path string to
     * onPostExecute. A non-empty path is uploaded into slot orderID, read at that moment, so
     * orderID must still hold the tapped slot when decoding finishes.
     */
    private void prepareAndSendImageToServer(final String picturePath) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        final AsyncImageDecoder asyncImageDecoder = new AsyncImageDecoder(picturePath) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    // Strings come from the application instance, and any exception from setting
                    // up or showing the dialog is logged instead of aborting the upload.
                    progressDialog.setMessage(BaseApplication.instance.getString(R.string.loading));
                    progressDialog.show();
                } catch (Exception e) {
                    Log.e(EditProfileFragment.class.getSimpleName(), e.getMessage());
                }
            }

            @Override
            protected void onPostExecute(final String s) {
                super.onPostExecute(s);
                if (!TextUtils.isEmpty(s)) {
                    AsyncHttp.addPicture(new File(s), getActivity(), orderID, new DialogCallBack() {
                        @Override
                        public void onStartDataLoading() {

                        }

                        @Override
                        public void onFinishDataLoading(boolean isSuccess) {
                            // The dialog is dismissed and the decoded file deleted whether the
                            // upload succeeded or not; a retry therefore starts again from the
                            // original picturePath and decodes it again.
                            try {
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                                (new AsyncFileDeleter(s)).execute();
                                // Images are reloaded or the retry dialog is shown only while the
                                // fragment is visible; otherwise the result is dropped after
                                // cleanup.
                                if (isVisible()) {
                                    if (isSuccess) {
                                        reloadImagesFromServer(); // reload images
                                    } else {
                                        AlertDialogBuilder.showStandardQuestionDialog(getActivity(), BaseApplication.instance.getString(R.string.popup_error), BaseApplication.instance.getString(R.string.retry), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                prepareAndSendImageToServer(picturePath);
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(EditProfileFragment.class.getSimpleName(), e.getMessage());
                            }
                        }
                    });
                } else if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        asyncImageDecoder.execute();
    }

    /**
     * Refetches the profile but rebinds only the photos, because showProfileImages copies
     * pictureUrl and profilePictures into the held profile, so unsaved text edits survive.
     */
    public void reloadImagesFromServer() {
        BaseServerHelper.getProfileFromServer(new BaseServerHelper.ExtendedProfileInfoCallback() {
            @Override
            public void onStartLoading() {
                if (getActivity() != null) {
                    // Clears any selected images before the reload; like the progress timer, this
                    // runs only while an activity is present.
                    profileImagesView.unselectAllImages();
                    showProgressIndicator();
                }
            }

            @Override
            public void onFinishLoading() {
                dismissIndicator();
            }

            @Override
            public void onSuccess(Profile profile) {
                showProfileImages(profile);
            }

            @Override
            public void onFailure(int statusCode, String response, Throwable error) {
                // The retry runs getProfileFromServer, the full load, so on success the held
                // profile is replaced and the text fields are refilled, not just the images.
                if (isAdded())
                    AlertDialogBuilder.showStandardQuestionDialog(getActivity(), getString(R.string.popup_error),
                            getString(R.string.retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getProfileFromServer();
                                }
                            });

            }
        });
    }

    @Override
    public void onBarEvent(BarEvent barEvent) {
        // The left (close) button goes back through the activity. The right (save) button saves
        // only once a profile is held, so tapping it before the first load completes does nothing.
        switch (barEvent) {
            case LeftButtonClicked:
                baseActivity.onBackPressed();
                break;
            case RightButtonClicked:
                if (profile != null)
                    saveProfile(profile);
                break;
        }
    }
}
