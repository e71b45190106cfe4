/*
 * Robolectric tests of login, session renewal and logout through the inherited
 * `loginAndOpenBusList` and `waitUntil`. Results are checked in the CommonDb from GlobalContext,
 * the notification manager and the stub's replies. Login and logout calls finish later, so checks
 * poll until the activity's task handler is empty, a dialog appears or the activity finishes.
 */
package com.bellenor.tt.amsbus.client.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bellenor.tt.amsbus.client.android.AppTestBase;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.db.CommonDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** Log in, session renewal and log out against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends AppTestBase {
	/**
	 * GlobalContext is read on each call, so the checks always see the current db.
	 */
	private final CommonDb db() { return GlobalContext.get().getCommonDb(); }

	private Notification loggedInNotification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The login notification is looked up by its fixed id; it is null when none is posted,
		// which the logout test relies on.
		return shadowOf(nm).getNotification(700);
	}

	@Test
	public void rightPasswordStoresLoginAndOpensBusListWithNotification() throws Exception {
		loginAndOpenBusList("1234", "test");
		assertEquals(1234, db().getLoginInfo().getIUser());
		assertTrue(db().getSessionId().length() > 0);
		String text = shadowOf(loggedInNotification()).getContentText().toString();
		// The notification text must include the stored login start time in dd.MM.yyyy HH:mm form.
		assertTrue(text, text.contains(db().getLoginStartTime().toString("dd.MM.yyyy HH:mm")));
	}

	@Test
	public void loginFormRules() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText id = login.findViewById(R.id.edt_driver_id);
		EditText pwd = login.findViewById(R.id.edt_password);
		id.setText("1234");
		// The button stays disabled until both fields hold text.
		assertFalse(login.findViewById(R.id.btn_login).isEnabled());
		pwd.setText("x");
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());

		// A driver ID that is not a number starts nothing.
		id.setText("12a");
		login.findViewById(R.id.btn_login).performClick();
		// A non-numeric ID queues no task, and the password is kept for correction.
		assertFalse(login.getTaskHandler().containsAnyTask());
		assertEquals("x", pwd.getText().toString());

		// A wrong password shows the server's message and stores nothing.
		id.setText("1234");
		pwd.setText("wrong");
		login.findViewById(R.id.btn_login).performClick();
		// The server's answer arrives later; the test waits for both the finished task and the
		// alert.
		waitUntil(new Callable<Boolean>() { public Boolean call() {
			return !login.getTaskHandler().containsAnyTask() && ShadowDialog.getLatestDialog() instanceof AlertDialog;
		} });
		TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Wrong driver ID or password.", msg.getText().toString());
		// A rejected login leaves no login info behind and keeps the screen open.
		assertNull(db().getLoginInfo());
		assertFalse(login.isFinishing());
	}

	@Test
	public void expiredSessionLogsInAgainOnce() throws Exception {
		final BusListActivity list = loginAndOpenBusList("1234", "test");
		final ListView rows = list.findViewById(R.id.list);
		waitUntil(new Callable<Boolean>() { public Boolean call() { return rows.getAdapter() != null && rows.getAdapter().getCount() > 0; } });
		final String oldSession = db().getSessionId();

		// Every session ends on the stub, so the refresh's first call fails with an expired
		// session and the app must log in again.
		ws.endAllSessions();
		shadowOf(list).clickMenuItem(R.id.refresh);
		waitUntil(new Callable<Boolean>() { public Boolean call() { return !list.getTaskHandler().containsAnyTask(); } });
		// A different, non-empty session id shows that the new login was stored; rows are still
		// there afterwards.
		assertNotEquals(oldSession, db().getSessionId());
		assertTrue(db().getSessionId().length() > 0);
		assertTrue(rows.getAdapter().getCount() > 0);
	}

	@Test
	public void logoutFromBusListClearsLoginAndClosesApp() throws Exception {
		final BusListActivity list = loginAndOpenBusList("1234", "test");
		final ListView rows = list.findViewById(R.id.list);
		waitUntil(new Callable<Boolean>() { public Boolean call() { return rows.getAdapter() != null && rows.getAdapter().getCount() > 0; } });

		String session = db().getSessionId();
		shadowOf(list).clickMenuItem(R.id.logout);
		// Logout asks for confirmation first; the positive button confirms it.
		waitUntil(new Callable<Boolean>() { public Boolean call() { return ShadowDialog.getLatestDialog() instanceof AlertDialog; } });
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(new Callable<Boolean>() { public Boolean call() { return list.isFinishing(); } });

		assertNull(db().getLoginInfo());
		// The session id is cleared to an empty string, not to null.
		assertEquals("", db().getSessionId());
		assertNull(db().getBussesOfferIfNotTooOld());
		assertNull(loggedInNotification());
		// Logoff reached the server: the old session is ended there.
		HttpURLConnection c = (HttpURLConnection) new URL(ws.getBaseUrl() + "/GetBussesOffer").openConnection();
		c.setDoOutput(true);
		// `setDoOutput(true)` sends this request as a POST carrying the old session id; a 500
		// reply shows the server no longer accepts it.
		c.getOutputStream().write(("{\"sSessionID\":\"" + session + "\"}").getBytes("UTF-8"));
		assertEquals(500, c.getResponseCode());

		// A fresh launch without a login goes straight to LoginActivity.
		BusListActivity next = Robolectric.buildActivity(BusListActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}
}
