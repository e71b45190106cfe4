/*
 * Holds small shared types. One is a helper a fragment owns and feeds with its onHiddenChanged and
 * onDestroy calls; other objects can listen through it for hidden changes and ask whether the
 * fragment or any ancestor fragment is hidden. The other is IntArrayWrp, an int-array value with
 * content-based equality, written and read through the ApiDataIO format as its length followed by
 * its elements.
 */
package com.bellenor.liban.base;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommonClasses {

	public interface ILifecycleOwnerExt extends LifecycleOwner {
		/**
		 * Null for owners that are not fragments, non-null for every Fragment.
		 */
		FragmentHideableHelper getHideableHelperIfIsFragment();
	}

	public interface OnLifecycleOwnerHiddenChangedListener {
		void onHiddenChanged(boolean hidden);
	}

	/**
	 * Owned by one fragment, which forwards its onHiddenChanged and onDestroy here.
	 */
	public static class FragmentHideableHelper {
		private final Fragment fragment;
		// tolerates removal during notification
		private final CopyOnWriteArrayList<OnLifecycleOwnerHiddenChangedListener> listeners = new CopyOnWriteArrayList<>();

		public FragmentHideableHelper(Fragment fragment) {
			this.fragment = fragment;
		}

		public void onHiddenChanged(boolean hidden) {
			for (OnLifecycleOwnerHiddenChangedListener listener : listeners)
				listener.onHiddenChanged(hidden);
		}

		public void onDestroy() {
			// Drops every listener, so none is called after the fragment is destroyed.
			listeners.clear();
		}

		public void addHiddenChangedListener(OnLifecycleOwnerHiddenChangedListener l) {
			// Adding the same listener twice keeps one entry, so it is notified once.
			if (!listeners.contains(l)) listeners.add(l);
		}

		public void removeHiddenChangedListener(OnLifecycleOwnerHiddenChangedListener l) {
			listeners.remove(l);
		}

		/**
		 * True when the fragment or one of its parent fragments is hidden.
		 */
		public boolean isHidden() {
			// Walks up the parent chain: a child of a hidden parent reports hidden although its
			// own isHidden is false.
			for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
				if (f.isHidden()) return true;
			}
			return false;
		}
	}

	/**
	 * Immutable wrapper of an int array.
	 */
	public static class IntArrayWrp extends ApiBase.ApiParcelable {
		/**
		 * Used by the ApiDataInput readers and by the Parcel path to rebuild instances.
		 */
		public static final ApiCreator<IntArrayWrp> CREATOR = new ApiCreator<IntArrayWrp>() {
			@Override
			public IntArrayWrp create(ApiDataInput in) {
				return new IntArrayWrp(in);
			}

			@Override
			public IntArrayWrp[] newArray(int size) {
				return new IntArrayWrp[size];
			}
		};

		private final int[] values;

		/**
		 * With takeOwnership the array is kept as it is (the caller must not change it), otherwise
		 * it is copied.
		 */
		public IntArrayWrp(int[] values, boolean takeOwnership) {
			this.values = takeOwnership ? values : values.clone();
		}

		private IntArrayWrp(ApiDataInput in) {
			// The length comes first, as save writes it.
			values = new int[in.readInt()];
			for (int i = 0; i < values.length; i++) values[i] = in.readInt();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(values.length);
			for (int v : values) out.write(v);
		}

		public int valueAt(int index) {
			// Throws ArrayIndexOutOfBoundsException outside 0 to length-1.
			return values[index];
		}

		@Override
		public boolean equals(Object o) {
			// Equal when the contents are equal: two instances holding {1, 2} are equal, and
			// hashCode matches.
			return o instanceof IntArrayWrp && Arrays.equals(values, ((IntArrayWrp)o).values);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(values);
		}
	}
}
