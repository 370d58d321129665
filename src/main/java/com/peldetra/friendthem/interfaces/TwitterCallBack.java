/*
 * Callback that carries either success data T or an error K.
 */
package com.peldetra.friendthem.interfaces;

public interface TwitterCallBack<T, K> {
    void onSuccess(T data);

    void onFailure(K error);
}
