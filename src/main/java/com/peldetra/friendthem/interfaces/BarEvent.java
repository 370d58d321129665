/*
 * Action bar events delivered to ActionBarObserver.onBarEvent: back and both buttons.
 */
package com.peldetra.friendthem.interfaces;

public enum BarEvent {
    BackPressed,
    LeftButtonClicked,
    RightButtonClicked
}
