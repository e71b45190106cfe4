/*
 * Tracks whether the owner may commit Fragments, meaning it is started or resumed and not hidden,
 * and holds runnables until that is true. Lifecycle events and hidden-state changes both feed
 * setReadyToCommitFragments, and a change to ready drains the queue in insertion order. The
 * observer registers itself with the lifecycle only in a later main-thread post, so it does not
 * see events that come before that post runs. A Fragment owner must supply a
 * FragmentHideableHelper.
 */
package com.bellenor.liban.base;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle.Event;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.bellenor.liban.base.CommonClasses.FragmentHideableHelper;
import com.bellenor.liban.base.CommonClasses.ILifecycleOwnerExt;
import com.bellenor.liban.base.CommonClasses.OnLifecycleOwnerHiddenChangedListener;

import java.util.ArrayList;
import java.util.List;

public class BaseLifecycleObserver implements LifecycleObserver, OnLifecycleOwnerHiddenChangedListener {

    private final ILifecycleOwnerExt owner;

    private boolean readyToCommitFragments = false;
    /**
     * True from ON_START or ON_RESUME until ON_PAUSE, ON_STOP or ON_DESTROY. It is kept apart from
     * readiness so onHiddenChanged can combine it with the new hidden flag.
     */
    private boolean isStartedNotPaused = false;
    private final List<Runnable> pendingTasks = new ArrayList<>();

    public BaseLifecycleObserver(ILifecycleOwnerExt owner) {
        this.owner = owner;

        // The observer is registered asynchronously, via a post() to the main thread
        new Handler(Looper.getMainLooper()).post(() -> owner.getLifecycle().addObserver(this));

        // A non-Fragment owner may return null here. Then isHidden is false and only lifecycle
        // events decide readiness.
        if (owner.getHideableHelperIfIsFragment() != null) {
            owner.getHideableHelperIfIsFragment().addHiddenChangedListener(this);
        }
        else if (owner instanceof Fragment) {
            throw new IllegalArgumentException("When owner is a Fragment, it must return a non-null FragmentHideableHelper from getHideableHelperIfIsFragment()!");
        }
    }

    @OnLifecycleEvent(Event.ON_CREATE)
    protected void onCreate() { }

    @OnLifecycleEvent(Event.ON_START)
    protected void onStart() {
        isStartedNotPaused = true;
        // A hidden fragment stays not ready while started. For example, starting while hidden
        // gives false, and a later onHiddenChanged(false) gives true and drains the queue.
        setReadyToCommitFragments(!isHidden());
    }

    @OnLifecycleEvent(Event.ON_RESUME)
    protected void onResume() {
        isStartedNotPaused = true;
        setReadyToCommitFragments(!isHidden());
    }

    @OnLifecycleEvent(Event.ON_PAUSE)
    protected void onPause() {
        isStartedNotPaused = false;
        // Readiness ends at pause, before stop, so tasks queue from this point on.
        setReadyToCommitFragments(false);
    }

    @OnLifecycleEvent(Event.ON_STOP)
    protected void onStop() {
        isStartedNotPaused = false;
        setReadyToCommitFragments(false);
    }

    @OnLifecycleEvent(Event.ON_DESTROY)
    protected void onDestroy() {
        isStartedNotPaused = false;
        // The queue is cleared before readiness is set to false, so tasks queued before
        // destruction are dropped and never run.
        pendingTasks.clear();
        if (owner.getHideableHelperIfIsFragment() != null) {
            owner.getHideableHelperIfIsFragment().removeHiddenChangedListener(this);
        }
        setReadyToCommitFragments(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing a fragment that is paused or stopped keeps it not ready.
        setReadyToCommitFragments(!hidden && isStartedNotPaused);
    }


    public LifecycleOwner getOwner() {
        return owner;
    }

    public FragmentHideableHelper getHideableHelperIfIsFragment() {
        return owner.getHideableHelperIfIsFragment();
    }

    public boolean isHidden() {
        return owner.getHideableHelperIfIsFragment() != null && owner.getHideableHelperIfIsFragment().isHidden();
    }

    public boolean isReadyToCommitFragments() {
        return readyToCommitFragments;
    }

    /**
     * When you attempt to commit Fragment after onSaveInstanceState, it throws IllegalStateException
     * This method queues given runnable and runs it when owner is in valid state for committing Fragments
     */
    public void runWhenReadyToCommitFragments(Runnable runnable) {
        // When ready, the runnable runs at once on the calling thread and is not queued.
        if (readyToCommitFragments) {
            runnable.run();
        }
        else {
            pendingTasks.add(runnable);
        }
    }

    protected void onReadyToCommitFragmentsChanged(boolean readyToCommitFragments) {
        while (readyToCommitFragments && pendingTasks.size() > 0) {
            // The list is copied and cleared before the tasks run, so a task that queues more work
            // does not change the list being iterated. That work is picked up by the next pass of
            // the loop.
            ArrayList<Runnable> tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
            for (Runnable runnable : tasks) {
                runnable.run();
            }
        }
    }

    private void setReadyToCommitFragments(boolean readyToCommitFragments) {
        // The hook fires only on a real change, so ON_START followed by ON_RESUME drains the queue
        // once.
        if (this.readyToCommitFragments != readyToCommitFragments) {
            this.readyToCommitFragments = readyToCommitFragments;
            onReadyToCommitFragmentsChanged(readyToCommitFragments);
        }
    }
}
