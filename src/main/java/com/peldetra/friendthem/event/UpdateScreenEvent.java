package com.peldetra.friendthem.event;

/**
 * Marker event with no fields; only its type matters.
 */
public class UpdateScreenEvent
{
}
