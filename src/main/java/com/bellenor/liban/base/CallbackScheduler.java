/*
 * Keeps at most one pending delayed call to run() on the main thread. callbackScheduled, guarded
 * by lock, mirrors whether the handler message is pending. schedule sets it, and handleMessage,
 * clear, runNow and runNowIfCallbackScheduled reset it. run() itself is always called outside the
 * lock.
 */
package com.bellenor.liban.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class CallbackScheduler {

    private static final int MESSAGE = 1;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            synchronized (lock) {
                // The flag is reset before run(), so run() can call schedule again to reschedule
                // itself.
                callbackScheduled = false;
            }
            run();
        }
    };
    private final Object lock = new Object();

    // Accessed only from synchronized(lock) block => volatile is unnecessary
    private boolean callbackScheduled = false;

    public boolean isCallbackScheduled() {
        synchronized (lock) {
            return callbackScheduled;
        }
    }

    /**
     * Runs even if nothing is scheduled, and cancels any pending message so run() is not called
     * twice.
     */
    public void runNow() {
        synchronized (lock) {
            if (callbackScheduled) {
                handler.removeMessages(MESSAGE);
                callbackScheduled = false;
            }
        }
        run();
    }

    public void runNowIfCallbackScheduled() {
        boolean runCallbackNow;
        synchronized (lock) {
            if (callbackScheduled) {
                handler.removeMessages(MESSAGE);
                callbackScheduled = false;
                runCallbackNow = true;
            }
            else {
                runCallbackNow = false;
            }
        }
        if (runCallbackNow) {
            run();
        }
    }

    /**
     * For example, with a call pending at 500 ms, schedule(100, true) keeps the 500 ms call and
     * schedule(100, false) replaces it with a 100 ms one.
     */
    public void schedule(long delayMillis, boolean keepExisting) {
        synchronized (lock) {
            // Allow replacing existing callback
            if (callbackScheduled && !keepExisting) {
                handler.removeMessages(MESSAGE);
                callbackScheduled = false;
            }
            // Only a single callback can be scheduled
            if (!callbackScheduled) {
                handler.sendEmptyMessageDelayed(MESSAGE, delayMillis);
                callbackScheduled = true;
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            if (callbackScheduled) {
                handler.removeMessages(MESSAGE);
                callbackScheduled = false;
            }
        }
    }

    /**
     * Runs on the main thread when it comes from the handler, and on the caller's thread when it
     * comes from runNow or runNowIfCallbackScheduled.
     */
    public abstract void run();
}
