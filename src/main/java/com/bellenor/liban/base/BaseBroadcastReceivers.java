/*
 * Offers two kinds of receiver. In-process receivers register in a static map from action to
 * receivers. sendBroadcast picks, under the map's lock, those registered with a Context of the
 * same application, then posts one main-thread task that calls their onReceive, which forwards
 * only while the receiver is still registered. OnMinuteChangeReceiver instead registers a real
 * system receiver for time ticks and time and zone changes on the application context, and
 * unregisters it from that same context.
 */
package com.bellenor.liban.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseBroadcastReceivers {
	// Process-local registry: receivers by action, guarded by itself
	private static final HashMap<String, ArrayList<BaseLocalReceiverProt>> localReceivers = new HashMap<>();
	/**
	 * Created on the first send; the synchronized getter ensures only one is made.
	 */
	private static Handler mainHandler;

	private static synchronized Handler getMainHandler() {
		if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	/**
	 * Receiver of in-process broadcasts. Subclasses decide whether register is public.
	 */
	public static abstract class BaseLocalReceiverProt extends BroadcastReceiver {
		private final String action;
		/**
		 * Non-null exactly while registered, and the Context later passed to onReceiveRegistered.
		 * Read and written only under the localReceivers lock.
		 */
		private Context registeredContext;

		public BaseLocalReceiverProt(String action) {
			this.action = action;
		}

		/**
		 * Returns true when newly registered, false when it already was.
		 */
		protected boolean register(Context context) {
			synchronized (localReceivers) {
				// A second register without unregister is ignored, so a receiver is never listed
				// twice.
				if (registeredContext != null) return false;
				registeredContext = context;
				ArrayList<BaseLocalReceiverProt> list = localReceivers.get(action);
				if (list == null) {
					list = new ArrayList<>();
					localReceivers.put(action, list);
				}
				list.add(this);
				return true;
			}
		}

		/**
		 * Does nothing when not registered.
		 */
		public void unregister(Context context) {
			synchronized (localReceivers) {
				if (registeredContext == null) return;
				registeredContext = null;
				final ArrayList<BaseLocalReceiverProt> list = localReceivers.get(action);
				if (list != null) {
					list.remove(this);
					// Empty lists are dropped, so the map holds only actions that have receivers.
					if (list.isEmpty()) localReceivers.remove(action);
				}
			}
		}

		/**
		 * Delivers the intent to the receivers of the same application registered for its action,
		 * later on the main thread.
		 */
		public static void sendBroadcast(Context context, final Intent intent) {
			// Receivers are copied under the lock and called outside it, so they may register or
			// unregister while being notified.
			final ArrayList<BaseLocalReceiverProt> receivers = new ArrayList<>();
			synchronized (localReceivers) {
				final ArrayList<BaseLocalReceiverProt> list = localReceivers.get(intent.getAction());
				// No receivers for the action: nothing is posted.
				if (list == null) return;
				for (BaseLocalReceiverProt receiver : list)
					if (receiver.registeredContext.getApplicationContext() == context.getApplicationContext()) receivers.add(receiver);
			}
			// Delivery is always deferred, even when called on the main thread. All selected
			// receivers run in one task, in registration order.
			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					for (BaseLocalReceiverProt receiver : receivers)
						receiver.onReceive(null, intent);
				}
			});
		}

		/**
		 * Calls onReceiveRegistered, with the Context given to register, only while registered.
		 */
		@Override
		public final void onReceive(Context context, Intent intent) {
			final Context registered;
			synchronized (localReceivers) {
				// Read again at delivery time, so a receiver unregistered between send and
				// delivery gets nothing.
				registered = registeredContext;
			}
			if (registered != null) onReceiveRegistered(registered, intent);
		}

		public abstract void onReceiveRegistered(Context context, Intent intent);
	}

	public static abstract class BaseLocalReceiver extends BaseLocalReceiverProt {
		public BaseLocalReceiver(String action) {
			super(action);
		}

		/**
		 * Widens register to public.
		 */
		@Override
		public boolean register(Context context) {
			return super.register(context);
		}
	}

	/**
	 * While registered, calls onMinuteChange on the main thread every minute (and when the time or
	 * the time zone is changed).
	 */
	public static abstract class OnMinuteChangeReceiver {
		private Context registeredContext;

		private final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Skips the callback once unregister has cleared registeredContext.
				if (registeredContext != null) onMinuteChange();
			}
		};

		public OnMinuteChangeReceiver() {
		}

		/**
		 * Returns true when newly registered. With callNow, onMinuteChange is called at once too.
		 */
		public boolean register(Context context, boolean callNow) {
			boolean res = false;
			if (registeredContext == null) {
				// The application context is used so the registration does not hold a
				// shorter-lived Context; unregister must use this same context.
				registeredContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
				final IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
				filter.addAction(Intent.ACTION_TIME_CHANGED);
				filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				// System broadcasts only, the receiver needs not be exported
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					registeredContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
				else
					registeredContext.registerReceiver(receiver, filter);
				res = true;
			}
			// Runs even when already registered, so a caller can refresh at once.
			if (callNow) onMinuteChange();
			return res;
		}

		/**
		 * Does nothing when not registered.
		 */
		public void unregister(Context context) {
			if (registeredContext == null) return;
			registeredContext.unregisterReceiver(receiver);
			registeredContext = null;
		}

		public abstract void onMinuteChange();
	}
}
