/*
 * Base dialog fragment that forwards hidden-state changes and destruction to its own hideable
 * helper, exposed through the lifecycle-owner interface. It also resolves its owner, preferring
 * the parent fragment over the hosting activity, and can check that owner's type.
 */
package com.bellenor.liban.dialog;

import androidx.fragment.app.DialogFragment;

import com.bellenor.liban.base.CommonClasses;

public abstract class BaseDialogFragmentExt extends DialogFragment implements CommonClasses.ILifecycleOwnerExt {
	private final CommonClasses.FragmentHideableHelper fragmentHideableHelper = new CommonClasses.FragmentHideableHelper(this);

	@Override
	public CommonClasses.FragmentHideableHelper getHideableHelperIfIsFragment() {
		return fragmentHideableHelper;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		fragmentHideableHelper.onHiddenChanged(hidden);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		fragmentHideableHelper.onDestroy();		
	}
	
	public Object getOwner() {
		return getParentFragment() != null ? getParentFragment() : getActivity();
	}

	/**
	 * A mismatch throws IllegalStateException naming the simple class names, e.g. "MyDialog:
	 * checkOwnerClass: MainActivity is not instance of Listener".
	 */
	public void checkOwnerClass(Class<?> expectedClass) {
		Object owner = getOwner();
		if (!(expectedClass.isInstance(owner))) {
			throw new IllegalStateException(getClass().getSimpleName() + ": checkOwnerClass: " + owner.getClass().getSimpleName() + " is not instance of " + expectedClass.getSimpleName());
		}
	}
}
