/*
 * Static bridge that holds the current NavigatorActivity and serves it to its methods: photo
 * requests are forwarded to it as a mode constant plus a caller key, and it is queried for the app
 * version. The constructor or setActivity must run before any other call.
 */
package com.obtenix.android.navigator;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

public class NativeUtils
{
	private static NavigatorActivity s_activity;

	public static String s_controllerStack = "[]";

	public NativeUtils (NavigatorActivity activity)
	{
		s_activity = activity;
	}

	public static void setActivity(NavigatorActivity activity)
	{
		s_activity = activity;
	}

	// Pick an existing image
	public static void selectPhoto(int imageControllerKey) {
		s_activity.selectMedia(NavigatorActivity.SELECT_PHOTO, imageControllerKey);
	}

	// Capture a new image with the camera
	public static void capturePhoto(int imageControllerKey) {
		s_activity.selectMedia(NavigatorActivity.CAPTURE_PHOTO, imageControllerKey);
	}

	public static String getAppVersion() {
		// Fallback returned when the package lookup throws.
		String version = "1.0";
		try {
			PackageInfo pInfo = s_activity.getPackageManager().getPackageInfo(s_activity.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static String getDeviceLanguage() {
		// Locale.toString joins language and country with an underscore, such as "en_US".
		return Locale.getDefault().toString();
	}
	
	
}
