/*
 * Subclasses the AndroidX SwipeRefreshLayout under the same simple name. It adds only the
 * constructors used from code and from XML inflation and inherits all behavior.
 */
package com.bellenor.tt.amsbus.client.android.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's refresh indicator. Screens turn the swipe gesture off and drive it only through
 * setRefreshing.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {
	public SwipeRefreshLayout(Context context) {
		super(context);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
