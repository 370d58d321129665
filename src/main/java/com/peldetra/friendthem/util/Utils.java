/*
 * Static helpers used across the app: a network check with an optional error dialog, a package
 * lookup, saving a bitmap to the media store and resolving a content URI back to a file path,
 * keyboard control, launching async tasks, and screen metrics. Most helpers reach system services
 * through BaseApplication.instance, so they depend on that instance being set; the rest take a
 * Context or Activity from the caller. The methods do not depend on each other, except that
 * getScreenSize uses isScreenSizeRetrieved to decide when to try the next way of reading the
 * display size.
 */
package com.peldetra.friendthem.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;

import java.io.ByteArrayOutputStream;

public class Utils {
	/**
	 * Title passed to the error dialog that is shown when there is no connection.
	 */
	private static final String APP_NAME = "Application";

	/**
	 * Returns true when the active network is connected or connecting, and false when there is no
	 * active network. The error dialog, with action as its click listener, is shown only when the
	 * result is false and mustShowMessage is set.
	 */
	public static boolean isNetworkConnected(Activity activity, boolean mustShowMessage,
			DialogInterface.OnClickListener action) {
		ConnectivityManager cm = (ConnectivityManager) BaseApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = false;
		if (activeNetwork != null) {
			isConnected = activeNetwork.isConnectedOrConnecting();
		}

		if (!isConnected && mustShowMessage) {
			ErrorUtils.showErrorDialog(activity, APP_NAME, "No connection to internet",
					action);
		}

		return isConnected;
	}

	public static String nullToEmpty(String content) {
		// Null becomes "" and any other value is trimmed, so "  a " yields "a".
		return (content == null) ? "" : content.trim();
	}

	public static void changeChildVisibility(ViewGroup root, int visibility) {
		// Any exception while walking the children, such as a null root, is logged rather than
		// thrown; children already changed keep their new visibility. Only direct children are
		// changed, not deeper descendants.
		try {
			int childcount = root.getChildCount();
			for (int i = 0; i < childcount; i++) {
				View v = root.getChildAt(i);
				v.setVisibility(visibility);
			}
		} catch (Exception exception) {
			Log.e(Utils.class.getSimpleName(), "changeChildVisibility", exception);
		}
	}

	public static boolean appInstalledOrNot(String uri) {
		PackageManager pm = BaseApplication.instance.getPackageManager();
		boolean app_installed = false;
		try {
			// getPackageInfo throws NameNotFoundException when the package named by uri is not
			// installed, and that exception is how this method knows to return false.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
	public static Uri getImageUri(Context inContext, Bitmap inImage) {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	    // insertImage stores the bitmap under the title "Title" and returns a content URI string,
	    // or null on failure, which this method passes on as a null Uri.
	    String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
	    return path == null ? null : Uri.parse(path);
	}
	
	/**
	 * Reads the DATA column from the first row of the query; an empty result or any exception
	 * leaves the result null. The cursor is closed in finally whether reading succeeded or not.
	 */
	public static String getRealPathFromURI(Uri contentUri) {
		String result = null;
		
	    Cursor cursor = BaseApplication.instance.getContentResolver().query(contentUri, null, null, null, null);
	    try {
	        if (cursor.moveToFirst()) {
	        	result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
	        } 
	    } catch (Exception e) {
			Log.e(Utils.class.getSimpleName(), e.getMessage());
		} finally {
	    	if (cursor != null && !cursor.isClosed()) {
	    		cursor.close();
	    	}
	    }
	    return result;
	}
	
	/**
	 * Change http protocol to https
	 * @param url : original request url
	 */
	public static String getEncryptedUrl(String url) {
		return !TextUtils.isEmpty(url) ? url.replace("http://", "https://") : url;
	}

	public static void hideKeyboard(Activity context) {

		if (context != null) {
			InputMethodManager inputManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// With no focused view there is no window token to hide the keyboard from, so the
			// method returns early.
			final View v = context.getCurrentFocus();
			if (v == null) {
				return;
			}
			inputManager.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// Clearing focus is posted to run later on the UI thread, after the hide request has
			// been issued.
			v.post(new Runnable() {
				@Override
				public void run() {
					v.clearFocus();
				}
			});
		}
	}

	public static void showKeyboard(EditText editView) {
		InputMethodManager imm = (InputMethodManager) BaseApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
	}

	public static String buildStringForNoAccountSelected(String accountName) {
		String r = BaseApplication.instance.getString(R.string.changelocation_text_noaccounts);
		// The resource string is used as a format pattern, with accountName as its only argument.
		return String.format(r, accountName);
	}

	public static String getAnonymusUrl() {
		return Uri.parse("drawable://" + R.drawable.photo_default_big).toString();
	}
	
	/**
	 * Uses the thread pool executor when Build.VERSION.SDK_INT > 10
	 */
	@SuppressLint("NewApi")
	public static void invokeAndroidAsync(AsyncTask asyncTask) {
		int sdkInt = Build.VERSION.SDK_INT;
		// From API 11 on, plain execute() runs tasks one at a time on a serial executor, so the
		// thread pool is named explicitly to let tasks run in parallel.
		if (sdkInt > 10) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}
	
	/**
	 * Tries three sources in turn (Display.getSize, then DisplayMetrics, then getWidth/getHeight)
	 * and moves to the next only while either dimension is still 0. Returns {width, height} in
	 * pixels, which can still contain a 0 if the last source also reports one.
	 */
	public static int [] getScreenSize(Context context) {
		int []result= new int[]{0, 0}; 
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		Point size = new Point();
		display.getSize(size);
		result[0] = size.x;
		result[1]= size.y;
		
		if (!isScreenSizeRetrieved(result)) {
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			result[0]=metrics.widthPixels;
			result[1]=metrics.heightPixels;
		}
		
		if (!isScreenSizeRetrieved(result)) {
			//fallback
			result[0]=display.getWidth();
			result[1]=display.getHeight();
		}
		return result;
	}
	
	private static boolean isScreenSizeRetrieved(int [] result) {
		// A size counts as retrieved only when both dimensions are non-zero, so {1080, 0} is
		// treated as a failure.
		return !(result[0] == 0 || result[1] == 0);
	}
	
	public static int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform dimension by name in the "android" package; an identifier of 0
		// means it was not found, and the method then returns 0.
		int resourceId = BaseApplication.instance.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = BaseApplication.instance.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
}
