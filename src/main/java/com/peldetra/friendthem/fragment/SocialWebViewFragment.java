/*
 * Displays a user's page on a chosen social network inside a WebView. onCreate reads the network
 * type and the user name from the fragment arguments. onViewCreated builds the address from that
 * network's string resource, installs a client that shows a progress timer while each page loads,
 * and then loads the address. The left bar button pops the fragment off the stack.
 */
package com.peldetra.friendthem.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;
import com.peldetra.friendthem.interfaces.BarEvent;
import com.peldetra.friendthem.widget.ProgressTimer;

/**
 * Shows a user's profile page on a social network in a web view.
 */
public class SocialWebViewFragment extends BaseActionBarFragment {

    /**
     * Argument keys: callers put a serializable SocialType under SOCIAL_TYPE and the name under
     * USER_NAME before the fragment is created.
     */
    public static final String SOCIAL_TYPE = "social_type";
    public static final String USER_NAME = "user_name";

    private BasePagerFragment.SocialType socialType;
    /**
     * User name on the social network.
     */
    private String userName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments to be set, because onViewCreated switches on socialType and a
        // null value there would throw.
        socialType = (BasePagerFragment.SocialType) getArguments().getSerializable(SOCIAL_TYPE);
        userName = getArguments().getString(USER_NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        WebView socialWebView = (WebView) view.findViewById(R.id.web_view);

        String url = "";
        // The Instagram and Pinterest resources are format patterns that take the name, while the
        // LinkedIn resource is a prefix the name is appended to. Any other type leaves url
        // unchanged.
        switch (socialType) {
            case INSTAGRAM:
                url = String.format(getString(R.string.https_www_instagram_com_p), userName);
                break;
            case PINTEREST:
                url = String.format(getString(R.string.https_www_pinterest_com_pin), userName);
                break;
            case LINKEDIN:
                url = getString(R.string.http_www_linkedin_com_in) + userName;
                break;
            default:
                break;
        }

        socialWebView.getSettings().setJavaScriptEnabled(true);
        socialWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The timer is shown on every page start, including each redirect, and closed on
                // every finish.
                ProgressTimer.showProgressTimer(getActivity());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ProgressTimer.closeProgressTimer();
            }
        });
        socialWebView.loadUrl(url);
    }

    @Override
    public void onBarEvent(BarEvent barEvent) {
        switch (barEvent) {
            case LeftButtonClicked:
                popFragmentFromStack();
                break;
            default:
                break;
        }
    }
}
