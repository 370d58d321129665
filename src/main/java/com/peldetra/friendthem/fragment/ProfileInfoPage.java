/*
 * Shows the profile returned by BaseServerHelper.getProfileFromServer. The page has a swipeable
 * pager of pictures, the name, and two rows that open the photo-and-info editor and the
 * social-handles settings. Each onStart requests the profile unless a request is already running.
 * That state lives in isLoadingProfileData, which the loading callbacks set and clear and which
 * onStop resets. A successful reply is stored in profile and drawn by setProfileData, which
 * rebuilds the image list and the row section from scratch each time, so repeated loads do not
 * stack views. The left bar button pops this page and posts a back event on the bus.
 */
package com.peldetra.friendthem.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.EditProfileActivity;
import com.peldetra.friendthem.event.ActionBarBackEvent;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.network.BaseServerHelper;
import com.peldetra.friendthem.rest.FacebookPhoto;
import com.peldetra.friendthem.rest.entities.Profile;
import com.peldetra.friendthem.rest.entities.ProfilePicture;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ProfileInfoPage extends BaseActionBarFragment{
    private Profile profile;
    private TextView viewProfileName;
    private LinearLayout linearAdditionalInfo;
    private ViewPager mPager;
    /**
     * Prevents a second request while one is running. It is set in onStartLoading and cleared in
     * onFinishLoading and in onStop.
     */
    private boolean isLoadingProfileData = false;
    private CirclePageIndicator circlePageIndicator;
    /**
     * Reused on every render: setProfileData clears it before refilling, and ImagesAdapter holds
     * this same list object.
     */
    private ArrayList<String> arrayImageUrls = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_info_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewProfileName = (TextView) view.findViewById(R.id.profileName);
        linearAdditionalInfo = (LinearLayout) view.findViewById(R.id.linearAdditionalInfo);

        mPager = (ViewPager) view.findViewById(R.id.pagerImages);
        circlePageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        circlePageIndicator.setCentered(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        baseActivity.setLeftIconResourse(R.drawable.ic_cancel);
        baseActivity.hideRightMenuItems();
        Log.e("isLoadingProfileData", "" + isLoadingProfileData);
        // Every start without a running request loads again, so changes made in the editor screens
        // show when the user comes back.
        if (!isLoadingProfileData) {
            loadProfileData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on stop so the next onStart loads again, even if a request was cut off before
        // onFinishLoading ran.
        isLoadingProfileData = false;
    }

    private void loadProfileData() {
        BaseServerHelper.getProfileFromServer(new BaseServerHelper.ExtendedProfileInfoCallback() {

            @Override
            public void onStartLoading() {
                ProgressTimer.showProgressTimer(getActivity());
                isLoadingProfileData = true;
            }

            @Override
            public void onFinishLoading() {
                ProgressTimer.closeProgressTimer();
                isLoadingProfileData = false;
            }

            @Override
            public void onSuccess(Profile profile_) {
                profile = profile_;
                Log.e(ProfileInfoPage.class.getSimpleName(), "Smith id: " + profile.id_);
                // A page closed while the request ran has no activity to bind to.
                if (isAdded()) {
                    setProfileData();
                }
            }

            @Override
            public void onFailure(int statusCode, String response, Throwable throwable) {
                // A failure only shows a toast with the response; the page keeps whatever it last
                // drew.
                BaseApplication.showToast(response);
            }
        });
    }

    private void setProfileData() {
        // The Picasso cache is cleared before each render, so a changed picture behind an
        // unchanged URL is downloaded again rather than taken from memory.
        PicassoTools.clearCache(Picasso.with(getActivity()));
        if (profile != null) {
        	int sizeLine = (int) getResources().getDimension(R.dimen.divider_height);
            arrayImageUrls.clear();
            viewProfileName.setText(profile.getName());
            // When the main picture URL is non-empty, it is always the first page.
            if (!TextUtils.isEmpty(profile.pictureUrl)) {
                arrayImageUrls.add(profile.pictureUrl);
            }
            if (profile.profilePictures != null && profile.profilePictures.size() > 0) {
                // Extra pictures are sorted with ProfilePicture.OrderComparator. Any with an empty
                // URL or an order id of 0 are then skipped. For example, a main picture plus
                // extras with order ids 0, 2 and 1 gives three pages, because the order-0 extra is
                // left out.
                Collections.sort(profile.profilePictures, new ProfilePicture.OrderComparator());
                Iterator<ProfilePicture> iterator = profile.profilePictures.iterator();
                while (iterator.hasNext()) {
                    ProfilePicture profilePicture = iterator.next();
                    String url = profilePicture.getPictureURL();
                    if (!TextUtils.isEmpty(url) && profilePicture.getOrderID() != 0) {
                        arrayImageUrls.add(url);
                    }
                }
            }
            ImagesAdapter imagesAdapter = new ImagesAdapter(arrayImageUrls);
            mPager.setAdapter(imagesAdapter);
            // Up to six pages on each side of the current one stay created, so a small gallery is
            // not reloaded while swiping.
            mPager.setOffscreenPageLimit(6);
            // The indicator dots appear only with two or more pages; with one image or none they
            // are hidden.
            if (imagesAdapter.getCount() > 1) {
                circlePageIndicator.setVisibility(View.VISIBLE);
                circlePageIndicator.setViewPager(mPager);
            } else {
                circlePageIndicator.setVisibility(View.GONE);
            }

            // Old rows are removed first, because this method runs on every successful load and
            // would otherwise append duplicate rows.
            linearAdditionalInfo.removeAllViews();
            imagesAdapter.notifyDataSetChanged();

            LayoutInflater layoutInflater = getActivity().getLayoutInflater();

            View profilePhotosAndInfoView = getFilledViewSection(layoutInflater, getString(R.string.edit_photos_and_info));
            profilePhotosAndInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivity(new Intent(getActivity(), EditProfileActivity.class));
                }
            });
            linearAdditionalInfo.addView(profilePhotosAndInfoView);
            // A line of the divider_height dimension separates the two rows. Its height is set by
            // these layout params, not by the view itself.
            linearAdditionalInfo.addView(getWhiteLine(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sizeLine));

            View socialHandlesView = getFilledViewSection(layoutInflater, getString(R.string.title_social_handles));
            socialHandlesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fragmentName = EditProfileSettingsFragment.class.getName();
                    Bundle bundle = new Bundle();
                    // The profile currently shown is passed as a Serializable under the "profile"
                    // key.
                    bundle.putSerializable("profile", profile);
                    
                    EditProfileSettingsFragment editProfileSettingsFragment = new EditProfileSettingsFragment();
                    editProfileSettingsFragment.setArguments(bundle);

                    getFragmentManager().beginTransaction()
                                        .replace(R.id.content_frame, editProfileSettingsFragment, fragmentName)
                                        .addToBackStack(fragmentName)
                                        .commit();
                }
            });
            linearAdditionalInfo.addView(socialHandlesView);
        }
    }

    private View getFilledViewSection(LayoutInflater layoutInflater, String sectionName) {
        // Inflated against linearAdditionalInfo without attaching, so it gets that parent's layout
        // params; the caller adds it itself.
        View viewInflated = layoutInflater.inflate(R.layout.adapter_section_additional_info_filled, linearAdditionalInfo, false);
        TextView textSectionName = (TextView) viewInflated.findViewById(R.id.textSectionName);
        textSectionName.setText(sectionName);
        return viewInflated;
    }

    private View getWhiteLine() {
        View line = new View(getActivity());
        line.setBackgroundResource(R.color.pressed_line_color);
        line.setMinimumHeight(1);
        return line;
    }

    @Override
    public void onBarEvent(BarEvent barEvent) {
        switch (barEvent){
            case LeftButtonClicked:
                // Only LeftButtonClicked is handled: the page leaves the back stack, and a back
                // event goes on the bus.
                popFragmentFromStack();
                BaseApplication.bus.post(new ActionBarBackEvent(true));
                break;
        }
    }

    private class ImagesAdapter extends PagerAdapter {
        /**
         * Holds the list passed in, not a copy, so it changes whenever the fragment clears and
         * refills arrayImageUrls.
         */
        private ArrayList<String> urls = new ArrayList<String>();

        public ImagesAdapter(ArrayList<String> urls_) {
            urls = urls_;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.pager_item_profile_image, null);
            collection.addView(view);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            loadProfilePicture(urls.get(position), imageView);
            return view;
        }

        private void loadImage(String url, final ImageView imageView) {
            Picasso.with(getActivity()).load(url).placeholder(R.drawable.default_profile_img).error(R.drawable.profile_id).into(imageView);
        }

        private void loadProfilePicture(String url, final ImageView imageView) {
            // There are three cases. A null URL loads the default image. A URL on the Facebook
            // graph host is first handed to FacebookPhoto, whose callback loads the URL it
            // returns. Any other URL loads directly, with a placeholder and an error image.
            if (url == null) {
                Picasso.with(getActivity()).load(R.drawable.default_profile_img).into(imageView);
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
            // Removes the view that instantiateItem returned. isViewFromObject matches by
            // identity, because each page object is its view.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(ProfileInfoPage.class.getSimpleName(), "destroyed");
    }
}
