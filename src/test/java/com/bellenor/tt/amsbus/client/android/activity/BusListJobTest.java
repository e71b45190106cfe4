/*
 * Robolectric tests that log driver 1234 in against the `ws` stub service, open BusListActivity
 * with the intent the login screen starts, and check the list against what the stub serves.
 * Expected rows are built from CONNS with the stub's `getRefTime` and `getRunDate`. They are then
 * compared, in order, with the text and background of row views that the list's adapter builds
 * afresh. Fetches finish later than the call that starts them, so every check that follows a
 * fetch, refresh or tick polls with `waitUntil`. Ticket and lock calls on the stub change its data
 * after a fetch, so the tests can tell which later fetch brought the new counts.
 */
package com.bellenor.tt.amsbus.client.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellenor.tt.amsbus.client.android.AppTestBase;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.view.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import wsstub.WsStub;

@RunWith(RobolectricTestRunner.class)
public class BusListJobTest extends AppTestBase {
	/** The stand-in's connections for driver 1234: carrier, line, connection, data days, buses, from, to. */
	private static final Object[][] CONNS = {
		{1, "100", 1, new int[] {0, 1, 2, 3, 4, 5, 6}, new String[] {"1"}, "Praha, Florenc", "Brno, Zvonařka"},
		{1, "100", 3, new int[] {0, 1, 2, 4, 6}, new String[] {"1", "2"}, "Praha, Florenc", "Brno, Zvonařka"},
		{1, "205", 7, new int[] {1, 2, 3, 5}, new String[] {"1"}, "Brno, Zvonařka", "Ostrava, ÚAN"},
		{2, "310", 2, new int[] {0, 1, 2, 31}, new String[] {"1"}, "Zlín, aut. st.", "Šumperk"},
	};

	@Test
	public void rowsShowTheStandInsOfferSortedByDeparture() throws Exception {
		// `open` runs the full create-to-resume setup, so this resumed list starts its own fetch
		// of the offer.
		BusListActivity list = open(login()).get();
		waitForRows(list);
		List<String> expected = new ArrayList<>();
		// Each entry yields one expected row per data day and bus pair. For example, the second
		// entry gives 5 days × 2 buses = 10 rows, and because it has two buses its line text
		// carries ", bus N".
		for (Object[] c : CONNS) {
			String[] buses = (String[]) c[4];
			int refTime = ws.getRefTime((int) c[0], (String) c[1], (int) c[2]);
			for (int day : (int[]) c[3]) {
				LocalDate date = ws.getRunDate((int) c[0], (String) c[1], (int) c[2], day);
				for (String bus : buses) {
					// The departure is midnight of the run date plus the reference time in
					// minutes. A reference time of 485 would give 08:05 on that date.
					LocalDateTime dep = date.atStartOfDay().plusMinutes(refTime);
					// The key mirrors how a row is read back below: "HH:mm|line-conn[, bus
					// N]|dd.MM.|from|to". The " , bus N" part appears only for connections with
					// several buses.
					String key = String.format("%02d:%02d|%s-%d%s|%s|%s|%s", refTime / 60, refTime % 60, c[1], c[2],
							buses.length > 1 ? ", bus " + bus : "", date.format(DateTimeFormatter.ofPattern("dd.MM.")), c[5], c[6]);
					// Prefixing the ISO departure makes a plain string sort chronological. Every
					// value here has zero seconds, so all prefixes share the "yyyy-MM-ddTHH:mm"
					// shape. Rows with the same departure then order by key, so bus 1 comes before
					// bus 2.
					expected.add(dep + "#" + key);
				}
			}
		}
		Collections.sort(expected);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < rows(list).getAdapter().getCount(); i++) {
			View row = row(list, i);
			// The seat counts ("   59/2") are cut out of the line text, so "100-3   59/2, bus 2"
			// is compared as "100-3, bus 2".
			shown.add(text(row, R.id.time) + "|" + text(row, R.id.line).replaceFirst("   \\d+/\\d+", "") + "|" + text(row, R.id.date)
					+ "|" + text(row, R.id.from_text_view) + "|" + text(row, R.id.to_text_view));
			// departed buses are greyed, the others have no background
			boolean departed = LocalDateTime.parse(expected.get(i).split("#")[0]).isBefore(LocalDateTime.now());
			// A row without a background compares as null through the Drawable overload of
			// `color`.
			assertEquals(departed ? color(list, R.color.secondary_light) : null, color(row.getBackground()));
		}
		// Drop the departure prefix so that only the displayed key is compared.
		for (int i = 0; i < expected.size(); i++) expected.set(i, expected.get(i).split("#")[1]);
		assertEquals(expected, shown);
		// one offer entry per connection and day: counts summed over the connection's buses (coach 29 + double 32 seats)
		String day1 = ws.getRunDate(1, "100", 3, 1).format(DateTimeFormatter.ofPattern("dd.MM."));
		// The trailing space in "100-3 " keeps a connection such as "100-30" from matching.
		assertEquals("100-3   59/2, bus 2", text(row(list, find(list, "100-3 ", day1, "bus 2")), R.id.line));
		// The age label reads 0 min right after the fetch that filled the rows.
		assertEquals("Data age: 0 min", text(list, R.id.txt_refreshed_before));
		assertFalse(swipe(list).isRefreshing());
	}

	@Test
	public void rowTapOpensThatBusAndItComesBackLastViewedAndLocked() throws Exception {
		// The controller is kept so that the list can be paused and resumed around the detail
		// screen.
		ActivityController<BusListActivity> c = open(login());
		BusListActivity list = c.get();
		waitForRows(list);
		LocalDate date = ws.getRunDate(1, "100", 1, 0);
		// An empty suffix accepts any line ending; this connection has one bus, so its text has no
		// bus suffix.
		int i = find(list, "100-1 ", date.format(DateTimeFormatter.ofPattern("dd.MM.")), "");
		assertEquals("100-1   17/12", text(row(list, i), R.id.line));
		// This ticket is added on the stub after the offer was fetched, so the list keeps showing
		// 17/12 until something fetches again.
		ws.addAmsTicket(1, "100", 1, 0, "1", 20, 0, 3);
		lockOnStandIn(date);
		// Robolectric starts no activity on a click; it only records the intent, which is read
		// next.
		rows(list).performItemClick(row(list, i), i, i);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(BusDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Pausing the list mirrors the detail screen coming to the front. Resuming it later makes
		// it redraw from the common db.
		c.pause();
		Robolectric.buildActivity(BusDetailActivity.class, detail).setup();
		// The detail's fetch and lock finish later; a non-null locked bus id shows they are done.
		waitUntil(() -> GlobalContext.get().getCommonDb().getLockedBusId() != null);
		AwsBusInfo.AwsBusId viewed = GlobalContext.get().getCommonDb().getLastViewedBusId();
		// The last viewed bus must match line, connection, bus and run date of the tapped row.
		assertEquals(Arrays.asList("100", 1, "1", date.toString()), Arrays.asList(viewed.getConnectionId().getSLine(),
				viewed.getConnectionId().getIConn(), viewed.getSBus(), viewed.getConnectionId().getDtRefDate().toLocalDate().toString()));
		c.resume();
		View row = row(list, i);
		// the detail fetched after the offer gives the newer counts
		assertEquals("100-1   16/13", text(row, R.id.line));
		// Only the locked bus shows the lock icon and the primary background; the next row stays
		// unlocked.
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_lock).getVisibility());
		assertEquals(color(list, R.color.bus_bg_primary), color(row.getBackground()));
		assertEquals(View.GONE, row(list, i + 1).findViewById(R.id.img_lock).getVisibility());

		shadowOf(list).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshAndTheMinuteTickFetchTheNewCounts() throws Exception {
		final BusListActivity list = open(login()).get();
		waitForRows(list);
		final String day0 = ws.getRunDate(1, "100", 3, 0).format(DateTimeFormatter.ofPattern("dd.MM."));
		// The offer has one entry per connection and day with counts summed over its buses, so a
		// ticket on bus "2" also changes bus 1's row.
		ws.addAmsTicket(1, "100", 3, 0, "2", 1, 0, 3);
		shadowOf(list).clickMenuItem(R.id.refresh);
		// The text changes only once the refresh started from the menu has returned the new sum.
		waitUntil(() -> text(row(list, find(list, "100-3 ", day0, "bus 1")), R.id.line).equals("100-3   54/7, bus 1"));

		// This second ticket stays invisible to the list until the next fetch.
		ws.addAmsTicket(1, "100", 3, 0, "2", 2, 0, 3);
		setRefreshIntervalFg("2");
		// The wait is measured from the stored offer's timestamp, not from now. `Math.max` keeps
		// the sleep at zero if 30 s have already passed.
		long stamp = GlobalContext.get().getCommonDb().getBussesOfferIfNotTooOld().getTimeStamp();
		Thread.sleep(Math.max(0, stamp + 30_000 - System.currentTimeMillis()));
		// 30 s old: the tick redraws the age, but a 2 min interval is not nearly over
		tick();
		// At about 30 s the age already reads 1 min, not 0.
		assertEquals("Data age: 1 min", text(list, R.id.txt_refreshed_before));
		// no fetch: none running, and the stand-in's new count not shown
		assertFalse(swipe(list).isRefreshing());
		assertEquals("100-3   54/7, bus 1", text(row(list, find(list, "100-3 ", day0, "bus 1")), R.id.line));
		// a 1 min interval is: the tick fetches again
		setRefreshIntervalFg("1");
		tick();
		// The count moves on by the second ticket, which shows the tick really fetched.
		waitUntil(() -> text(row(list, find(list, "100-3 ", day0, "bus 1")), R.id.line).equals("100-3   53/8, bus 1"));
	}

	@Test
	public void offerComesBackAfterARestartWithoutAFetch() throws Exception {
		BusListActivity list = open(login()).get();
		waitForRows(list);
		// The row count of the first run is what the restarted list must show without fetching.
		int count = rows(list).getAdapter().getCount();
		// With the stub stopped, any fetch would fail, so an intact list can only come from stored
		// state.
		ws.stop();
		// a new process: the app's state is read back from its file
		waitUntil(() -> {
			// `onCreate` is called again until the stored offer reads back, because the stored
			// file may not yet hold it on the first try.
			RuntimeEnvironment.getApplication().onCreate();
			return GlobalContext.get().getCommonDb().getBussesOfferIfNotTooOld() != null;
		});
		// Built without the login intent. Not finishing means the stored login was accepted; a
		// logged-out launch goes to LoginActivity instead.
		BusListActivity again = Robolectric.buildActivity(BusListActivity.class).setup().get();
		assertFalse(again.isFinishing());
		assertEquals(count, rows(again).getAdapter().getCount());
		// a fetch from the stopped stand-in would still be running or have failed with a toast
		assertFalse(swipe(again).isRefreshing());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void offerWithNoRunningBusShowsNoBuses() throws Exception {
		ws.stop();
		// Port 0 lets the system pick a free port; the stub then serves an offer with no running
		// bus.
		ws = new WsStub(0, new File("src/test/resources/wsdata/no-buses.json").getAbsoluteFile());
		ws.start();
		// The new stub has a new port, so both configured URLs must be pointed at it before the
		// list opens.
		pointAppAt(ws.getBaseUrl());
		final BusListActivity list = open(login()).get();
		waitUntil(() -> text(list, com.bellenor.liban.R.id.lv_text).equals("No buses"));
		assertEquals(View.GONE, rows(list).getVisibility());
		// Both the row list and the progress bar are gone, leaving only the message view of the
		// liban list.
		assertEquals(View.GONE, list.findViewById(com.bellenor.liban.R.id.lv_progress_bar).getVisibility());
	}

	@Test
	public void failedFetchShowsTheServersOrTheConnectionsMessageWithoutDataAndAToastWithData() throws Exception {
		// Login runs first, while the working stub still answers; only the list's fetch meets the
		// failing server.
		Intent afterLogin = login();
		// a server that answers every call with an error of its own
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", ex -> {
			// The app shows the Message field of this error body as the list's text.
			byte[] b = "{\"ExceptionType\":\"\",\"Message\":\"The offer is being rebuilt.\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		busy.start();
		// `WsStub.BASE_PATH` is appended so the app's service paths resolve the same way as
		// against the stub.
		pointAppAt("http://127.0.0.1:" + busy.getAddress().getPort() + WsStub.BASE_PATH);
		final BusListActivity list = open(afterLogin).get();
		waitUntil(() -> text(list, com.bellenor.liban.R.id.lv_text).equals("The offer is being rebuilt."));

		// its port closed: the connection's message
		busy.stop(0);
		shadowOf(list).clickMenuItem(R.id.refresh);
		// The connection error text is taken from the app's resources, so the test does not depend
		// on its wording.
		final String msg = list.getString(R.string.err_connection_error_communication);
		waitUntil(() -> text(list, com.bellenor.liban.R.id.lv_text).equals(msg));
		assertEquals(View.GONE, list.findViewById(com.bellenor.liban.R.id.lv_progress_bar).getVisibility());
		assertEquals(View.GONE, rows(list).getVisibility());

		// the stand-in again: Refresh brings the rows; then it stops: only a toast
		pointAppAt(ws.getBaseUrl());
		shadowOf(list).clickMenuItem(R.id.refresh);
		waitForRows(list);
		// The row count before the failure must survive it unchanged.
		int count = rows(list).getAdapter().getCount();
		ws.stop();
		shadowOf(list).clickMenuItem(R.id.refresh);
		// With rows already shown, a failure only raises a toast; the rows stay visible and
		// unchanged.
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, rows(list).getVisibility());
		assertEquals(count, rows(list).getAdapter().getCount());
	}

	// ---- helpers

	/**
	 * Logs driver 1234 in from the launcher and returns the intent the login screen starts the list with. The launcher
	 * finishes in onCreate, so as on a device it is not resumed (a resumed one would fetch and tick along).
	 */
	private static Intent login() throws Exception {
		// `create()` only: the launcher finishes in `onCreate`, and its recorded next intent is
		// the login screen's.
		BusListActivity launcher = Robolectric.buildActivity(BusListActivity.class).create().get();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.edt_driver_id)).setText("1234");
		((EditText) login.findViewById(R.id.edt_password)).setText("test");
		login.findViewById(R.id.btn_login).performClick();
		// Login runs a server call that finishes later; the screen finishes once it has started
		// the list.
		waitUntil(login::isFinishing);
		return shadowOf(login).getNextStartedActivity();
	}

	private static ActivityController<BusListActivity> open(Intent intent) {
		return Robolectric.buildActivity(BusListActivity.class, intent).setup();
	}

	/**
	 * Both the live and the test URL are set, so the service the app has selected reaches the same
	 * server.
	 */
	private static void pointAppAt(String baseUrl) {
		System.setProperty("amsbus.ws.url.live", baseUrl);
		System.setProperty("amsbus.ws.url.test", baseUrl);
	}

	private static ListView rows(BusListActivity list) { return list.findViewById(R.id.list); }

	private static SwipeRefreshLayout swipe(BusListActivity list) { return list.findViewById(R.id.swipe_refresh_layout); }

	private static void waitForRows(final BusListActivity list) throws Exception {
		// Rows are ready only when the adapter has items and the list view is visible; either
		// alone can hold while a message is shown.
		waitUntil(() -> rows(list).getAdapter().getCount() > 0 && rows(list).getVisibility() == View.VISIBLE);
	}

	private static View row(BusListActivity list, int i) {
		// A null convertView makes the adapter build a new view from its current data on every
		// call. Reading a row after a resume therefore reflects the redrawn state.
		return rows(list).getAdapter().getView(i, null, rows(list));
	}

	private static String text(View parent, int id) { return ((TextView) parent.findViewById(id)).getText().toString(); }

	private static String text(BusListActivity list, int id) { return ((TextView) list.findViewById(id)).getText().toString(); }

	/** Index of the first row of a line-connection ("100-3 ") on a date ("dd.MM.") whose line text ends with suffix. */
	private static int find(BusListActivity list, String lineConn, String date, String suffix) {
		for (int i = 0; i < rows(list).getAdapter().getCount(); i++) {
			View row = row(list, i);
			// A row matches on three things: line text starting with the connection, line text
			// ending with the suffix, and the date text being equal.
			if (text(row, R.id.line).startsWith(lineConn) && text(row, R.id.line).endsWith(suffix) && text(row, R.id.date).equals(date)) return i;
		}
		// Throwing rather than returning -1 makes a missing row fail the test at the search.
		throw new AssertionError("no row " + lineConn + date + suffix);
	}

	/**
	 * Boxed as Integer so that `assertEquals` compares it with the Drawable overload, which can
	 * return null.
	 */
	private static Integer color(BusListActivity list, int colorRes) { return list.getResources().getColor(colorRes); }

	/**
	 * A null background maps to null; any background other than a ColorDrawable fails the cast.
	 */
	private static Integer color(Drawable bg) { return bg == null ? null : ((ColorDrawable) bg).getColor(); }

	private static void setRefreshIntervalFg(String minutes) {
		// `commit` writes synchronously, so the next tick already reads the new interval. The
		// value is a String, as list preferences store it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_refresh_interval_fg_key", minutes).commit();
	}

	private static void tick() {
		// The minute tick is sent by hand and the main looper is drained so that the list's
		// receiver has run before the checks.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Locks bus 1 of 100-1 on a date on the stand-in as the app's SetAndLock does, keeping its cash ticket. */
	private void lockOnStandIn(LocalDate date) throws Exception {
		// `dtRefDate` is local midnight of the run date in epoch milliseconds, wrapped in
		// "/Date(…)/". `iRefTime` is the stub's own reference time for 100-1.
		String body = String.format("{\"sSessionID\":\"%s\",\"iCarrier\":1,\"sLine\":\"100\",\"iConn\":1,\"dtRefDate\":\"/Date(%d)/\",\"iRefTime\":%d,"
				+ "\"sBus\":\"1\",\"aoTickets\":[{\"iPlace\":17,\"iStFrom\":2002,\"iStTo\":2004}],\"bLockBus\":true,\"iLastStop\":2001}",
				GlobalContext.get().getCommonDb().getSessionId(), date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), ws.getRefTime(1, "100", 1));
		HttpURLConnection http = (HttpURLConnection) new URL(ws.getBaseUrl() + "/SetAndLock").openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
		// Anything other than 200 means the lock was not set, and the later lock-icon checks would
		// be meaningless.
		assertEquals(200, http.getResponseCode());
	}
}
