/*
 * Two view helpers: one converts dp to whole pixels using the display density, and one swaps a
 * background while keeping the view's padding.
 */
package com.bellenor.liban.utils;

import android.content.Context;
import android.view.View;

public class ViewUtils {

	public static int getPixelsFromDp(Context context, float dp) {
		// Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which rounds to 28.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Sets the background (0 = none) without changing the view's padding.
	 */
	public static void setBackgroundResourceKeepPadding(View view, int resId) {
		final int left = view.getPaddingLeft();
		final int top = view.getPaddingTop();
		final int right = view.getPaddingRight();
		final int bottom = view.getPaddingBottom();
		// A background drawable can carry padding that setBackgroundResource applies, so the saved
		// values are put back immediately afterwards.
		view.setBackgroundResource(resId);
		view.setPadding(left, top, right, bottom);
	}
}
