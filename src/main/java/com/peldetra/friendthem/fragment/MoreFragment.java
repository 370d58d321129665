/*
 * Shows a fixed menu screen with four text rows, each of which opens something outside the
 * fragment: an email chooser addressed to the feedback address, a view intent for the rate-app
 * string, the terms activity and the video activity. onCreateView only inflates the layout.
 * onViewCreated sets up the shared action bar through baseActivity and attaches a click listener
 * to each row, so it relies on the base class having set baseActivity before it runs. The left bar
 * button, given the menu icon here, comes back through onBarEvent and opens the drawer.
 */
package com.peldetra.friendthem.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.activity.TermsActivity;
import com.peldetra.friendthem.activity.VideoActivity;
import com.peldetra.friendthem.interfaces.BarEvent;

public class MoreFragment extends BaseActionBarFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the right menu items, since this screen handles only the left bar button.
        baseActivity.hideRightMenuItems();

        baseActivity.setLeftIconResourse(R.drawable.ic_menu);

        TextView feedbackTextView = (TextView) view.findViewById(R.id.feedbackTextView);
        // Each of the four rows gets the same bold application font before its listener is
        // attached.
        feedbackTextView.setTypeface(BaseApplication.fontBold);
        feedbackTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_mail)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_mail_subject));
                // The message/rfc822 type limits the chooser to apps that handle email messages.
                // EXTRA_EMAIL takes an array, which here holds one address.
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, getString(R.string.title_send_email)));
            }
        });
        TextView rateTextView = (TextView) view.findViewById(R.id.rateTextView);
        rateTextView.setTypeface(BaseApplication.fontBold);
        rateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The rate target is a string resource parsed as a URI, and it opens in whatever
            	// app handles ACTION_VIEW for it.
            	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rate_app))));
            }
        });
        TextView termsTextView = (TextView) view.findViewById(R.id.termsTextView);
        termsTextView.setTypeface(BaseApplication.fontBold);
        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TermsActivity.class));
            }
        });
        TextView seeHowItWorksTextView = (TextView) view.findViewById(R.id.seeHowItWorksTextView);
        seeHowItWorksTextView.setTypeface(BaseApplication.fontBold);
        seeHowItWorksTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), VideoActivity.class));
            }
        });
    }


    @Override
    public void onBarEvent(BarEvent barEvent) {
        // Only LeftButtonClicked is handled; every other bar event is ignored.
        switch (barEvent){
            case LeftButtonClicked:
                callDrawer();
                break;
        }
    }

}
