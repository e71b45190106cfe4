/*
 * Delivers published values on the main thread to observers tied to lifecycle owners, skipping any
 * observer that is not between start and pause. Each observer sits in an inner wrapper registered
 * on its owner's lifecycle; lifecycle callbacks flip the wrapper's flag, recount whether any
 * observer is active, and drop the wrapper when its owner is destroyed. Registration and removal
 * must run on the main thread, while publishing may come from any thread and is posted to it.
 * Optionally the last value is kept twice: once at publish time and once at delivery.
 */
package com.bellenor.liban.base;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.bellenor.liban.utils.LogUtils;

import java.util.ArrayList;

public class EventObservable<TData> implements LifecycleObserver {
    @SuppressWarnings("FieldCanBeLocal")
    private final Handler handlerUi = new Handler(Looper.getMainLooper());

    private final ArrayList<ObserverWrp> observers = new ArrayList<>();
    /**
     * When false, both last-value fields stay null.
     */
    private final boolean keepLastPublishedData;
    private final Object lockLastPublishedDataIfKeptImmediate = new Object();

    private boolean anyObserverActive = false;

    /**
     * Set on the main thread just before dispatch, so it lags the immediate copy until the posted
     * task runs.
     */
    private TData lastPublishedDataIfKept;
    private TData lastPublishedDataIfKeptImmediate;

    public interface EventObserver<TData> {
        void onEventObserved(TData data);
    }

    public EventObservable(boolean keepLastPublishedData) {
        this.keepLastPublishedData = keepLastPublishedData;
    }

    /**
     * A DESTROYED owner is ignored. Adding the same observer again with the same owner does
     * nothing, and with a different owner it throws. Values published earlier are not replayed to
     * a new observer.
     */
    public void observe(LifecycleOwner owner, EventObserver<? super TData> observer) {
        assertIsMainThread();

        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED)
            return;

        for (ObserverWrp exist : observers) {
            if (exist.observer != observer)
                continue;

            if (exist.owner != owner)
                throw new IllegalStateException();

            return;
        }

        observers.add(new ObserverWrp(owner, observer));
        // The wrapper was marked active before it was in the list, so the flag is computed again.
        refreshAnyObserverActive();
    }

    /**
     * Only the first wrapper holding this exact observer is removed and unhooked from its
     * lifecycle; the flag is recounted even if nothing matched.
     */
    public void removeObserver(EventObserver<? extends TData> observer) {
        assertIsMainThread();

        for (int i = 0; i < observers.size(); i++) {
            ObserverWrp ow = observers.get(i);
            if (ow.observer == observer) {
                ow.owner.getLifecycle().removeObserver(ow);
                observers.remove(i);
                break;
            }
        }

        refreshAnyObserverActive();
    }

    /**
     * Callable from any thread. Each call posts its own task, so delivery follows posting order.
     * An observer that is inactive when the task runs misses that value for good, and an exception
     * from one observer is logged while the rest are still called.
     */
    public void publishEvent(final TData data) {
        if (keepLastPublishedData) {
            synchronized (lockLastPublishedDataIfKeptImmediate) {
                lastPublishedDataIfKeptImmediate = data;
            }
        }

        handlerUi.post(() -> {
            if (keepLastPublishedData)
                lastPublishedDataIfKept = data;

            // A copy, as an observer may add or remove observers from its callback.
            for (ObserverWrp ow : new ArrayList<>(observers)) {
                if (!ow.isStartedNotPaused)
                    continue;

                try {
                    ow.observer.onEventObserved(data);
                } catch (Exception e) {
                    LogUtils.e(getClass().getSimpleName(), "Exception when calling onEventObserved", e);
                }
            }
        });
    }

    public TData getLastPublishedDataIfKept() {
        return lastPublishedDataIfKept;
    }

    public TData getLastPublishedDataIfKeptImmediate() {
        synchronized (lockLastPublishedDataIfKeptImmediate) {
            return lastPublishedDataIfKeptImmediate;
        }
    }

    public boolean isAnyObserverActive() {
        return anyObserverActive;
    }

    /**
     * Hook for subclasses, called only when the combined flag really changes. For example, if one
     * resumed observer pauses while the only other one is stopped, the flag goes from true to
     * false.
     */
    protected void onAnyObserverActiveChanged(boolean isAnyObserverActive) {}

    private void assertIsMainThread() {
        if (!handlerUi.getLooper().isCurrentThread())
            throw new IllegalStateException("This method can be executed on main thread only");
    }

    /**
     * True as soon as one wrapper is started and not paused; false for an empty list.
     */
    private void refreshAnyObserverActive() {
        boolean isAnyObserverActive = false;
        for (ObserverWrp ow : observers) {
            if (ow.isStartedNotPaused) {
                isAnyObserverActive = true;
                break;
            }
        }

        if (anyObserverActive != isAnyObserverActive) {
            anyObserverActive = isAnyObserverActive;
            onAnyObserverActiveChanged(anyObserverActive);
        }
    }

    private class ObserverWrp implements LifecycleObserver {
        final LifecycleOwner owner;
        final EventObserver<? super TData> observer;
        /**
         * Set by ON_START and ON_RESUME, cleared by ON_PAUSE, ON_STOP and ON_DESTROY. Adding the
         * wrapper to an already started lifecycle replays those events at once.
         */
        boolean isStartedNotPaused = false;

        ObserverWrp(LifecycleOwner owner, EventObserver<? super TData> observer) {
            this.owner = owner;
            this.observer = observer;
            owner.getLifecycle().addObserver(this);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        private void onStart() {
            setStartedNotPaused(true);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        private void onResume() {
            setStartedNotPaused(true);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        private void onPause() {
            setStartedNotPaused(false);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        private void onStop() {
            setStartedNotPaused(false);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        private void onDestroy() {
            setStartedNotPaused(false);
            // Unhooks and drops the wrapper itself, so a destroyed owner needs no removeObserver
            // call.
            owner.getLifecycle().removeObserver(this);
            observers.remove(this);
        }

        private void setStartedNotPaused(boolean isStartedNotPaused) {
            // Only a real change triggers a recount, so ON_START followed by ON_RESUME counts
            // once.
            if (this.isStartedNotPaused != isStartedNotPaused) {
                this.isStartedNotPaused = isStartedNotPaused;
                refreshAnyObserverActive();
            }
        }
    }
}
