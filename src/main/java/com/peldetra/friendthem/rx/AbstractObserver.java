/*
 * RxJava observer base that ignores completion and items and logs any error, so subclasses
 * override only what they need.
 */
package com.peldetra.friendthem.rx;

import android.util.Log;

import rx.Observer;

public abstract class AbstractObserver<T> implements Observer<T> {

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        Log.e(AbstractObserver.class.getSimpleName(), "", e);
    }

    @Override
    public void onNext(T t) {

    }
}
