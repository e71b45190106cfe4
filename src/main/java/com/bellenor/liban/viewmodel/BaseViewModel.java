/*
 * Receives task results and progress, dialog requests and location events, and forwards each
 * callback to the activity or fragment that is currently attached through LifecycleViewModel. The
 * static loadFor methods fetch the instance scoped to the given activity or fragment and attach it
 * to that owner. This lets one instance outlive a recreated owner and be handed to the new one.
 * The task, dialog and location helpers are built with this object as their owner, so their
 * callbacks arrive here rather than at the activity or fragment directly.
 */
package com.bellenor.liban.viewmodel;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProviders;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces;

@SuppressWarnings("UnusedReturnValue")
public class BaseViewModel
        extends LifecycleViewModel
        implements TaskInterfaces.ITaskResultListener, TaskInterfaces.ITaskProgressListener, SimpleDialogs.ISimpleDialogsOwner, LocationHandler.LocationHandlerListener {
    private final TaskHandler taskHandler = new TaskHandler(this);
    private LocationHandler locationHandler;
    private SimpleDialogs simpleDialogs;

    public static <TActivity extends FragmentActivity & CommonClasses.ILifecycleOwnerExt>
    BaseViewModel loadFor(TActivity activity) {
        // The provider returns the existing instance for this activity if there is one, and attach
        // rebinds it to the given activity. The cast is needed because attach is declared to
        // return LifecycleViewModel.
        return (BaseViewModel) ViewModelProviders.of(activity).get(BaseViewModel.class).attach(activity);
    }

    public static <TFragment extends Fragment & CommonClasses.ILifecycleOwnerExt>
    BaseViewModel loadFor(TFragment fragment) {
        return (BaseViewModel) ViewModelProviders.of(fragment).get(BaseViewModel.class).attach(fragment);
    }

    @Override
    public void onTaskCompleted(String taskId, TaskInterfaces.ITaskResult result, Bundle state) {
        LifecycleOwner currentOwner = getCurrentOwner();
        // An owner that does not implement the listener causes a throw in every mode. A missing
        // owner causes a throw only outside production mode; in production the result is logged
        // and dropped.
        if (currentOwner instanceof TaskInterfaces.ITaskResultListener)
            ((TaskInterfaces.ITaskResultListener) currentOwner).onTaskCompleted(taskId, result, state);
        else if (currentOwner == null && GlobalContextLib.get().getAppIsInProductionMode()) {
            GlobalContextLib.get().logExceptionToCrashlytics(new IllegalStateException("BaseViewModel: onTaskCompleted: id: " + taskId + ", current owner is null, when it should not be!!"));
        } else {
            throw new IllegalStateException("Owner must implement ITaskResultListener!");
        }
    }

    @Override
    public void onTaskProgress(String taskId, TaskInterfaces.ITaskParam taskParam, Bundle state, int progress, String caption) {
        // Progress is optional, so an owner that does not listen for it simply misses the update.
        if (getCurrentOwner() instanceof TaskInterfaces.ITaskProgressListener)
            ((TaskInterfaces.ITaskProgressListener) getCurrentOwner()).onTaskProgress(taskId, taskParam, state, progress, caption);
    }

    @Override
    public FragmentManager getFragmentManagerForDialogs() {
        // Requires an attached owner that implements ISimpleDialogsOwner. The same holds for the
        // two forwarding methods below with their own interfaces.
        return ((SimpleDialogs.ISimpleDialogsOwner) getCurrentOwner()).getFragmentManagerForDialogs();
    }

    @Override
    public void finishFromErrorDialog() {
        ((SimpleDialogs.ISimpleDialogsOwner) getCurrentOwner()).finishFromErrorDialog();
    }

    @Override
    public int onGetLocationEvent(LocationHandler.ILocationTask locationTask, int state) {
        return ((LocationHandler.LocationHandlerListener) getCurrentOwner()).onGetLocationEvent(locationTask, state);
    }

    public TaskHandler getTaskHandler() {
        return taskHandler;
    }

    /**
     * Created on first use and kept for the life of this view model, so later owners share the
     * same instance.
     */
    public SimpleDialogs getSimpleDialogs() {
        if (simpleDialogs == null)
            simpleDialogs = new SimpleDialogs(this);
        return simpleDialogs;
    }

    public LocationHandler getLocationHandler() {
        if (locationHandler == null)
            locationHandler = new LocationHandler(this);
        return locationHandler;
    }
}
