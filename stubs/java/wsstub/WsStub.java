/*
 * A stand-in for the app's JSON web service, for running and testing the app here, where the
 * real server cannot be had. POST <base>/<Endpoint>
 * with a flat JSON body; success is HTTP 200 {"d": payload-or-null}, errors are HTTP 500
 * {"ExceptionType": ..., "Message": ...}; an unknown or ended session gives "Sezení vypršelo".
 * The state (drivers, sessions, timetable, seat layouts, tickets, block/lock state) lives in
 * memory, loaded from a data file whose departures are given relative to the server's start.
 *
 * Standalone: java -cp <classes>:<jar with org.json> wsstub.WsStub [port] [dataFile]
 * In a test: new WsStub(0, file), start(), point the app at getBaseUrl(), stop().
 */
package wsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WsStub {

	public static final String BASE_PATH = "/A4Res.Planky/json";

	private final int requestedPort;
	private final WsState state;
	private HttpServer server;
	private boolean logRequests;

	/**
	 * Loads the data file; port 0 takes any free port. Throws IllegalArgumentException for a data
	 * file that breaks the client's invariants.
	 */
	public WsStub(int port, File dataFile) {
		this.requestedPort = port;
		this.state = new WsState(dataFile);
	}

	/** Starts serving on 127.0.0.1 only. */
	public void start() {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot bind 127.0.0.1:" + requestedPort, e);
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int getPort() {
		return server != null ? server.getAddress().getPort() : requestedPort;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + BASE_PATH;
	}


	// ---- test hooks. A bus run is named by carrier, line, connection, the day offset used in the
	// data file (aiDays / aoBusRuns.iDay) and the bus designation.

	/** Local date of a connection's run on data day iDay (later than start+iDay if the departure crossed midnight). */
	public LocalDate getRunDate(int iCarrier, String sLine, int iConn, int iDay) {
		return state.getRunDate(iCarrier, sLine, iConn, iDay);
	}

	/** Departure of a connection from its first stop, minutes after local midnight (the offer's iRefTime). */
	public int getRefTime(int iCarrier, String sLine, int iConn) {
		return state.getRefTime(iCarrier, sLine, iConn);
	}

	public boolean isBusBlocked(int iCarrier, String sLine, int iConn, int iDay, String sBus) {
		return state.isBusBlocked(iCarrier, sLine, iConn, iDay, sBus);
	}

	public boolean isBusLocked(int iCarrier, String sLine, int iConn, int iDay, String sBus) {
		return state.isBusLocked(iCarrier, sLine, iConn, iDay, sBus);
	}

	/** The driver's cash tickets (flag 0x800) of a bus, as they appear in aoTicket (iFrom/iTo are route indexes). */
	public JSONArray getCashTickets(int iCarrier, String sLine, int iConn, int iDay, String sBus) {
		try {
			return state.getCashTickets(iCarrier, sLine, iConn, iDay, sBus);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds a normal ticket sold through the central system (iPlace <= 0 for a seatless one;
	 * iFrom/iTo are route indexes). Throws IllegalStateException while the bus is locked or blocked.
	 */
	public void addAmsTicket(int iCarrier, String sLine, int iConn, int iDay, String sBus, int iPlace, int iFrom, int iTo) {
		state.addAmsTicket(iCarrier, sLine, iConn, iDay, sBus, iPlace, iFrom, iTo);
	}

	/** Ends every session, so the next session call answers "Sezení vypršelo". */
	public void endAllSessions() {
		state.endAllSessions();
	}


	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		int status;
		JSONObject res;
		String path = ex.getRequestURI().getPath();
		String name = "";
		for (String seg : path.split("/"))
			if (!seg.isEmpty()) name = seg;
		try {
			byte[] body = readAll(ex.getRequestBody());
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
				status = 405;
				res = error("", "Only POST is served.");
			} else {
				String text = new String(body, StandardCharsets.UTF_8).trim();
				JSONObject req = text.isEmpty() ? new JSONObject() : new JSONObject(text);
				Object payload;
				status = 200;
				switch (name.toLowerCase(Locale.ROOT)) {
					case "login": payload = state.login(req); break;
					case "logoff": state.logoff(req); payload = null; break;
					case "getbussesoffer": payload = state.getBussesOffer(req); break;
					case "getbusplanandlist": payload = state.getBusPlanAndList(req); break;
					case "blockbus": state.blockBus(req); payload = null; break;
					case "setandlock": payload = state.setAndLock(req); break;
					default:
						status = 404;
						payload = null;
				}
				if (status == 404) {
					res = error("", "Unknown endpoint: " + name);
				} else {
					res = new JSONObject();
					res.put("d", payload == null ? JSONObject.NULL : payload);
				}
			}
		} catch (WsState.WsError e) {
			status = 500;
			res = error(e.type, e.getMessage());
		} catch (JSONException e) {
			status = 500;
			res = error("ArgumentException", "Bad request: " + e.getMessage());
		} catch (RuntimeException e) {
			status = 500;
			res = error(e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
		}
		if (logRequests)
			System.out.println(ex.getRequestMethod() + " " + path + " -> " + status);
		byte[] out = res.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
		ex.close();
	}

	private static JSONObject error(String type, String message) {
		JSONObject o = new JSONObject();
		try {
			o.put("ExceptionType", type);
			o.put("Message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}

	/** Args: [port] [dataFile], defaults 8508 and stubs/data/ws-data.json. Serves until killed. */
	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8508;
		File data = new File(args.length > 1 ? args[1] : "stubs/data/ws-data.json");
		WsStub stub = new WsStub(port, data);
		stub.logRequests = true;
		stub.start();
		System.out.println(stub.getBaseUrl());
	}
}
