/*
 * Null-safe equality and hash code: two nulls are equal, and null hashes to 0.
 */
package com.bellenor.liban.utils;

public class EqualsUtils {

	public static boolean equalsCheckNull(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static int hashCodeCheckNull(Object o) {
		return o == null ? 0 : o.hashCode();
	}
}
