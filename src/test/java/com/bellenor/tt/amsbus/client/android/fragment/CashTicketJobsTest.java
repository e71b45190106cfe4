package com.bellenor.tt.amsbus.client.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.LayerDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import android.widget.ListView;
import android.view.View;

import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.BusDetailActivity;
import com.bellenor.tt.amsbus.client.android.activity.DetailTicketActivity;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets.AwsTicketListItem;
import com.bellenor.tt.amsbus.client.android.common.BadgeDrawable;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CashTicketJobsTest extends BusJobsTestBase {
	private static AwsTicketListItem cashTicket(BusDetailActivity d, TicketsDb db, int seat) {
		for (AwsTicketListItem t : db.getTickets(d.getBusPlanAndListInfo()))
			if (t.isTicketForCash() && t.getIPlace() == seat) return t;
		return null;
	}

	@Test
	public void sellSeatForCashLocksBusThenStoresUnsyncedTicket() throws Exception {
		prefs(true, true, "5");
		BusDetailActivity d = openBus("100-1");
		TicketsDb db = GlobalContext.get().createOrGetTicketsDb(d.getBusId());
		tapSeat(d, 3);
		confirm(d, "DIALOG_CONFIRM_BUS_LOCK_UNLOCK");
		waitUntil(() -> shadowOf(d).peekNextStartedActivityForResult() != null);
		assertTrue(ws.isBusLocked(1, "100", 1, 0, "1"));
		chooseFinalStop(d, 1);

		AwsTicketListItem t = cashTicket(d, db, 3);
		assertEquals(0, t.getIFrom());
		assertEquals(2, t.getITo());
		assertTrue(db.isTicketForCashUnsynced(t));
		Button seat = tab(d, 0).findViewWithTag(3);
		assertEquals("3Y", seat.getText().toString());
		LayerDrawable bg = (LayerDrawable) seat.getBackground();
		assertTrue(bg.getDrawable(bg.getNumberOfLayers() - 1) instanceof BadgeDrawable);
		ListView tickets = tab(d, 1).findViewById(R.id.list);
		int badges = 0;
		for (int i = 0; i < tickets.getAdapter().getCount(); i++) {
			View r = tickets.getAdapter().getView(i, null, tickets);
			if (r.findViewById(R.id.warning_image_view) != null && ((ImageView) r.findViewById(R.id.warning_image_view)).getDrawable() instanceof BadgeDrawable
					&& r.findViewById(R.id.warning_image_view).getVisibility() == View.VISIBLE)
				badges++;
		}
		assertEquals(1, badges);
	}

	@Test
	public void lockFailureOffersOfflineModeAndOfflineButtonSendsTickets() throws Exception {
		prefs(true, true, "5");
		BusDetailActivity d = openBus("100-1");
		TicketsDb db = GlobalContext.get().createOrGetTicketsDb(d.getBusId());
		System.setProperty("amsbus.ws.url.live", "http://127.0.0.1:1/A4Res.Planky/json");
		tapSeat(d, 3);
		confirm(d, "DIALOG_CONFIRM_BUS_LOCK_UNLOCK");
		confirm(d, "DIALOG_OFFLINE_MODE_OFFER");
		assertTrue(db.isOfflineMode());
		chooseFinalStop(d, 1);
		assertTrue(db.isTicketForCashUnsynced(cashTicket(d, db, 3)));
		View offline = d.findViewById(R.id.btn_offline_mode);
		assertEquals(View.VISIBLE, offline.getVisibility());

		System.setProperty("amsbus.ws.url.live", ws.getBaseUrl());
		offline.performClick();
		waitUntil(() -> offline.getVisibility() == View.GONE);
		assertFalse(db.isOfflineMode());
		assertFalse(db.hasAnyUnsyncedTicketsChanges());
		JSONObject sent = ws.getCashTickets(1, "100", 1, 0, "1").getJSONObject(1);
		assertEquals(3, sent.getInt("iPlace"));
		assertEquals(2, sent.getInt("iTo"));
	}

	@Test
	public void serverTicketOnACashSeatRaisesConflictWarning() throws Exception {
		prefs(true, false, "5");
		BusDetailActivity d = openBus("100-1");
		tapSeat(d, 3);
		chooseFinalStop(d, 2);
		ws.addAmsTicket(1, "100", 1, 0, "1", 3, 1, 2);
		shadowOf(d).clickMenuItem(R.id.refresh);
		AlertDialog warning = dialog(d, "BusDetailActivity.DIALOG_CONFLICTS");
		assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString()
				.startsWith(d.getString(R.string.prompt_warn_conflicts_tickets_for_cash_and_ams).replace("^d^", "3")));
	}

	@Test
	public void removeCashTicketFromPlaceDetail() throws Exception {
		prefs(true, false, "5");
		BusDetailActivity d = openBus("100-1");
		TicketsDb db = GlobalContext.get().createOrGetTicketsDb(d.getBusId());
		shadowOf(d).clickMenuItem(R.id.arrow_right);
		tapSeat(d, 17);
		DetailTicketActivity detail = Robolectric.buildActivity(DetailTicketActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		ListView rows = detail.findViewById(R.id.list);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_remove).performClick();
		confirm(detail, "DIALOG_CONFIRM_REMOVE_TICKET_FOR_CASH");
		assertTrue(detail.isFinishing());
		assertEquals(null, cashTicket(d, db, 17));
		assertTrue(db.hasAnyUnsyncedTicketsChanges());
	}
}
