package com.bellenor.tt.amsbus.client.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;
import android.view.View;

import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.BusDetailActivity;
import com.bellenor.tt.amsbus.client.android.activity.BusListActivity;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusStatsJobsTest extends BusJobsTestBase {
	@Test
	public void blockAndUnblockFromStatisticsTab() throws Exception {
		BusDetailActivity d = openBus("100-1");
		View stats = tab(d, 2);
		Button block = stats.findViewById(R.id.block_bus_button);
		assertTrue(block.isEnabled());
		block.performClick();
		confirm(d, "BusStatsFragment.DIALOG_FRAGMENT_TAG");
		waitUntil(() -> ws.isBusBlocked(1, "100", 1, 0, "1") && block.getText().toString().equals(d.getString(R.string.unblock_bus_order)));
		assertEquals(d.getString(R.string.blocked_bus_long), ((TextView) stats.findViewById(R.id.bus_state_long)).getText().toString());
		block.performClick();
		confirm(d, "BusStatsFragment.DIALOG_FRAGMENT_TAG");
		waitUntil(() -> !ws.isBusBlocked(1, "100", 1, 0, "1") && block.getText().toString().equals(d.getString(R.string.block_bus_order)));
	}

	@Test
	public void lockingABusUnlocksTheOtherFirst() throws Exception {
		prefs(true, true, "5");
		BusDetailActivity d = openBus("100-1");
		tab(d, 2).findViewById(R.id.lock_bus_button).performClick();
		confirm(d, "DIALOG_CONFIRM_BUS_LOCK_UNLOCK");
		waitUntil(() -> ws.isBusLocked(1, "100", 1, 0, "1") && d.getBusId().equals(GlobalContext.get().getCommonDb().getLockedBusId()));

		BusDetailActivity other = openBus("310-2");
		Button lock = tab(other, 2).findViewById(R.id.lock_bus_button);
		lock.performClick();
		confirm(other, "DIALOG_CONFIRM_BUS_LOCK_UNLOCK");
		confirm(other, "DIALOG_MUST_UNLOCK_OTHER_BUS_FIRST");
		waitUntil(() -> other.getBusId().equals(GlobalContext.get().getCommonDb().getLockedBusId()));
		assertTrue(ws.isBusLocked(2, "310", 2, 0, "1"));
		assertFalse(ws.isBusLocked(1, "100", 1, 0, "1"));
		assertEquals(17, ws.getCashTickets(1, "100", 1, 0, "1").getJSONObject(0).getInt("iPlace"));
		assertEquals(other.getString(R.string.unlock_bus_order), lock.getText().toString());
		BusListActivity l = Robolectric.buildActivity(BusListActivity.class).setup().get();
		assertEquals(View.VISIBLE, rowView(l, row(l, "310-2")).findViewById(R.id.img_lock).getVisibility());
		assertEquals(View.GONE, rowView(l, row(l, "100-1")).findViewById(R.id.img_lock).getVisibility());

		lock.performClick();
		confirm(other, "DIALOG_CONFIRM_BUS_LOCK_UNLOCK");
		waitUntil(() -> GlobalContext.get().getCommonDb().getLockedBusId() == null);
		assertFalse(ws.isBusLocked(2, "310", 2, 0, "1"));
	}
}
