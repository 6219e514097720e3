package com.renratia.plugins.jarfilereader;

import android.content.pm.PackageInfo;
import android.os.Environment;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CachedFileStreamNativeBridge {	
	private static final String TAG = CachedFileStreamNativeBridge.class.getSimpleName();
	private static boolean _shouldCheckForExpansionFile = true;
	private static String _expansionPath = null;

	/**
	 * Picks the source on every call: the expansion file if it exists on external storage,
	 * otherwise the APK assets. Returns null if the read fails.
	 */
	public static byte[] ReadFile(String relativeFilePath) {
		relativeFilePath = cleanPathJunk(relativeFilePath);
		Logging.log(TAG, "NativeBridge.ReadFile("+relativeFilePath+")");
		byte[] fileData;

		if (usesExpansionFile()) {
			Logging.log(TAG, "Reading file "+relativeFilePath+" directly from expansion file.");
			fileData = FileStorage.getInstance().readFileFromExpansionFile(relativeFilePath);
		} else {
			Logging.log(TAG, "Reading file "+relativeFilePath+" directly from apk file.");
			fileData = FileStorage.getInstance().readFileFromApk(relativeFilePath);
		}
		
		return fileData;
	}
	
	/**
	 * Drops everything up to and including the first "/assets/", so "x/assets/a.png" becomes
	 * "a.png". The index must be above 0, so a path that starts with "/assets" is returned
	 * unchanged.
	 */
	private static String cleanPathJunk(String relativeFilePath) {
		if(relativeFilePath.indexOf("/assets") > 0) {
			return relativeFilePath.substring(relativeFilePath.indexOf("/assets") + "/assets/".length());
		}
		return relativeFilePath;
	}

	private static Object lock = new Object();

	/**
	 * The path is worked out once per process, under the lock, so a second caller waits for the
	 * first one's lookup. Unmounted storage or a failed lookup leaves it null for good. For example,
	 * version code 42 of com.example.app gives
	 * <external>/Android/obb/com.example.app/main.42.com.example.app.obb.
	 */
	private static String expansionFilePath() {
		synchronized (lock) {
			if (_shouldCheckForExpansionFile) {
				_shouldCheckForExpansionFile = false;
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					try {
						PackageInfo pckInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
						String expFileName = String.format("main.%s.%s.obb", pckInfo.versionCode, UnityPlayer.currentActivity.getPackageName());
						_expansionPath = String.format("%s/Android/obb/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), UnityPlayer.currentActivity.getPackageName(), expFileName);
					} catch (Exception e) {
						Logging.logError(TAG, "Exception while loooking up expansion file name: "+e.getMessage(), e);
					}
				}
			}
		}
		return _expansionPath;
	}

	private void unlock(String filePath) {
		Logging.log(TAG, String.format("unlock(%s)", filePath));
	}

	private Map<String, Boolean> getAppStatuses(String[] appIdentifiers) {
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		return result;
	}

	/**
	 * Only the path is cached. The file's existence is checked again on every call.
	 */
	private static boolean usesExpansionFile() {
		return expansionFilePath() != null && ((new File(expansionFilePath())).exists());
	}
}
