/*
 * Declares the contract between library fragments and their host activity. Fragments register
 * back-press listeners with the activity and remove them again, and a listener that returns true
 * keeps the press from going further.
 */
package com.bellenor.liban.fragment;

import com.bellenor.liban.base.CommonClasses;

/**
 * Types shared by the library fragments and the activities that host them.
 */
public class BaseFragmentCommon {
	/**
	 * Returning true consumes the back press.
	 */
	public interface OnBackPressedListener {
		boolean onBackPressed();
	}

	/**
	 * An activity hosting library fragments. It is also a lifecycle owner that view models can be
	 * loaded for.
	 */
	public interface IBaseFragmentActivity extends CommonClasses.ILifecycleOwnerExt {
		void addOnBackPressedListener(OnBackPressedListener listener);

		void removeOnBackPressedListener(OnBackPressedListener listener);
	}
}
