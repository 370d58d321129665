/*
 * Fieldless event; subscribers react to its type alone.
 */
package com.peldetra.friendthem.event;

public class ActionBarRefreshEvent
{
}
