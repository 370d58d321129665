/*
 * Action bar event in two forms: an Item with a name and visibility, or a visibility with a bar
 * type such as PREPARE_PROFILE_INFO_BAR.
 */
package com.peldetra.friendthem.event;

import java.io.Serializable;

public final class ControlActionBarEvent
{
	public static final int PREPARE_PROFILE_INFO_BAR = 100;

	public static enum Item implements Serializable
	{
		Back,
		RightText,
		RefreshButton,
		LeftDrawer,
		BackActivity,
		EditProfile,
		Invite,
		Main
	}

	public final Item item;

	public final String name;

	public final boolean visible;

	/**
	 * Stays -1 when the Item constructor is used; in the other form, item and name are null.
	 */
	public int typeBar = -1;

	public ControlActionBarEvent(final Item item, final String name, final boolean visible)
	{
		this.item = item;
		this.name = name;
		this.visible = visible;
	}

	public ControlActionBarEvent(final boolean visible, final int typeBar)
	{
		super();
		this.item = null;
		this.name = null;
		this.visible = visible;
		this.typeBar = typeBar;
	}


}
