/*
 * Runs call() on BaseApplication.executorService and reports the result to an AsyncTaskCallback
 * through BaseApplication.handler. execute() first waits for onPreExecute to run through the
 * handler, then submits a ListenableFutureTask that wraps this object and reports back through
 * onSuccess or onFailure. Those post onFinally and then the callback's onSuccess or onFailure, and
 * the worker waits until that has run. A cancelled task delivers nothing, not even onFinally.
 */
package com.peldetra.friendthem.async;

import android.util.Log;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.peldetra.friendthem.BaseApplication;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

public abstract class AsyncTask<V> implements FutureCallback<V>, Callable<V> {
	private AsyncTaskCallback<V> callback;

	private ListenableFutureTask<V> task;

	private volatile boolean isRunning;

	public void setCallback(AsyncTaskCallback<V> callback) {
		this.callback = callback;
	}

	public void execute() {
		// Cancels any earlier run first; before the first execute this does nothing, because
		// isDone is true while no task exists.
		cancel();
		task = ListenableFutureTask.create(this);
		Futures.addCallback(task, this);
		isRunning = true;
		BaseApplication.executorService.execute(new Runnable() {
			@Override
			public void run() {
				// postToUIThread blocks here, so onPreExecute has finished before call() is
				// submitted.
				postToUIThread(new PreExecuteRunnable());
				BaseApplication.executorService.execute(task);
			}
		});
	}

	public void cancel() {
		if (!isDone()) {
			task.cancel(true);
		}
	}

	public boolean isCancelled() {
		// Returns true before the first execute, when no task exists.
		return task == null || task.isCancelled();
	}

	public boolean isDone() {
		return task == null || task.isDone();
	}

	public synchronized boolean isRunning() {
		return task != null && isRunning;
	}

	@Override
	public void onFailure(final Throwable throwable) {
		this.isRunning = false;
		// A cancelled task arrives here as a CancellationException and is dropped without any
		// callback.
		if (!(throwable instanceof CancellationException)) {
			Log.e(AsyncTask.class.getSimpleName(), Throwables.getStackTraceAsString(throwable));
			postToUIThread(new Runnable() {
				@Override
				public void run() {
					try {
						onFinally();
						if (callback != null)
							callback.onFailure(throwable);
					} catch (Exception e) {
						Log.e(AsyncTask.class.getSimpleName(), Throwables.getStackTraceAsString(e));
					}
				}
			});
		}
	}

	@Override
	public void onSuccess(final V result) {
		this.isRunning = false;
		// A result is not delivered if the task reports itself cancelled.
		if (!task.isCancelled()) {
			postToUIThread(new Runnable() {
				@Override
				public void run() {
					try {
						onFinally();
						if (callback != null)
							callback.onSuccess(result);
					} catch (Exception e) {
						Log.e(AsyncTask.class.getSimpleName(), Throwables.getStackTraceAsString(e));
					}
				}
			});
		}
	}

	protected void onPreExecute() {
		if (callback != null) {
			callback.onPreExecute();
		}
	}

	protected void onFinally() {
		if (callback != null) {
			callback.onFinally();
		}
	}

	protected void postToUIThread(final Runnable runnable) {
		// The latch holds the caller until the handler has run the runnable. An exception it
		// throws is carried back in the array and passed to onFailure on the calling thread. If
		// the wait is interrupted, the method goes on without waiting.
		final CountDownLatch latch = new CountDownLatch(1);
		final Exception[] exceptions = new Exception[1];
		BaseApplication.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Exception ioe) {
					exceptions[0] = ioe;
				} finally {
					latch.countDown();
				}
			}
		});
		try {
			latch.await();
		} catch (InterruptedException ie) {
		}
		if (exceptions[0] != null) {
			onFailure(exceptions[0]);
		}
	}

	private class PreExecuteRunnable implements Runnable {

		@Override
		public void run() {
			onPreExecute();
		}
	}
}
