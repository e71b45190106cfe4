/*
 * Binds background tasks to a lifecycle owner and controls when their callbacks reach it. New
 * tasks go to a globally obtained executor, unless new tasks are paused, in which case they are
 * queued and replayed later. Progress is buffered while the owner is not ready to commit
 * fragments. Completions are always queued first and delivered only while the owner is ready and
 * completions are not paused. A static list of weak references lets callers ask whether any ready
 * handler still has work.
 */
package com.bellenor.liban.task;

import android.os.Bundle;
import android.os.SystemClock;

import com.bellenor.liban.base.BaseLifecycleObserver;
import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskCanceledListener;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class TaskHandler extends BaseLifecycleObserver implements ITaskResultListener , ITaskProgressListener {
	/**
	 * Shared by all handlers and guarded by synchronizing on the list itself; each handler adds
	 * its entry in the constructor and removes it in onDestroy.
	 */
	private final static ArrayList<WeakReference<TaskHandler>> taskHandlers = new ArrayList<WeakReference<TaskHandler>>();

	/**
	 * Tasks requested while pauseNewTasks is set, replayed in insertion order when the pause is
	 * lifted.
	 */
	private final ArrayList<PendingTask> pendingPausedNewTasks = new ArrayList<PendingTask>();
	/**
	 * Completions not yet delivered to the owner; an entry is removed right before its delivery.
	 */
	private final ArrayList<PendingTask> pendingCompletedTasks = new ArrayList<PendingTask>();
	/**
	 * Progress updates received while the owner was not ready to commit fragments.
	 */
	private final ArrayList<ProgressTask> pendingProgressTasks = new ArrayList<ProgressTask>();
	private boolean pauseNewTasks = false;
	private boolean pauseCompletedTasks = false;

	/**
	 * Returns true as soon as one live handler is both ready and busy; cleared references are
	 * skipped here, not pruned.
	 */
	public static boolean containsAnyTaskInReadyTaskHandlers() {
		synchronized (taskHandlers) {
			for (int i = 0; i < taskHandlers.size(); i++) {
				TaskHandler taskHandler = taskHandlers.get(i).get();
				if (taskHandler != null && taskHandler.isReadyToCommitFragments() && taskHandler.containsAnyTask())
					return true;
			}
		}

		return false;
	}

	/**
	 * The type bound makes the owner a result listener too, which the cast in
	 * finishPendingCompletedTaskIfCan relies on.
	 */
	public <TOwner extends CommonClasses.ILifecycleOwnerExt & ITaskResultListener> TaskHandler(TOwner owner) {
		super(owner);

		synchronized (taskHandlers) {
			taskHandlers.add(new WeakReference<TaskHandler>(this));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Passes true here, while the public cancelAllTasks passes false to the executor.
		cancelAllTasks(true);

		synchronized (taskHandlers) {
			// Compares referents and removes only the first match.
			for (int i = taskHandlers.size() - 1; i >= 0; i--) {
				if (taskHandlers.get(i).get() == this) {
					taskHandlers.remove(i);
					break;
				}
			}
		}
	}

	public boolean isPauseNewTasks() {
		return pauseNewTasks;
	}

	public void setPauseNewTasks(boolean pause) {
		if (pauseNewTasks != pause) {
			pauseNewTasks = pause;
			if (!pauseNewTasks && pendingPausedNewTasks.size() > 0) {

				// Copying and clearing before the replay means a task re-queued because the pause
				// was switched on again lands in the now-empty list, not the array being iterated.
				PendingTask[] pendingTasks = pendingPausedNewTasks.toArray(new PendingTask[0]);
				pendingPausedNewTasks.clear();

				for (PendingTask pendingTask : pendingTasks) {
					executeTask(pendingTask.getId(), pendingTask.getParam(), pendingTask.getBundle(), pendingTask.canCacheReferenceToParamResult());
				}
			}
		}
	}

	public void setPauseCompletedTasks(boolean pause) {
		if (pauseCompletedTasks != pause) {
			pauseCompletedTasks = pause;
			if (!pauseCompletedTasks && pendingCompletedTasks.size() > 0) {
				// After each delivery the scan restarts from index 0, because the owner's callback
				// may change the list or the pause flag. It stops once a full pass delivers
				// nothing, for example when paused again or not ready.
				while (!pendingCompletedTasks.isEmpty()) {

					boolean completedTasksChanged = false;
					for (int i = 0; i < pendingCompletedTasks.size(); i++) {
						if (finishPendingCompletedTaskIfCan(pendingCompletedTasks.get(i))) {
							completedTasksChanged = true;
							break; //problem je ze touto notifikaciou sa moze vypnut pauseCompletedTasks
						}
					}

					if (!completedTasksChanged) //da sa zavolat nieco co vypol pauseCompletedTasks a tym sa zavola aj tuto metoda takze ju skontrolujem aj tu
						break;
				}
			}
		}
	}

	public void executeTask(String id, ITaskParam param, Bundle bundle, boolean canCacheReferenceToParamResult) {
		// A queued entry has a null result; otherwise this handler is both the result and the
		// progress listener.
		if (pauseNewTasks) {
			pendingPausedNewTasks.add(new PendingTask(this, id, param, bundle, canCacheReferenceToParamResult, null));
		}
		else {
			getExecutor().executeTask(id, param, bundle, canCacheReferenceToParamResult, this, this);
		}
	}

	public boolean containsTask(String id) {
		return getTask(id) != null;
	}

	public boolean containsAnyTask() {
		// Buffered progress updates do not count as work.
		return pendingPausedNewTasks.size() > 0 || getExecutor().containsAnyTaskByResultHandler(this) || pendingCompletedTasks.size() > 0;
	}

	public ITask getTask(String id) {
		ITask pendingTask;
		int pendingInd;

		// Lookup order is queued new tasks, then the executor, then undelivered completions.
		if ((pendingInd = getPendingTaskInd(pendingPausedNewTasks, id)) >= 0)
			return pendingPausedNewTasks.get(pendingInd);

		else if ((pendingTask = getExecutor().getTask(id, this)) != null)
			return pendingTask;

		else if ((pendingInd = getPendingTaskInd(pendingCompletedTasks, id)) >= 0)
			return pendingCompletedTasks.get(pendingInd);

		else
			return null;
	}

	public boolean cancelTask(String id) {
		int pendingInd;
		// A queued new task never reached the executor, so removing it from the queue is enough.
		if ((pendingInd = getPendingTaskInd(pendingPausedNewTasks, id)) >= 0) {
			pendingPausedNewTasks.remove(pendingInd);
			return true;
		}
		else {
			// Drops every buffered progress entry for the id, even if nothing else matches; i--
			// keeps the index on the element shifted into place.
			for (int i = 0; i < pendingProgressTasks.size(); i++)
				if (EqualsUtils.equalsCheckNull(pendingProgressTasks.get(i).getId(), id)) {
					pendingProgressTasks.remove(i);
					i--;
				}

			if (getExecutor().cancelTask(id, this))
				return true;
			else if ((pendingInd = getPendingTaskInd(pendingCompletedTasks, id)) >= 0) {
				pendingCompletedTasks.remove(pendingInd);
				return true;
			}
			else
				return false;
		}
	}

	private TaskInterfaces.ITaskExecutor getExecutor() {
		return GlobalContextLib.get().getTaskExecutor();
	}

	/**
	 * Null-safe id comparison; with duplicate ids only the first entry is found, so cancelTask
	 * removes one at a time.
	 */
	private static int getPendingTaskInd(ArrayList<PendingTask> pendingList, String id) {
		for (int i = 0; i < pendingList.size(); i++) {
			if (EqualsUtils.equalsCheckNull(pendingList.get(i).getId(), id))
				return i;
		}
		return -1;
	}

	public int cancelAllTasks() {
		return cancelAllTasks(false);
	}

	public boolean addSkipCount(String id, int skipCount) {
		return getExecutor().addSkipCount(id, this, skipCount);
	}

	/**
	 * Buffers when not ready. When ready, the update is forwarded only if the owner also
	 * implements ITaskProgressListener, otherwise it is dropped.
	 */
	public void onTaskProgress(String taskId, ITaskParam param, Bundle bundle, int progress, String progressState) {
		if (!isReadyToCommitFragments()) {
			pendingProgressTasks.add(new ProgressTask(taskId, param, bundle, progress, progressState));
		} else if (getOwner() instanceof ITaskProgressListener) {
			((ITaskProgressListener)getOwner()).onTaskProgress(taskId, param, bundle, progress, progressState);
		}
	}

	public void onTaskCompleted(String id, ITaskResult result, Bundle bundle) {
		// Queuing before trying delivery lets finishPendingCompletedTaskIfCan handle both
		// immediate and deferred delivery; the param is taken from the result.
		PendingTask pendingTask = new PendingTask(this, id, result.getParam(), bundle, false, result);
		pendingCompletedTasks.add(pendingTask);
        finishPendingCompletedTaskIfCan(pendingTask);
	}

	@Override
	protected void onReadyToCommitFragmentsChanged(boolean readyToCommitFragments) {
		super.onReadyToCommitFragmentsChanged(readyToCommitFragments);

		// Progress is flushed before completions, oldest first, each entry removed before it is
		// replayed.
		if (readyToCommitFragments) {
			while (!pendingProgressTasks.isEmpty()) {
				ProgressTask task = pendingProgressTasks.get(0);
				pendingProgressTasks.remove(0);
				onTaskProgress(task.getId(), task.getParam(), task.getBundle(), task.getProgress(), task.getProgressState());
			}

			// Same restart-after-each-delivery scan as in setPauseCompletedTasks.
			while (!pendingCompletedTasks.isEmpty()) {

				boolean completedTasksChanged = false;
				for (int i = 0; i < pendingCompletedTasks.size(); i++) {
					if (finishPendingCompletedTaskIfCan(pendingCompletedTasks.get(i))) {
						completedTasksChanged = true;
						break;
					}
				}

				if (!completedTasksChanged)
					break;
			}
		}
	}

	/**
	 * Returns true when the entry was removed, even if the owner turned out null, so callers know
	 * the list changed.
	 */
	private boolean finishPendingCompletedTaskIfCan(PendingTask pendingTask) {
		if (isReadyToCommitFragments() && !pauseCompletedTasks) {
            int indexOf = pendingCompletedTasks.indexOf(pendingTask);
            // The entry may already be gone if it was cancelled or delivered during an earlier
            // callback; PendingTask does not override equals, so the lookup matches identity.
            if (indexOf < 0)
                return false;

            ITaskResultListener listener = (ITaskResultListener) getOwner();
            // Removing before the callback keeps a re-entrant scan from delivering the same entry
            // twice and hides it from getTask during delivery.
            pendingCompletedTasks.remove(indexOf);
            if (listener != null)
                listener.onTaskCompleted(pendingTask.getId(), pendingTask.getResult(), pendingTask.getBundle());
            return true;
        }
        return false;
	}

	private int cancelAllTasks(boolean includeProgressTasks) {
		int canceledRunningTasks = getExecutor().cancelTasksByResultHandler(this, includeProgressTasks);
		// Example: executor cancels 2, 1 queued new task, 3 undelivered completions gives 6;
		// buffered progress is cleared but not counted.
		int ret = canceledRunningTasks + pendingPausedNewTasks.size();
		pendingPausedNewTasks.clear();
		pendingProgressTasks.clear();
		ret += pendingCompletedTasks.size();
		pendingCompletedTasks.clear();
		return ret;
	}

	/**
	 * Snapshot of one progress call, kept until the owner is ready.
	 */
	private static class ProgressTask {
		private final String id;
		private final ITaskParam param;
		private final Bundle bundle;
		private final int progress;
		private final String progressState;

		public ProgressTask(String id, ITaskParam param, Bundle bundle, int progress, String progressState) {
			this.id = id;
			this.param = param;
			this.bundle = bundle;
			this.progress = progress;
			this.progressState = progressState;
		}

		public String getId() {
			return id;
		}

		public ITaskParam getParam() {
			return param;
		}

		public Bundle getBundle() {
			return bundle;
		}

		public int getProgress() {
			return progress;
		}

		public String getProgressState() {
			return progressState;
		}
	}

	/**
	 * Represents a queued new task or an undelivered completion as an ITask, and relays callbacks
	 * to its handler.
	 */
	protected static class PendingTask implements ITask, ITaskResultListener , ITaskProgressListener {
		private final String id;
		private final ITaskParam param;
		private final Bundle bundle;
		private final boolean canCacheReferenceToParamResult;
		private final ITaskResult result;
		private final long timeStamp;
		private long startTime;
		private HashMap<String, Object> processObjects;
		private final TaskHandler taskHandler;

		public PendingTask(TaskHandler taskHandler, String id, ITaskParam param, Bundle bundle, boolean canCacheReferenceToParamResult, ITaskResult result) {
			this.taskHandler = taskHandler;
			this.id = id;
			this.param = param;
			this.bundle = bundle;
			this.canCacheReferenceToParamResult = canCacheReferenceToParamResult;
			this.result = result;
			// elapsedRealtime is monotonic since boot, so the stamp is unaffected by wall-clock
			// changes.
			this.timeStamp = SystemClock.elapsedRealtime();
		}

		public String getId() {
			return id;
		}

		public ITaskParam getParam() {
			return param;
		}

		public Bundle getBundle() {
			return bundle;
		}

		/**
		 * The mutable startTime and processObjects are accessed only under the instance lock; the
		 * map is created on first put.
		 */
		public synchronized Object putProcessObj(String key, Object value) {
			if (processObjects == null)
				processObjects = new HashMap<String, Object>();
			return processObjects.put(key, value);
		}

		public synchronized <T> T getProcessObj(String key) {
			// Unchecked cast: the caller's expected type is not verified here, so a mismatch fails
			// at the caller's use site.
			return processObjects == null ? null : (T) processObjects.get(key);
		}

		public ITaskResult getResult() {
			return result;
		}

		public long getTimeStamp() {
			return timeStamp;
		}

		public synchronized long getStartTime() {
			return startTime;
		}

		public synchronized void setStartTime(long startTime) {
			this.startTime = startTime;
		}

		public boolean canCacheReferenceToParamResult() {
			return this.canCacheReferenceToParamResult;
		}

		/**
		 * Uses this entry's own id, param and bundle, so the caller supplies only the progress
		 * values.
		 */
		public void onTaskProgress(int progress, String progressState) {
			taskHandler.onTaskProgress(id, param, bundle, progress, progressState);
		}

		@Override
		public int getProgress() {
			// Reports fixed values: progress 0, state null, skip count 0 and never cancelled.
			return 0;
		}

		@Override
		public String getProgressState() {
			return null;
		}

		public void onTaskCompleted(String id, ITaskResult result, Bundle bundle) {
			taskHandler.onTaskCompleted(id, result, bundle);
		}

        @Override
        public void onTaskProgress(String id, ITaskParam param, Bundle bundle, int progress, String progressState) {
            taskHandler.onTaskProgress(id, param, bundle, progress, progressState);
        }

		@Override
		public void addOnTaskCanceledListener(ITaskCanceledListener listener) {

		}

		@Override
		public ITaskResultListener getListener() {
			// Returning itself routes results through this entry to taskHandler.onTaskCompleted.
			return this;
		}

		@Override
		public int getSkipCount() {
			return 0;
		}

		@Override
		public boolean isCanceled() {
			return false;
		}
	}
}
