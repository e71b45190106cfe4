/*
 * Declares what an activity exposes: its content frame and, for the action-bar variant, also its
 * root group and toolbar.
 */
package com.bellenor.tt.amsbus.client.android.activity.base;

import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

public class BaseActivityCommon
{
	public interface IBaseActivity
	{
		ViewGroup getActivityContentFrame();
	}

	public interface IBaseActivityWithActionBar extends IBaseActivity
	{
		int getActivityRootViewGroupId();
		ViewGroup getActivityRootViewGroup();
		Toolbar getActionToolBar();
	}
}
