/*
 * Keeps a main-thread list of running tasks, keyed by result listener and id, and runs each
 * param's createResult in a named pool. The outcome is posted back through a main-thread handler.
 * A task leaves the list either when it is canceled or just before its result is delivered, and
 * that list decides whether a result or a progress update still reaches anyone. Cancellation marks
 * the task and runs its cancel listeners but never interrupts the worker.
 */
package com.bellenor.liban.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskCanceledListener;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.ws.WsBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each task's param on a background thread and delivers the result on the main thread to
 * the listener that started it. The registry of running tasks is touched only on the main thread.
 */
public class TaskExecutor implements TaskInterfaces.ITaskExecutor {
	private static final String TAG = TaskExecutor.class.getSimpleName();
	private static final String DEFAULT_POOL_NAME = "Default";

	/**
	 * Pools by settings name, shared by all executors of the process.
	 */
	private static final HashMap<String, ExecutorService> pools = new HashMap<String, ExecutorService>();

	private final Handler handlerUi = new Handler(Looper.getMainLooper());
	/**
	 * Read and changed only on the main thread, so it has no lock; worker threads reach it only
	 * through posted runnables.
	 */
	private final ArrayList<RunningTask> tasks = new ArrayList<RunningTask>();

	public TaskExecutor() {
	}

	@Override
	public void executeTask(String id, ITaskParam param, Bundle bundle, boolean canCacheReferenceToParamResult, ITaskResultListener resultListener, ITaskProgressListener progressListener) {
		// Starting a task with the same id for the same listener drops the old task's result, so
		// only the newest run is delivered.
		cancelTask(id, resultListener);

		final ITaskContext context = GlobalContextLib.get();
		final RunningTask task = new RunningTask(id, param, bundle, resultListener, progressListener);
		// Registered before it is submitted, so cancelTask and getTask see the task even before a
		// worker picks it up.
		tasks.add(task);

		// Null settings select the shared Default pool, which runs its tasks concurrently.
		getPool(param.getExecutionSettings(context)).execute(new Runnable() {
			@Override
			public void run() {
				// Canceled while waiting in a serial pool
				if (task.isCanceled())
					return;

				ITaskResult result = null;
				RuntimeException exception = null;
				// Only RuntimeExceptions are caught. A web service param turns one into an UNKNOWN
				// error result with debug info; for any other param it is rethrown on the main
				// thread.
				try {
					result = task.getParam().createResult(context, task);
				} catch (RuntimeException e) {
					LogUtils.e(TAG, "Task " + task.getId() + " thrown an exception", e);
					if (task.getParam() instanceof WsBase.WsParam)
						result = ((WsBase.WsParam)task.getParam()).createErrorResult(context, task, BaseError.createUnknown(TaskErrorDebugInfo.createErr(task.getParam(), task, e, "")));
					else
						exception = e;
				}

				final ITaskResult finalResult = result;
				final RuntimeException finalException = exception;
				// A task canceled while running still has its result posted here, and
				// onTaskFinished drops it because the task is no longer registered.
				handlerUi.post(new Runnable() {
					@Override
					public void run() {
						onTaskFinished(task, finalResult, finalException);
					}
				});
			}
		});
	}

	/**
	 * On the main thread. The task is unregistered before the listener runs, so the listener no
	 * longer sees it as running.
	 */
	private void onTaskFinished(RunningTask task, ITaskResult result, RuntimeException exception) {
		// A canceled task was already removed and is never delivered
		if (!tasks.remove(task))
			return;

		// Rethrown on the main thread after the task was unregistered, so the listener is never
		// called for it.
		if (exception != null)
			throw exception;

		task.getListener().onTaskCompleted(task.getId(), result, task.getBundle());
	}

	@Override
	public boolean containsAnyTaskByResultHandler(ITaskResultListener resultListener) {
		for (RunningTask task : tasks) {
			// Compared by identity, not equals, so each listener object has its own tasks.
			if (task.getListener() == resultListener)
				return true;
		}
		return false;
	}

	@Override
	public ITask getTask(String id, ITaskResultListener resultListener) {
		return findTask(id, resultListener);
	}

	@Override
	public boolean cancelTask(String id, ITaskResultListener resultListener) {
		RunningTask task = findTask(id, resultListener);
		if (task == null)
			return false;

		// Unregistered before cancel runs, so cancel listeners already see the task as gone and a
		// later result is dropped.
		tasks.remove(task);
		task.cancel();
		return true;
	}

	@Override
	public boolean addSkipCount(String id, ITaskResultListener resultListener, int skipCount) {
		RunningTask task = findTask(id, resultListener);
		if (task == null)
			return false;

		// Only adds to the running task's counter; what that count means is up to the task's
		// param.
		task.addSkipCount(skipCount);
		return true;
	}

	@Override
	public int cancelTasksByResultHandler(ITaskResultListener resultListener, boolean includeProgressTasks) {
		// Collected first, as cancel listeners may call back into the executor
		ArrayList<RunningTask> canceled = new ArrayList<RunningTask>();
		for (RunningTask task : tasks) {
			// The progress listener is compared by identity with the result listener, so an object
			// implementing both interfaces also matches tasks whose progress it only watches.
			if (task.getListener() == resultListener || (includeProgressTasks && task.progressListener == resultListener))
				canceled.add(task);
		}

		tasks.removeAll(canceled);
		for (RunningTask task : canceled)
			task.cancel();
		return canceled.size();
	}

	private RunningTask findTask(String id, ITaskResultListener resultListener) {
		for (RunningTask task : tasks) {
			// Ids are compared null-safely, so a null id matches only another null id.
			if (task.getListener() == resultListener && EqualsUtils.equalsCheckNull(task.getId(), id))
				return task;
		}
		return null;
	}

	private static ExecutorService getPool(TaskExecutionSettings settings) {
		final String name = settings != null ? settings.getName() : DEFAULT_POOL_NAME;
		// Locked because executors on any thread share the static map; without the lock, two
		// callers could create two pools for one name.
		synchronized (pools) {
			ExecutorService pool = pools.get(name);
			if (pool == null) {
				ThreadFactory threadFactory = new PoolThreadFactory(name);
				// The first settings seen for a name decide the pool's kind; later settings with
				// the same name but a different serial flag still get that first pool.
				pool = settings != null && settings.isSerial() ? Executors.newSingleThreadExecutor(threadFactory) : Executors.newCachedThreadPool(threadFactory);
				pools.put(name, pool);
			}
			return pool;
		}
	}

	/**
	 * Daemon threads, so idle pools never keep the process alive.
	 */
	private static class PoolThreadFactory implements ThreadFactory {
		private final String name;
		private final AtomicInteger count = new AtomicInteger();

		public PoolThreadFactory(String name) {
			this.name = name;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG + "-" + name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	}

	private class RunningTask implements ITask {
		private final String id;
		private final ITaskParam param;
		private final Bundle bundle;
		private final ITaskResultListener resultListener;
		private final ITaskProgressListener progressListener;
		private final HashMap<String, Object> processObjects = new HashMap<String, Object>();
		private final ArrayList<ITaskCanceledListener> canceledListeners = new ArrayList<ITaskCanceledListener>();
		/**
		 * Volatile because the worker reads it before it starts, while the main thread sets it in
		 * cancel.
		 */
		private volatile boolean canceled = false;
		private int progress;
		private String progressState;
		private int skipCount;

		public RunningTask(String id, ITaskParam param, Bundle bundle, ITaskResultListener resultListener, ITaskProgressListener progressListener) {
			this.id = id;
			this.param = param;
			this.bundle = bundle;
			this.resultListener = resultListener;
			this.progressListener = progressListener;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public ITaskParam getParam() {
			return param;
		}

		@Override
		public Bundle getBundle() {
			return bundle;
		}

		@Override
		public Object putProcessObj(String key, Object value) {
			synchronized (processObjects) {
				return processObjects.put(key, value);
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getProcessObj(String key) {
			synchronized (processObjects) {
				return (T) processObjects.get(key);
			}
		}

		/**
		 * Stored here and forwarded to the progress listener on the main thread, unless the
		 * task has finished or was canceled meanwhile.
		 */
		@Override
		public void onTaskProgress(final int progress, final String progressState) {
			synchronized (this) {
				this.progress = progress;
				this.progressState = progressState;
			}

			handlerUi.post(new Runnable() {
				@Override
				public void run() {
					// Passes the values of this call, not the latest stored ones, so every report
					// arrives in the order it was made.
					if (progressListener != null && tasks.contains(RunningTask.this))
						progressListener.onTaskProgress(id, param, bundle, progress, progressState);
				}
			});
		}

		@Override
		public synchronized int getProgress() {
			return progress;
		}

		@Override
		public synchronized String getProgressState() {
			return progressState;
		}

		/**
		 * A listener added after the cancellation is called at once.
		 */
		@Override
		public void addOnTaskCanceledListener(ITaskCanceledListener listener) {
			synchronized (canceledListeners) {
				// The check and the add share the lock with cancel, so a listener either lands in
				// the list that cancel copies or sees canceled set; it is never lost between the
				// two.
				if (!canceled) {
					canceledListeners.add(listener);
					return;
				}
			}
			// Called outside the lock and on the caller's thread, which may be the worker rather
			// than the main thread.
			listener.onTaskCanceled(this);
		}

		@Override
		public ITaskResultListener getListener() {
			return resultListener;
		}

		@Override
		public synchronized int getSkipCount() {
			return skipCount;
		}

		public synchronized void addSkipCount(int skipCount) {
			this.skipCount += skipCount;
		}

		@Override
		public boolean isCanceled() {
			return canceled;
		}

		/**
		 * On the main thread, after the task was unregistered. A task not started yet will not
		 * run; a running one is not interrupted, its result is dropped.
		 */
		private void cancel() {
			ITaskCanceledListener[] listeners;
			synchronized (canceledListeners) {
				canceled = true;
				// Copied and cleared under the lock, then called outside it, so a listener can add
				// listeners or call back into the executor without deadlock or concurrent
				// modification.
				listeners = canceledListeners.toArray(new ITaskCanceledListener[0]);
				canceledListeners.clear();
			}

			for (ITaskCanceledListener listener : listeners)
				listener.onTaskCanceled(this);
		}
	}
}
