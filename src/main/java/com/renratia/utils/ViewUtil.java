/*
 * Static helpers for the window and view tree of a full-screen activity. They switch on immersive
 * mode, find the first leaf view and its container, read screen size, resolution and orientation,
 * and post work to the main thread. getRootContainer and its callers rely on getLeafView's
 * depth-first walk. The real screen size is cached in a static field on the first call and shared
 * by every later caller.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renratia.Logging;

public class ViewUtil {

    private static final String TAG = ViewUtil.class.getSimpleName();
    private static Point screenDimensions = null;

    public static void enableImmersive(@NonNull Activity activity) {
        if (Logging.isDebuggingEnabled()) {
            Logging.log(TAG, "enableImmersive called from: " + activity.getClass().getSimpleName());
        }

        // The immersive flags are applied only on API 19 and up, and only when the device has no
        // hardware menu key; otherwise the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!ViewConfiguration.get(activity).hasPermanentMenuKey()) {
                View decorView = activity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(getSystemUIFlags());
            }
        }
    }

    /**
     * Depth-first walk returning the first view that is not a ViewGroup. A ViewGroup with no
     * children yields null, so the search moves on to its siblings. Returns null if the whole
     * subtree holds only ViewGroups.
     */
    public static View getLeafView(final View currentView) {
        View leafView = null;
        if (currentView instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) currentView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                leafView = getLeafView(viewGroup.getChildAt(i));
                if (leafView != null) {
                    return leafView;
                }
            }
        } else {
            leafView = currentView;
        }
        return leafView;
    }

    /**
     * Returns the parent of the first leaf under android.R.id.content. If the content holds no
     * leaf view, leafView is null and getParent throws.
     */
    public static ViewGroup getRootContainer(final Activity activity) {
        final ViewGroup unityLayout = activity.findViewById(android.R.id.content);
        final View leafView = getLeafView(unityLayout);
        return (ViewGroup) leafView.getParent();
    }

    /**
     * The size is measured once, from the first activity passed, and reused afterwards even if a
     * later rotation changes it. Below API 17 getRealSize is not called, so the cached point stays
     * at (0, 0).
     */
    public static Point getScreenDimension(final Activity activity) {
        if (screenDimensions == null) {
            final Display display = activity.getWindowManager().getDefaultDisplay();
            screenDimensions = new Point();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(screenDimensions);
            }
        }

        return screenDimensions;
    }

    /**
     * Infers the device's natural orientation from whether the reported size fits the rotation,
     * then maps the rotation to an ActivityInfo constant. Example: a phone at ROTATION_90
     * reporting 1920x1080 takes the first branch and gives LANDSCAPE. A naturally wide device at
     * ROTATION_90 reporting 1080x1920 takes the second branch and gives PORTRAIT. A square size
     * always takes the second branch.
     */
    private static int getScreenOrientation(Activity activity) {
        int orientation;

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Logging.logError(TAG, "Unknown screen orientation. Defaulting to portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return orientation;
    }

    /**
     * Unlike getScreenDimension, this is read fresh on every call and uses getMetrics rather than
     * getRealSize. The Pair holds the width first and the height second.
     */
    public static Pair<Integer, Integer> getScreenResolution(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        final int width = outMetrics.widthPixels;
        final int height = outMetrics.heightPixels;

        return new Pair<>(width, height);
    }

    /**
     * @return The flags for fullscreen, hidden navigation and stable layout, plus sticky immersive mode on API 19+.
     */
    public static int getSystemUIFlags() {
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
            ? flags
            : flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    /**
     * Will give us view's (currentView) absolute screen coordinates in pixels on screen
     *
     * @param currentView A given ui view element, using default display system orientation
     * @return A point with affective bottom-right coordinates
     */
    public static Point getViewDimension(final View currentView) {
        // Example: a view placed at (10, 20) on screen and sized 100 by 50 gives (110, 70). Before
        // layout, getWidth and getHeight return 0, so the result is just the view's position.
        final int[] viewPos = new int[]{0, 0};
        currentView.getLocationOnScreen(viewPos);
        final int x = viewPos[0] + currentView.getWidth();
        final int y = viewPos[1] + currentView.getHeight();
        return new Point(x, y);
    }

    public static void postOnMainThread(Runnable runnable) {
        // A new Handler is made on each call. The runnable is always queued, so it runs later even
        // when called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
