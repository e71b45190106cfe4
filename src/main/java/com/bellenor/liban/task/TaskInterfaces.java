/*
 * Declares the contracts of the task system. A param does the work and builds a result, a task is
 * one running execution that is handed to the param, and an executor starts, tracks and cancels
 * tasks per result listener. A result always carries an error, OK on success, and listeners
 * receive it on the main thread together with the bundle passed at start.
 */
package com.bellenor.liban.task;

import android.content.Context;
import android.os.Bundle;

public class TaskInterfaces {

	/**
	 * What a task runs with. It gives access to the application Context, e.g. for error messages.
	 */
	public interface ITaskContext {
		Context getAndroidContext();
	}

	/**
	 * Settings may be null, and then the executor uses its default concurrent pool.
	 */
	public interface ITaskParam {
		/**
		 * Chooses the pool the executor runs the task in.
		 */
		TaskCommon.TaskExecutionSettings getExecutionSettings(ITaskContext context);

		/**
		 * Does the work synchronously. The executor calls it on a background thread; it may also
		 * be called inside another running task. The result is never null and its getParam()
		 * returns this param.
		 */
		ITaskResult createResult(ITaskContext context, ITask task);
	}

	public interface ITaskResult {
		ITaskParam getParam();

		/**
		 * Never null, also for a success (then it is the OK error).
		 */
		TaskErrors.ITaskError getError();

		/**
		 * True iff the error is the OK error.
		 */
		boolean isValidResult();
	}

	/**
	 * One execution of a param. All methods may be called from the worker thread.
	 */
	public interface ITask {
		String getId();

		ITaskParam getParam();

		/**
		 * The Bundle passed when the task was started; it is handed back with the result.
		 */
		Bundle getBundle();

		/**
		 * A scratch map living as long as the task, thread-safe.
		 */
		Object putProcessObj(String key, Object value);

		<T> T getProcessObj(String key);

		/**
		 * Reports progress from the worker thread.
		 */
		void onTaskProgress(int progress, String progressState);

		/**
		 * The last values passed to onTaskProgress, 0 and null before the first report.
		 */
		int getProgress();

		String getProgressState();

		/**
		 * The listener is called on the main thread when the task is canceled.
		 */
		void addOnTaskCanceledListener(ITaskCanceledListener listener);

		ITaskResultListener getListener();

		/**
		 * The total added through the executor's addSkipCount, 0 at start.
		 */
		int getSkipCount();

		/**
		 * True once canceled; a long createResult can poll it to stop early, because cancellation
		 * does not interrupt its thread.
		 */
		boolean isCanceled();
	}

	public interface ITaskResultListener {
		/**
		 * state is the Bundle given to executeTask, handed back as it is.
		 */
		void onTaskCompleted(String taskId, ITaskResult result, Bundle state);
	}

	public interface ITaskProgressListener {
		/**
		 * caption is the progressState the task reported.
		 */
		void onTaskProgress(String taskId, ITaskParam param, Bundle state, int progress, String caption);
	}

	public interface ITaskCanceledListener {
		void onTaskCanceled(ITask task);
	}

	/**
	 * Runs tasks in the background and delivers their results on the main thread. Tasks are
	 * registered by result listener and id. All methods must be called on the main thread.
	 */
	public interface ITaskExecutor {
		/**
		 * A task with the same id still running for the same listener is canceled first.
		 */
		void executeTask(String id, ITaskParam param, Bundle bundle, boolean canCacheReferenceToParamResult, ITaskResultListener resultListener, ITaskProgressListener progressListener);

		/**
		 * Matches by result listener only, compared by identity.
		 */
		boolean containsAnyTaskByResultHandler(ITaskResultListener resultListener);

		/**
		 * Null when no such task is running (finished tasks are removed before their delivery).
		 */
		ITask getTask(String id, ITaskResultListener resultListener);

		/**
		 * A canceled task is never delivered. Returns whether a running task was found.
		 */
		boolean cancelTask(String id, ITaskResultListener resultListener);

		/**
		 * Returns false when no task with this id runs for the listener; otherwise the count is
		 * added to that task's skip count.
		 */
		boolean addSkipCount(String id, ITaskResultListener resultListener, int skipCount);

		/**
		 * Returns the number of canceled tasks. With includeProgressTasks, tasks that report only
		 * their progress to the listener are canceled too.
		 */
		int cancelTasksByResultHandler(ITaskResultListener resultListener, boolean includeProgressTasks);
	}
}
