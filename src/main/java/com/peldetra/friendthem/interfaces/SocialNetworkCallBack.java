/*
 * Generic callback reporting either success data T or an error K.
 */
package com.peldetra.friendthem.interfaces;

public interface SocialNetworkCallBack<T, K> {
    void onSuccess(T data);

    void onFailure(K error);
}
