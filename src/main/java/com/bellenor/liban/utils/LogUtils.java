/*
 * Forwards debug and error messages to android.util.Log only while a process-wide flag is set. The
 * flag starts on and may be changed at any time.
 */
package com.bellenor.liban.utils;

import android.util.Log;

/**
 * android.util.Log that can be switched off (in production). Usable from any thread.
 */
public class LogUtils {
	/**
	 * volatile, so a change made on one thread is seen by logging calls on other threads without
	 * locking.
	 */
	private static volatile boolean loggingEnabled = true;

	public static void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}

	public static void d(String tag, String msg) {
		if (loggingEnabled) Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (loggingEnabled) Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (loggingEnabled) Log.e(tag, msg, tr);
	}
}
