/*
 * Callback with no data, invoked once something has completed.
 */
package com.peldetra.friendthem.interfaces;

public interface CompleteCallback {
    void onCompleted();
}
