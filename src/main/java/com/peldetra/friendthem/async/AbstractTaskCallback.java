/*
 * Leaves only onSuccess to implement by giving empty failure, pre-execute and finally hooks.
 */
package com.peldetra.friendthem.async;

public abstract class AbstractTaskCallback<V> implements AsyncTaskCallback<V> {
	@Override
	public void onFailure(Throwable throwable) {
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onFinally() {
	}
}
