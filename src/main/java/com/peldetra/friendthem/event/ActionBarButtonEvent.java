/*
 * Marker event with no fields; the type itself is the message.
 */
package com.peldetra.friendthem.event;

public final class ActionBarButtonEvent
{
}
