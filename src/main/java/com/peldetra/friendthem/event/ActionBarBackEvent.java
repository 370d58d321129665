/*
 * Event carrying one public, writable flag: isFromProfile, set at construction.
 */
package com.peldetra.friendthem.event;

public final class ActionBarBackEvent
{
	public boolean isFromProfile = false;

	public ActionBarBackEvent(boolean comesFromProfile)
	{
		this.isFromProfile = comesFromProfile;
	}
}
