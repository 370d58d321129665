/*
 * Callback that receives a list of results of type T.
 */
package com.peldetra.friendthem.interfaces;

import java.util.List;

public interface GenericListCallback<T> {
    void onComplete(List<T> results);
}
