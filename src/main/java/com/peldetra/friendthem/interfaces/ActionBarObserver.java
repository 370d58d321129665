/*
 * Receives action bar events such as back presses and button clicks.
 */
package com.peldetra.friendthem.interfaces;

public interface ActionBarObserver {
    void onBarEvent(BarEvent barEvent);
}
