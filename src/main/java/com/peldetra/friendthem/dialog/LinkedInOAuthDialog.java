package com.peldetra.friendthem.dialog;

import android.net.Uri;

import com.peldetra.friendthem.manager.LinkedInManager;
import com.peldetra.friendthem.util.PrintLog;

/**
 * Runs the LinkedIn OAuth 2 authorization-code flow in a WebView. The authorize page redirects to
 * REDIRECT_URI with "code"; LinkedInManager exchanges it for the token, stores it, fetches the
 * profile and posts the connected event.
 */
public final class LinkedInOAuthDialog extends SocialLoginDialog
{
	/**
	 * Must equal the redirect_uri that LinkedInManager.exchangeLinkedInCodeForToken sends.
	 */
	private static final String REDIRECT_URI = "http://203.0.113.10/";

	@Override
	protected String getAuthorizeUrl()
	{
		return Uri.parse("https://www.linkedin.com/uas/oauth2/authorization").buildUpon()
			.appendQueryParameter("response_type", "code")
			.appendQueryParameter("client_id", "YOUR_LINKEDIN_CLIENT_ID")
			.appendQueryParameter("scope", "r_basicprofile r_emailaddress")
			.appendQueryParameter("redirect_uri", REDIRECT_URI)
			.build().toString();
	}

	@Override
	protected boolean onRedirect(Uri uri)
	{
		if (!uri.toString().startsWith(REDIRECT_URI))
		{
			return false;
		}
		final String code = uri.getQueryParameter("code");
		if (code != null)
		{
			// true: the exchange posts AuthEvent(LinkedIn, true) once the profile has arrived.
			LinkedInManager.exchangeLinkedInCodeForToken(code, true);
		} else
		{
			PrintLog.printIgnoreBuildType(LinkedInOAuthDialog.class.getSimpleName(),
				"no code: " + uri.getQueryParameter("error") + " " + uri.getQueryParameter("error_description"));
		}
		dismissAllowingStateLoss();
		return true;
	}
}
