/*
 * Gives a retained view model its own lifecycle, which follows the lifecycle of the activity or
 * fragment that is currently attached. attach swaps in a new owner and builds an observer that
 * copies each owner event into the private registry, so code observing this view model sees the
 * owner's state without holding the owner. When the owner is destroyed, the link is dropped and
 * the registry stays at CREATED, ready for the next attach. Only onCleared moves the registry to
 * DESTROYED. The same observer also forwards fragment hidden changes to the registered listeners.
 */
package com.bellenor.liban.viewmodel;

import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModel;

import com.bellenor.liban.base.BaseLifecycleObserver;
import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.base.GlobalContextLib;

import java.util.ArrayList;

@SuppressWarnings({"Convert2Lambda", "WeakerAccess"})
public class LifecycleViewModel
        extends ViewModel
        implements CommonClasses.ILifecycleOwnerExt {
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private final ArrayList<CommonClasses.OnLifecycleOwnerHiddenChangedListener> hiddenChangedListeners = new ArrayList<>();
    private CommonClasses.ILifecycleOwnerExt currentOwner;
    private BaseLifecycleObserver ownerObserver;

    public LifecycleViewModel attach(CommonClasses.ILifecycleOwnerExt newOwner) {
        // Attaching to a destroyed owner is an error. Outside production mode it throws; in
        // production it is only logged and attaching continues.
        final Lifecycle.State newOwnerState = newOwner.getLifecycle().getCurrentState();
        if (newOwnerState == Lifecycle.State.DESTROYED) {
            IllegalStateException e = new IllegalStateException("LifecycleViewModel: ownerState should not be in DESTROYD state now for owner: " + newOwner.getClass().getName());
            if (!GlobalContextLib.get().getAppIsInProductionMode())
                throw e;
            else
                GlobalContextLib.get().logExceptionToCrashlytics(e);
        }
        // Another owner is still attached, which means its destroy event has not arrived. Outside
        // production this throws. In production it is logged, and the old observer is removed so
        // that the new owner takes over.
        if (this.currentOwner != null && this.currentOwner != newOwner) {
            IllegalStateException e = new IllegalStateException("LifecycleViewModel: currentOwner (" + this.currentOwner.getClass().getName() + ") is not null and is different from owner (" + newOwner.getClass().getName() + "), ownerObserver: " + (this.ownerObserver != null ? this.ownerObserver.getClass().getName() : "null"));
            if (!GlobalContextLib.get().getAppIsInProductionMode())
                throw e;
            else
                GlobalContextLib.get().logExceptionToCrashlytics(e);

            if (this.ownerObserver != null)
                this.currentOwner.getLifecycle().removeObserver(this.ownerObserver);
            this.currentOwner = null;
            this.ownerObserver = null;
        }
        // Re-attaching the owner already held changes nothing and returns this.
        if (this.currentOwner != newOwner) {
            this.currentOwner = newOwner;
            // Pause and stop step the registry back down. The states go CREATED, STARTED, RESUMED
            // on the way up and RESUMED, STARTED, CREATED on the way down.
            this.ownerObserver = new BaseLifecycleObserver(newOwner) {
                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                private void onOwnerCreate() {
                    lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
                }

                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                private void onOwnerStart() {
                    lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
                }

                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                private void onOwnerResume() {
                    lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
                }

                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                private void onOwnerPause() {
                    lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
                }

                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                private void onOwnerStop() {
                    lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
                }

                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                private void onOwnerDestroy() {
                    // The registry is not set to DESTROYED here. After the preceding stop it stays
                    // at CREATED, so observers of this view model stay registered and are driven
                    // up again by the next attached owner.
                    if (LifecycleViewModel.this.currentOwner != null) {
                        LifecycleViewModel.this.currentOwner.getLifecycle().removeObserver(this);
                        LifecycleViewModel.this.currentOwner = null;
                        LifecycleViewModel.this.ownerObserver = null;
                    }
                }

                @Override
                public void onHiddenChanged(boolean hidden) {
                    super.onHiddenChanged(hidden);
                    // Each registered listener gets the new hidden flag after the base observer
                    // has handled it.
                    if (hiddenChangedListeners.size() > 0) {
                        for (CommonClasses.OnLifecycleOwnerHiddenChangedListener listener : hiddenChangedListeners)
                            listener.onHiddenChanged(hidden);
                    }
                }
            };
            // Registration is posted to the calling thread's looper, so this view model's state
            // catches up with the owner on a later message. The calling thread needs a looper. An
            // observer replaced by a later attach before then is not registered.
            final BaseLifecycleObserver observer = ownerObserver;
            new Handler().post(() -> { if (ownerObserver == observer) newOwner.getLifecycle().addObserver(observer); });
        }
        return this;
    }

    @Override
    protected void onCleared() {
        // A registry still at INITIALIZED never saw an owner event and is left as it is. Any other
        // state is marked DESTROYED so that its observers get their teardown.
        if (lifecycleRegistry.getCurrentState() != Lifecycle.State.INITIALIZED)
            lifecycleRegistry.markState(Lifecycle.State.DESTROYED);
        hiddenChangedListeners.clear();
        super.onCleared();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public CommonClasses.FragmentHideableHelper getHideableHelperIfIsFragment() {
        // Null when no owner is attached, including after the owner was destroyed.
        return ownerObserver != null ? ownerObserver.getHideableHelperIfIsFragment() : null;
    }

    // Null between an owner's destroy and the next attach, so the forwarding in BaseViewModel must
    // allow for a missing owner.
    protected LifecycleOwner getCurrentOwner() {
        return currentOwner;
    }
}
