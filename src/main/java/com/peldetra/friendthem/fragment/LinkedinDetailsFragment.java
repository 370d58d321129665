/*
 * Shows one LinkedIn profile as a page inside a SocialDetailsFragment parent. newInstance stores
 * the ID in the arguments. onViewCreated shows a spinner, hides the content and asks
 * LinkedInOperationsManager for the profile. On a result it sets the parent's page title and adds
 * section views; on an error it sets only the title and leaves the content hidden. Otto back
 * events pop the back stack.
 */
package com.peldetra.friendthem.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.event.ActionBarBackEvent;
import com.peldetra.friendthem.fragment.pager.SocialDetailsFragment;
import com.peldetra.friendthem.manager.LinkedInOperationsManager;
import com.peldetra.friendthem.model.LinkedInProfile;
import com.squareup.otto.Subscribe;

public class LinkedinDetailsFragment extends Fragment {
    /**
     * Visible while the profile loads; setupTitle hides it on both success and error.
     */
    private ProgressBar progress;
    /**
     * The parent fragment, cast in onViewCreated, so this fragment must be nested in a
     * SocialDetailsFragment or the cast fails.
     */
    protected SocialDetailsFragment basePagerFragment;




    /**
     * Otto delivers ActionBarBackEvent here, and the top back-stack entry is popped.
     */
    @Subscribe
    public void onBackEvent(ActionBarBackEvent event) {
        getFragmentManager().popBackStack();
    }

    /**
     * Fragments are re-created by the framework through this public no-argument constructor;
     * arguments come from newInstance.
     */
    public LinkedinDetailsFragment() {
    }

    /**
     * The ID is kept in the arguments under "linkedin.id", so it survives re-creation and is read
     * back in onViewCreated.
     */
    public static LinkedinDetailsFragment newInstance(String linkedinId) {
        LinkedinDetailsFragment fragment = new LinkedinDetailsFragment();
        Bundle args = new Bundle();
        args.putString("linkedin.id", linkedinId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_linked_in_details_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progress = (ProgressBar)view.findViewById(R.id.progressBar);
        progress.setVisibility(View.VISIBLE);
        // Hidden until setup fills it, so a half-built page is never shown.
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.linked_in_root_container_scroll_view);
        basePagerFragment = (SocialDetailsFragment) getParentFragment();
        scrollView.setVisibility(View.INVISIBLE);

        new LinkedInOperationsManager() {
            @Override
            public void onRetrieveLinkedInProfile(LinkedInProfile result) {
                // The result may arrive after the fragment has left its activity; then nothing is
                // touched.
                if (isDetached() || isRemoving() || getActivity() == null)
                {
                    return;
                }
                setupTitle();
                setup(result, scrollView);
            }

            @Override
            public void onError(String message) {
                // On error the spinner is hidden and the title is set, but the content stays
                // invisible.
                super.onError(message);
                setupTitle();
            }
        }.retrieveLinkedInProfile(getArguments().getString("linkedin.id"));


    }

    private void setupTitle() {
        // Does nothing once detached, since getResources needs an attached fragment.
        if (isAdded()) {
            progress.setVisibility(View.GONE);
            basePagerFragment.title = getResources().getString(R.string.linked_in_title);
            // Only the current pager page redraws the title now; other pages keep the stored title
            // for later.
            if (basePagerFragment.isCurrentFragment) {
                basePagerFragment.invalidateTitle();
            }
        }
    }

    /**
     * A null profile leaves the content hidden, with only the title shown.
     */
    private void setup(LinkedInProfile profile, View root) {
        if (profile != null) {
            TextView titleTextView = (TextView) root.findViewById(R.id.linked_in_title);
            titleTextView.setTypeface(BaseApplication.fontRegular);
            // Missing names are dropped, with a space after the first name only when it exists,
            // then the suffix string is appended. Example: first name "Jo" and an empty last name
            // give "Jo " plus the suffix.
            String title = (Strings.isNullOrEmpty(profile.getFirstName()) ? "" : profile.getFirstName() + " ") + (Strings.isNullOrEmpty(profile.getLastName()) ? "" : profile.getLastName()) + getString(R.string.title_linked_in_name);
            titleTextView.setText(title);

            LinearLayout linearLayoutDataRoot = (LinearLayout) root.findViewById(R.id.linked_in_root_data_section);

            //Connection
            View viewConnection = getLayoutInflater(null).inflate(R.layout.linked_in_section_template, null);
            TextView textViewTitle = (TextView) viewConnection.findViewById(R.id.section_title);
            textViewTitle.setText(getString(R.string.title_connections));
            textViewTitle.setTypeface(BaseApplication.fontRegular);
            TextView textViewData = (TextView) viewConnection.findViewById(R.id.section_sub_text);
            textViewData.setTypeface(BaseApplication.fontRegular);
            textViewData.setText(profile.getNumConnections() + "");
            linearLayoutDataRoot.addView(viewConnection);
            /*
            Headline
             */
            if (!TextUtils.isEmpty(profile.getHeadline())) {
                View viewHeadLine = getLayoutInflater(null).inflate(R.layout.linked_in_section_template, null);
                TextView textViewHeadLineTitle = (TextView) viewHeadLine.findViewById(R.id.section_title);
                textViewHeadLineTitle.setText(getString(R.string.title_headline));
                textViewHeadLineTitle.setTypeface(BaseApplication.fontRegular);
                TextView textViewHeadLineData = (TextView) viewHeadLine.findViewById(R.id.section_sub_text);
                textViewHeadLineData.setTypeface(BaseApplication.fontRegular);
                textViewHeadLineData.setText(profile.getHeadline());
                linearLayoutDataRoot.addView(viewHeadLine);
            }
            //Distance
            View viewDistance = getLayoutInflater(null).inflate(R.layout.linked_in_section_template, null);
            TextView textViewDistanceTitle = (TextView) viewDistance.findViewById(R.id.section_title);
            textViewDistanceTitle.setText(getString(R.string.title_distance));
            textViewDistanceTitle.setTypeface(BaseApplication.fontRegular);
            TextView textViewDistanceData = (TextView) viewDistance.findViewById(R.id.section_sub_text);
            textViewDistanceData.setTypeface(BaseApplication.fontRegular);

            // Maps 0 to yourself, 1 to 3 to connection degrees and 100 to a shared group. Every
            // other value, such as 4 or -1, shows out of network.
            switch (profile.getDistance()) {
                case 0: {
                    textViewDistanceData.setText("Yourself");
                }
                break;
                case 1: {
                    textViewDistanceData.setText("First degree connection");
                }
                break;
                case 2: {
                    textViewDistanceData.setText("Second degree connection");
                }
                break;
                case 3: {
                    textViewDistanceData.setText("Third degree connection");
                }
                break;
                case 100: {
                    textViewDistanceData.setText("You share a group");
                }
                break;
                default: {
                    textViewDistanceData.setText("Out of network");
                }
                break;
            }
            linearLayoutDataRoot.addView(viewDistance);
            /*
            Summary
             */
            if (!TextUtils.isEmpty(profile.getSummary())) {
                View viewSummary = getLayoutInflater(null).inflate(R.layout.linked_in_section_template, null);
                TextView textViewSummaryTitle = (TextView) viewSummary.findViewById(R.id.section_title);
                textViewSummaryTitle.setText(getString(R.string.title_summary));
                textViewSummaryTitle.setTypeface(BaseApplication.fontRegular);
                TextView textViewSummaryData = (TextView) viewSummary.findViewById(R.id.section_sub_text);
                textViewSummaryData.setTypeface(BaseApplication.fontRegular);
                textViewSummaryData.setText(profile.getSummary());
                linearLayoutDataRoot.addView(viewSummary);
            }

            // The content becomes visible only after all sections are added.
            root.setVisibility(View.VISIBLE);
        }
    }
}
