/*
 * Callback that receives the boolean outcome of a completed request.
 */
package com.peldetra.friendthem.interfaces;

public interface BooleanCallback {
    void completeRequest(boolean result);
}
