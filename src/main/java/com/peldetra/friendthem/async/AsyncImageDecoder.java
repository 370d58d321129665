/*
 * Decodes the image at a path through GraphicsUtils and saves it beside the original, returning
 * the new path or null when saving fails.
 */
package com.peldetra.friendthem.async;

import android.graphics.Bitmap;

import com.peldetra.friendthem.util.GraphicsUtils;

public class AsyncImageDecoder extends android.os.AsyncTask<Void, String, String> {
	private String imagePath;

	public AsyncImageDecoder(String imagePath) {
		this.imagePath = imagePath;
	}

	@Override
	protected String doInBackground(Void... params) {
		Bitmap b = GraphicsUtils.decodeFile(imagePath);
		// The copy's name is the source path plus "copy", so "/a/b.jpg" becomes "/a/b.jpgcopy".
		String outImagePath = imagePath + "copy";
		boolean success = GraphicsUtils.saveBitmapToFile(b, outImagePath);
		if (!success) {
			outImagePath = null;
		}
		return outImagePath;
	}

}
