/*
 * Registers the shared GlobalContext at startup so GlobalContext.get() can return it.
 */
package com.bellenor.tt.amsbus.client.android.common;

import android.app.Application;

public class CustomApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		GlobalContext.init(new GlobalContext(this));
	}
}
