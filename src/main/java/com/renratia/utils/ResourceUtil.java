/*
 * Reads values from the app's compiled resources by name and parses the Unity version string
 * stored there. Each lookup resolves a name to an id with getIdentifier in the app's own package,
 * then fetches the typed value. getSharedPreferenceName combines this with UnityVersion to choose
 * the name of the Unity player-prefs file.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.Log;

public class ResourceUtil {

	/**
	 * These are resource names meant to be passed as the property argument to the getters below.
	 */
	public static final String adjust_app_token = "adjust_app_token";
	public static final String adjust_production_environment = "adjust_production_environment";
	public static final String downloader = "downloader";
	public static final String enable_crashlytics = "enable_crashlytics";
	public static final String google_play_license_key = "google_play_license_key";
	public static final String is_landscape_app = "is_landscape_app";
	public static final String is_system_app = "is_system_app";
	public static final String minsdk = "minsdk";
	public static final String mixpanel_app_name = "mixpanel_app_name";
	public static final String mixpanel_token = "mixpanel_token";
	public static final String needs_sensitive_landscape_orientation = "needs_sensitive_landscape_orientation";
	public static final String platform = "platform";
	public static final String screenorientation = "screenorientation";
	public static final String uses_apk_expansion = "uses_apk_expansion";
    public static final String video = "video";
	public static final String webview = "webview";
	private static final String unityVersion = "unityVersion";

	public static enum DefType {
		integer, layout, anim, id, drawable, style, string, bool, assets, raw
	}

	public static Boolean getResourceBoolean(final Context context, final String property) {
		// getIdentifier returns 0 for an unknown name, and getBoolean(0) then throws
		// Resources.NotFoundException, which is not caught here.
		return context.getResources().getBoolean(context.getResources().getIdentifier(property, "bool", context.getPackageName()));
	}

	public static Integer getResourceIdentifier(Context context, String resource, DefType defType) {
	   // The enum constant's name is used as the resource type, so DefType.bool searches "bool"
	   // resources. Returns 0 when nothing matches.
	   return context.getResources().getIdentifier(resource, defType.toString(), context.getPackageName());
    }

	/**
	 * Unlike getResourceBoolean, a missing string yields "" rather than an exception.
	 */
	@NonNull
	public static String getResourceString(final Context context, final String property) {
		String string = "";
		try {
            string = context.getResources().getString(context.getResources().getIdentifier(property, "string", context.getPackageName()));
		}
		catch (Resources.NotFoundException ignored) {}
		return string;
	}

	/**
	 * Example: "5.2.4f1" gives major 5 and minor 2, so the bare package name is returned.
	 * "5.3.0f1" or "2017.1.0f3" gives "<package>.v2.playerprefs". A version string that fails to
	 * parse is logged, and the bare name is returned.
	 */
	public static String getSharedPreferenceName(Activity activity) {
		// Unity 5.3 and later store player prefs under a ".v2.playerprefs" name.
		try {
			UnityVersion unityVersion = getUnityVersion(activity);
			if (unityVersion.getMajor() > 5 || (unityVersion.getMajor() == 5 && unityVersion.getMinor() >= 3)) {
				return activity.getPackageName() + ".v2.playerprefs";
			}
		}
		catch (NumberFormatException e) {
			Log.d("RU.getSharedPreference", e.getMessage());
		}

		return activity.getPackageName();
	}

	public static UnityVersion getUnityVersion(Context ctx) {
		return new UnityVersion(
				ctx.getString(
						getResourceIdentifier(ctx, unityVersion, DefType.string)
				)
		);
	}

	public static class UnityVersion {
		private final int[] numbers;
		private final String originalString;
		private char suffix;

		/**
		 * Splits the string into up to four numbers. A '.' ends a number; 'f' or 'p' also ends one
		 * and records the letter as the suffix; trailing digits fill the next slot. Example:
		 * "5.6.3p2" gives [5, 6, 3, 2] with suffix 'p', and "2018.2" gives [2018, 2, -1, -1] with
		 * suffix 0. Any other character is kept as part of the number. So "5.6b1", like the empty
		 * part in "5..1", raises a NumberFormatException naming the whole string. More than four
		 * numbers throws ArrayIndexOutOfBoundsException.
		 */
		UnityVersion(String unityVersionString) {
			this.numbers = new int[4];
			this.suffix = (char) 0;

			try {
				this.originalString = unityVersionString;
				for (int i = 0; i < this.numbers.length; i++) {
					this.numbers[i] = -1;
				}

				char[] characters = unityVersionString.toCharArray();
				StringBuilder numberBuilder = new StringBuilder();
				int numberIndex = 0;

				for (char character : characters) {
					switch (character) {
					case '.':
						this.numbers[numberIndex++] = Integer.parseInt(numberBuilder.toString());
						numberBuilder.setLength(0);
						break;

					case 'f':
					case 'p':
						this.numbers[numberIndex++] = Integer.parseInt(numberBuilder.toString());
						numberBuilder.setLength(0);
						this.suffix = character;
						break;

					default:
						numberBuilder.append(character);
					}
				}

				if (numberBuilder.length() > 0) {
					this.numbers[numberIndex] = Integer.parseInt(numberBuilder.toString());
				}
			}
			catch (NumberFormatException e) {
				NumberFormatException numberFormatException = new NumberFormatException("Unable to parse Unity version string: " + unityVersionString);
				numberFormatException.initCause(e);
				throw numberFormatException;
			}
		}

		public int getMajor() {
			return this.numbers[0];
		}

		public int getMinor() {
			return this.numbers[1];
		}

		public int getPatch() {
			return this.numbers[2];
		}

		public char getSuffix() {
			return this.suffix;
		}

		public int getSuffixVersion() {
			return this.numbers[3];
		}

		public String getVersionString() {
			// Drops the suffix, so "5.6.3p2" prints "5.6.3". Missing parts print as -1.
			return String.format("%s.%s.%s", getMajor(), getMinor(), getPatch());
		}

		@Override
		public String toString() {
			return "Major: [" + getMajor() + "] Minor: [" + getMinor() + "] Patch: [" + getPatch() + "] Suffix: [" + getSuffix() + "] Suffix version: [" + getSuffixVersion() + "] Original: [" + this.originalString + "]";
		}
	}
}
