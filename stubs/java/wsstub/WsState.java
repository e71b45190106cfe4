// Part of the stand-in for the app's web service (see WsStub.java): its in-memory state and endpoints.
package wsstub;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory state of the stand-in web service, loaded from the data file: drivers, sessions,
 * timetable, seat layouts and one record per bus run (connection x date x bus). Every public
 * operation is synchronized, so HTTP requests and test hooks see a consistent state.
 */
class WsState {

	static final String SESSION_EXPIRED = "Sezení vypršelo";

	// ticket flags
	static final int FL_OPEN = 0x2;
	static final int FL_NOPLACE = 0x4;
	static final int FL_RESERVE = 0x8;
	static final int FL_DOG = 0x10;
	static final int FL_ETICKET = 0x40;
	static final int FL_NAHLASKA = 0x80;
	static final int FL_CASH = 0x800;

	// iBusBlkFlags
	static final int BLK_BLOCK = 1;
	static final int BLK_CANBLOCK = 2;
	static final int BLK_CANUNBLOCK = 4;
	static final int BLK_LOCKED = 8;
	static final int BLK_DOG = 16;

	static final int LOCKTYPE_APP = 3;
	static final long SEAT_BLOK = 1;
	static final long DAY_MS = 86400000L;
	/** Blocking and locking are refused while departure is more than this many minutes away. */
	static final int EARLIEST_MINUTES = 30;

	private static final Pattern DATE_RE = Pattern.compile("^/Date\\((-?\\d+)([+-]\\d{4})?\\)/$");
	private static final DateTimeFormatter INFO_TIME = DateTimeFormatter.ofPattern("d.M.yyyy H:mm");

	/** An error answered as HTTP 500 {"ExceptionType": type, "Message": message}. */
	static class WsError extends Exception {
		private static final long serialVersionUID = 1L;
		final String type;

		WsError(String type, String message) {
			super(message);
			this.type = type;
		}
	}

	static class Driver {
		int iUser;
		String sPwd;
		int iDriver;
		String sDriver;
		final Set<Integer> carriers = new HashSet<>();
	}

	static class Carrier {
		int iCarrier;
		String sCarrier;
		final List<Line> lines = new ArrayList<>();
	}

	static class Line {
		String sLine;
		final List<Conn> conns = new ArrayList<>();
	}

	static class Stop {
		int iCisZast;
		String sNazZast;
		int iMin;
	}

	static class Seat {
		int iCis;
		int iRow;
		int iCol;
		long lngVlajky;
	}

	static class Layout {
		String sDruh;
		boolean bNerezMista;
		boolean bPes;
		final List<Seat> seats = new ArrayList<>();

		Seat seat(int iCis) {
			for (Seat s : seats)
				if (s.iCis == iCis) return s;
			return null;
		}
	}

	static class Conn {
		Carrier carrier;
		Line line;
		int iConn;
		/** departure from the first stop, minutes after local midnight (0..1439) */
		int refTime;
		/** local date of the run on data day 0; later than the start date when the departure crossed midnight */
		LocalDate baseDate;
		final List<String> busses = new ArrayList<>();
		final List<Stop> route = new ArrayList<>();
		final List<Run> runs = new ArrayList<>();

		int stopIndex(int iCisZast) {
			for (int i = 0; i < route.size(); i++)
				if (route.get(i).iCisZast == iCisZast) return i;
			return -1;
		}
	}

	static class Ticket {
		int iFrom;
		int iTo;
		int iPlace = -1;
		String sCard = "";
		String sPassengerName = "";
		String sPassport = "";
		String sPhone = "";
		String sTransCode = "";
		int iPrice;
		int iCurrency;
		String sFareType = "";
		int iFlags;
		/** reservation valid-until, -1 = none */
		long xResMs = -1;
		String sReason = "";
		long lngID;

		boolean hasPlace() {
			return iPlace > 0 && (iFlags & (FL_OPEN | FL_NOPLACE)) == 0;
		}
	}

	/** One bus of one connection on one date. */
	static class Run {
		Conn conn;
		int iDay;
		LocalDate date;
		String sBus;
		Layout layout;
		final List<Ticket> tickets = new ArrayList<>();
		boolean blocked;
		String sBlkInfo = "";
		/** -1 = never blocked or unblocked */
		long blkTimeMs = -1;
		boolean locked;
		int lastStop;
	}

	private final ZoneId zone = ZoneId.systemDefault();
	private final long startMs;
	private final List<Carrier> carriers = new ArrayList<>();
	private final Map<Integer, Driver> drivers = new LinkedHashMap<>();
	private final Map<String, Driver> sessions = new HashMap<>();
	private long nextTicketId = 1;
	// the start date, or an earlier departure date: day 0 of the offer, so a bus that left before
	// midnight stays in it
	private LocalDate firstDay;

	WsState(File dataFile) {
		startMs = System.currentTimeMillis();
		try {
			load(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + dataFile, e);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Bad data file " + dataFile + ": " + e.getMessage(), e);
		}
	}


	// ---- loading

	private void load(JSONObject data) throws JSONException {
		LocalDateTime startLocal = LocalDateTime.ofInstant(Instant.ofEpochMilli(startMs), zone).truncatedTo(ChronoUnit.MINUTES);
		firstDay = startLocal.toLocalDate();

		JSONArray arr = data.getJSONArray("aoDrivers");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			Driver d = new Driver();
			d.iUser = o.getInt("iUser");
			d.sPwd = o.getString("sPwd");
			d.iDriver = o.getInt("iDriver");
			d.sDriver = o.getString("sDriver");
			JSONArray cs = o.getJSONArray("aiCarriers");
			for (int j = 0; j < cs.length(); j++)
				d.carriers.add(cs.getInt(j));
			drivers.put(d.iUser, d);
		}

		Map<String, Layout> layouts = new HashMap<>();
		arr = data.getJSONArray("aoLayouts");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			Layout l = new Layout();
			l.sDruh = o.optString("sDruh", "");
			l.bNerezMista = o.optBoolean("bNerezMista");
			l.bPes = o.optBoolean("bPes");
			JSONArray seats = o.getJSONArray("aoMisto");
			for (int j = 0; j < seats.length(); j++) {
				JSONObject so = seats.getJSONObject(j);
				Seat s = new Seat();
				s.iCis = so.getInt("iCis");
				s.iRow = so.getInt("iRow");
				s.iCol = so.getInt("iCol");
				s.lngVlajky = so.optLong("lngVlajky");
				check(s.iCis > 0 && s.iRow >= 0 && s.iCol >= 0 && l.seat(s.iCis) == null, "layout " + o.getString("sName") + ": bad or repeated seat " + s.iCis);
				l.seats.add(s);
			}
			layouts.put(o.getString("sName"), l);
		}

		arr = data.getJSONArray("aoCarriers");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject co = arr.getJSONObject(i);
			Carrier c = new Carrier();
			c.iCarrier = co.getInt("iCarrier");
			c.sCarrier = co.getString("sCarrier");
			carriers.add(c);
			JSONArray lines = co.getJSONArray("aoLines");
			for (int j = 0; j < lines.length(); j++) {
				JSONObject lo = lines.getJSONObject(j);
				Line l = new Line();
				l.sLine = lo.getString("sLine");
				check(!l.sLine.contains("/"), "sLine must not contain '/': " + l.sLine);
				c.lines.add(l);
				JSONArray conns = lo.getJSONArray("aoConnections");
				for (int k = 0; k < conns.length(); k++)
					l.conns.add(loadConn(conns.getJSONObject(k), c, l, layouts, startLocal));
			}
		}
	}

	private Conn loadConn(JSONObject o, Carrier c, Line l, Map<String, Layout> layouts, LocalDateTime startLocal) throws JSONException {
		Conn conn = new Conn();
		conn.carrier = c;
		conn.line = l;
		conn.iConn = o.getInt("iConn");
		String name = l.sLine + "-" + conn.iConn;

		// The departure is given relative to the server start; a departure past midnight (or
		// before it, when negative) falls on another date.
		LocalDateTime dep = startLocal.plusMinutes(o.getInt("iDepartMin"));
		conn.refTime = dep.getHour() * 60 + dep.getMinute();
		conn.baseDate = dep.toLocalDate();
		if (conn.baseDate.isBefore(firstDay)) firstDay = conn.baseDate;

		JSONArray route = o.getJSONArray("aoRoute");
		for (int i = 0; i < route.length(); i++) {
			JSONObject so = route.getJSONObject(i);
			Stop s = new Stop();
			s.iCisZast = so.getInt("iCisZast");
			s.sNazZast = so.getString("sNazZast");
			s.iMin = so.getInt("iMin");
			check(conn.stopIndex(s.iCisZast) < 0, name + ": repeated stop " + s.iCisZast);
			check(i == 0 ? s.iMin == 0 : s.iMin >= conn.route.get(i - 1).iMin, name + ": stop minutes must start at 0 and not go down");
			conn.route.add(s);
		}
		check(conn.route.size() >= 2, name + ": route needs at least two stops");

		JSONArray busses = o.getJSONArray("asBusses");
		JSONObject busLayouts = o.getJSONObject("oBusLayouts");
		Map<String, Layout> layoutByBus = new HashMap<>();
		for (int i = 0; i < busses.length(); i++) {
			String b = busses.getString(i);
			check(!b.contains("/") && !conn.busses.contains(b), name + ": bad or repeated bus " + b);
			Layout lay = layouts.get(busLayouts.getString(b));
			check(lay != null, name + ": unknown layout for bus " + b);
			conn.busses.add(b);
			layoutByBus.put(b, lay);
		}

		JSONArray days = o.getJSONArray("aiDays");
		for (int i = 0; i < days.length(); i++) {
			int day = days.getInt(i);
			check(day >= 0 && day <= 31, name + ": day offsets must be 0..31");
			for (String b : conn.busses) {
				Run r = new Run();
				r.conn = conn;
				r.iDay = day;
				r.date = conn.baseDate.plusDays(day);
				r.sBus = b;
				r.layout = layoutByBus.get(b);
				r.lastStop = conn.route.get(0).iCisZast;
				conn.runs.add(r);
			}
		}

		JSONArray runs = o.optJSONArray("aoBusRuns");
		for (int i = 0; runs != null && i < runs.length(); i++) {
			JSONObject ro = runs.getJSONObject(i);
			Run r = findRun(conn, ro.getInt("iDay"), ro.getString("sBus"));
			check(r != null, name + ": aoBusRuns names a day/bus that does not run");
			r.blocked = ro.optBoolean("bBlocked");
			r.sBlkInfo = ro.optString("sBlkInfo", "");
			if (ro.has("iBlkMin"))
				r.blkTimeMs = startMs + ro.getInt("iBlkMin") * 60000L;
			JSONArray ts = ro.optJSONArray("aoTicket");
			for (int j = 0; ts != null && j < ts.length(); j++)
				r.tickets.add(loadTicket(ts.getJSONObject(j), r, name));
		}
		return conn;
	}

	private Ticket loadTicket(JSONObject o, Run r, String name) throws JSONException {
		Ticket t = new Ticket();
		t.iFrom = o.getInt("iFrom");
		t.iTo = o.getInt("iTo");
		t.iPlace = o.optInt("iPlace", -1);
		t.sCard = o.optString("sCard", "");
		t.sPassengerName = o.optString("sPassengerName", "");
		t.sPassport = o.optString("sPassport", "");
		t.sPhone = o.optString("sPhone", "");
		t.sTransCode = o.optString("sTransCode", "");
		t.iPrice = o.optInt("iPrice", -1);
		t.iCurrency = o.optInt("iCurrency", 0);
		t.sFareType = o.optString("sFareType", "");
		t.iFlags = o.optInt("iFlags", 0);
		if (o.has("iXResMin"))
			t.xResMs = startMs + o.getInt("iXResMin") * 60000L;
		t.sReason = o.optString("sReason", "");
		t.lngID = nextTicketId++;
		String where = name + " day " + r.iDay + " bus " + r.sBus + " ticket " + t.sTransCode + "/" + t.iPlace;
		check(0 <= t.iFrom && t.iFrom < t.iTo && t.iTo < r.conn.route.size(), where + ": bad iFrom/iTo");
		check(t.iPrice < 0 || (t.iCurrency >= 0 && t.iCurrency <= 2), where + ": iCurrency must be 0..2");
		check(!t.hasPlace() || r.layout.seat(t.iPlace) != null, where + ": seat not in the layout");
		return t;
	}

	private static void check(boolean ok, String msg) {
		if (!ok) throw new IllegalArgumentException("Bad data file: " + msg);
	}


	// ---- endpoints

	synchronized JSONObject login(JSONObject req) throws WsError, JSONException {
		Driver d = drivers.get(req.getInt("iUser"));
		if (d == null || !d.sPwd.equals(req.optString("sPwd", null)))
			throw new WsError("", "Wrong driver ID or password.");
		String id = UUID.randomUUID().toString();
		sessions.put(id, d);
		JSONObject res = new JSONObject();
		res.put("sSessionID", id);
		res.put("iDriver", d.iDriver);
		res.put("sDriver", d.sDriver);
		return res;
	}

	synchronized void logoff(JSONObject req) throws WsError {
		session(req);
		sessions.remove(req.optString("sSessionID"));
	}

	synchronized JSONObject getBussesOffer(JSONObject req) throws WsError, JSONException {
		Driver d = session(req);
		JSONObject res = new JSONObject();
		// Noon of the first day without an offset, taken in the server's zone: that
		// is noon UTC when the server runs in UTC, and it reads as that day in any client zone less
		// than 12 h away from the server's (always in-process, where the zones are the same).
		long noon = LocalDateTime.of(firstDay, LocalTime.NOON).atZone(zone).toInstant().toEpochMilli();
		res.put("dtStartDate", "/Date(" + noon + ")/");
		JSONArray aoCarriers = new JSONArray();
		for (Carrier c : carriers) {
			if (!d.carriers.contains(c.iCarrier)) continue;
			JSONArray aoLines = new JSONArray();
			for (Line l : c.lines) {
				JSONArray aoConns = new JSONArray();
				for (Conn conn : l.conns) {
					int mask = 0;
					int last = -1;
					int[] free = new int[32];
					int[] occ = new int[32];
					for (Run r : conn.runs) {
						long bit = ChronoUnit.DAYS.between(firstDay, r.date);
						if (bit < 0 || bit > 31) continue;
						mask |= 1 << bit;
						last = Math.max(last, (int)bit);
						// a connection's buses share one entry per day, so their counts are summed
						int o = occupied(r);
						occ[(int)bit] += o;
						free[(int)bit] += r.layout.seats.size() - o;
					}
					if (mask == 0) continue;
					JSONObject co = new JSONObject();
					co.put("iConn", conn.iConn);
					co.put("iRefTime", conn.refTime);
					co.put("asBusses", new JSONArray(conn.busses));
					co.put("iDayMask", mask);
					co.put("sFrom", conn.route.get(0).sNazZast);
					co.put("sTo", conn.route.get(conn.route.size() - 1).sNazZast);
					JSONArray af = new JSONArray();
					JSONArray ao = new JSONArray();
					for (int i = 0; i <= last; i++) {
						af.put(free[i]);
						ao.put(occ[i]);
					}
					co.put("aiFreePlaces", af);
					co.put("aiOccPlaces", ao);
					aoConns.put(co);
				}
				JSONObject lo = new JSONObject();
				lo.put("sLine", l.sLine);
				lo.put("aoConnections", aoConns);
				aoLines.put(lo);
			}
			JSONObject co = new JSONObject();
			co.put("iCarrier", c.iCarrier);
			co.put("sCarrier", c.sCarrier);
			co.put("aoLines", aoLines);
			aoCarriers.put(co);
		}
		res.put("aoCarriers", aoCarriers);
		return res;
	}

	synchronized JSONObject getBusPlanAndList(JSONObject req) throws WsError, JSONException {
		Run r = requestRun(session(req), req);
		return planAndList(r, req.optInt("iFrom", 0), "");
	}

	synchronized void blockBus(JSONObject req) throws WsError, JSONException {
		Driver d = session(req);
		Run r = requestRun(d, req);
		boolean block = req.getBoolean("bBlock");
		int flags = blkFlags(r);
		if (block) {
			if ((flags & BLK_CANBLOCK) == 0)
				throw new WsError("", "This bus cannot be blocked.");
			if (minutesToDeparture(r) > EARLIEST_MINUTES)
				throw new WsError("", "A bus can be blocked at the earliest " + EARLIEST_MINUTES + " minutes before departure.");
		} else if ((flags & BLK_CANUNBLOCK) == 0) {
			throw new WsError("", "This bus is not blocked.");
		}
		long now = System.currentTimeMillis();
		r.blocked = block;
		r.blkTimeMs = now;
		r.sBlkInfo = (block ? "Blocked by " : "Unblocked by ") + d.sDriver + " (" + d.iDriver + ") at "
				+ INFO_TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(now), zone));
	}

	synchronized JSONObject setAndLock(JSONObject req) throws WsError, JSONException {
		Run r = requestRun(session(req), req);
		boolean lock = req.getBoolean("bLockBus");
		int lastStop = req.getInt("iLastStop");
		JSONArray aoTickets = req.optJSONArray("aoTickets");

		if (lock && !r.locked && minutesToDeparture(r) > EARLIEST_MINUTES)
			throw new WsError("", "A bus can be locked at the earliest " + EARLIEST_MINUTES + " minutes before departure.");

		// The driver's cash tickets become exactly the listed ones; stop numbers map back to route
		// indexes. Tickets that cannot be placed are left out and reported in sErr.
		StringBuilder err = new StringBuilder();
		List<Ticket> wanted = new ArrayList<>();
		Set<String> keys = new HashSet<>();
		for (int i = 0; aoTickets != null && i < aoTickets.length(); i++) {
			JSONObject o = aoTickets.getJSONObject(i);
			int place = o.getInt("iPlace");
			int stFrom = o.getInt("iStFrom");
			int stTo = o.getInt("iStTo");
			int from = r.conn.stopIndex(stFrom);
			int to = r.conn.stopIndex(stTo);
			String what = "Seat " + place + " (stops " + stFrom + "-" + stTo + ")";
			if (from < 0 || to < 0 || from >= to) {
				appendErr(err, what + ": unknown stops or wrong direction, not saved.");
			} else if (r.layout.seat(place) == null) {
				appendErr(err, what + ": no such seat in this bus, not saved.");
			} else if (keys.add(place + "/" + from + "/" + to)) {
				Ticket t = new Ticket();
				t.iPlace = place;
				t.iFrom = from;
				t.iTo = to;
				t.iPrice = -1;
				t.iFlags = FL_CASH;
				wanted.add(t);
			}
		}
		List<Ticket> kept = new ArrayList<>();
		for (Ticket t : r.tickets) {
			if ((t.iFlags & FL_CASH) == 0) {
				kept.add(t);
			} else {
				// an unchanged cash ticket keeps its id
				for (int i = 0; i < wanted.size(); i++) {
					Ticket w = wanted.get(i);
					if (w.iPlace == t.iPlace && w.iFrom == t.iFrom && w.iTo == t.iTo) {
						kept.add(t);
						wanted.remove(i);
						break;
					}
				}
			}
		}
		for (Ticket w : wanted) {
			w.lngID = nextTicketId++;
			kept.add(w);
		}
		r.tickets.clear();
		r.tickets.addAll(kept);

		r.locked = lock;
		r.lastStop = lastStop;
		return planAndList(r, 0, err.toString());
	}

	private static void appendErr(StringBuilder err, String msg) {
		if (err.length() > 0) err.append('\n');
		err.append(msg);
	}


	// ---- helpers

	private Driver session(JSONObject req) throws WsError {
		Driver d = sessions.get(req.optString("sSessionID", ""));
		if (d == null) throw new WsError("", SESSION_EXPIRED);
		return d;
	}

	/** Finds the run a BusId in the request names, among the driver's carriers. */
	private Run requestRun(Driver d, JSONObject req) throws WsError, JSONException {
		int iCarrier = req.getInt("iCarrier");
		String sLine = req.getString("sLine");
		int iConn = req.getInt("iConn");
		String dtRefDate = req.getString("dtRefDate");
		int iRefTime = req.getInt("iRefTime");
		String sBus = req.getString("sBus");
		LocalDate date = parseRefDate(dtRefDate);
		if (d.carriers.contains(iCarrier)) {
			Conn conn = findConn(iCarrier, sLine, iConn);
			if (conn != null && conn.refTime == iRefTime) {
				for (Run r : conn.runs)
					if (r.date.equals(date) && r.sBus.equals(sBus))
						return r;
			}
		}
		throw new WsError("", "Bus " + sLine + "-" + iConn + " (bus " + sBus + ") on " + date + " at "
				+ String.format(Locale.ROOT, "%d:%02d", iRefTime / 60, iRefTime % 60) + " was not found.");
	}

	/** Date of a dtRefDate: floor((ms + offset) / day). */
	private LocalDate parseRefDate(String s) throws WsError {
		Matcher m = DATE_RE.matcher(s.trim());
		if (!m.matches())
			throw new WsError("ArgumentException", "Bad date: " + s);
		long ms = Long.parseLong(m.group(1));
		long offMs;
		if (m.group(2) != null) {
			String o = m.group(2);
			offMs = (o.charAt(0) == '-' ? -1 : 1) * (Integer.parseInt(o.substring(1, 3)) * 60L + Integer.parseInt(o.substring(3, 5))) * 60000L;
		} else {
			offMs = zone.getRules().getOffset(Instant.ofEpochMilli(ms)).getTotalSeconds() * 1000L;
		}
		return LocalDate.ofEpochDay(Math.floorDiv(ms + offMs, DAY_MS));
	}

	private Conn findConn(int iCarrier, String sLine, int iConn) {
		for (Carrier c : carriers)
			if (c.iCarrier == iCarrier)
				for (Line l : c.lines)
					if (l.sLine.equals(sLine))
						for (Conn conn : l.conns)
							if (conn.iConn == iConn) return conn;
		return null;
	}

	private static Run findRun(Conn conn, int iDay, String sBus) {
		for (Run r : conn.runs)
			if (r.iDay == iDay && r.sBus.equals(sBus)) return r;
		return null;
	}

	private long departMs(Run r, int stopInd) {
		return LocalDateTime.of(r.date, LocalTime.MIDNIGHT).plusMinutes(r.conn.refTime + r.conn.route.get(stopInd).iMin)
				.atZone(zone).toInstant().toEpochMilli();
	}

	/** Whole minutes until departure from the first stop, as the client counts them. */
	private long minutesToDeparture(Run r) {
		return (departMs(r, 0) - System.currentTimeMillis()) / 60000L;
	}

	/** "/Date(ms+HHMM)/" with the server's local offset at that instant. */
	private String jsonDate(long ms) {
		int off = zone.getRules().getOffset(Instant.ofEpochMilli(ms)).getTotalSeconds() / 60;
		char sign = off < 0 ? '-' : '+';
		off = Math.abs(off);
		return String.format(Locale.ROOT, "/Date(%d%c%02d%02d)/", ms, sign, off / 60, off % 60);
	}

	/** Distinct seats holding a ticket + seatless tickets + BLOK seats. */
	private static int occupied(Run r) {
		Set<Integer> seats = new HashSet<>();
		int seatless = 0;
		for (Ticket t : r.tickets) {
			if (t.hasPlace()) seats.add(t.iPlace);
			else seatless++;
		}
		for (Seat s : r.layout.seats)
			if ((s.lngVlajky & SEAT_BLOK) != 0) seats.add(s.iCis);
		return seats.size() + seatless;
	}

	private static int countFlag(Run r, int flag) {
		int n = 0;
		for (Ticket t : r.tickets)
			if ((t.iFlags & flag) != 0) n++;
		return n;
	}

	/** 0 = no dog, the seat of the only dog ticket, or -1 when there are more (or it has no seat). */
	private static int dogPlace(Run r) {
		int place = 0;
		for (Ticket t : r.tickets) {
			if ((t.iFlags & FL_DOG) == 0 || (t.iFlags & FL_OPEN) != 0) continue;
			place = place == 0 && t.hasPlace() ? t.iPlace : -1;
		}
		return place;
	}

	private static int blkFlags(Run r) {
		int flags = r.blocked ? BLK_BLOCK | BLK_CANUNBLOCK : BLK_CANBLOCK;
		if (r.locked) flags |= BLK_LOCKED;
		if (dogPlace(r) != 0) flags |= BLK_DOG;
		return flags;
	}

	private JSONObject planAndList(Run r, int iFrom, String sErr) throws JSONException {
		JSONObject res = new JSONObject();

		JSONArray aoRoute = new JSONArray();
		for (int i = 0; i < r.conn.route.size(); i++) {
			Stop s = r.conn.route.get(i);
			JSONObject so = new JSONObject();
			so.put("sNazZast", s.sNazZast);
			so.put("dtDepart", jsonDate(departMs(r, i)));
			so.put("iCisZast", s.iCisZast);
			aoRoute.put(so);
		}
		res.put("aoRoute", aoRoute);
		res.put("iFrom", iFrom);

		JSONObject oBus = new JSONObject();
		JSONArray aoMisto = new JSONArray();
		int startNum = Integer.MAX_VALUE;
		for (Seat s : r.layout.seats) {
			JSONObject so = new JSONObject();
			so.put("iCis", s.iCis);
			so.put("iRow", s.iRow);
			so.put("iCol", s.iCol);
			so.put("lngVlajky", s.lngVlajky);
			aoMisto.put(so);
			startNum = Math.min(startNum, s.iCis);
		}
		oBus.put("iStartNum", r.layout.seats.isEmpty() ? 1 : startNum);
		oBus.put("bNerezMista", r.layout.bNerezMista);
		oBus.put("aoMisto", aoMisto);
		oBus.put("sDruh", r.layout.sDruh);
		oBus.put("sCis", r.sBus);
		oBus.put("sPozn", "");
		oBus.put("bPes", r.layout.bPes);
		res.put("oBus", oBus);

		JSONObject tl = new JSONObject();
		int occ = occupied(r);
		tl.put("iBusBlkFlags", blkFlags(r));
		tl.put("sBlkInfo", r.sBlkInfo);
		if (r.blkTimeMs >= 0)
			tl.put("dtBlkTime", jsonDate(r.blkTimeMs));
		tl.put("iDogPlace", dogPlace(r));
		tl.put("iNumFree", r.layout.seats.size() - occ);
		tl.put("iNumOccupied", occ);
		tl.put("iNumPassengers", r.tickets.size());
		tl.put("iNumETickets", countFlag(r, FL_ETICKET));
		tl.put("iNumReservations", countFlag(r, FL_RESERVE));
		tl.put("iNumNahlasek", countFlag(r, FL_NAHLASKA));
		JSONArray aoTicket = new JSONArray();
		for (Ticket t : r.tickets)
			aoTicket.put(ticketJson(r, t));
		tl.put("aoTicket", aoTicket);
		tl.put("iBusLockType", r.locked ? LOCKTYPE_APP : 0);
		tl.put("iLastStop", r.lastStop);
		res.put("oTicketList", tl);

		res.put("aoOrphans", new JSONArray());
		res.put("sErr", sErr);
		return res;
	}

	private JSONObject ticketJson(Run r, Ticket t) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("iFrom", t.iFrom);
		o.put("iTo", t.iTo);
		o.put("sBus", r.sBus);
		o.put("iPlace", t.iPlace);
		o.put("sCard", t.sCard);
		o.put("sPassengerName", t.sPassengerName);
		o.put("sPassport", t.sPassport);
		o.put("sPhone", t.sPhone);
		o.put("sTransCode", t.sTransCode);
		o.put("iPrice", t.iPrice);
		o.put("iCurrency", t.iCurrency);
		o.put("sFareType", t.sFareType);
		o.put("iFlags", t.iFlags);
		o.put("dtXRes", t.xResMs >= 0 ? jsonDate(t.xResMs) : JSONObject.NULL);
		o.put("sReason", t.sReason);
		o.put("lngID", t.lngID);
		return o;
	}


	// ---- test hooks (see WsStub)

	private Run hookRun(int iCarrier, String sLine, int iConn, int iDay, String sBus) {
		Conn conn = findConn(iCarrier, sLine, iConn);
		Run r = conn == null ? null : findRun(conn, iDay, sBus);
		if (r == null)
			throw new IllegalArgumentException("No run " + iCarrier + "/" + sLine + "-" + iConn + " day " + iDay + " bus " + sBus);
		return r;
	}

	synchronized LocalDate getRunDate(int iCarrier, String sLine, int iConn, int iDay) {
		Conn conn = findConn(iCarrier, sLine, iConn);
		if (conn == null) throw new IllegalArgumentException("No connection " + iCarrier + "/" + sLine + "-" + iConn);
		return conn.baseDate.plusDays(iDay);
	}

	synchronized int getRefTime(int iCarrier, String sLine, int iConn) {
		Conn conn = findConn(iCarrier, sLine, iConn);
		if (conn == null) throw new IllegalArgumentException("No connection " + iCarrier + "/" + sLine + "-" + iConn);
		return conn.refTime;
	}

	synchronized boolean isBusBlocked(int iCarrier, String sLine, int iConn, int iDay, String sBus) {
		return hookRun(iCarrier, sLine, iConn, iDay, sBus).blocked;
	}

	synchronized boolean isBusLocked(int iCarrier, String sLine, int iConn, int iDay, String sBus) {
		return hookRun(iCarrier, sLine, iConn, iDay, sBus).locked;
	}

	synchronized JSONArray getCashTickets(int iCarrier, String sLine, int iConn, int iDay, String sBus) throws JSONException {
		Run r = hookRun(iCarrier, sLine, iConn, iDay, sBus);
		JSONArray res = new JSONArray();
		for (Ticket t : r.tickets)
			if ((t.iFlags & FL_CASH) != 0) res.put(ticketJson(r, t));
		return res;
	}

	synchronized void addAmsTicket(int iCarrier, String sLine, int iConn, int iDay, String sBus, int iPlace, int iFrom, int iTo) {
		Run r = hookRun(iCarrier, sLine, iConn, iDay, sBus);
		// a locked or blocked bus is closed for sale through the central system
		if (r.locked || r.blocked)
			throw new IllegalStateException("The bus is locked or blocked");
		if (!(0 <= iFrom && iFrom < iTo && iTo < r.conn.route.size()))
			throw new IllegalArgumentException("Bad iFrom/iTo " + iFrom + "/" + iTo);
		if (iPlace > 0 && r.layout.seat(iPlace) == null)
			throw new IllegalArgumentException("No seat " + iPlace);
		Ticket t = new Ticket();
		t.lngID = nextTicketId++;
		t.iPlace = iPlace;
		t.iFrom = iFrom;
		t.iTo = iTo;
		if (iPlace <= 0) t.iFlags = FL_NOPLACE;
		t.sTransCode = "T" + (900000 + t.lngID);
		t.iPrice = 25000;
		t.sFareType = "Dospělý";
		t.sPassengerName = "Test Passenger";
		r.tickets.add(t);
	}

	synchronized void endAllSessions() {
		sessions.clear();
	}
}
