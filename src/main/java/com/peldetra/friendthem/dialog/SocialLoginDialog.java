package com.peldetra.friendthem.dialog;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.event.AuthEvent;

/**
 * Base of the dialogs that sign in to a social network in a WebView (R.layout.fragment_oauth).
 * A subclass with a redirect-based flow names the authorize page in getAuthorizeUrl and picks
 * the answer off the redirect in onRedirect; TumblrOAuthDialog runs its own OAuth 1 flow and
 * replaces onCreateView.
 */
public abstract class SocialLoginDialog extends DialogFragment
{
	private WebView loginWebView;

	private ProgressBar loginProgressBar;

	private View loginOverlay;

	/**
	 * Set once a redirect was handled, so a redirect seen both by shouldOverrideUrlLoading and by
	 * onPageStarted is handled only once.
	 */
	private boolean isRedirectHandled;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_DialogWhenLarge);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View layoutView = inflater.inflate(R.layout.fragment_oauth, container, false);

		loginWebView = (WebView) layoutView.findViewById(R.id.oauth_webview);
		ImageButton imgBtnClose = (ImageButton) layoutView.findViewById(R.id.oauth_close);
		loginProgressBar = (ProgressBar) layoutView.findViewById(R.id.oauth_progressBar);
		loginOverlay = layoutView.findViewById(R.id.oauth_overlay);

		loginWebView.setWebViewClient(redirectClient);
		loginWebView.getSettings().setJavaScriptEnabled(true);
		imgBtnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismissAllowingStateLoss();
			}
		});

		isRedirectHandled = false;
		String authorizeUrl = getAuthorizeUrl();
		if (authorizeUrl != null)
		{
			loginWebView.loadUrl(authorizeUrl);
		}
		return layoutView;
	}

	/**
	 * The sign-in page the WebView opens first.
	 */
	protected String getAuthorizeUrl()
	{
		return null;
	}

	/**
	 * Gets every URL the WebView is about to open. Returns true when the URL was the sign-in
	 * redirect and was handled; the WebView then stops loading it.
	 */
	protected boolean onRedirect(Uri uri)
	{
		return false;
	}

	/**
	 * Announces the newly connected network on the bus and closes the dialog.
	 */
	protected void onSignedIn(SocialSite socialSite)
	{
		BaseApplication.bus.post(new AuthEvent(socialSite, true));
		dismissAllowingStateLoss();
	}

	private boolean checkRedirect(String url)
	{
		if (isRedirectHandled)
		{
			return true;
		}
		if (url != null && onRedirect(Uri.parse(url)))
		{
			isRedirectHandled = true;
			return true;
		}
		return false;
	}

	private final WebViewClient redirectClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return checkRedirect(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			loginProgressBar.setVisibility(View.VISIBLE);
			loginOverlay.setVisibility(View.VISIBLE);
			if (checkRedirect(url))
			{
				// Only the redirect URL itself is needed, not its page.
				view.stopLoading();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			loginProgressBar.setVisibility(View.GONE);
			loginOverlay.setVisibility(View.GONE);
		}
	};
}
