/*
 * Event holding a later flag and an int network code, both set in the constructor.
 */
package com.peldetra.friendthem.event;

public class FriendingEvent
{
	public boolean later = false;
	public int network = 0;

	public FriendingEvent(boolean later, int network)
	{
		this.later = later;
		this.network = network;
	}
}
