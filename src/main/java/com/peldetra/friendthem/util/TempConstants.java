/*
 * Lazily loads a few string resources through BaseApplication.instance and caches each one in a
 * static field on first request, so later calls skip the resource lookup. Every getter follows the
 * same pattern: check for null, load, then return. BaseApplication.instance must be set before any
 * getter runs. resetTempConstants clears only the dialog tag cache, so only that value is read
 * again on its next request; the other cached values last for the life of the process.
 */
package com.peldetra.friendthem.util;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;

public abstract class TempConstants {

	/**
	 * Each field stays null until its getter first runs, and null is how a getter knows the value
	 * has not been loaded yet.
	 */
	private static String WEB_VIEW_DIALOG_TAG;
	private static String OAUTH_CLIENT_SECRET;
	private static String OAUTH_CLIENT_ID;
	private static String APPLICATION_JSON;
	private static String CONFIRMED_STATUS;
	private static String PENDING_STATUS;

	public static String getWebViewDialogTag() {
		if (WEB_VIEW_DIALOG_TAG == null) {
			WEB_VIEW_DIALOG_TAG = BaseApplication.instance.getString(R.string.webviewdialog_tag);
		}
		
		return WEB_VIEW_DIALOG_TAG;
	}

	public static String getOauthClientSecret() {
		if (OAUTH_CLIENT_SECRET == null) {
			OAUTH_CLIENT_SECRET = BaseApplication.instance.getString(R.string.oauth_client_secret);
		}
		
		return OAUTH_CLIENT_SECRET;
	}
	
	public static String getOauthClientId() {
		if (OAUTH_CLIENT_ID == null) {
			OAUTH_CLIENT_ID = BaseApplication.instance.getString(R.string.oauth_client_id);
		}
		
		return OAUTH_CLIENT_ID;
	}
	
	public static String getApplicationJson() {
		if (APPLICATION_JSON == null) {
			APPLICATION_JSON = BaseApplication.instance.getString(R.string.application_json);
		}
		
		return APPLICATION_JSON;
	}

	public static String getConfirmedStatus() {
		if (CONFIRMED_STATUS == null) {
			CONFIRMED_STATUS = BaseApplication.instance.getString(R.string.confirmed_status);
		}
		
		return CONFIRMED_STATUS;
	}

	public static String getPendingStatus() {
		if (PENDING_STATUS == null) {
			PENDING_STATUS = BaseApplication.instance.getString(R.string.pending_status);
		}
		
		return PENDING_STATUS;
	}

	/**
	 * Only WEB_VIEW_DIALOG_TAG is cleared; the other five values keep whatever was loaded first.
	 */
	public static void resetTempConstants() {
		WEB_VIEW_DIALOG_TAG = null;
	}

}
