/*
 * Base for the app's screens: it wraps every content view in a shared root layout and queues work
 * until fragment commits are allowed. readyToCommitFragments is true only from onResume until the
 * next onPause or onSaveInstanceState. Permission results and any other pendingTasks that arrive
 * outside that window are held and run at the next onResume. Permission results reach listeners as
 * local broadcasts through OnRequestPermissionsResultReceiver. Back presses go to registered
 * listeners newest first, then to onBackPressedAfterListeners, then to the default handling.
 */
package com.bellenor.tt.amsbus.client.android.activity.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.fragment.BaseFragmentCommon;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.fragment.LogoutFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements BaseActivityCommon.IBaseActivity, BaseFragmentCommon.IBaseFragmentActivity, SimpleDialogs.ISimpleDialogsOwner, LogoutFragment.ILogoutFragmentActivity
{
	// <editor-fold defaultstate="collapsed" desc="Konstanty">
	public abstract static class OnRequestPermissionsResultReceiver extends BaseBroadcastReceivers.BaseLocalReceiver
	{
		/**
		 * Request codes that callers pass when asking for permissions; receivers switch on them to
		 * tell results apart.
		 */
		public static final int RQC_COMMON = 0;
		public static final int RQC_ACCESS_FINE_LOC = 100;
		public static final int RQC_READ_EXTERNAL_STORAGE = 102;
		public static final int RQC_WRITE_EXTERNAL_STORAGE = 103;

		/**
		 * Built from the class name so the action string does not clash with other broadcasts.
		 */
		private static final String ACTION = OnRequestPermissionsResultReceiver.class.getName() + ".ACTION";

		public OnRequestPermissionsResultReceiver()
		{
			super(ACTION);
		}

		/**
		 * Packs a permission result into an intent under the same extra keys that
		 * onReceiveRegistered reads back.
		 */
		public static void sendBroadcast(Context context, int requestCode, String[] permissions, int[] grantResults)
		{
			sendBroadcast(context, new Intent(ACTION)
					.putExtra("requestCode", requestCode)
					.putExtra("permissions", permissions)
					.putExtra("grantResults", grantResults));
		}

		@Override
		public void onReceiveRegistered(Context context, Intent intent)
		{
			// A missing requestCode falls back to RQC_COMMON, and missing array extras come back
			// as null, so implementations must allow for null arrays.
			onRequestPermissionsResultReceived(context,
					intent.getIntExtra("requestCode", RQC_COMMON),
					intent.getStringArrayExtra("permissions"),
					intent.getIntArrayExtra("grantResults"));
		}

		public abstract void onRequestPermissionsResultReceived(Context context, int requestCode, String[] permissions, int[] grantResults);
	}
	private static final String BUNDLE_PARENT_SNAPSHOTS_STACK = "BaseActivity.PARENT_SNAPSHOTS_STACK";
	//</editor-fold" desc="Konstanty">

	private GlobalContext gct;
	private BaseViewModel model;
	private FrameLayout activityContentFrame;
	private LogoutFragment logoutFragment;

	/**
	 * Work deferred until fragments can be committed; it is drained at the next onResume.
	 */
	private final List<Runnable> pendingTasks = new ArrayList<>();
	/**
	 * True only between onResume and the next onPause or onSaveInstanceState, the window in which
	 * fragment transactions can be committed.
	 */
	private boolean readyToCommitFragments = false;
	/**
	 * Ordered by registration; the most recently added listener is asked first in onBackPressed.
	 */
	private final ArrayList<BaseFragmentCommon.OnBackPressedListener> onBackPressedListeners = new ArrayList<>();

	private boolean started = false;
	/**
	 * True from onCreate until the first onPause, so subclasses can tell the first onResume from
	 * later ones.
	 */
	private boolean isInitialOnResume = false;

	// <editor-fold defaultstate="collapsed" desc="Activity Methods">
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so that anything calling back into this activity during
		// super.onCreate already finds gct and the model.
		gct = GlobalContext.get();
		model = loadModel();

		super.onCreate(savedInstanceState);

		// The list is reset per instance so listeners registered before a recreation do not carry
		// over.
		onBackPressedListeners.clear();

		started = false;
		isInitialOnResume = true;
	}

	@Override
	public void setContentView(int layoutResID)
	{
		View v = inflateRootLayout();
		// The layout is inflated against the content frame with attachToRoot false, so its XML
		// layout params are built for the frame; it is then added with those params.
		v = setupContentView(v, getLayoutInflater().inflate(layoutResID, findContentFrame(v), false), null);
		super.setContentView(v);
	}

	@Override
	public void setContentView(View view)
	{
		view = setupContentView(inflateRootLayout(), view, null);
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		view = setupContentView(inflateRootLayout(), view, params);
		super.setContentView(view);
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		started = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reapplied on every resume, so a change to the orientation preference takes effect when
		// the user returns to the screen.
		setRequestedOrientation(gct.getSharedPrefDb().getAllowScreenOrientationChange() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Set before the queue is drained, so tasks that run here see the activity as ready and
		// act at once instead of queueing again.
		readyToCommitFragments = true;

		if (pendingTasks.size() > 0)
		{
			// The queue is copied and cleared first, so a task that adds a new task does not
			// modify the list being iterated; the new task waits for the following onResume.
			List<Runnable> tasksToRun = new ArrayList<>(pendingTasks);
			pendingTasks.clear();

			for (Runnable r : tasksToRun)
				r.run();
		}
	}

	@Override
	protected void onPause()
	{
		// Cleared before super.onPause, so nothing started during the pause commits fragments.
		readyToCommitFragments = false;

		super.onPause();
		isInitialOnResume = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// After state is saved, a fragment commit would throw IllegalStateException, so work is
		// queued from here on.
		readyToCommitFragments = false;

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		started = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		onBackPressedListeners.clear();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// If the result arrives while fragments cannot be committed, the broadcast is queued and
		// sent at the next onResume, so receivers may safely change fragments.
		if (isReadyToCommitFragments())
		{
			OnRequestPermissionsResultReceiver.sendBroadcast(this, requestCode, permissions, grantResults);
		} else
		{
			addPendingTask(new Runnable() { public void run() {
				OnRequestPermissionsResultReceiver.sendBroadcast(BaseActivity.this, requestCode, permissions, grantResults);
			} });
		}
	}
	//</editor-fold>

	// <editor-fold defaultstate="collapsed" desc="ContentView">
	protected View inflateRootLayout()
	{
		// Inflated without a parent; setupContentView fills its content frame and the result
		// becomes the real content view.
		return getLayoutInflater().inflate(R.layout.base_activity, null, false);
	}

	private ViewGroup findContentFrame(View rootLayout)
	{
		// Uses getActivityContentFrameId, so a subclass with a different root layout can point to
		// its own frame.
		return (ViewGroup)rootLayout.findViewById(getActivityContentFrameId());
	}

	protected View setupContentView(View rootLayout, View contentView, ViewGroup.LayoutParams contentViewLayoutParams)
	{
		// Stored for getActivityContentFrame and setActionBarShadowVisible; both depend on
		// setContentView having been called first.
		activityContentFrame = (FrameLayout)findContentFrame(rootLayout);

		// Clears anything the root layout put in the frame, leaving only the supplied content
		// view; a null contentView leaves the frame empty.
		activityContentFrame.removeAllViews();
		if (contentView != null)
		{
			if (contentViewLayoutParams != null)
				activityContentFrame.addView(contentView, contentViewLayoutParams);
			else
				activityContentFrame.addView(contentView);
		}

		return rootLayout;
	}

	@SuppressWarnings("deprecation")
	protected void setActionBarShadowVisible(boolean visible)
	{
		// Must be called after setContentView, because activityContentFrame is null before then.
		if (visible)
			activityContentFrame.setForeground(getResources().getDrawable(R.drawable.bar_shadow_up_bottom_5));
		else
			activityContentFrame.setForeground(null);
	}
	//</editor-fold>

	//<editor-fold desc="Base Getters">
	public boolean isStarted() { return started; }

	public boolean isInitialOnResume() { return isInitialOnResume; }

	public boolean isReadyToCommitFragments() { return readyToCommitFragments; }

	public int getActivityContentFrameId() { return R.id.base_activity_content_frame; }

	@Override
	public FrameLayout getActivityContentFrame() { return activityContentFrame; }
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Model Getters">
	public BaseViewModel loadModel()
	{
		// Called from onCreate before super.onCreate; subclasses can override it to supply a
		// different model.
		return BaseViewModel.loadFor(this);
	}

	public BaseViewModel getModel() { return model; }

	/**
	 * These delegates use the model loaded in onCreate, so they are usable only after onCreate.
	 */
	public TaskHandler getTaskHandler() { return model.getTaskHandler(); }
	public SimpleDialogs getSimpleDialogs() { return model.getSimpleDialogs(); }
	public LocationHandler getLocationHandler() { return model.getLocationHandler(); }
	//</editor-fold>

	//<editor-fold desc="Logout Getters">
	@Override
	public LogoutFragment getLogoutFragment()
	{
		// Created on first request and cached for the life of this activity instance.
		if (logoutFragment == null)
			logoutFragment = LogoutFragment.getInstance(this);
		return logoutFragment;
	}
	//</editor-fold>

	// <editor-fold defaultstate="collapsed" desc="BackPressed Listeners">
	@Override
	public void onBackPressed()
	{
		boolean processed = false;
		// Walks from newest to oldest and stops at the first listener that handles the press; with
		// A then B registered, B is asked first and A only if B returns false.
		for (int i = onBackPressedListeners.size() - 1; i >= 0; i--)
		{
			processed = onBackPressedListeners.get(i).onBackPressed();
			if (processed)
				break;
		}

		if (!processed)
			processed = onBackPressedAfterListeners();

		if (!processed)
			super.onBackPressed();
	}

	@Override
	public void addOnBackPressedListener(BaseFragmentCommon.OnBackPressedListener listener)
	{
		// Make sure there is only one instance in the collection.
		// If the listener already exists, then move it to the last position.
		onBackPressedListeners.remove(listener);
		onBackPressedListeners.add(listener);
	}

	@Override
	public void removeOnBackPressedListener(BaseFragmentCommon.OnBackPressedListener listener)
	{
		onBackPressedListeners.remove(listener);
	}

	/**
	 * Hook for subclasses to consume a back press that no listener handled; returning false lets
	 * the default handling run.
	 */
	public boolean onBackPressedAfterListeners()
	{
		return false;
	}
	// </editor-fold>

	@Override
	public FragmentManager getFragmentManagerForDialogs()
	{
		return getSupportFragmentManager();
	}

	@Override
	public CommonClasses.FragmentHideableHelper getHideableHelperIfIsFragment()
	{
		// The activity is not a fragment, so there is no hideable helper.
		return null;
	}

	public void addPendingTask(Runnable task)
	{
		// Queued tasks run once, in the order they were added, at the next onResume.
		pendingTasks.add(task);
	}

	@Override
	public void finishFromErrorDialog()
	{
		finish();
	}
}
