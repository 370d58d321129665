package com.peldetra.friendthem.dialog;

import android.net.Uri;

import com.getinch.retrogram.Instagram;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.SharedPreferencesHelper;

/**
 * Runs the Instagram OAuth 2 implicit flow in a WebView: the authorize page redirects to
 * REDIRECT_URI with the access token in the URL fragment ("#access_token=...").
 */
public final class InstagramOAuthDialog extends SocialLoginDialog
{
	private static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";

	private static final String REDIRECT_URI = "http://www.google.com";

	private static final String TOKEN_KEY = "access_token=";

	@Override
	protected String getAuthorizeUrl()
	{
		return Uri.parse("https://api.instagram.com/oauth/authorize/").buildUpon()
			.appendQueryParameter("client_id", CLIENT_ID)
			.appendQueryParameter("redirect_uri", REDIRECT_URI)
			.appendQueryParameter("response_type", "token")
			.appendQueryParameter("scope", "basic public_content follower_list comments relationships likes")
			.build().toString();
	}

	@Override
	protected boolean onRedirect(Uri uri)
	{
		// The token comes in the fragment, e.g. http://www.google.com#access_token=abc
		final String fragment = uri.getFragment();
		if (fragment != null && fragment.contains(TOKEN_KEY))
		{
			String token = fragment.substring(fragment.indexOf(TOKEN_KEY) + TOKEN_KEY.length());
			int end = token.indexOf('&');
			if (end >= 0)
			{
				token = token.substring(0, end);
			}
			onTokenReceived(token);
			return true;
		}
		// A refused authorization comes back to the redirect with an "error" parameter.
		if (uri.toString().startsWith(REDIRECT_URI) && uri.getQueryParameter("error") != null)
		{
			PrintLog.printIgnoreBuildType(InstagramOAuthDialog.class.getSimpleName(),
				uri.getQueryParameter("error") + " " + uri.getQueryParameter("error_description"));
			dismissAllowingStateLoss();
			return true;
		}
		return false;
	}

	/**
	 * Stores the token under "instagram", builds the app's Instagram client with it, then posts the
	 * connected event (whose handler asks the client for the user) and closes.
	 */
	private void onTokenReceived(String token)
	{
		final SocialTokenData socialTokenData = new SocialTokenData();
		socialTokenData.setAuthToken(token);
		SharedPreferencesHelper.setSocialToken(BaseApplication.instance, "instagram", socialTokenData);

		try
		{
			BaseApplication.instagram = new Instagram(token);
		} catch (Exception e)
		{
			PrintLog.printIgnoreBuildType(InstagramOAuthDialog.class.getSimpleName(), e);
		}
		onSignedIn(SocialSite.Instagram);
	}
}
