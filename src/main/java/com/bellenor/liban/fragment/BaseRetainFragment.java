/*
 * Adds instance retention and a lifecycle observer that says when fragment transactions can be
 * committed and runs queued work at that point. Subclasses pass any step that commits fragments to
 * addPendingTask, so the step is not lost while the activity is paused, hidden or being
 * re-created.
 */
package com.bellenor.liban.fragment;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.base.BaseLifecycleObserver;

/**
 * Base of the retained head-less fragments that run a flow across activity re-creation. Work that
 * commits fragments can be queued until the fragment is able to commit them, also before it is
 * attached.
 */
public abstract class BaseRetainFragment extends BaseFragment {
	// BaseFragment's hideable helper exists before this observer, which registers itself with it.
	private final BaseLifecycleObserver lifecycleObserver = new BaseLifecycleObserver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained, so the same instance and its queued tasks survive a configuration change of
		// the host activity.
		setRetainInstance(true);
	}

	/**
	 * True while started and not paused or hidden.
	 */
	public boolean isReadyToCommitFragments() {
		return lifecycleObserver.isReadyToCommitFragments();
	}

	/**
	 * Runs the task right away when fragments can be committed, otherwise on the main thread as soon
	 * as they can, in the order added. Tasks still queued when the fragment is destroyed are dropped.
	 */
	public void addPendingTask(Runnable task) {
		lifecycleObserver.runWhenReadyToCommitFragments(task);
	}

	/**
	 * The fragment manager this fragment was added to: a head-less fragment may remove itself right
	 * after showing a message, which must stay visible.
	 */
	@Override
	public FragmentManager getFragmentManagerForDialogs() {
		return getFragmentManager();
	}
}
