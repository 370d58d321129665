/*
 * Offers several ways to send a message promoting the app: a Facebook link share, Twitter, SMS,
 * WhatsApp and email. onViewCreated wires one click listener per channel to a send method. Each
 * send method except sendFacebook logs an analytics event tagged with the channel and the stored
 * account id, then starts an Android intent. Message texts come from string resources, loaded
 * lazily and cached in fields. The tracker obtained in onViewCreated is also started and stopped
 * in the fragment's onStart and onStop.
 */
package com.peldetra.friendthem.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.interfaces.BarEvent;

import java.util.List;

/**
 * Lets the user tell others about this app.
 */
public class TellFriendFragment extends BaseActionBarFragment {

    /**
     * Cached message text, null until getMessage first runs. getString there needs the fragment to
     * be attached.
     */
    private String message;
    /**
     * Cached account id; zero means it has not been read yet.
     */
    private long accId;

    private String getMessage() {
        if (message == null) {
            message = getString(R.string.sending_message);
        }
        return message;
    }

    private String twitterMessage;

    private String getTwitterMessage() {
        if (twitterMessage == null) {
            twitterMessage = getString(R.string.twitter_sending_message);
        }

        return twitterMessage;
    }

    /**
     * Used for google analytic event
     */
    private long getAccId() {
        // A stored 0, or a missing key, leaves accId at 0, so the preferences are read again on
        // every call.
        if (accId == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BaseApplication.instance);

            // Stored as an int and widened to long for use as the analytics event value.
            accId = sp.getInt("AccountId", 0);
        }

        return accId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tell_friend, container, false);
    }

    private EasyTracker easyTracker;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onStart uses the tracker, and onViewCreated runs before onStart in the fragment
        // lifecycle, so it is set in time.
        easyTracker = EasyTracker.getInstance(getActivity());

        view.findViewById(R.id.tell_facebook_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFacebook();
            }
        });

        view.findViewById(R.id.tell_twitter_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTwitter(getTwitterMessage());
            }
        });

        view.findViewById(R.id.tell_sms_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSMS(getMessage());
            }
        });

        view.findViewById(R.id.tell_whastapp_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendWhatsApp(getMessage());
            }
        });

        view.findViewById(R.id.tell_mail_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail(getMessage());
            }
        });

        baseActivity.hideRightMenuItems();
    }


    @Override
    public void onStart() {
        super.onStart();
        easyTracker.activityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        easyTracker.activityStop(getActivity());
    }

    public void sendFacebook() {
        // Reads the resource directly instead of through getMessage; both give the same
        // sending_message text.
        String msgShare = getString(R.string.sending_message);
        ShareContent content =
                new ShareLinkContent.Builder()
                        .setContentTitle(BaseApplication.instance.getString(R.string.app_name))
                        .setContentUrl(Uri.parse(getString(R.string.my_app_url)))
                        .setContentDescription(msgShare)
                        .setImageUrl(Uri.parse(BaseApplication.instance.getString(R.string.app_icon_url)))
                        .build();
        // The outcome is reported by toast: a thank-you on success, an error on failure, and
        // nothing on cancel.
        ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                BaseApplication.showToast(BaseApplication.instance.getString(R.string.thank_you_for_tell));
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                BaseApplication.showToast(BaseApplication.instance.getString(R.string.error_sharing));
            }
        });
    }

    public void sendEmail(String messageShare) {

        // The category and action come from resources, the label names the channel ("mail") and
        // the value is the account id. The WhatsApp, SMS and Twitter events use the same shape.
        easyTracker.send(MapBuilder.createEvent(getString(R.string.tell_friend), getString(R.string.share),
                "mail", getAccId()).build());

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // This MIME type limits the chooser to apps that handle mail messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageShare);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.email_share)));
    }

    public void sendTwitter(String twitterShare) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            // Lists each activity that accepts a plain-text ACTION_SEND. The loop then takes the
            // first one whose lowercased package name starts with "com.twitter" and addresses the
            // intent to it explicitly.
            List<ResolveInfo> lract = getActivity().getPackageManager().queryIntentActivities(
                    shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            boolean known = false;

            for (ResolveInfo ri : lract) {
                if (ri.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                    shareIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                    known = true;
                    break;
                }
            }
            // The analytics event is sent only when such an app was found. Otherwise, or if any
            // step throws, the same error toast is shown.
            if (known) {

                easyTracker.send(MapBuilder.createEvent(getString(R.string.tell_friend), getString(R.string.share),
                        "twitter", getAccId()).build());

                shareIntent.putExtra(Intent.EXTRA_TEXT, twitterShare);
                startActivity(shareIntent);
            } else {
                BaseApplication.showToast(getString(R.string.error_sharing_twitter));
            }
        } catch (Exception e) {
            BaseApplication.showToast(getString(R.string.error_sharing_twitter));
        }
    }

    public void sendWhatsApp(String messageShare) {

        easyTracker.send(MapBuilder.createEvent(getString(R.string.tell_friend), getString(R.string.share),
                "whatsapp", getAccId()).build());

        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setType("text/plain");
        // Setting the package leaves only that app's activities as chooser targets.
        whatsappIntent.setPackage("com.whatsapp");
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, messageShare);

        startActivity(Intent.createChooser(whatsappIntent, getString(R.string.email_share)));

    }

    public void sendSMS(String messageShare) {

        easyTracker.send(MapBuilder.createEvent(getString(R.string.tell_friend), getString(R.string.share),
                "sms", getAccId()).build());

        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // A bare sms: URI opens the messaging app with no recipient, and the sms_body extra fills
        // in the text.
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", messageShare);
        startActivity(sendIntent);
    }

    @Override
    public void onBarEvent(BarEvent barEvent) {
        switch (barEvent) {

            case LeftButtonClicked:
                // Here the left bar button opens the navigation drawer, unlike
                // SocialWebViewFragment, which pops itself.
                callDrawer();
                break;
            default:
                break;
        }
    }
}
