/*
 * Loads a whole asset into a byte array, either from the apk's assets or from the main expansion
 * zip, and returns null when it cannot be read. getInstance lazily makes one shared object. That
 * object opens the expansion zip the first time it is needed, using the app's version code, and
 * then keeps it. Both readers copy their stream into memory in 1024-byte chunks and close both
 * streams in finally blocks.
 */
package com.renratia.plugins.jarfilereader;

import android.content.pm.PackageInfo;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FileStorage.
 *
 * Singleton with instance created on demand. Keeps the expansion file once it has been opened.
 */
public class FileStorage {
	private static final String TAG = FileStorage.class.getSimpleName();
	/**
	 * Null until an open succeeds; a failed open leaves it null, so the next call tries again.
	 */
	private ZipResourceFile expFile = null;
	private static FileStorage instance;

	private ZipResourceFile getExpansionFile() {
		if (expFile==null) {
			try {
				// Opens the main expansion file for the current version code, with patch version
				// 0.
				expFile = APKExpansionSupport.getAPKExpansionZipFile( UnityPlayer.currentActivity, getVersionCode(), 0);
			} catch (IOException e) {
				Logging.logError(TAG, "Exception while getting Expansion file for version: "+getVersionCode(), e);
			}
		}
		return expFile;
	}

	public static FileStorage getInstance() {
		if (FileStorage.instance == null) {
			FileStorage.instance = new FileStorage();
		}
		return FileStorage.instance;
	}

	private int getVersionCode() {
		PackageInfo pckInfo;
		// Stays 0 if the package lookup fails, and that 0 is then passed on as the main version.
		int versionNumber = 0;
		try {
			pckInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			versionNumber = pckInfo.versionCode;
		} catch (Exception e) {}
		return versionNumber;
	}
	
	/**
	 * Reads an asset from the apk.
	 *
	 * @param relativePath path of the asset to read
	 * @return the asset's bytes (null if it could not be read)
	 */
	byte[] readFileFromApk(String relativePath)
	{
		InputStream in = null;
		ByteArrayOutputStream bos = null;
		try
		{
			in = new BufferedInputStream(UnityPlayer.currentActivity.getAssets().open(relativePath));
			bos = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int len = -1;
			// read returns -1 at end of stream, and each pass writes only len bytes; a 2500-byte
			// asset copies as 1024, 1024 and 452.
			while ((len = in.read(buffer)) != -1)
			{
				bos.write(buffer, 0, len);
			}
			bos.flush();
			return bos.toByteArray();
		}
		catch (IOException ioe)
		{
			Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", ioe);
		}
		finally
		{
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ioe) {
					Logging.logError(TAG, "OutputStream of tempfile FAILED to close", ioe);
				}
			}
		}

		// Reached only after an IOException, such as the asset failing to open.
		return null;
	}

	byte[] readFileFromExpansionFile(String relativePath)
	{
		// The caller's path is relative to assets, so "a.png" is looked up as "assets/a.png" in
		// the zip.
		relativePath = "assets/"+relativePath;
		if (getExpansionFile()!=null) {
			InputStream in = null;
			ByteArrayOutputStream bos = null;
			try
			{
				in = getExpansionFile().getInputStream(relativePath);
				bos = new ByteArrayOutputStream();

				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = in.read(buffer)) != -1)
				{
					bos.write(buffer, 0, len);
				}
				bos.flush();
				byte[] data = bos.toByteArray();
				Logging.log(TAG, "File read: "+(data != null ? data.length : "null")+" bytes.");
				return data;
			}
			catch (IOException ioe)
			{
				Logging.logError(TAG, "Exception while trying to read "+relativePath+" from expansion file.", ioe);
			}
			finally
			{
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {

					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
		// Reached when the zip could not be opened or reading from it threw an IOException.
		Logging.log(TAG, "readFileFromExpansionFile("+relativePath+") -> Returning null ");
		return null;
	}
}
