/*
 * Hooks AsyncTask calls: onPreExecute before the work, then onFinally and either onSuccess or
 * onFailure.
 */
package com.peldetra.friendthem.async;

public interface AsyncTaskCallback<V> {
	public void onPreExecute();

	public void onSuccess(V result);

	public void onFailure(Throwable throwable);

	public void onFinally();
}
