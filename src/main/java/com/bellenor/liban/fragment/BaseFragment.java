/*
 * Passes each app fragment's hidden changes and its destruction to its hideable helper, after the
 * framework has handled them. It also answers the dialog owner's requests: it hands out the child
 * fragment manager and finishes the host activity when an error dialog asks for it.
 */
package com.bellenor.liban.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.dialog.SimpleDialogs;

/**
 * Base of the app's fragments. Dialogs are shown in the child fragment manager, so they
 * belong to this fragment.
 */
public abstract class BaseFragment extends Fragment implements CommonClasses.ILifecycleOwnerExt, SimpleDialogs.ISimpleDialogsOwner {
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

	@Override
	public FragmentManager getFragmentManagerForDialogs() {
		return getChildFragmentManager();
	}

	@Override
	public void finishFromErrorDialog() {
		FragmentActivity activity = getActivity();
		// Null once the fragment is detached, and then there is no activity to finish.
		if (activity != null)
			activity.finish();
	}
}
