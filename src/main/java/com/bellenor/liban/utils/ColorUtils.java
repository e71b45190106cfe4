/*
 * Formats ARGB ints as HTML colors; for example, 0xFF336699 gives "#336699".
 */
package com.bellenor.liban.utils;

public class ColorUtils {

	/**
	 * "#RRGGBB" (alpha dropped), for font colors in Html.fromHtml.
	 */
	public static String getHtmlColor(int color) {
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
