/*
 * Copies files and folders from the APK's bundled assets into the app's internal files directory,
 * using the Unity player's current activity. Both public entry points call copyAssets, which
 * normalises the path and decides by a trial open whether it names a directory. It then either
 * recurses over the listed children or hands a single file to copySingleAsset. copySingleAsset
 * picks the destination and clears any existing copy. copyFile creates missing parent folders
 * through createDirectoryTree before streaming the bytes. Failures deeper in the tree are logged
 * rather than thrown.
 */
package com.renratia.utils;

import android.app.Activity;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {

    private static final String TAG = FileManager.class.getSimpleName();

    /**
     * Resolves assets through UnityPlayer.currentActivity, so a Unity activity must be running.
     * The result is false only when an exception escapes copyAssets. A file whose copy fails
     * inside copySingleAsset is logged, and the result is still true.
     */
    public static Boolean copyAssetToDestination(String absAssetPathStr, String destPathStr) {
        Boolean returnBool;
        Logging.log(TAG, String.format("copyAssetToDestination(%s, %s)", absAssetPathStr, destPathStr));
        try {
            copyAssets(absAssetPathStr, UnityPlayer.currentActivity);
            returnBool = true;
        } catch (Exception e) {
            Logging.log(TAG, "Exception while copying assets.");
            returnBool = false;
        }
        return returnBool;
    }

    /**
     * Follows the same flow as copyAssetToDestination. The filename may name one asset file or a
     * folder; a folder is copied with its whole subtree into the files directory.
     */
    public static Boolean copyAssetToInternalStorage(String filename) {
        Boolean returnBool;
        Logging.log(TAG, String.format("copyAssetToInternalStorage(%s)", filename));
        try {
            copyAssets(filename, UnityPlayer.currentActivity);
            returnBool = true;
        } catch (Exception e) {
            Logging.log(TAG, "Exception while copying assets.");
            returnBool = false;
        }
        return returnBool;
    }

    private static void copyAssets(final String asset, final Activity activity) {
        copyAssets(asset, activity, null);
    }

    /**
     * Strips one leading and one trailing separator so the path is relative to the asset root. For
     * example, "/sounds/" becomes "sounds" and "/a/b.png" becomes "a/b.png". destFolder is handed
     * unchanged to every level of the recursion.
     */
    private static void copyAssets(String asset, final Activity activity, final String destFolder) {
        Logging.log(TAG, String.format("copyAssets(%s, activity, %s)", asset, destFolder == null ? "null" : destFolder));
        if (asset.startsWith(File.separator)) {
            asset = asset.substring(1);
        }
        if (asset.endsWith(File.separator)) {
            asset = asset.substring(0, asset.lastIndexOf(File.separator));
        }
        Logging.log(TAG, String.format("copyAssets() -> Asset relative path set to: %s", asset));
        if (isDirectory(asset, activity)) {
            createDirectoryTree(asset, activity);
            try {
                // Children are listed by bare name, so each one is joined back onto the parent
                // path before recursing. An exception while listing abandons the rest of this
                // folder, but the caller's other siblings are still processed.
                for (String name : activity.getAssets().list(asset)) {
                    final String fullName = asset + File.separator + name;
                    Logging.log(TAG, String.format("copyAssets() -> copying asset at %s", fullName));
                    copyAssets(fullName, activity, destFolder);
                }
            } catch (Exception e) {
                Logging.log(TAG, "Something just happened.");
            }
        } else {
            // Leaf assets are always copied with overWrite set to true, which replaces any copy
            // already in the files directory.
            copySingleAsset(asset, true, activity, destFolder);
        }
    }

    /**
     * Opens the asset by its relative path and writes it to the absolute destPathStr in 1 KB
     * chunks until read returns -1. Returns true only after every chunk is written and flushed. An
     * IOException can leave a partial file behind and returns false. Both streams are closed in
     * finally, and errors from close are ignored.
     */
    private static Boolean copyFile(final String assetRelativePath, final String destPathStr, final Activity activity) {
        createDirectoryTree(destPathStr, activity);
        Logging.log(TAG, String.format("FileManager.copyFile(%s, %s, %s)", assetRelativePath, destPathStr, activity.getClass().getName()));
        InputStream in = null;
        OutputStream out = null;
        Boolean copied = false;
        try {
            in = activity.getAssets().open(assetRelativePath);
            final File destFile = new File(destPathStr);
            out = new FileOutputStream(destFile);

            final byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            copied = true;
        } catch (final IOException e) {
            Logging.logError(TAG, "Exception while copying file", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {}
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {}
        }
        return copied;
    }

    /**
     * Example: fileName "img/a.png" with a null destFolder gives destPathStr
     * "<filesDir>/img/a.png". A non-null destFolder is used as the whole target file path. The
     * existence check, however, always looks at filesDir/fileName.
     */
    private static boolean copySingleAsset(final String fileName, final Boolean overWrite, final Activity activity, final String destFolder) {
        final String filesDirPathStr = activity.getFilesDir().getAbsolutePath();
        String localFileName = fileName;
        if (!localFileName.startsWith(File.separator)) {
            localFileName = File.separator + localFileName;
        }
        final String destPathStr = (destFolder != null) ? destFolder : filesDirPathStr + localFileName;
        Logging.log(TAG, "copySingleAssets. destFolder: " + destPathStr + ", fileName: " + localFileName + ", destFolder: " + destPathStr);
        final File fileToCheckForExistence = new File(activity.getFilesDir(), fileName);

        if (fileToCheckForExistence.exists()) {
            if (overWrite == false) {
                Logging.log(TAG, "File already exists, returning true");
                return true;
            }
            else {
                fileToCheckForExistence.delete();
            }
        }

        final Boolean returnBool = copyFile(fileName, destPathStr, activity);
        if (!returnBool) {
            Logging.log(TAG, "Failed to copy file from internal storage. Return null.");
        }

        return returnBool;
    }

    /**
     * Builds each prefix of the directory part of the path and creates the missing ones one level
     * at a time with mkdir. Example: "/data/data/com.x/files/img/a.png" is cut to ".../files/img".
     * Only the prefixes that contain the package name, ending at com.x, files and img, are checked
     * and created. Folders above the app's own are never touched.
     */
    private static void createDirectoryTree(final String assetPackagePath,
            final Activity activity) {
        /** A directory path with no extension (ending at the next of the last
         * file separator) will result in the last element of the path to be
         * treated as a file. This will result in the last element to be
         * discarded from the split.
         */
        final String assetDirPath = (assetPackagePath.lastIndexOf(File.separator) > 0) ?
                assetPackagePath.substring(0, assetPackagePath.lastIndexOf(File.separator)) : assetPackagePath;
        final String[] elements = assetDirPath.split(File.separator);
        String uptoNow = "";
        for (final String directory : elements) {
            uptoNow += (File.separator + directory);
            if (uptoNow.contains(activity.getPackageName())) {
                final File tmp = new File(uptoNow);
                // The empty first element, produced by a leading separator, only adds "/" to
                // uptoNow and is skipped by this length check.
                if (directory.trim().length() > 0 && !tmp.exists()) {
                    Logging.log(TAG, tmp.getAbsolutePath() + " didnt exist. Creating it...");
                    tmp.mkdir();
                } else {
                    Logging.log(TAG, tmp.getAbsolutePath() + " already exists.");
                }
            }
        }
    }

    /**
     * Tells a file from a folder by trying to open it, since AssetManager.open fails on a
     * directory. Any exception counts as a directory, including the one thrown for a path that
     * does not exist.
     */
    private static Boolean isDirectory(final String assetPackagePath, final Activity activity) {
        InputStream in = null;
        boolean returnBool;
        try {
            in = activity.getResources().getAssets().open(assetPackagePath);
            returnBool = false;
        } catch (Exception e) {
            returnBool = true;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {}
        }

        return returnBool;
    }
}
