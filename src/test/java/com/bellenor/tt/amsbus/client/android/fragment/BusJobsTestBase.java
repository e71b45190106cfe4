package com.bellenor.tt.amsbus.client.android.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Drives the bus list and bus detail screens the way a driver does. */
public abstract class BusJobsTestBase extends AppTestBase {
	protected BusListActivity list;

	/** Sets the tickets-for-cash preferences as the settings screen stores them. */
	protected static void prefs(boolean cash, boolean synced, String unlockMinutes) {
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_display_individual_stops_state_key", cash).putBoolean("pref_tickets_for_cash_key", cash)
				.putBoolean("pref_tickets_for_cash_synced_key", synced)
				.putString("pref_tickets_for_cash_unlock_interval_key", unlockMinutes).commit();
	}

	/** The position of the bus list row of "line-conn" (today's run), once the list has data. */
	protected static int row(BusListActivity l, String lineConn) throws Exception {
		ListView lv = l.findViewById(R.id.list);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		int pos = 0;
		while (!((TextView) rowView(l, pos).findViewById(R.id.line)).getText().toString().startsWith(lineConn + " ")) pos++;
		return pos;
	}

	protected static View rowView(BusListActivity l, int pos) {
		ListView lv = l.findViewById(R.id.list);
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** Taps the bus list row of "line-conn" and waits until its detail has data. */
	protected BusDetailActivity openBus(String lineConn) throws Exception {
		if (list == null) list = loginAndOpenBusList("1234", "test");
		shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(row(list, lineConn));
		BusDetailActivity d = Robolectric.buildActivity(BusDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		waitUntil(() -> d.getBusPlanAndListInfo() != null);
		return d;
	}

	/** Selects a tab (0 seat map, 1 tickets, 2 statistics) and returns its view. */
	protected static View tab(BusDetailActivity d, int pos) throws Exception {
		((ViewPager) d.findViewById(R.id.pager)).setCurrentItem(pos);
		waitUntil(() -> true);
		return d.getSupportFragmentManager().findFragmentByTag("BusDetailFragment:" + pos).getView();
	}

	/** Taps a seat on the seat map tab. */
	protected static void tapSeat(BusDetailActivity d, int seat) throws Exception {
		tab(d, 0).findViewWithTag(seat).performClick();
		waitUntil(() -> true);
	}

	/** Picks the row-th final stop in the stop chooser the seat map opened and hands its answer back. */
	protected static void chooseFinalStop(BusDetailActivity d, int row) throws Exception {
		ShadowActivity.IntentForResult r = shadowOf(d).getNextStartedActivityForResult();
		StopChooserActivity c = Robolectric.buildActivity(StopChooserActivity.class, r.intent).setup().get();
		shadowOf((ListView) c.findViewById(R.id.list)).performItemClick(row);
		shadowOf(d).receiveResult(r.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		waitUntil(() -> true);
	}

	protected static Fragment find(FragmentManager fm, String tag) {
		Fragment f = fm.findFragmentByTag(tag);
		for (int i = 0; f == null && i < fm.getFragments().size(); i++)
			f = find(fm.getFragments().get(i).getChildFragmentManager(), tag);
		return f;
	}

	/** The text of the shown dialog under the tag, after waiting for it. */
	protected static AlertDialog dialog(FragmentActivity a, String tag) throws Exception {
		waitUntil(() -> find(a.getSupportFragmentManager(), tag) instanceof DialogFragment
				&& ((DialogFragment) find(a.getSupportFragmentManager(), tag)).getDialog() != null);
		return (AlertDialog) ((DialogFragment) find(a.getSupportFragmentManager(), tag)).getDialog();
	}

	/** Answers the prompt under the tag with its positive button. */
	protected static void confirm(FragmentActivity a, String tag) throws Exception {
		dialog(a, tag).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
	}
}
