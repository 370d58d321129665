/*
 * Callback that reports either an action error or its finished result.
 */
package com.peldetra.friendthem.interfaces;

public interface ActionCallbacks<T> {

    void onActionError();

    void onActionFinished(T data);
}
