/*
 * Locates the app's main APK expansion (.obb) file on the device, and adds a faint image view over
 * the Unity layout. findThalesExpansionFile builds an ordered list of candidate folders: on
 * external storage, in the app's external files folder, under /system/glibc and under /thales. It
 * then searches each folder in turn with findFirstFileRecursively and stops at the first hit.
 * viewOverlayAlphaBug uses ViewUtil to find where in the view tree to attach its image.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.Logging;
import com.renratia.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class TerriblyHackyFixes {

    private final static String TAG = TerriblyHackyFixes.class.getSimpleName();

    /**
     * Depth-first search for a file named exactly lookForFileStr, returning its canonical path on
     * the first match. Siblings are visited in listFiles order, which is not fixed. Returns null
     * when the start is missing, is not a directory or cannot be listed, or when no match exists
     * anywhere below it.
     */
    private static String findFirstFileRecursively(final String startFileStr, final String lookForFileStr) throws IOException {
        String foundPath = null;
        final File startDir = new File(startFileStr);
        if (startDir.exists() && startDir.isDirectory()) {
            Log.i(TAG, "***** Directory [" + startDir.getCanonicalPath() + "] exists, scanning for obb.");
            final File[] files = startDir.listFiles();
            if (files == null) {
                Log.w(TAG, "Could not list directory: [" + startDir.getCanonicalPath() + "] read permission might be missing.");
            } else {
                for (final File f : files) {
                    if (f.exists()) {
                        if (f.isFile() && f.getName().equals(lookForFileStr)) {
                            return f.getCanonicalPath();
                        } else if (f.isDirectory()) {
                            // A match in a subfolder is returned at once; otherwise the scan
                            // continues with the remaining siblings.
                            final String subPath = findFirstFileRecursively(f.getCanonicalPath(), lookForFileStr);
                            if (subPath != null) {
                                return subPath;
                            }
                        }
                    }
                }
            }
        }

        return foundPath;
    }

    /**
     * Returns the canonical path of the first match, or "" when none is found, never null. Throws
     * NameNotFoundException if the package info cannot be read, and IOException if a canonical
     * path cannot be resolved.
     */
    public static String findThalesExpansionFile(final Activity activity) throws IOException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, PackageManager.NameNotFoundException {
        String obbFileStr = "";

        final String packageName = activity.getPackageName();
        // versionCode is part of the expected file name, so an .obb left over from a different
        // version code is not matched.
        final int packageVersion = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;

        final List<String> pathsListPriorityOrdered = new ArrayList<String>();

        // External locations are added only while storage is mounted; otherwise the search starts
        // at the system image paths.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            final String externalStorageDirStr = Environment.getExternalStorageDirectory().getCanonicalPath();

            pathsListPriorityOrdered.add(externalStorageDirStr + "/Android/obb/thales/content");
            pathsListPriorityOrdered.add(externalStorageDirStr + "/Android/thales/content");
            pathsListPriorityOrdered.add(externalStorageDirStr + "/thales/content/Android/obb");
            pathsListPriorityOrdered.add(externalStorageDirStr + "/Android/obb");
            pathsListPriorityOrdered.add(externalStorageDirStr + "/thales/content/Android");
            pathsListPriorityOrdered.add(externalStorageDirStr + "/Android");
            pathsListPriorityOrdered.add(externalStorageDirStr + "/thales/content");
            pathsListPriorityOrdered.add(externalStorageDirStr + "/thales");

            // getExternalFilesDir may return null, for example when that storage is unavailable,
            // and these nine candidates are then skipped.
            final File filesDir = activity.getExternalFilesDir(null);
            if (filesDir != null) {
                final String filesDirStr = filesDir.getCanonicalPath();
                pathsListPriorityOrdered.add(filesDirStr + "/Android/obb/thales/content");
                pathsListPriorityOrdered.add(filesDirStr + "/Android/thales/content");
                pathsListPriorityOrdered.add(filesDirStr + "/thales/content/Android/obb");
                pathsListPriorityOrdered.add(filesDirStr + "/Android/obb");
                pathsListPriorityOrdered.add(filesDirStr + "/thales/content/Android");
                pathsListPriorityOrdered.add(filesDirStr + "/Android");
                pathsListPriorityOrdered.add(filesDirStr + "/thales/content");
                pathsListPriorityOrdered.add(filesDirStr + "/thales");
                pathsListPriorityOrdered.add(filesDirStr);
            }
        }

        // System image locations.
        pathsListPriorityOrdered.add("/system/glibc/Android/obb/thales/content");
        pathsListPriorityOrdered.add("/system/glibc/Android/thales/content");
        pathsListPriorityOrdered.add("/system/glibc/thales/content/Android/obb");
        pathsListPriorityOrdered.add("/system/glibc/thales/content/Android");
        pathsListPriorityOrdered.add("/system/glibc/thales/content");
        pathsListPriorityOrdered.add("/system/glibc/thales");

        // Also support finding expansion files at /thales.
        pathsListPriorityOrdered.add("/thales/content/Android/obb");
        pathsListPriorityOrdered.add("/thales/content");
        pathsListPriorityOrdered.add("/thales");

        // Example: versionCode 42 and package "com.example.app" give
        // "main.42.com.example.app.obb".
        final String obbFileName = "main." + packageVersion + "." + packageName + ".obb";
        // List order is priority order: the first candidate holding the file anywhere below it
        // wins. Moving a path earlier in the list changes which copy is picked.
        for (final String path : pathsListPriorityOrdered) {
            Log.d(TAG, "***** Looking for " + obbFileName + " in: " + path);
            String foundPath = findFirstFileRecursively(path, obbFileName);
            if (foundPath == null) {
                Log.d(TAG, "***** Looking for " + obbFileName + " in: " + path + "/" + packageName);
                // Tries a subfolder named after the package under the same candidate.
                foundPath = findFirstFileRecursively(path + "/" + packageName + "/", obbFileName);
            }
            if (foundPath != null) {
                Log.d(TAG, "***** Found OBB at: " + foundPath);
                obbFileStr = foundPath;
                break;
            }
        }

        return obbFileStr;
    }

    /**
     * Adds a nearly transparent image to the bottom-left corner of the root container.
     *
     * @param activity
     */
    public static void viewOverlayAlphaBug(final Activity activity) {
        Logging.log(TAG, "viewOverlayAlphaBug");
        // The view is built on the calling thread; only the addView call is posted to the UI
        // thread.
        final ImageView myImageView = new ImageView(activity);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0, 0, 0, 0);

        myImageView.setPadding(0, 0, 0, 0);
        myImageView.setImageResource(R.drawable.x86);

        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        myImageView.setBackgroundColor(Color.TRANSPARENT);
        // An alpha of 0.1 keeps the image nearly invisible while it is still drawn.
        myImageView.setAlpha(0.1f);

        myImageView.setLayoutParams(layoutParams);

        // The image is attached to the parent of the first leaf view below the root container,
        // found here on the calling thread. This needs ViewUtil to find a leaf; otherwise
        // getParent is called on null.
        final ViewGroup viewGroup = (ViewGroup) ViewUtil.getLeafView(ViewUtil.getRootContainer(activity)).getParent();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logging.log(TAG, "x86 hack pixel added");
                viewGroup.addView(myImageView);
            }
        });
    }
}
