/*
 * Callback that carries either a result of type T or an error K.
 */
package com.peldetra.friendthem.interfaces;

public interface TumblrCallback<T, K> {
    void onSuccess(T data);

    void onFailure(K error);
}
