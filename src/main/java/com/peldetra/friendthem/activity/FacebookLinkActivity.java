package com.peldetra.friendthem.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.widget.ProgressTimer;

/**
 * Opens a Facebook page given by the "url" extra: in the Facebook app when it is installed,
 * otherwise in a web view here. Without a url it just closes.
 */
public class FacebookLinkActivity extends Activity {

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        if (isFacebookAppInstalled()) {
            // The app's own link form, which opens the web address inside the Facebook app.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + url)));
            finish();
            return;
        }

        setContentView(R.layout.fragment_social_webview);
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps link navigation inside this web view; the timer shows while a page loads.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                ProgressTimer.showProgressTimer(FacebookLinkActivity.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ProgressTimer.closeProgressTimer();
            }
        });
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        ProgressTimer.closeProgressTimer();
        super.onDestroy();
    }

    private boolean isFacebookAppInstalled() {
        try {
            getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
