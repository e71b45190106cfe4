/*
 * Drives the bus detail screen through its change jobs and checks both the app's state and what
 * locked() and cash() report. The tests cover blocking, locking (including the must-unlock-first
 * step for a second bus), refusals more than 30 minutes before departure, and selling seats for
 * cash both with and without sync. They also cover offline mode after a failed lock and removing a
 * cash ticket from the place detail. Each test sets the cash preferences first, opens a bus from
 * the list, and then answers each expected dialog in turn with confirm, so the order of the
 * confirm calls mirrors the order the app raises dialogs in.
 */
package com.bellenor.tt.amsbus.client.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.BusDetailActivity;
import com.bellenor.tt.amsbus.client.android.activity.BusListActivity;
import com.bellenor.tt.amsbus.client.android.activity.DetailTicketActivity;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusPlanAndListInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets.AwsTicketListItem;
import com.bellenor.tt.amsbus.client.android.common.BadgeDrawable;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.db.CommonDb;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs that change a bus from its detail screen: block, lock, sell and remove for cash, push. */
@RunWith(RobolectricTestRunner.class)
public class BusChangeJobsTest extends BusJobsTestBase {
	/**
	 * Returns null when no cash ticket sits at the seat, which is how a removal is checked.
	 */
	private static AwsTicketListItem cashTicket(BusDetailActivity d, int seat) {
		for (AwsTicketListItem t : db(d).getTickets(d.getBusPlanAndListInfo()))
			if (t.isTicketForCash() && t.getIPlace() == seat) return t;
		return null;
	}

	/**
	 * Fetches or creates the TicketsDb keyed by the detail screen's bus id.
	 */
	private static TicketsDb db(BusDetailActivity d) {
		return GlobalContext.get().createOrGetTicketsDb(d.getBusId());
	}

	@Test
	public void blockAndUnblockFromStatisticsTab() throws Exception {
		BusDetailActivity d = openBus("100-1");
		Button block = tab(d, 2).findViewById(R.id.block_bus_button);
		block.performClick();
		// Blocking asks for confirmation first; the button text then flips to the unblock wording.
		confirm(d, "BusStatsFragment.DIALOG_FRAGMENT_TAG");
		waitUntil(() -> block.getText().toString().equals(d.getString(R.string.unblock_bus_order)));
		assertTrue(ws.isBusBlocked(1, "100", 1, 0, "1"));
		block.performClick();
		confirm(d, "BusStatsFragment.DIALOG_FRAGMENT_TAG");
		waitUntil(() -> block.getText().toString().equals(d.getString(R.string.block_bus_order)));
		assertFalse(ws.isBusBlocked(1, "100", 1, 0, "1"));

		// a bus without a route: nothing to check the departure against, so neither button does anything
		GlobalContext.get().getCommonDb().addBusInfo(d.getBusId(), new AwsBusPlanAndListInfo(new JSONObject("{\"oTicketList\":{\"iBusBlkFlags\":2}}")), db(d), false);
		waitUntil(() -> true);
		block.performClick();
		tab(d, 2).findViewById(R.id.lock_bus_button).performClick();
		waitUntil(() -> true);
		// No dialog under either tag shows that neither button reacted.
		assertNull(find(d.getSupportFragmentManager(), "BusStatsFragment.DIALOG_FRAGMENT_TAG"));
		assertNull(find(d.getSupportFragmentManager(), "DIALOG_CONFIRM_BUS_LOCK_UNLOCK"));
	}

	@Test
	public void lockingABusUnlocksTheLockedOneFirst() throws Exception {
		// Turns cash tickets and sync on, with an unlock interval of "5".
		prefs(true, true, "5");
		CommonDb db = GlobalContext.get().getCommonDb();
		BusDetailActivity d = openBus("100-1");
		tab(d, 2).findViewById(R.id.lock_bus_button).performClick();
		confirm(d, "DIALOG_CONFIRM_BUS_LOCK_UNLOCK");
		waitUntil(() -> d.getBusId().equals(db.getLockedBusId()));
		assertTrue(locked());

		BusDetailActivity other = openBus("310-2");
		Button lock = tab(other, 2).findViewById(R.id.lock_bus_button);
		lock.performClick();
		confirm(other, "DIALOG_CONFIRM_BUS_LOCK_UNLOCK");
		// The second dialog asks to unlock 100-1 first; accepting it unlocks that bus before 310-2
		// is locked.
		confirm(other, "DIALOG_MUST_UNLOCK_OTHER_BUS_FIRST");
		waitUntil(() -> other.getBusId().equals(db.getLockedBusId()));
		assertTrue(ws.isBusLocked(2, "310", 2, 0, "1"));
		assertFalse(locked());
		// After the unlock, the first cash ticket held for 100-1 is still the one at seat 17.
		assertEquals(17, cash().getJSONObject(0).getInt("iPlace"));
		// A fresh list screen reads the new lock state; only 310-2 shows the lock image.
		BusListActivity l = Robolectric.buildActivity(BusListActivity.class).setup().get();
		assertEquals(View.VISIBLE, row(l, "310-2").findViewById(R.id.img_lock).getVisibility());
		assertEquals(View.GONE, row(l, "100-1").findViewById(R.id.img_lock).getVisibility());

		// Pressing lock on the bus already locked unlocks it.
		lock.performClick();
		confirm(other, "DIALOG_CONFIRM_BUS_LOCK_UNLOCK");
		waitUntil(() -> db.getLockedBusId() == null);
		assertFalse(ws.isBusLocked(2, "310", 2, 0, "1"));
	}

	private static void assertRefused(BusDetailActivity d, View button, int messageId) throws Exception {
		button.performClick();
		// Refusals use the library's plain message dialog, and confirm closes it so the next
		// button can be tried.
		String tag = "com.bellenor.liban.dialog.SimpleDialogs.MSG_DIALOG";
		assertEquals(d.getString(messageId), message(dialog(d, tag)));
		confirm(d, tag);
	}

	@Test
	public void blockLockAndSaleAreRefusedMoreThan30MinutesBeforeDeparture() throws Exception {
		prefs(true, true, "5");
		BusDetailActivity d = openBus("100-3");
		View stats = tab(d, 2);
		assertRefused(d, stats.findViewById(R.id.block_bus_button), R.string.prompt_too_soo_to_block_bus);
		assertRefused(d, stats.findViewById(R.id.lock_bus_button), R.string.prompt_too_soo_to_lock_bus);
		// Tag 7 is seat 7 on the seat map.
		assertRefused(d, tab(d, 0).findViewWithTag(7), R.string.prompt_info_too_soo_to_add_ticket_for_cash);
		assertFalse(ws.isBusBlocked(1, "100", 3, 0, "1") || ws.isBusLocked(1, "100", 3, 0, "1"));
		// The refused sale left no unsynced change behind.
		assertFalse(db(d).hasAnyUnsyncedTicketsChanges());
	}

	@Test
	public void sellSeatForCashLocksBusThenStoresUnsyncedTicket() throws Exception {
		prefs(true, true, "5");
		BusDetailActivity d = openBus("100-1");
		// With sync on, tapping a free seat first asks to lock the bus; choosing final-stop row 1
		// gives a ticket from 0 to 2.
		tapSeat(d, 3);
		confirm(d, "DIALOG_CONFIRM_BUS_LOCK_UNLOCK");
		chooseFinalStop(d, 1);
		assertTrue(locked());
		AwsTicketListItem t = cashTicket(d, 3);
		assertEquals(0, t.getIFrom());
		assertEquals(2, t.getITo());
		assertTrue(db(d).isTicketForCashUnsynced(t));

		Button seat = tab(d, 0).findViewWithTag(3);
		assertEquals("3Y", seat.getText().toString());
		LayerDrawable bg = (LayerDrawable) seat.getBackground();
		// The seat's background stacks layers, with the badge last.
		assertTrue(bg.getDrawable(bg.getNumberOfLayers() - 1) instanceof BadgeDrawable);
		ListView tickets = tab(d, 1).findViewById(R.id.list);
		int badges = 0;
		// Only rows with a visible BadgeDrawable are counted; the single unsynced ticket gives 1.
		for (int i = 0; i < tickets.getAdapter().getCount(); i++) {
			ImageView badge = tickets.getAdapter().getView(i, null, tickets).findViewById(R.id.warning_image_view);
			badges += badge != null && badge.getVisibility() == View.VISIBLE && badge.getDrawable() instanceof BadgeDrawable ? 1 : 0;
		}
		assertEquals(1, badges);
	}

	@Test
	public void unsyncedCashTicketsArePushedOnceSyncIsOnAndConflictsAreWarnedOf() throws Exception {
		// With sync off, no lock dialog appears and the sale stays local, so cash() still holds
		// only the one ticket it had.
		prefs(true, false, "5");
		BusDetailActivity d = openBus("100-1");
		tapSeat(d, 3);
		chooseFinalStop(d, 1);
		assertEquals(1, cash().length());
		prefs(true, true, "5");
		shadowOf(d).clickMenuItem(R.id.refresh);
		// Once sync is on, a refresh pushes the ticket: two on the server and nothing left
		// unsynced, with the bus unlocked again afterwards.
		waitUntil(() -> cash().length() == 2 && !db(d).hasAnyUnsyncedTicketsChanges());
		assertFalse(locked());

		// A ticket at seat 3 is added on the server, clashing with the cash ticket at seat 3; the
		// warning has ^d^ replaced by "3".
		ws.addAmsTicket(1, "100", 1, 0, "1", 3, 1, 2);
		shadowOf(d).clickMenuItem(R.id.refresh);
		assertTrue(message(dialog(d, "BusDetailActivity.DIALOG_CONFLICTS"))
				.startsWith(d.getString(R.string.prompt_warn_conflicts_tickets_for_cash_and_ams).replace("^d^", "3")));
	}

	@Test
	public void lockFailureOffersOfflineModeAndOfflineButtonSendsTickets() throws Exception {
		prefs(true, true, "5");
		BusDetailActivity d = openBus("100-1");
		// Points the live service at an address where the lock request fails, so the app offers
		// offline mode.
		System.setProperty("amsbus.ws.url.live", "http://127.0.0.1:1/A4Res.Planky/json");
		tapSeat(d, 3);
		confirm(d, "DIALOG_CONFIRM_BUS_LOCK_UNLOCK");
		confirm(d, "DIALOG_OFFLINE_MODE_OFFER");
		// In offline mode the sale still goes ahead and is stored as unsynced.
		chooseFinalStop(d, 1);
		assertTrue(db(d).isOfflineMode());
		assertTrue(db(d).isTicketForCashUnsynced(cashTicket(d, 3)));
		View offline = d.findViewById(R.id.btn_offline_mode);
		assertEquals(View.VISIBLE, offline.getVisibility());

		// Restores the working address, so that the offline button's send can succeed.
		System.setProperty("amsbus.ws.url.live", ws.getBaseUrl());
		offline.performClick();
		waitUntil(() -> offline.getVisibility() == View.GONE);
		assertFalse(db(d).isOfflineMode() || db(d).hasAnyUnsyncedTicketsChanges());
		// The pushed ticket follows the existing one at index 0: seat 3, to stop 2.
		assertEquals(3, cash().getJSONObject(1).getInt("iPlace"));
		assertEquals(2, cash().getJSONObject(1).getInt("iTo"));
	}

	@Test
	public void removeCashTicketFromPlaceDetailLocksBusAndDropsItOnTheServer() throws Exception {
		prefs(true, true, "5");
		BusDetailActivity d = openBus("100-1");
		shadowOf(d).clickMenuItem(R.id.arrow_right);
		tapSeat(d, 17);
		// The place detail is built from the intent the seat tap started.
		DetailTicketActivity detail = Robolectric.buildActivity(DetailTicketActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		ListView rows = detail.findViewById(R.id.list);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_remove).performClick();
		// Removal asks to confirm first, then to lock the bus.
		confirm(detail, "DIALOG_CONFIRM_REMOVE_TICKET_FOR_CASH");
		confirm(detail, "DIALOG_CONFIRM_BUS_LOCK_UNLOCK");
		waitUntil(detail::isFinishing);
		assertTrue(locked());
		assertNull(cashTicket(d, 17));

		tab(d, 2).findViewById(R.id.lock_bus_button).performClick();
		confirm(d, "DIALOG_CONFIRM_BUS_LOCK_UNLOCK");
		// Unlocking sends the pending removal, leaving no cash tickets on the server.
		waitUntil(() -> !locked());
		assertEquals(0, cash().length());
	}
}
