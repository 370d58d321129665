/*
 * Event with no data; its constructor only calls Object's.
 */
package com.peldetra.friendthem.event;

public class PushNotificationEvent
{

    public PushNotificationEvent()
    {
        super();
    }
}
