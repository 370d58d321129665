/*
 * Callback notified when data loading starts and when it ends, with success.
 */
package com.peldetra.friendthem.interfaces;

public interface DialogCallBack {
    void onFinishDataLoading(boolean success);

    void onStartDataLoading();
}
