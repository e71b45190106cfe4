/*
 * Empty utility class that declares no members at all.
 */
package com.bellenor.liban.utils;

public class ComparableUtils {
}
