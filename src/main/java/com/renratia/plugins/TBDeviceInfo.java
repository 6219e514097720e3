/*
 * Static getters report device and app details to the Unity side: the default locale, the SDK
 * level, the screen density, the time zone in two forms, and the app's version code and name. The
 * density and version lookups read UnityPlayer.currentActivity, so Unity must have set an activity
 * before they are called. instance() hands out one lazily created object, but the getters
 * themselves need no instance.
 */
package com.renratia.plugins;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.TimeZone;

public class TBDeviceInfo {
	private static TBDeviceInfo _instance;
	
	private static String TAG = "RenraTia";

	private void UnitySendMessage(String goName, String methodName, String parameters) {
			UnityPlayer.UnitySendMessage(goName, methodName, parameters);
	}
	
	private static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}
	
	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static int getSDKLevel () {
		return Build.VERSION.SDK_INT;
	}
	
	public static float getScreenDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}

	public static String getTimeZoneGMT() {
		// Passing false asks for the standard-time name, even while daylight saving is in force.
		return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
	}
	
	public static String getTimeZoneName() {
		return TimeZone.getDefault().getID();
	}
	
	public static int getVersionCode() {
		Activity ctx = getActivity();
		// Stays -1 if the package lookup throws NameNotFoundException.
		int version = -1;
	    try {
	        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	        version = pi.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return version;
	}

	public static String getVersionName() {
		Activity ctx = getActivity();
		String version = "";
	    try {
	        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	        version = pi.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return version;
	}
	
	public static TBDeviceInfo instance() {
		if(_instance == null) {
			_instance = new TBDeviceInfo();
		}
		return _instance;
	}
}
