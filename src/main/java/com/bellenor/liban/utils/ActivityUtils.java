/*
 * Passes a Parcelable back as an activity result under one private extra key, so
 * setResultParcelable and getResultParcelable only work as a pair.
 */
package com.bellenor.liban.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

public class ActivityUtils {
	private static final String EXTRA_RESULT = ActivityUtils.class.getName() + ".RESULT";

	public static void setResultParcelable(Activity activity, int resultCode, Parcelable result) {
		activity.setResult(resultCode, new Intent().putExtra(EXTRA_RESULT, result));
	}

	/**
	 * The result set by setResultParcelable, null when there is none.
	 */
	public static <T extends Parcelable> T getResultParcelable(Intent data) {
		if (data == null) return null;
		// Lets the library's classes be loaded when the extra is unparcelled.
		data.setExtrasClassLoader(ActivityUtils.class.getClassLoader());
		return data.getParcelableExtra(EXTRA_RESULT);
	}
}
