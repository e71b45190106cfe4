/*
 * Supplies ViewPager pages as fragments, and before creating a page through createFragmentAt it
 * uses any fragment the fragment manager already holds under that page's tag. The pager calls
 * startUpdate, then any mix of instantiateItem, destroyItem and setPrimaryItem, then finishUpdate.
 * All adds and removes of one such round go into one shared transaction, begun on first need and
 * committed in finishUpdate. Two lists indexed by position hold the live fragments and the states
 * saved from destroyed pages, and only the latter are carried through saveState and restoreState.
 */
package com.bellenor.liban.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Like FragmentStatePagerAdapter, but every page fragment is added under its own tag. A fragment
 * already in the fragment manager under that tag (e.g. restored after re-creation) is used instead
 * of creating a new one.
 */
public abstract class FragmentStatePagerAdapterWtTags extends PagerAdapter {
	/**
	 * Bundle key of the saved-states array.
	 */
	private static final String STATE_SAVED_STATES = "savedStates";

	private final FragmentManager fragmentManager;
	/**
	 * Shared by every call between startUpdate and finishUpdate; null when no add or remove is
	 * pending.
	 */
	private FragmentTransaction curTransaction = null;
	// States of the pages whose fragments were removed, by position.
	private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
	/**
	 * Live fragments by position, with null for positions never instantiated or already destroyed.
	 * instantiateItem checks it first, so a page asked for twice in a round gets the same
	 * fragment.
	 */
	private final ArrayList<Fragment> fragments = new ArrayList<>();
	/**
	 * The one fragment whose menu is visible; every other page fragment is kept with menu
	 * visibility off.
	 */
	private Fragment currentPrimaryItem = null;

	public FragmentStatePagerAdapterWtTags(FragmentManager fm) {
		fragmentManager = fm;
	}

	public abstract Fragment createFragmentAt(int position);

	public abstract String getFragmentTagAt(int position);

	@Override
	public void startUpdate(ViewGroup container) {
		// The container's id becomes the container id of every added fragment, so a pager without
		// an id cannot host pages.
		if (container.getId() == View.NO_ID)
			throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Returning the cached fragment avoids adding a second fragment under the same tag in one
		// round.
		if (fragments.size() > position && fragments.get(position) != null)
			return fragments.get(position);

		if (curTransaction == null)
			curTransaction = fragmentManager.beginTransaction();

		String tag = getFragmentTagAt(position);
		// A fragment the fragment manager restored after re-creation is found here and adopted
		// without a new add, and its own restored state is used rather than savedStates.
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = createFragmentAt(position);
			// Reapplies the state saved when this position was destroyed: e.g. page 3 swiped out
			// of range and back gets the SavedState stored at index 3.
			if (savedStates.size() > position && savedStates.get(position) != null)
				fragment.setInitialSavedState(savedStates.get(position));
			curTransaction.add(container.getId(), fragment, tag);
		}
		// Only the primary page shows its menu.
		if (fragment != currentPrimaryItem)
			fragment.setMenuVisibility(false);

		// Pads with nulls so set(position) is in range; e.g. size 1 and position 3 appends nulls
		// at 1, 2 and 3, giving size 4.
		while (fragments.size() <= position)
			fragments.add(null);
		fragments.set(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;

		if (curTransaction == null)
			curTransaction = fragmentManager.beginTransaction();

		// Pads the list so the state can be stored at this position.
		while (savedStates.size() <= position)
			savedStates.add(null);
		// A fragment that is not added has no state to save, so null replaces any older state for
		// this position.
		savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
		if (fragments.size() > position)
			fragments.set(position, null);

		// The removal only runs when finishUpdate commits the transaction.
		curTransaction.remove(fragment);
		if (fragment == currentPrimaryItem)
			currentPrimaryItem = null;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		// Moves menu visibility from the old primary page to the new one; the same object again
		// changes nothing.
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null)
				currentPrimaryItem.setMenuVisibility(false);
			fragment.setMenuVisibility(true);
			currentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (curTransaction != null) {
			// Commits synchronously, so the added fragments exist before the pager next matches
			// views through isViewFromObject. Allowing state loss avoids an exception when this
			// runs after the state was saved.
			curTransaction.commitNowAllowingStateLoss();
			curTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	/**
	 * Only the states of removed pages are saved. Live pages are restored by the fragment manager
	 * and found again by their tags.
	 */
	@Override
	public Parcelable saveState() {
		// null tells the pager there is nothing to restore.
		if (savedStates.isEmpty())
			return null;
		Bundle state = new Bundle();
		Fragment.SavedState[] states = new Fragment.SavedState[savedStates.size()];
		savedStates.toArray(states);
		state.putParcelableArray(STATE_SAVED_STATES, states);
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state != null) {
			Bundle bundle = (Bundle) state;
			// Needed so the Fragment.SavedState entries can be unmarshalled.
			bundle.setClassLoader(loader);
			savedStates.clear();
			// Cached fragments are dropped, and instantiateItem finds the restored ones by their
			// tags instead.
			fragments.clear();
			Parcelable[] states = bundle.getParcelableArray(STATE_SAVED_STATES);
			if (states != null) {
				for (Parcelable p : states)
					savedStates.add((Fragment.SavedState) p);
			}
		}
	}
}
