/*
 * Empty event class, posted only to signal by type.
 */
package com.peldetra.friendthem.event;

public class AddNewNotificationEvent
{
}
