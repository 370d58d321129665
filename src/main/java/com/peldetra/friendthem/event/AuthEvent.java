/*
 * Event pairing a SocialSite with a connected flag. For example, TumblrOAuthDialog posts (Tumblr,
 * true) after a successful login.
 */
package com.peldetra.friendthem.event;

import com.peldetra.friendthem.SocialSite;

public class AuthEvent
{
	public SocialSite socialSite;
	public boolean connected;


	public AuthEvent(final SocialSite socialSite, final boolean connected)
	{
		this.socialSite = socialSite;
		this.connected = connected;
	}
}
