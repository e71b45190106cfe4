/*
 * Holds the one GlobalContextLib of the process in a volatile static field. The field is set by
 * the constructor and can be replaced through init. Through get(), any code can reach the
 * application Context and a task executor created on first request.
 */
package com.bellenor.liban.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bellenor.liban.task.TaskExecutor;
import com.bellenor.liban.task.TaskInterfaces;

/**
 * Process-wide singleton holding the application Context. Subclassed by the app.
 */
public abstract class GlobalContextLib implements TaskInterfaces.ITaskContext {
	/**
	 * volatile, so a thread calling get() sees the instance published by another thread.
	 */
	private static volatile GlobalContextLib instance;

	private final Context androidContext;
	private TaskInterfaces.ITaskExecutor taskExecutor;

	/**
	 * Publishes this as the instance at once, so get() works already inside the subclass
	 * constructor.
	 */
	protected GlobalContextLib(Context androidContext) {
		// Keeps the application context so the singleton does not hold a shorter-lived Context;
		// the given one is used if it has none.
		this.androidContext = androidContext.getApplicationContext() != null ? androidContext.getApplicationContext() : androidContext;
		instance = this;
	}

	public static void init(GlobalContextLib instance) {
		GlobalContextLib.instance = instance;
	}

	public static GlobalContextLib get() {
		return instance;
	}

	@Override
	public Context getAndroidContext() {
		return androidContext;
	}

	/**
	 * True when the app is not debuggable.
	 */
	public boolean getAppIsInProductionMode() {
		// Tests the debuggable flag in the installed app's info.
		return (androidContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	public synchronized TaskInterfaces.ITaskExecutor getTaskExecutor() {
		// Created once, on the first request; synchronized so concurrent callers share one
		// executor.
		if (taskExecutor == null) taskExecutor = new TaskExecutor();
		return taskExecutor;
	}

	public abstract void logExceptionToCrashlytics(Exception e);

	public abstract void requestGoogleBackupIfNeeded(String version);
}
