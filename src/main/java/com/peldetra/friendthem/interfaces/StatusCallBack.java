/*
 * Callback reporting plain success or failure, with no data attached.
 */
package com.peldetra.friendthem.interfaces;

public interface StatusCallBack {
    void onSuccess();

    void onFailure();
}
