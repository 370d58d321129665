package com.peldetra.friendthem.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldetra.friendthem.R;
import com.peldetra.friendthem.widget.ProgressTimer;

/**
 * Opens a Facebook page given by the "url" extra in a web view. Without a url it just closes.
 */
public class FacebookLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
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
}
