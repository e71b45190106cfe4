/*
 * Base class for WorkManager workers that run their jobs as tasks through a TaskHandler and
 * complete the work future once a single result is set. startWork creates the future with
 * CallbackToFutureAdapter, keeps its completer, calls the subclass hook onStartWorkExt and moves
 * the lifecycle up to RESUMED. Subclasses then start tasks with executeTask and react to each one
 * in onTaskCompletedExt. finishWork stores the result and posts a message to the main looper,
 * where tasks are cancelled, the lifecycle is taken down to DESTROYED around onFinishWorkExt, and
 * the completer receives the result. Exceptions on these paths are passed to the completer so the
 * future fails.
 */
package com.bellenor.liban.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.utils.LogUtils;
import com.google.common.util.concurrent.ListenableFuture;

public abstract class TaskWorker extends ListenableWorker implements CommonClasses.ILifecycleOwnerExt, TaskInterfaces.ITaskResultListener {
    private final String tag = getClass().getSimpleName();
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    private final TaskHandler taskHandler;
    private Result result = null;
    /**
     * Set inside startWork; it stays null until then, so any earlier failure is only logged.
     */
    private CallbackToFutureAdapter.Completer<Result> completer;

    private static final int MSG_FINISH_WORK = 1;
    /**
     * Finishing runs on the main looper, so the lifecycle changes and onFinishWorkExt happen on
     * the main thread whichever thread called finishWork.
     */
    private final Handler handlerUi = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                logEvent("handleMessage: " + msg.what);

                switch (msg.what) {
                    case MSG_FINISH_WORK:

                        // Cancels again to cover tasks started between finishWork and the handling
                        // of this message.
                        taskHandler.cancelAllTasks();

                        if (result == null)
                            throw new IllegalStateException();

                        // Steps down from RESUMED so observers see pause and stop before the
                        // subclass hook and destroy after it.
                        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
                        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
                        onFinishWorkExt();
                        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);

                        if (completer != null) {
                            logEvent("setting result to completer");
                            completer.set(result);
                        }
                        break;
                    default:
                        throw new Exceptions.NotImplementedException();
                }
            } catch (Exception e) {
                LogUtils.e(tag, "handleMessage thrown an exception", e);
                if (completer != null) {
                    completer.setException(e);
                }
            }
        }
    };

    /**
     * Unique work named after the class with REPLACE, so enqueuing the same class again replaces
     * any pending or running request; it only runs with a connected network.
     */
    protected static void enqueueWork(Class<? extends ListenableWorker> workerClass) {
        LogUtils.d(workerClass.getSimpleName(), "enqueueWork");

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(workerClass)
                        .setConstraints(constraints)
                        .build();

        WorkManager.getInstance(GlobalContextLib.get().getAndroidContext())
                .beginUniqueWork(workerClass.getName() + ":Default", ExistingWorkPolicy.REPLACE, workRequest)
                .enqueue();
    }

    public TaskWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext.getApplicationContext(), workerParams);
        logEvent("constructor");

        taskHandler = new TaskHandler(this);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public final ListenableFuture<Result> startWork() {
        logEvent("startWork begin");
        try {
            // The resolver runs inside getFuture, so the completer is stored before the hook can
            // start tasks or call finishWork.
            return CallbackToFutureAdapter.getFuture(completer -> {
                logEvent(" CallbackToFutureAdapter.getFuture");
                this.completer = completer;

                onStartWorkExt();

                // The hook must either start at least one task or call finishWork; otherwise the
                // thrown exception fails the future at once.
                if (!taskHandler.containsAnyTask() && result == null) {
                    throw new IllegalStateException("Invalid state - no task running and no result set (1)");
                }
                else {
                    lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
                    lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
                    lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
                }
                // This string only labels the future when it is printed.
                return tag + ".feature";
            });
        } finally {
            logEvent("startWork end");
        }
    }

    @Override
    public final void onStopped() {
        logEvent("onStopped");
        super.onStopped();

        // A stop without a result is recorded as failure, which cancels the tasks and tears the
        // lifecycle down through the normal path.
        if (result == null) {
            finishWork(Result.failure());
        }
    }


    @Override
    public final void onTaskCompleted(String id, TaskInterfaces.ITaskResult rslt, Bundle state) {
        logEvent("onTaskCompleted, id: " + id + ", result: " + rslt.getError().getMsg(GlobalContextLib.get()));
        try {
            onTaskCompletedExt(id, rslt, state);

            // After each completion the subclass must start another task or finish, so the worker
            // never waits with nothing running.
            if (!taskHandler.containsAnyTask() && result == null) {
                throw new IllegalStateException("Invalid state - no task running and no result set (2)");
            }
        } catch (Exception e) {
            LogUtils.e(tag, "onTaskCompleted (id: " + id + ") thrown an exception", e);
            if (completer != null) {
                completer.setException(e);
            }
        }
    }

    protected void executeTask(String id, TaskInterfaces.ITaskParam param, Bundle state, boolean canCacheReferenceToParamResult) {
        logEvent("executeTask, id: " + id);
        taskHandler.executeTask(id, param, state, canCacheReferenceToParamResult);
    }


    protected abstract void onStartWorkExt();

    protected abstract void onTaskCompletedExt(String id, TaskInterfaces.ITaskResult rslt, Bundle state);

    protected void onFinishWorkExt() {
        logEvent("onFinishWorkExt");
    }

    /**
     * Returns null until finishWork has stored a result.
     */
    protected Result getOptResult() {
        return result;
    }

    /**
     * Synchronized so the result is assigned only once; a later call, such as onStopped after the
     * subclass already finished, is logged and ignored.
     */
    protected synchronized void finishWork(Result rslt) {
        try {
            logEvent("finishWork, result param: " + rslt.getClass().getName());

            if (this.result != null) {
                LogUtils.e(tag, "Called finishWork more than once for a single TaskWorker! Ignoring it...");
                return;
            }

            result = rslt;

            taskHandler.cancelAllTasks();

            // Completion happens later on the main thread, not within this call.
            handlerUi.sendEmptyMessage(MSG_FINISH_WORK);
        } catch (Exception e) {
            LogUtils.e(tag, "finishWork thrown an exception", e);
            if (completer != null) {
                completer.setException(e);
            }
        }
    }

    private void logEvent(String event) {
        LogUtils.d(tag, event + ", result: " + (this.result == null ? "null" : this.result.getClass().getName()) + ", completer " + (completer == null ? "is null!!!" : "is not null"));
    }

    @Override
    public CommonClasses.FragmentHideableHelper getHideableHelperIfIsFragment() {
        return null;
    }
}
