/*
 * Reads the app's version name from the package manager.
 */
package com.bellenor.liban.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bellenor.liban.base.GlobalContextLib;

public class AppUtils {

	/**
	 * The app's versionName ("" when it has none).
	 */
	public static String getAppVersionName() {
		final Context context = GlobalContextLib.get().getAndroidContext();
		try {
			final String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return versionName != null ? versionName : "";
		}
		catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so a missing package is treated as a
			// broken state rather than as a result.
			throw new IllegalStateException(e);
		}
	}
}
