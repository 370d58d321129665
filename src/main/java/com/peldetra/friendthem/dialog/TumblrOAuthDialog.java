/*
 * Runs a Tumblr OAuth 1 login inside a dialog that holds a WebView. BuildUrlTask fetches a request
 * token, stores it in accessToken and loads the Tumblr authorize page. The WebViewClient checks
 * each page that starts loading for an oauth_verifier query parameter; when one appears it stops
 * loading and starts AuthTask. AuthTask exchanges the request token and verifier for an access
 * token, sets up the global Jumblr client, saves the token and secret under "tumblr", notifies the
 * app bus and the host activity, then dismisses. The static AuthTask reaches the dialog through
 * oAuthDialog, so it relies on onCreate and BuildUrlTask's success having run first.
 */
package com.peldetra.friendthem.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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
import com.peldetra.friendthem.activity.BaseActivity;
import com.peldetra.friendthem.async.AbstractTaskCallback;
import com.peldetra.friendthem.async.AsyncTask;
import com.peldetra.friendthem.event.AuthEvent;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.tumblr.jumblr.JumblrClient;

import org.springframework.social.oauth1.AuthorizedRequestToken;
import org.springframework.social.oauth1.OAuth1Parameters;
import org.springframework.social.oauth1.OAuthToken;

public final class TumblrOAuthDialog extends SocialLoginDialog
{
	/**
	 * Set in onCreate to the most recently created dialog; AuthTask reads the request token and
	 * the host activity through it, and a newer dialog overwrites it.
	 */
	private static TumblrOAuthDialog oAuthDialog;
	/**
	 * Written by every AuthTask constructor, so it holds the verifier of the latest attempt, which
	 * sendRequest replays.
	 */
	public static String TUMBLR_VERIFIER;

	/**
	 * Creates the global Jumblr client with the app's consumer credentials and
	 * sets the given access token and secret on it.
	 *
	 * @param tumblrAccessToken
	 * 		The OAuth access token value.
	 * @param tumblrAccessSecret
	 * 		The OAuth access token secret.
	 */
	public static void initTumblrClient(String tumblrAccessToken, String tumblrAccessSecret)
	{
		// Each call replaces whatever client BaseApplication.jumblrClient held before.
		BaseApplication.jumblrClient = new JumblrClient("YOUR_TUMBLR_CONSUMER_KEY", "YOUR_TUMBLR_CONSUMER_SECRET");
		BaseApplication.jumblrClient.setToken(tumblrAccessToken, tumblrAccessSecret);
	}

	/**
	 * Runs the AuthTask again with the last stored verifier.
	 */
	public static void sendRequest()
	{
		// Still pairs the verifier with oAuthDialog.accessToken, so it depends on the current
		// dialog's request token being set.
		new AuthTask(TumblrOAuthDialog.TUMBLR_VERIFIER).execute();
	}

	/**
	 * Holds the request token returned by fetchRequestToken, not an access token; AuthTask
	 * combines it with the verifier.
	 */
	protected OAuthToken accessToken;

	protected WebView webView;

	protected ProgressBar progressBar;

	protected View overlay;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_DialogWhenLarge);
		// Publishes this instance for the static AuthTask.
		oAuthDialog = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View layoutView = inflater.inflate(R.layout.fragment_oauth, container, false);

		webView = (WebView) layoutView.findViewById(R.id.oauth_webview);
		ImageButton imgBtnClose = (ImageButton) layoutView.findViewById(R.id.oauth_close);
		progressBar = (ProgressBar) layoutView.findViewById(R.id.oauth_progressBar);
		overlay = layoutView.findViewById(R.id.oauth_overlay);

		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true); // Force javascript
		// The WebView keeps neither form entries nor passwords typed into the Tumblr login page.
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		imgBtnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The allowing-state-loss variant does not throw if the host's state has already
				// been saved.
				dismissAllowingStateLoss();
			}
		});

		// Started only after webView is assigned, because the success callback loads the authorize
		// URL into it.
		new BuildUrlTask().execute();

		return layoutView;
	}

	protected final class BuildUrlTask extends AsyncTask<OAuthToken>
	{
		public BuildUrlTask()
		{
			setCallback(new AbstractTaskCallback<OAuthToken>()
			{
				@Override
				public void onSuccess(OAuthToken oAuthToken)
				{
					// Must be stored before any AuthTask runs, since AuthTask builds its
					// AuthorizedRequestToken from this field.
					accessToken = oAuthToken;
					// OAuth1Parameters.NONE adds no extra parameters to the authorize URL.
					webView.loadUrl(BaseApplication.tumblrConnectionFactory.getOAuthOperations()
						.buildAuthorizeUrl(accessToken.getValue(), OAuth1Parameters.NONE));
				}
			});
		}

		@Override
		public OAuthToken call() throws Exception
		{
			// After the user approves, Tumblr redirects to this callback URL with oauth_verifier
			// in the query, and onPageStarted catches that redirect.
			return BaseApplication.tumblrConnectionFactory.getOAuthOperations().fetchRequestToken(
				"http://www.google.com", null);
		}
	}

	/**
	 * A simple listener for the webView to listen on URLs for redirects.
	 * The verifier should be returned as a query param for a successful login.
	 */
	private final WebViewClient webViewClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning false lets the WebView load every URL itself, including the callback
			// redirect, so onPageStarted sees it.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// The spinner and overlay appear at each page start and are hidden again in
			// onPageFinished.
			progressBar.setVisibility(View.VISIBLE);
			overlay.setVisibility(View.VISIBLE);
			final String oAuthVerifier = Uri.parse(url).getQueryParameter("oauth_verifier");
			if (oAuthVerifier != null)
			{
				// Keeps the callback page itself from loading once the verifier has been read.
				webView.stopLoading();
				new AuthTask(oAuthVerifier).execute();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			progressBar.setVisibility(View.GONE);
			overlay.setVisibility(View.GONE);
		}
	};

	/**
	 * {@linkplain TumblrOAuthDialog#sendRequest}
	 */
	protected static final class AuthTask extends AsyncTask<Void>
	{
		/**
		 * The verifier this exchange uses.
		 */
		private final String verifier;

		public AuthTask(String oAuthVerifier)
		{
			verifier = oAuthVerifier;
			// Also recorded globally so that sendRequest can run the exchange again.
			TUMBLR_VERIFIER = verifier;
			setCallback(new AbstractTaskCallback<Void>()
			{
				@Override
				public void onSuccess(Void result)
				{
					// Posts a connected AuthEvent for Tumblr. Then it calls the host activity's
					// onActivityResult with request code 4 and RESULT_OK, and only then dismisses
					// the dialog.
					BaseApplication.bus.post(new AuthEvent(SocialSite.Tumblr, true));

					((BaseActivity) oAuthDialog.getActivity())
						.onActivityResult(4, Activity.RESULT_OK, null);

					oAuthDialog.dismissAllowingStateLoss();
				}
			});
		}

		@Override
		public Void call() throws Exception
		{
			// oAuthDialog and its accessToken must be set here, or this line throws
			// NullPointerException.
			final AuthorizedRequestToken requestToken =
				new AuthorizedRequestToken(oAuthDialog.accessToken, verifier);
			final OAuthToken accessToken =
				BaseApplication.tumblrConnectionFactory.getOAuthOperations()
					.exchangeForAccessToken(requestToken, null);
			// Sets up the global client before the token is saved, so the client is ready by the
			// time onSuccess runs.
			initTumblrClient(accessToken.getValue(), accessToken.getSecret());

			final SocialTokenData socialTokenData = new SocialTokenData();
			socialTokenData.setAuthToken(accessToken.getValue());
			socialTokenData.setAuthSecret(accessToken.getSecret());

			// Only the token and secret are filled in; the record has no expiry or user id.
			SharedPreferencesHelper.setSocialToken(BaseApplication.instance, "tumblr", socialTokenData);
			return null;
		}
	}
}
