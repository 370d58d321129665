package com.peldetra.friendthem.event;

/**
 * Marker event without data; only its class matters.
 */
public class CloseFragmentEvent
{
}
