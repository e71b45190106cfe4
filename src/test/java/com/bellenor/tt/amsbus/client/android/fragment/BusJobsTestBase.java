/*
 * Shared steps for tests that act as a driver: storing cash preferences, logging in once and
 * opening a bus from the list, switching detail tabs, tapping seats, and answering the stop
 * chooser and dialogs. Dialog lookups search every nested fragment manager, because some dialogs
 * are shown from child fragments. Most steps end with waitUntil(() -> true) before the next one.
 */
package com.bellenor.tt.amsbus.client.android.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bellenor.tt.amsbus.client.android.AppTestBase;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.BusDetailActivity;
import com.bellenor.tt.amsbus.client.android.activity.BusListActivity;
import com.bellenor.tt.amsbus.client.android.activity.StopChooserActivity;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Drives the bus list and bus detail as a driver does; "100-1" is today's run of line 100, connection 1. */
public abstract class BusJobsTestBase extends AppTestBase {
	/**
	 * Set by the first openBus in a test and reused, so later buses open from the same logged-in
	 * list.
	 */
	protected BusListActivity list;

	/** Stores the tickets-for-cash preferences as the settings screen does. */
	protected static void prefs(boolean cash, boolean synced, String unlockMinutes) {
		// The cash flag sets both the individual-stops key and the tickets-for-cash key; commit
		// writes synchronously, before the next step reads the preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_display_individual_stops_state_key", cash).putBoolean("pref_tickets_for_cash_key", cash)
				.putBoolean("pref_tickets_for_cash_synced_key", synced)
				.putString("pref_tickets_for_cash_unlock_interval_key", unlockMinutes).commit();
	}

	/** Whether the stand-in holds bus 100-1 locked. */
	protected boolean locked() {
		return ws.isBusLocked(1, "100", 1, 0, "1");
	}

	/** The cash tickets the stand-in holds for bus 100-1. */
	protected JSONArray cash() {
		return ws.getCashTickets(1, "100", 1, 0, "1");
	}

	/** The bus list row of today's "line-conn", once the list has data. */
	protected static View row(BusListActivity l, String lineConn) throws Exception {
		ListView lv = l.findViewById(R.id.list);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		// The loop has no bound: when no row matches, getView eventually fails on a position past
		// the end.
		for (int pos = 0; ; pos++) {
			View v = lv.getAdapter().getView(pos, null, lv);
			// Matching "100-1 " with its trailing space keeps "100-1" from also matching "100-10".
			if (((TextView) v.findViewById(R.id.line)).getText().toString().startsWith(lineConn + " ")) {
				// Tags the row with its position, for callers that need it.
				v.setTag(pos);
				return v;
			}
		}
	}

	/** Taps the bus list row of "line-conn" and waits until the bus detail it opens has data. */
	protected BusDetailActivity openBus(String lineConn) throws Exception {
		if (list == null) list = loginAndOpenBusList("1234", "test");
		// The pattern "100-1 .*" selects the row whose text starts with that line and connection.
		return openBus(list, lineConn + " .*");
	}

	/** Selects a tab (0 seat map, 1 tickets, 2 statistics) and returns its view. */
	protected static View tab(BusDetailActivity d, int pos) throws Exception {
		((ViewPager) d.findViewById(R.id.pager)).setCurrentItem(pos);
		waitUntil(() -> true);
		// Detail tab fragments are tagged "BusDetailFragment:" plus the position.
		return d.getSupportFragmentManager().findFragmentByTag("BusDetailFragment:" + pos).getView();
	}

	protected static void tapSeat(BusDetailActivity d, int seat) throws Exception {
		tab(d, 0).findViewWithTag(seat).performClick();
		waitUntil(() -> true);
	}

	/** Picks the row-th final stop in the stop chooser the seat map opened and hands back its answer. */
	protected static void chooseFinalStop(BusDetailActivity d, int row) throws Exception {
		// The started-activity queue keeps the screens opened before (last in, first out), so wait for the chooser itself.
		waitUntil(() -> shadowOf(d).peekNextStartedActivityForResult() != null && StopChooserActivity.class.getName()
				.equals(shadowOf(d).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		ShadowActivity.IntentForResult r = shadowOf(d).getNextStartedActivityForResult();
		StopChooserActivity c = Robolectric.buildActivity(StopChooserActivity.class, r.intent).setup().get();
		shadowOf((ListView) c.findViewById(R.id.list)).performItemClick(row);
		shadowOf(d).receiveResult(r.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		waitUntil(() -> true);
	}

	protected static Fragment find(FragmentManager fm, String tag) {
		Fragment f = fm.findFragmentByTag(tag);
		// Searches depth first through each fragment's child manager until the tag is found.
		for (int i = 0; f == null && i < fm.getFragments().size(); i++)
			f = find(fm.getFragments().get(i).getChildFragmentManager(), tag);
		return f;
	}

	/** The dialog under the tag in any fragment manager of the activity, once it is shown. */
	protected static AlertDialog dialog(FragmentActivity a, String tag) throws Exception {
		// Waits until the fragment exists and its dialog has been created, since the dialog lags
		// behind the fragment.
		waitUntil(() -> find(a.getSupportFragmentManager(), tag) instanceof DialogFragment
				&& ((DialogFragment) find(a.getSupportFragmentManager(), tag)).getDialog() != null);
		return (AlertDialog) ((DialogFragment) find(a.getSupportFragmentManager(), tag)).getDialog();
	}

	protected static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Answers the dialog under the tag with its positive button. */
	protected static void confirm(FragmentActivity a, String tag) throws Exception {
		// Positive is the accepting answer in every dialog the tests confirm.
		dialog(a, tag).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
	}
}
