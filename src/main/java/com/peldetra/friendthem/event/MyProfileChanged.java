/*
 * Event carrying a Profile given at construction and returned by getProfile.
 */
package com.peldetra.friendthem.event;

import com.peldetra.friendthem.rest.entities.Profile;

public class MyProfileChanged
{
	private Profile profile;

	public MyProfileChanged(Profile profile)
	{
		this.profile = profile;
	}

	public Profile getProfile() { return profile; }
}
