/*
 * Robolectric tests of the bus detail screen against the local web service. Each test logs in as
 * the same driver, opens a bus from the list by its line text and checks what the toolbar, footer,
 * three tabs, dialogs and started intents show. Helpers flatten views into strings, such as the
 * seat map, ticket tables and stop headers, so each expectation is one literal. The tick helper
 * drives the check box on the ticket detail. Some tests change the served data or stop the service
 * mid-test to exercise refresh and error handling, and one re-creates the application to check
 * that ticks persist in a file.
 */
package com.bellenor.tt.amsbus.client.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bellenor.tt.amsbus.client.android.AppTestBase;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.base.BaseActivity;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;

/** Bus detail, its tabs, stop chooser, ticket detail and ticking, export. */
@RunWith(RobolectricTestRunner.class)
public class BusDetailJobsTest extends AppTestBase {
	/**
	 * The Robolectric application, used for colour resources, default preferences and the app's
	 * private directories.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The opened detail's intent, kept so a test can build the same screen again after re-creating
	 * the application.
	 */
	private Intent busIntent;
	/**
	 * Kept from openBus so a test can later tap other rows of the same list.
	 */
	private BusListActivity listActivity;
	private ListView busList;

	/** Logs in, taps the first bus-list row whose line text matches and waits for the detail screen's data. */
	private BusDetailActivity openBus(String lineRegex) throws Exception {
		// Always driver "1234" with password "test"; a test reaches the list only if the served
		// data accepts this login.
		listActivity = loginAndOpenBusList("1234", "test");
		busList = listActivity.findViewById(R.id.list);
		// The two-argument call resolves to the static AppTestBase helper, not to this
		// one-argument method.
		BusDetailActivity d = openBus(listActivity, lineRegex);
		busIntent = d.getIntent();
		return d;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View tab(BusDetailActivity d, int pos) {
		// Tab fragments are tagged "BusDetailFragment:" plus their position. The tests use 0 for
		// the seat map, 1 for the ticket list and 2 for the statistics.
		return d.getSupportFragmentManager().findFragmentByTag("BusDetailFragment:" + pos).getView();
	}

	private static View row(ListView lv, int pos) {
		// Inflates a fresh row instead of reading an on-screen child, so rows outside the visible
		// area can be read too.
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** The seat map as the rows show it: seat texts, "_" for an empty slot. */
	private static String seats(BusDetailActivity d) {
		TableLayout t = tab(d, 0).findViewById(R.id.table_layout);
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < t.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) t.getChildAt(r);
			// Rows are joined by "|" and cells by a space, so "4Z 3. _ 2M 1X" is one row with a
			// hidden slot in the middle.
			sb.append(r > 0 ? "|" : "");
			for (int i = 0; i < row.getChildCount(); i++) {
				TextView v = (TextView) row.getChildAt(i);
				// A cell that is not VISIBLE counts as an empty slot. A deck label such as "Upper
				// deck" is a row with a single cell.
				sb.append(i > 0 ? " " : "").append(v.getVisibility() == View.VISIBLE ? v.getText() : "_");
			}
		}
		return sb.toString();
	}

	/** Every seat lies within the screen's width, but for the pixel or two the table's column rounding may lose, its text on one line. */
	private static void assertSeatsOnScreen(BusDetailActivity d) {
		TableLayout t = tab(d, 0).findViewById(R.id.table_layout);
		int[] xy = new int[2];
		for (int r = 0; r < t.getChildCount(); r++)
			for (int i = 0; i < ((ViewGroup) t.getChildAt(r)).getChildCount(); i++) {
				TextView v = (TextView) ((ViewGroup) t.getChildAt(r)).getChildAt(i);
				v.getLocationOnScreen(xy);
				// Only visible Buttons are checked, which skips labels and hidden slots. The +2
				// allows for the rounding noted above, and a line count of 1 means the seat text
				// did not wrap.
				assertTrue(v.getText() + " at " + xy[0] + "+" + v.getWidth(), !(v instanceof Button) || v.getVisibility() != View.VISIBLE
						|| xy[0] >= 0 && xy[0] + v.getWidth() <= d.getWindow().getDecorView().getWidth() + 2 && v.getLineCount() == 1);
			}
	}

	private static int seatColor(BusDetailActivity d, int seat) {
		Button b = tab(d, 0).findViewWithTag(seat);
		// The seat button is found by its Integer tag. Its background is a LayerDrawable whose
		// layer 1 is a GradientDrawable, compared by its default-state colour.
		return ((GradientDrawable) ((LayerDrawable) b.getBackground()).getDrawable(1)).getColor().getDefaultColor();
	}

	private static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Builds the activity that the last action started and runs setup() to bring it to resumed
		// and visible.
		return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static AlertDialog dialog(BaseActivity a) {
		// Dialog fragments are added through a fragment transaction, so queued main-looper work
		// runs first.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof DialogFragment) return (AlertDialog) ((DialogFragment) f).getDialog();
		throw new AssertionError("no dialog");
	}

	private static String shown(AlertDialog dlg) {
		return ((TextView) dlg.findViewById(android.R.id.message)).getText().toString();
	}

	/** A ticket detail as "caption value; ..." */
	private static String table(View item) {
		ViewGroup t = item.findViewById(R.id.table);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.getChildCount(); i++)
			sb.append(text(t.getChildAt(i), R.id.caption)).append(" ").append(text(t.getChildAt(i), R.id.value)).append("; ");
		return sb.toString();
	}

	private static String stop(View toolbar) {
		return text(toolbar, R.id.from_text_view) + " " + text(toolbar, R.id.time) + " " + text(toolbar, R.id.occupancy);
	}

	private static String hm(int minutes) {
		// Turns minutes since midnight into HH:MM, wrapping at midnight: 1450 gives 24 hours and
		// 10 minutes, and % 24 turns that into 00:10.
		return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
	}

	@Test
	public void busDetailShowsBusAndRefreshesFromMenu() throws Exception {
		BusDetailActivity d = openBus("100-1 .*");
		View tb = d.findViewById(R.id.action_bar);
		// The date and time are read from ws, so the expectations follow whatever run the service
		// holds for this bus.
		LocalDate date = ws.getRunDate(1, "100", 1, 0);
		assertEquals(String.format("%02d.%02d.", date.getDayOfMonth(), date.getMonthValue()), text(tb, R.id.date));
		assertEquals(hm(ws.getRefTime(1, "100", 1)), text(tb, R.id.time));
		assertEquals("100-1", text(tb, R.id.line));
		assertEquals("Praha, Florenc\u21E8Brno, Zvonařka", text(tb, R.id.from_text_view) + text(tb, R.id.arrow) + text(tb, R.id.to_text_view));
		// Data loaded just now reports an age of 0 min.
		assertEquals("Data age: 0 min", text(d.findViewById(R.id.footer), R.id.txt_refreshed_before));
		assertEquals("Bus open for sale", text(d.findViewById(R.id.footer), R.id.txt_bus_block_state));

		// Adds a ticket to the served data. After the menu refresh it shows as seat 26 with the X
		// mark in the last row, which read "26." before.
		ws.addAmsTicket(1, "100", 1, 0, "1", 26, 0, 3);
		shadowOf(d).clickMenuItem(R.id.refresh);
		// waitUntil is needed because the refresh fetches in the background.
		waitUntil(() -> seats(d).endsWith("|29. 28. 27. 26X 25."));
	}

	@Test
	public void blockedBusWithoutSeatMapOpensOnTicketListAndStatsTellState() throws Exception {
		BusDetailActivity d = openBus("310-2 .*");
		// A bus without a seat map opens on tab 1, the ticket list, and its seat map has no rows.
		assertEquals(1, ((ViewPager) d.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("Bus blocked", text(d.findViewById(R.id.footer), R.id.txt_bus_block_state));
		View stats = tab(d, 2);
		assertEquals("The bus is blocked for sale.", text(stats, R.id.bus_state_long));
		assertEquals("Unblock bus", text(stats, R.id.block_bus_button));
		assertEquals("Blocked by the dispatcher", text(stats, R.id.block_bus_info));
		assertEquals("", seats(d));
	}

	@Test
	public void fetchErrorShowsToastOverDataAndErrorDialogThatClosesScreenWithout() throws Exception {
		BusDetailActivity d = openBus("100-1 .*");
		// With the service stopped, the next fetch fails. Since data is already shown, the error
		// appears only as a toast and the earlier seat map stays.
		ws.stop();
		shadowOf(d).clickMenuItem(R.id.refresh);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Connection error: the server could not be reached.", ShadowToast.getTextOfLatestToast());
		assertEquals("4Z 3. _ 2M 1X", seats(d).split("\\|")[0]);

		// Opening another bus (the last list row) while the service is down: with nothing to show,
		// the same error appears as a dialog.
		shadowOf(busList).performItemClick(busList.getAdapter().getCount() - 1);
		BusDetailActivity other = follow(listActivity, BusDetailActivity.class);
		waitUntil(() -> other.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragment));
		AlertDialog dlg = dialog(other);
		assertEquals("Connection error: the server could not be reached.", shown(dlg));
		assertFalse(other.isFinishing());
		// Confirming the dialog closes the screen; the idle runs the work posted by the click
		// before finishing is checked.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(other.isFinishing());
	}

	@Test
	public void individualStopsMoveByArrowsAndStopChooser() throws Exception {
		// commit() writes synchronously, so the preference is stored before the screen reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("pref_display_individual_stops_state_key", true).commit();
		BusDetailActivity d = openBus("100-1 .*");
		View tb = d.findViewById(R.id.action_bar);
		int dep = ws.getRefTime(1, "100", 1);
		// The toolbar shows the current stop's name, time and occupancy, starting at the departure
		// stop.
		assertEquals("Praha, Florenc " + hm(dep) + " Occ.: 8", stop(tb));
		assertEquals("2M", seats(d).split(" ")[3]);

		// The arrows step one stop forward and back. The next stop is 70 minutes after departure
		// in the served data.
		shadowOf(d).clickMenuItem(R.id.arrow_right);
		assertEquals("Humpolec " + hm(dep + 70) + " Occ.: 10", stop(tb));
		shadowOf(d).clickMenuItem(R.id.arrow_left);
		assertEquals("Praha, Florenc " + hm(dep) + " Occ.: 8", stop(tb));

		((View) tb.findViewById(R.id.date).getParent().getParent()).performClick();
		ShadowActivity.IntentForResult req = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(1000, req.requestCode);
		StopChooserActivity chooser = Robolectric.buildActivity(StopChooserActivity.class, req.intent).setup().get();
		ListView stops = chooser.findViewById(R.id.list);
		assertEquals(4, stops.getAdapter().getCount());
		assertEquals("Jihlava Occupancy: 10", text(row(stops, 2), R.id.stop) + " " + text(row(stops, 2), R.id.occupancy));
		shadowOf(stops).performItemClick(2);
		assertTrue(chooser.isFinishing());
		// Robolectric does not pass the chooser's result back by itself, so the test delivers it
		// to the detail by hand.
		shadowOf(d).receiveResult(req.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// The chosen row position, 2, becomes the stop index.
		assertEquals(2, d.getStopInd());
		assertEquals("Jihlava " + hm(dep + 95) + " Occ.: 10", stop(tb));
		// at Jihlava the first ticket on seat 2 has left the bus
		assertEquals("2X", seats(d).split(" ")[3]);
	}

	@Test
	public void seatMapShowsSeatsByRowAndOpensPlaceDetail() throws Exception {
		BusDetailActivity d = openBus("100-1 .*");
		// Seven rows at the first stop, holding seats 1-4, 5-8, up to 25-29. The last row has five
		// seats and no empty slot.
		assertEquals("4Z 3. _ 2M 1X|8. 7. _ 6R 5R|12. 11. _ 10* 9E|16. 15. _ 14T 13X|20. 19. _ 18P 17Y|24I 23I _ 22. 21.|29. 28. 27. 26. 25.", seats(d));
		assertSeatsOnScreen(d);
		// Colours are read from each seat's layered background and compared with the app's colour
		// resources.
		assertEquals(app.getColor(R.color.place_bg_red), seatColor(d, 2));
		assertEquals(app.getColor(R.color.place_bg_green), seatColor(d, 5));
		assertEquals(app.getColor(R.color.place_bg_chestnut), seatColor(d, 17));
		// Seat 26 is shown but disabled.
		assertFalse(tab(d, 0).findViewWithTag(26).isEnabled());

		// The detail opened from seat 2 lists the two tickets held on that seat.
		tab(d, 0).findViewWithTag(2).performClick();
		DetailTicketActivity detail = follow(d, DetailTicketActivity.class);
		assertEquals("Seat 2", text(detail.getWindow().getDecorView(), R.id.sdl__title));
		ListView lv = detail.findViewById(R.id.list);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Code A1000102; Name Tomáš Král; Price 120 Kč ; Fare Student; Card ISIC 420 123 456; From Praha, Florenc; To Humpolec; ", table(row(lv, 0)));
		assertTrue(table(row(lv, 1)).startsWith("Code A1000103; Name Eva Malá;"));
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp")
	public void doubleDeckerShowsUpperDeckFirst() throws Exception {
		BusDetailActivity d = openBus("100-3 .*bus 2");
		// Upper-deck rows come first, seats 13-32, then the lower deck, seats 1-12, each under its
		// label row.
		assertEquals("Upper deck|16. 15X _ 14. 13.|20R 19. _ 18. 17.|24. 23. _ 22. 21.|28. 27. _ 26. 25.|32. 31. _ 30. 29."
				+ "|Lower deck|4. 3X _ 2. 1.|8. 7. _ 6. 5.|12I 11. _ 10. 9.", seats(d));
		assertSeatsOnScreen(d);
	}

	@Test
	public void ticketListGroupsByBoardingStopAndOpensTicketDetail() throws Exception {
		BusDetailActivity d = openBus("100-1 .*");
		ListView lv = tab(d, 1).findViewById(R.id.list);
		int dep = ws.getRefTime(1, "100", 1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View r = row(lv, i);
			// Enabled rows are tickets, read as seat and code; disabled rows are stop headers,
			// read as time, name and occupancy.
			sb.append(lv.getAdapter().isEnabled(i) ? text(r, R.id.place_text_view) + " " + text(r, R.id.trans_code_text_view)
					: text(r, R.id.stop_time_name) + " " + text(r, R.id.occupancy)).append("|");
		}
		// Tickets are grouped under their boarding stop. "--" marks a ticket without a seat, and a
		// row can show a seat with an empty code.
		assertEquals(hm(dep) + " PRAHA, FLORENC OCCUPANCY: 8|2 A1000102|9 E1000106|-- A1000108|1 A1000101|5 R1000104|13 A1000109|14 P1000110|18 |"
				+ hm(dep + 70) + " HUMPOLEC OCCUPANCY: 10|2 A1000103|6 R1000105|17 |" + hm(dep + 95) + " JIHLAVA OCCUPANCY: 10|10 N1000107|", sb.toString());
		// Row 5 is the reservation R1000104 on seat 5.
		View karel = row(lv, 5);
		assertEquals("Karel Beneš 350 Kč  Dospělý Brno, Zvonařka", text(karel, R.id.passenger_name_text_view) + " " + text(karel, R.id.price_text_view)
				+ " " + text(karel, R.id.fare_type_text_view) + " " + text(karel, R.id.to_text_view));
		// The reservation's extra line gives its expiry, 35 minutes after departure.
		assertTrue(text(karel, R.id.extra_line_1).startsWith("Reserved until " + hm(dep + 35)));

		// Row 3 is the seatless ticket A1000108. Its detail title shows "--" and the table ends
		// with the conflict.
		lv.performItemClick(row(lv, 3), 3, 0);
		DetailTicketActivity detail = follow(d, DetailTicketActivity.class);
		assertEquals("Seat --", text(detail.getWindow().getDecorView(), R.id.sdl__title));
		ListView dl = detail.findViewById(R.id.list);
		assertEquals("Code A1000108; Name Petra Nová; Price 350 Kč ; Fare Dospělý; From Praha, Florenc; To Brno, Zvonařka; Conflict No seat assigned; ", table(row(dl, 0)));
	}

	@Test
	public void statisticsShowBusAndCounts() throws Exception {
		BusDetailActivity d = openBus("100-1 .*");
		View v = tab(d, 2);
		// Fields of the statistics tab are read in this fixed order and joined with "|", so one
		// literal covers them all.
		int[] ids = { R.id.carrier_text_view, R.id.line_text_view, R.id.from_text_view, R.id.to_text_view, R.id.departure_text_view, R.id.num_free,
				R.id.num_passengers, R.id.num_occupied, R.id.num_etickets, R.id.num_reservations, R.id.dog_place, R.id.num_nahlasek, R.id.num_tickets,
				R.id.num_for_cash, R.id.bus_state_long, R.id.block_bus_button, R.id.bus_lock_state_long, R.id.lock_bus_button };
		StringBuilder sb = new StringBuilder();
		for (int id : ids) sb.append(text(v, id)).append("|");
		LocalDate date = ws.getRunDate(1, "100", 1, 0);
		// The departure field holds the time followed by the full date with the year.
		assertEquals("Jižní linky s.r.o.|100-1|Praha, Florenc|Brno, Zvonařka|" + hm(ws.getRefTime(1, "100", 1))
				+ String.format(" %02d.%02d.%d|", date.getDayOfMonth(), date.getMonthValue(), date.getYear())
				+ "18|12|11|2|3|13|1|5|1|The bus is open for sale.|Block bus|The bus is not locked.|Lock bus|", sb.toString());
	}

	private static Object mark(View ticketRow) {
		// Marks are compared by drawable identity, not by content.
		return ((ImageView) ticketRow.findViewById(R.id.check_image_view)).getDrawable();
	}

	/** Opens the detail of a ticket-list row and clicks its check box. */
	private static DetailTicketActivity tick(BusDetailActivity d, int listPos) {
		ListView lv = tab(d, 1).findViewById(R.id.list);
		lv.performItemClick(row(lv, listPos), listPos, 0);
		DetailTicketActivity detail = follow(d, DetailTicketActivity.class);
		// idleFor advances the looper clock 100 ms so delayed posts run, and then the check box in
		// the detail's first row is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		((ListView) detail.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.checkbox).performClick();
		// Runs the work scheduled within 200 ms after the click before the caller checks the
		// outcome.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return detail;
	}

	@Test
	public void tickedPassengerIsStoredShownAndSurvivesRestart() throws Exception {
		BusDetailActivity d = openBus("100-1 .*");
		ListView lv = tab(d, 1).findViewById(R.id.list);
		// Row 3's mark is the unticked reference. Row 4, ticket A1000101 on seat 1, is then
		// ticked.
		Object unticked = mark(row(lv, 3));
		// A successful tick closes the ticket detail.
		assertTrue(tick(d, 4).isFinishing());
		assertNotSame(unticked, mark(row(lv, 4)));
		// Seat 1 turns yellow once its ticket is ticked.
		assertEquals(app.getColor(R.color.place_bg_yellow), seatColor(d, 1));

		// The tick is saved to a file for this bus in the app's private directory; the test waits
		// until the file exists.
		File file = new File(app.getDir("TicketsDbV5", 0), d.getBusId().getFileName());
		waitUntil(file::exists);
		// Re-creates the application's global state before the screen is rebuilt from the saved
		// intent.
		app.onCreate();
		BusDetailActivity again = Robolectric.buildActivity(BusDetailActivity.class, busIntent).setup().get();
		waitUntil(() -> again.getBusPlanAndListInfo() != null);
		ListView lv2 = tab(again, 1).findViewById(R.id.list);
		// After the re-creation, the ticked row still differs from the unticked one.
		assertNotSame(mark(row(lv2, 3)), mark(row(lv2, 4)));
		// The first ticket of the reloaded list is confirmed in this bus's tickets database.
		assertTrue(GlobalContext.get().createOrGetTicketsDb(again.getBusId()).isTicketConfirmed(again.getBusPlanAndListInfo().getOTicketList().getAoTicket().get(0)));
	}

	@Test
	public void tickingMoreThan30MinutesBeforeDepartureIsRefused() throws Exception {
		// The assertions below expect this bus's departure to be more than 30 minutes away, so
		// ticking is refused.
		BusDetailActivity d = openBus("100-3 .*bus 1");
		DetailTicketActivity detail = tick(d, 1);
		assertFalse(detail.isFinishing());
		// The refusal leaves the detail open with the box unchecked, shows the reason in a dialog
		// and keeps seat 3 red.
		assertFalse(((CheckBox) ((ListView) detail.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.checkbox)).isChecked());
		assertEquals("It is too early to tick passengers: the departure is more than 30 minutes away.", shown(dialog(detail)));
		assertEquals(app.getColor(R.color.place_bg_red), seatColor(d, 3));
	}

	@Test
	public void exportSendsPassengerListGroupedByStop() throws Exception {
		// The preference value is stored before the screen opens so that the export reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_email_type_key", "2").commit();
		BusDetailActivity d = openBus("100-1 .*");
		shadowOf(d).clickMenuItem(R.id.export_bus_info);
		// Export wraps a plain-text ACTION_SEND intent in a chooser; the send intent is the
		// chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		LocalDate date = ws.getRunDate(1, "100", 1, 0);
		String day = String.format("%02d.%02d.%d", date.getDayOfMonth(), date.getMonthValue(), date.getYear());
		int dep = ws.getRefTime(1, "100", 1);
		assertEquals(day + "; 100-1", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String[] lines = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().split("\n");
		assertEquals(20, lines.length);
		assertEquals(day + " " + hm(dep) + " Praha, Florenc (occupancy 8)", lines[0]);
		assertEquals("-  2 A1000102 120 Kč Student       Humpolec       Tomáš Král", lines[1]);
		// substring(0, 38) keeps only the fixed part: "Reservation " (12) + "R1000104" (8) + "
		// valid until " (13) + "HH:MM" (5) = 38 characters.
		assertEquals("Reservation R1000104 valid until " + hm(dep + 35), lines[5].substring(0, 38));
		assertEquals("", lines[11]);
		assertTrue(lines[12].endsWith(" " + hm(dep + 70) + " Humpolec (occupancy 10)"));
		assertEquals("X 17                 For cash      Brno, Zvonařka", lines[16]);

		// With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
		// resolves the intent, and the screen answers with a toast.
		shadowOf(app).checkActivities(true);
		shadowOf(d).clickMenuItem(R.id.export_bus_info);
		assertEquals("No app that can send the list is installed.", ShadowToast.getTextOfLatestToast());
	}
}
