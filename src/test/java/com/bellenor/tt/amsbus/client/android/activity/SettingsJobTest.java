/*
 * Robolectric tests that open SettingsActivity from the bus list or the bus detail, change
 * preferences by clicking rows and dialogs, and check their effects. The effects checked are the
 * periodic background work in WorkManager's database, the detail's orientation, views and export,
 * and the web-service switch. `tap` and `choose` drive the preference ListView and then drain the
 * main looper, so their handlers and dialogs exist before the next step.
 */
package com.bellenor.tt.amsbus.client.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import com.bellenor.liban.view.CustomListView;
import com.bellenor.tt.amsbus.client.android.AppTestBase;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.work.RefreshBusInfoInBgWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import wsstub.WsStub;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends AppTestBase {
	@Test
	public void settingsFromBusListRescheduleBgWorkAndFreeOrientation() throws Exception {
		BusListActivity list = loginAndOpenBusList("1234", "test");
		SettingsActivity s = openSettings(list);
		// The version summary must equal the versionName read from the package manager.
		assertEquals(s.getPackageManager().getPackageInfo(s.getPackageName(), 0).versionName, s.findPreference("pref_app_version_key").getSummary());
		// Tapping a checkbox preference row toggles it; the detail opened at the end shows its
		// effect as an unspecified orientation.
		tap(s, "pref_allow_screen_orientation_change_key");
		choose(s, "pref_refresh_interval_bg_key", "60");
		// 60 minutes is 60 × 60 000 = 3 600 000 ms. The single-element list also requires that the
		// earlier work has been replaced.
		waitUntil(() -> bgWorkIntervals().equals(Collections.singletonList(60 * 60_000L)));
		// The toolbar's navigation button closes settings.
		navButton(s.findViewById(R.id.action_bar)).performClick();
		assertTrue(s.isFinishing());

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, openFirstBus(list).get().getRequestedOrientation());
	}

	@Test
	public void settingsFromBusDetailDriveItsStopsCashAndExport() throws Exception {
		ActivityController<BusDetailActivity> detail = openFirstBus(loginAndOpenBusList("1234", "test"));
		View occupancy = detail.get().findViewById(R.id.occupancy), forCash = detail.get().findViewById(R.id.for_cash_title);
		// Before the preferences change, occupancy is gone and the for-cash title is only
		// invisible.
		assertEquals(View.GONE, occupancy.getVisibility());
		assertEquals(View.INVISIBLE, forCash.getVisibility());

		SettingsActivity s = openSettings(detail.get());
		tap(s, "pref_display_individual_stops_state_key");
		tap(s, "pref_tickets_for_cash_key");
		EditTextPreference mail = (EditTextPreference) s.findPreference("pref_default_email_address_key");
		tap(s, mail.getKey());
		mail.getEditText().setText("driver@example.org");
		((android.app.AlertDialog) mail.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		choose(s, "pref_email_type_key", "2");
		navButton(s.findViewById(R.id.action_bar)).performClick();

		// The detail is cycled through stop and restart so that it redraws with the changed
		// preferences.
		detail.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, occupancy.getVisibility());
		assertEquals(View.VISIBLE, forCash.getVisibility());
		shadowOf(detail.get()).clickMenuItem(R.id.export_bus_info);
		// The export starts a chooser, and the send intent is wrapped in its EXTRA_INTENT.
		Intent send = shadowOf(detail.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertArrayEquals(new String[] { "driver@example.org" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void webServiceSwitchNeedsTheAdminPasswordAndMovesTheNextLogin() throws Exception {
		// A second stub on a free port serves the test data; its URL becomes the app's test
		// web-service URL.
		WsStub testWs = new WsStub(0, new File("stubs/data/ws-data.json").getAbsoluteFile());
		testWs.start();
		try {
			System.setProperty("amsbus.ws.url.test", testWs.getBaseUrl());
			SettingsActivity s = openSettings(loginAndOpenBusList("1234", "test"));

			AlertDialog wrong = chooseTestWs(s, "wrong");
			assertEquals(s.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
			// After a wrong password a toast appears, the same dialog stays on top and no switch
			// is pending.
			assertSame(wrong, ShadowDialog.getLatestDialog());
			assertFalse(GlobalContext.get().getCommonDb().getSwitchWsPending());

			AlertDialog right = chooseTestWs(s, "<ADMIN_PASSWORD>");
			assertTrue(GlobalContext.get().getCommonDb().getSwitchWsPending());
			// A confirmed switch opens a new dialog offering a restart.
			AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(restart != right);
			restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The restart's intent opens a bus list that logs out and finishes.
			BusListActivity loggingOut = Robolectric.buildActivity(BusListActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
			waitUntil(() -> loggingOut.isFinishing() && GlobalContext.get().getCommonDb().getLoginInfo() == null);

			ws.stop(); // only the test service answers the next login
			BusListActivity list = loginAndOpenBusList("1234", "test");
			int testColour = s.getResources().getColor(R.color.primary_test_ws_normal);
			// Logged in again, the app is on the test service, so the action bar uses the test
			// colour in both the list and the settings.
			assertEquals(testColour, ((ColorDrawable) list.findViewById(R.id.action_bar).getBackground()).getColor());
			SettingsActivity again = openSettings(list);
			assertEquals(testColour, ((ColorDrawable) again.findViewById(R.id.action_bar).getBackground()).getColor());
			((Toolbar) again.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.change_ws_url, 0);
			assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.ws_url_test)).isChecked());
		} finally {
			// The extra stub is stopped even when an assertion fails.
			testWs.stop();
		}
	}

	/** Opens the web-service dialog from the settings toolbar menu, picks the test service and confirms with the password. */
	private static AlertDialog chooseTestWs(SettingsActivity s, String password) {
		((Toolbar) s.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.change_ws_url, 0);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Live must be preselected, so this helper only works while the app is still on the live
		// service.
		assertTrue(((RadioButton) d.findViewById(R.id.ws_url_live)).isChecked());
		((RadioButton) d.findViewById(R.id.ws_url_test)).setChecked(true);
		((EditText) d.findViewById(R.id.password_edit_text)).setText(password);
		// Clicking the positive button is followed by draining the looper, so the toast or the
		// next dialog already exists when the helper returns.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	private static SettingsActivity openSettings(Activity from) {
		shadowOf(from).clickMenuItem(R.id.settings);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
		// A navigation icon must be present, because `navButton` later closes settings through it.
		assertNotNull(((Toolbar) s.findViewById(R.id.action_bar)).getNavigationIcon());
		return s;
	}

	private static ActivityController<BusDetailActivity> openFirstBus(BusListActivity list) throws Exception {
		CustomListView lv = list.findViewById(R.id.list);
		waitUntil(() -> lv.getAdapter().getCount() > 0);
		// The first data row sits after any header views, so its position is the header count.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		ActivityController<BusDetailActivity> detail = Robolectric.buildActivity(BusDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		// The test waits until the detail's fetch has stored the bus info, so later checks see
		// loaded data.
		waitUntil(() -> GlobalContext.get().getCommonDb().getBusInfoIfNotTooOld(detail.get().getBusId()) != null);
		return detail;
	}

	private static View navButton(Toolbar bar) {
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof ImageButton) return bar.getChildAt(i);
		throw new AssertionError("no navigation button");
	}

	/** Taps a preference's row in the settings list. */
	private static void tap(SettingsActivity s, String key) {
		ListView lv = s.getListView();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == s.findPreference(key)) {
				lv.performItemClick(null, i, a.getItemId(i));
				// Draining the looper lets the click handler and any dialog it opens run before
				// the caller continues.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no row for " + key);
	}

	/** Opens a list preference and picks the entry with that value in its dialog. */
	private static void choose(SettingsActivity s, String key, String value) {
		ListPreference p = (ListPreference) s.findPreference(key);
		tap(s, key);
		((android.app.AlertDialog) p.getDialog()).getListView().performItemClick(null, p.findIndexOfValue(value), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Periods of the background refresh work that is still scheduled (Room refuses the main thread). */
	private static List<Long> bgWorkIntervals() throws Exception {
		// Room refuses queries on the main thread, so the query runs on another thread, and
		// `get()` waits for its result.
		return Executors.newSingleThreadExecutor().submit(() -> {
			WorkSpecDao dao = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).getWorkDatabase().workSpecDao();
			List<Long> periods = new ArrayList<>();
			// The periodic work is looked up under the unique name formed from the worker class
			// name plus ":Periodic".
			for (WorkSpec.IdAndState w : dao.getWorkSpecIdAndStatesForName(RefreshBusInfoInBgWorker.class.getName() + ":Periodic")) {
				WorkSpec spec = dao.getWorkSpec(w.id); // null once a replaced work is pruned meanwhile
				// Finished work is skipped, so work that has been replaced does not count toward
				// the scheduled intervals.
				if (!w.state.isFinished() && spec != null) periods.add(spec.intervalDuration);
			}
			return periods;
		}).get();
	}
}
