/*
 * Launches the app from its resolved launcher entry and prints the visible texts of the activity
 * and its latest dialog. It then plays a user who taps the dialog's neutral button and allows the
 * last requested permissions, and prints the screen again. start runs these steps in that order.
 * printScreen and printTexts only read views and drain the shadow's queue of started activities.
 */
package com.renratia.demo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android starts it from the manifest's launcher entry, on
 * the shipped settings, and prints what the screen shows; a user then goes on and allows the permissions asked for.
 * Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The component comes from the manifest; a package with no launcher entry leaves launch
        // null, and the next line then throws NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name and must be an Activity subclass, otherwise asSubclass
        // throws ClassCastException.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.idleMainLooper();
        printScreen(activity);

        // Only an AppCompat AlertDialog that is still showing is answered, through its neutral
        // button; any other dialog is left alone.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            Button next = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
            System.out.println("> The user taps [" + next.getText() + "].");
            next.performClick();
            ShadowLooper.idleMainLooper();
        }
        // This is null when no permission was asked for, and then the screen is not printed a
        // second time.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("> The system asks for " + Arrays.toString(request.requestedPermissions) + ": the user allows.");
            // The shadow grant makes later permission checks pass, and every requested permission
            // is reported as granted.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Robolectric shows no system prompt, so the activity's callback is called directly
            // with the original request code.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            ShadowLooper.idleMainLooper();
            printScreen(activity);
        }
    }

    private static void printScreen(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        // Drains every activity started since the last print, so each start is printed once: the
        // short class name for explicit intents, the action otherwise.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("   started: " + (started.getComponent() != null
                    ? started.getComponent().getShortClassName() : started.getAction()));
        }
        printTexts(activity.getWindow().getDecorView(), "   ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   Dialog:");
            printTexts(dialog.getWindow().getDecorView(), "     ");
        }
    }

    // What a user would read: each shown text, buttons in brackets.
    private static void printTexts(View view, String indent) {
        // An INVISIBLE or GONE view hides its whole subtree, so the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; a Button is also a TextView, so it passes this check and gets
        // brackets only when printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println(indent + (view instanceof Button ? "[" + text + "]" : text));
        }
        // Children are visited depth first in child order, all at the same indent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
