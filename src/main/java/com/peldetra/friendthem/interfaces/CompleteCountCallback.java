/*
 * Callback that receives a single integer count when work completes.
 */
package com.peldetra.friendthem.interfaces;

public interface CompleteCountCallback {
    void completeCount(int i);
}
