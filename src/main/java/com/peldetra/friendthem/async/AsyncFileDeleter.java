/*
 * Deletes the file at a given path on a background thread, skipping null or empty paths, ignoring
 * delete's result and logging any exception's message.
 */
package com.peldetra.friendthem.async;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class AsyncFileDeleter extends android.os.AsyncTask<Void, Void, Void> {
	private String filePath;

	public AsyncFileDeleter(String filePath) {
		this.filePath = filePath;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (!TextUtils.isEmpty(filePath)) {
			try {
				File file = new File(filePath);
				file.delete();
			} catch (Exception e) {
				Log.e(AsyncFileDeleter.class.getSimpleName(), e.getMessage());
			}
		}
		return null;
	}

}
