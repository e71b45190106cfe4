/*
 * Base class for Robolectric tests of the app. Before each test it starts a local web service fed
 * from a JSON data file, points both service URL properties at it and runs the AndroidX startup
 * provider; after each test it stops the service. Its helpers drive the real screens: logging in
 * from the launcher, opening a bus from the list, and waitUntil, which pumps the main looper while
 * work completes elsewhere. Subclasses read and change the served data through the ws field.
 */
package com.bellenor.tt.amsbus.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellenor.tt.amsbus.client.android.activity.BusDetailActivity;
import com.bellenor.tt.amsbus.client.android.activity.BusListActivity;
import com.bellenor.tt.amsbus.client.android.activity.LoginActivity;

import androidx.startup.InitializationProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import wsstub.WsStub;

/**
 * Starts the stand-in web service on 127.0.0.1 and points the app at it, as the README says, and
 * does the host's part of the app start that Robolectric leaves out (the startup provider).
 */
public abstract class AppTestBase {
	protected WsStub ws;

	@Before
	public void startWsAndProviders() {
		// The data file path is resolved against the directory the tests run in, and the base URL
		// is read only after start.
		ws = new WsStub(0, new File("stubs/data/ws-data.json").getAbsoluteFile());
		ws.start();
		// Both properties get the same address, so the tests do not depend on which of the two the
		// app uses. Both are set before any activity is built.
		System.setProperty("amsbus.ws.url.live", ws.getBaseUrl());
		System.setProperty("amsbus.ws.url.test", ws.getBaseUrl());
		// Runs the startup provider under its authority, the package name plus
		// ".androidx-startup", so initializers registered with androidx.startup run before
		// activities are built.
		Robolectric.setupContentProvider(InitializationProvider.class, RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
	}

	@After
	public void stopWs() {
		// The system properties stay set after this; the next @Before overwrites them.
		ws.stop();
	}

	/** Starts the launcher with no login, logs in on the login screen and returns the bus list it opens. */
	protected BusListActivity loginAndOpenBusList(String driverId, String password) throws Exception {
		// Only create() runs: without a stored login, the launcher finishes at once and starts the
		// login screen, as AppStartTest checks.
		BusListActivity launcher = Robolectric.buildActivity(BusListActivity.class).create().get();
		// The intent the launcher started is replayed into a real LoginActivity, and setup() takes
		// it through to resumed and visible.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.edt_driver_id)).setText(driverId);
		((EditText) login.findViewById(R.id.edt_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// The login completes asynchronously; the login screen finishing itself marks success.
		waitUntil(new Callable<Boolean>() { public Boolean call() { return login.isFinishing(); } });
		// The activity that the login started is the bus list, which is built and returned.
		Intent next = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(BusListActivity.class, next).setup().get();
	}

	/** Taps the first bus list row whose line text matches, and returns the bus detail it opens once it has its data. */
	protected static BusDetailActivity openBus(BusListActivity list, String lineRegex) throws Exception {
		final ListView rows = list.findViewById(R.id.list);
		// The adapter exists and has rows only after the bus list has arrived from the service.
		waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		int pos = 0;
		while (!((TextView) rows.getAdapter().getView(pos, null, rows).findViewById(R.id.line)).getText().toString().matches(lineRegex)) pos++;
		// Fires the list's item click handler; the activity it starts is read next from the list's
		// shadow.
		shadowOf(rows).performItemClick(pos);
		final BusDetailActivity detail = Robolectric.buildActivity(BusDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// Returns only once the bus plan and ticket info are loaded, so callers can inspect the
		// tabs immediately.
		waitUntil(() -> detail.getBusPlanAndListInfo() != null);
		return detail;
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// A 20-second wall-clock deadline, written as 20_000_000_000 nanoseconds.
		long end = System.nanoTime() + 20_000_000_000L;
		while (true) {
			// idle() runs everything already queued on the main looper, delivering results posted
			// from other threads before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.nanoTime() > end) throw new AssertionError("condition not met in time");
			// The short sleep gives other threads time to progress between pumps.
			Thread.sleep(20);
		}
	}
}
