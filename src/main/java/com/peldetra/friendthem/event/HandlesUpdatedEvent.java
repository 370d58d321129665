/*
 * Event wrapping a list of HandleResponse objects that getHandles returns.
 */
package com.peldetra.friendthem.event;

import com.peldetra.friendthem.rest.entities.HandleResponse;

import java.util.ArrayList;
import java.util.List;

public class HandlesUpdatedEvent
{
	private List<HandleResponse> handles = new ArrayList<HandleResponse>();

	public HandlesUpdatedEvent(List<HandleResponse> handles)
	{
		// Replaces the default empty list with the caller's reference, so getHandles can return
		// null if null was passed.
		this.handles = handles;
	}

	public List<HandleResponse> getHandles() { return handles; }
}
