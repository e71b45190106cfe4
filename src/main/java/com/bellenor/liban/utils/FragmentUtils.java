/*
 * Stores one Parcelable in a fragment's argument Bundle under a key tied to this class, and reads
 * it back. It also builds a slash-joined tag path from a fragment up through its tagged parent
 * fragments.
 */
package com.bellenor.liban.utils;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

public class FragmentUtils {
	private static final String ARG_PARCELABLE = FragmentUtils.class.getName() + ".ARGUMENT";

	public static <T extends Fragment> T setArgumentParcelable(T fragment, Parcelable argument) {
		// An existing Bundle is reused, so arguments already set on it survive. A new one is
		// attached only when the fragment has none.
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
			fragment.setArguments(args);
		}
		args.putParcelable(ARG_PARCELABLE, argument);
		// Returning the fragment allows a one-line chain such as setArgumentParcelable(new
		// SomeFragment(), value).
		return fragment;
	}

	/**
	 * The argument set by setArgumentParcelable, null when there is none.
	 */
	public static <T extends Parcelable> T getArgumentParcelable(Fragment fragment) {
		final Bundle args = fragment.getArguments();
		if (args == null) return null;
		// Setting this class's loader lets the Bundle find the Parcelable's class when it
		// unparcels the value.
		args.setClassLoader(FragmentUtils.class.getClassLoader());
		return args.getParcelable(ARG_PARCELABLE);
	}

	/**
	 * The fragment's tag, prefixed by the tags of its tagged parent fragments ("parent/child").
	 */
	public static String getNestedTagNotNull(Fragment fragment) {
		final String tag = fragment.getTag();
		if (tag == null) throw new IllegalStateException("Fragment " + fragment.getClass().getSimpleName() + " has no tag");
		final Fragment parent = fragment.getParentFragment();
		// For a child tagged "b" whose parent is tagged "a" and has an untagged parent, the result
		// is "a/b". An untagged parent ends the chain; an untagged fragment itself throws.
		return parent != null && parent.getTag() != null ? getNestedTagNotNull(parent) + "/" + tag : tag;
	}
}
