/*
 * Defines an unchecked exception with a fixed message for operations that have no implementation.
 */
package com.bellenor.liban.base;

public class Exceptions {

	public static class NotImplementedException extends RuntimeException {
		public NotImplementedException() {
			super("Not implemented");
		}
	}
}
