/*
 * Adds a toolbar to the base activity's layout. It inflates a different root layout and lets the
 * base place the content. It then looks up the root group and the toolbar, and installs the
 * toolbar as the support action bar unless a subclass opts out. The Up button finishes the
 * activity, and the hardware menu key opens the toolbar's overflow menu.
 */
package com.bellenor.tt.amsbus.client.android.activity.base;

import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;

public abstract class BaseActivityWithActionBar extends BaseActivity implements BaseActivityCommon.IBaseActivityWithActionBar
{
	private RelativeLayout activityRootViewGroup;
	private Toolbar actionBar;

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up navigation simply finishes this activity rather than starting a parent activity.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// the hardware menu key opens the toolbar's overflow menu
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (actionBar != null)
				actionBar.showOverflowMenu();
			// The menu key is consumed even when there is no toolbar, so it never reaches default
			// handling.
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected View inflateRootLayout()
	{
		return getLayoutInflater().inflate(R.layout.base_activity_with_action_bar, null, false);
	}

	@Override
	protected View setupContentView(View rootLayout, View contentView, ViewGroup.LayoutParams contentViewLayoutParams)
	{
		// The base fills the content frame first; the root group and toolbar are looked up in the
		// same inflated root afterwards.
		rootLayout = super.setupContentView(rootLayout, contentView, contentViewLayoutParams);

		activityRootViewGroup = (RelativeLayout)rootLayout.findViewById(getActivityRootViewGroupId());
		actionBar = (Toolbar)rootLayout.findViewById(R.id.action_bar);

		// When getUseTestWs() is true, the toolbar gets the test colour so the mode is visible on
		// every screen.
		if (GlobalContext.get().getCommonDb().getUseTestWs())
			actionBar.setBackgroundColor(getResources().getColor(R.color.primary_test_ws_normal));

		if (canSetActionToolBarAsActionBar())
			setSupportActionBar(actionBar);

		return rootLayout;
	}

	@Override
	public int getActivityRootViewGroupId()
	{
		return R.id.base_activity_root;
	}

	@Override
	public ViewGroup getActivityRootViewGroup()
	{
		return activityRootViewGroup;
	}

	@Override
	public Toolbar getActionToolBar()
	{
		return actionBar;
	}

	/**
	 * Subclasses return false to keep the toolbar out of setSupportActionBar while it stays
	 * reachable through getActionToolBar.
	 */
	protected boolean canSetActionToolBarAsActionBar()
	{
		return true;
	}
}
