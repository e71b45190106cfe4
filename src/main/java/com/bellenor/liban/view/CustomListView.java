/*
 * Adds to ListView a measure of how far the top row is scrolled. Together with
 * getFirstVisiblePosition, it gives both values needed to restore an exact position.
 */
package com.bellenor.liban.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that also tells the offset of its first visible row, so the scroll position can be
 * restored with setSelectionFromTop.
 */
public class CustomListView extends ListView {
	public CustomListView(Context context) {
		super(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Pixel offset of the first visible row from the top padding, 0 when no row is shown.
	 */
	public int getFirstVisiblePositionOffset() {
		// Child 0 is the first visible row. A row partly scrolled off gives a negative value: top
		// -15 with padding 5 gives -20.
		return getChildCount() > 0 ? getChildAt(0).getTop() - getPaddingTop() : 0;
	}
}
