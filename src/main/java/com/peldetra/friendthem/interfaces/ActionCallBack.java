/*
 * Callback that passes one result of type T when an action finishes.
 */
package com.peldetra.friendthem.interfaces;

public interface ActionCallBack<T> {
    void onActionFinished(T data);
}
