/*
 * Checks that the app's core keeps its state. CommonDb and TicketsDb changes made during a
 * logged-in session must come back after a fresh GlobalContext is built from the same Application.
 * A truncated CommonDb file must fall back to the logged-out defaults. Task results must reach the
 * activity once, on the main thread. Receivers and EventObservable observers must hear only while
 * registered. Most tests start with loginAndListBuses, which collects bus ids the way list clicks
 * build them, and then call the api through run, which round-trips each result through a Parcel.
 * restartWhen re-creates the GlobalContext until a chosen value reads back, rather than assuming
 * when the writes end.
 */
package com.bellenor.tt.amsbus.client.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bellenor.tt.amsbus.client.android.utils.TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ListView;

import com.bellenor.liban.base.EventObservable;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.amsbus.client.android.AppTestBase;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.BusDetailActivity;
import com.bellenor.tt.amsbus.client.android.activity.BusListActivity;
import com.bellenor.tt.amsbus.client.android.activity.LoginActivity;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusId;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusPlanAndListInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsGetBusPlanAndListParam;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsGetBusPlanAndListResult;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsSetAndLockParam;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsSetAndLockResult;
import com.bellenor.tt.amsbus.client.android.api.AwsBusList.AwsGetBussesOfferParam;
import com.bellenor.tt.amsbus.client.android.api.AwsBusList.AwsGetBussesOfferResult;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets.AwsTicketListItem;
import com.bellenor.tt.amsbus.client.android.db.CommonDb;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/** The library's core as the app uses it: tasks, local broadcasts, and its state kept in files over a restart. */
@RunWith(RobolectricTestRunner.class)
public class CoreStateTest extends AppTestBase {
	/**
	 * The Application every helper and every new GlobalContext is built from, so a restart reads
	 * the same files.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test object is built, before setZone runs, so resetZone can restore the
	 * host default; otherwise the changed default would carry into later tests in the same JVM.
	 */
	private final DateTimeZone hostZone = DateTimeZone.getDefault();

	/** A default zone other than UTC with the same clock, so that a date read back in the wrong zone is told apart. */
	@Before
	public void setZone() {
		DateTimeZone.setDefault(DateTimeZone.forID("Africa/Abidjan"));
	}

	@After
	public void resetZone() {
		DateTimeZone.setDefault(hostZone);
	}

	@Test
	public void commonDbStateComesBackAfterRestart() throws Exception {
		// The lockable bus comes first in the list; ids 1 to 4 are the other four rows.
		List<AwsBusId> ids = loginAndListBuses();
		AwsBusId lockable = ids.get(0);
		CommonDb db = GlobalContext.get().getCommonDb();
		// subList(1, 4) yields ids 1, 2 and 3, so four bus infos are stored in all, in the order
		// id 1, id 2, id 3, then the locked bus.
		for (AwsBusId id : ids.subList(1, 4))
			addBusInfo(id, this.<AwsGetBusPlanAndListResult>run(new AwsGetBusPlanAndListParam(id)).getBusPlanAndListInfo());
		AwsBusPlanAndListInfo plan = this.<AwsGetBusPlanAndListResult>run(new AwsGetBusPlanAndListParam(lockable)).getBusPlanAndListInfo();
		// The lock call is given the first route stop's ICisZast, taken from the plan fetched just
		// before, so the plan must be read first.
		AwsSetAndLockResult locked = run(new AwsSetAndLockParam(lockable, ImmutableList.of(), true, plan.getAoRoute().get(0).getICisZast()));
		// Stores the info the lock returned rather than the earlier plan, because that info
		// carries the lock flag checked after the restart.
		addBusInfo(lockable, locked.getBusPlanAndListInfo());
		assertEquals(lockable, db.getLockedBusId());

		// The locked bus id is the last value written, so waiting for it means the earlier values
		// should be readable too.
		restartWhen(() -> GlobalContext.get().getCommonDb().getLockedBusId() != null);
		CommonDb back = GlobalContext.get().getCommonDb();
		assertEquals(db.getLoginInfo(), back.getLoginInfo());
		assertEquals(db.getSessionId(), back.getSessionId());
		assertEquals(db.getLoginStartTime(), back.getLoginStartTime());
		// The offers are compared by timestamp, since the restored object is a different instance.
		assertEquals(db.getBussesOfferIfNotTooOld().getTimeStamp(), back.getBussesOfferIfNotTooOld().getTimeStamp());
		assertTrue(back.getBussesOfferIfNotTooOld().containsBusId(lockable));
		assertEquals(lockable, back.getLockedBusId());
		// the three newest bus infos, under keys equal to ids built from the offer
		assertNull(back.getBusInfoEvenIfTooOld(ids.get(1)));
		for (AwsBusId id : new AwsBusId[] { ids.get(2), ids.get(3), lockable })
			assertEquals(db.getBusInfoIfNotTooOld(id).getTimeStamp(), back.getBusInfoIfNotTooOld(id).getTimeStamp());
		assertTrue(back.getBusInfoIfNotTooOld(lockable).getOTicketList().isLockedByTelmax());
		// CommonDb keeps its file outside the TicketsDbV5 folder, so the tickets clean-up cannot
		// delete it.
		assertFalse(new File(app.getDir("TicketsDbV5", Context.MODE_PRIVATE), "CommonDb.obj").exists());

		// a damaged file gives the defaults: the app starts logged out
		Path file;
		// The file is searched for anywhere under the data folder; try-with-resources closes the
		// walk stream.
		try (Stream<Path> files = Files.walk(app.getDataDir().toPath())) {
			file = files.filter(f -> f.endsWith("CommonDb.obj")).findFirst().get();
		}
		byte[] bytes = Files.readAllBytes(file);
		// Cutting the file to half its length (for example 1000 bytes to 500) leaves a stream that
		// ends partway through.
		Files.write(file, Arrays.copyOf(bytes, bytes.length / 2));
		// A single re-init without retrying, since here the defaults are what is expected.
		GlobalContext.init(new GlobalContext(app));
		assertNull(GlobalContext.get().getCommonDb().getLoginInfo());
		assertNull(GlobalContext.get().getCommonDb().getBussesOfferIfNotTooOld());
	}

	@Test
	public void ticketsDbTicketsComeBackAfterRestartFromTheFolderItCleans() throws Exception {
		List<AwsBusId> ids = loginAndListBuses();
		AwsBusId busId = ids.get(0);
		AwsBusPlanAndListInfo info = this.<AwsGetBusPlanAndListResult>run(new AwsGetBusPlanAndListParam(busId)).getBusPlanAndListInfo();
		// After the loop, serverCash holds the last cash ticket in the list and normal the first
		// non-cash one; the test needs both to exist.
		AwsTicketListItem normal = null, serverCash = null;
		for (AwsTicketListItem t : info.getOTicketList().getAoTicket()) {
			if (t.isTicketForCash()) serverCash = t;
			else if (normal == null) normal = t;
		}
		// Seat 22 is how the unsynced ticket is recognised later, through getIPlace.
		AwsTicketListItem newCash = AwsTicketListItem.createForCashUnsynced(0, 2, busId.getSBus(), 22);
		// Four kinds of change go into one TicketsDb: a confirmed id, an unsynced sale, a pending
		// removal and the offline flag.
		TicketsDb db = GlobalContext.get().createOrGetTicketsDb(busId);
		db.addConfirmedTicketId(normal.getId());
		db.addTicketForCashUnsynced(newCash);
		db.removeTicketForCash(serverCash.getId());
		// Offline mode is set last, so the restart condition on it is met only after the earlier
		// changes were made.
		db.setOfflineMode(true);

		restartWhen(() -> GlobalContext.get().createOrGetTicketsDb(busId).isOfflineMode());
		TicketsDb back = GlobalContext.get().createOrGetTicketsDb(busId);
		assertTrue(back.isTicketConfirmed(normal));
		assertTrue(back.isTicketForCashUnsynced(newCash));
		assertEquals(ImmutableList.of(serverCash.getId()), back.getTicketIdsForCashToRemoveCopy());
		// the server's cash ticket hidden, the unsynced one sold, still without a reservation time
		assertEquals(1, back.getSoldTickets(info).size());
		// The single sold ticket is the unsynced one at seat 22.
		assertEquals(22, back.getSoldTickets(info).get(0).getIPlace());
		for (AwsTicketListItem t : back.getTickets(info))
			if (t.getIPlace() == 22) assertEquals(MIN_VALUE_DATE_TIME_UTC, t.getDtXRes());

		// the file lies where the clean-up looks: once old, opening another bus deletes it
		File file = new File(app.getDir("TicketsDbV5", Context.MODE_PRIVATE), busId.getFileName());
		assertTrue(file.exists());
		// 31 × 24 × 3600 × 1000 = 2,678,400,000 ms back; setLastModified reports false if the time
		// was not applied, hence the assert.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
		// Opening the TicketsDb of a different bus is what runs the clean-up.
		GlobalContext.get().createOrGetTicketsDb(ids.get(1));
		assertFalse(file.exists());
	}

	@Test
	public void taskHandlerDeliversOnceOnMainThreadAndNeverWhenCancelled() throws Exception {
		// LoginProbe records the thread of each delivered result.
		LoginProbe login = Robolectric.buildActivity(LoginProbe.class).setup().get();
		((EditText) login.findViewById(R.id.edt_driver_id)).setText("1234");
		((EditText) login.findViewById(R.id.edt_password)).setText("test");
		login.findViewById(R.id.btn_login).performClick();
		// true means the first login task was still held by the handler when cancelled, so its
		// result must never be delivered.
		assertTrue(login.getTaskHandler().cancelTask("TASK_LOGIN"));
		((EditText) login.findViewById(R.id.edt_password)).setText("test");
		login.findViewById(R.id.btn_login).performClick();
		// The activity finishes once the second login's result has been handled.
		waitUntil(login::isFinishing);
		// One more second of wall clock gives a late delivery from the cancelled task time to show
		// up as a second entry.
		long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end);
		// Exactly one delivery, on the main looper's thread.
		assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), login.deliveries);
	}

	@Test
	public void offerReceiverHearsSetBussesOfferWhileRegistered() throws Exception {
		loginAndListBuses();
		CommonDb db = GlobalContext.get().getCommonDb();
		// A one-element array, so the anonymous receiver can increment it.
		final int[] heard = { 0 };
		CommonDb.OnBussesOfferChangedReceiver receiver = new CommonDb.OnBussesOfferChangedReceiver() {
			@Override public boolean onBussesOfferChanged() { heard[0]++; return true; }
		};
		// The first registration fires the callback once at once (heard becomes 1) and returns
		// true; the second returns false and does not fire again.
		assertTrue(receiver.registerReturnFiredMethodRet(app, true));
		assertFalse(receiver.registerReturnFiredMethodRet(app, true));
		assertEquals(1, heard[0]);
		db.setBussesOffer(this.<AwsGetBussesOfferResult>run(new AwsGetBussesOfferParam()).getBussesOffer());
		// The broadcast is handled on the main looper, so it must be idled before counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, heard[0]);
		receiver.unregister(app);
		// After unregister, a new offer is set but the count stays at 2.
		db.setBussesOffer(this.<AwsGetBussesOfferResult>run(new AwsGetBussesOfferParam()).getBussesOffer());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, heard[0]);
	}

	@Test
	public void eventObservableSeesAStartedOwnerAndLetsAnObserverLeaveInItsCallback() {
		final List<Boolean> active = new ArrayList<>();
		// Records each change in whether any observer is active, so that both the start and the
		// self-removal show up as entries.
		final EventObservable<String> events = new EventObservable<String>(false) {
			@Override protected void onAnyObserverActiveChanged(boolean any) { active.add(any); }
		};
		final List<String> heard = new ArrayList<>();
		// The owner is a LoginActivity that has been set up and so is started, which makes the
		// observer active at once: active becomes [true].
		events.observe(Robolectric.buildActivity(LoginActivity.class).setup().get(), new EventObservable.EventObserver<String>() {
			// The observer removes itself in its first callback, so "b" is never heard and active
			// then records false.
			@Override public void onEventObserved(String data) { heard.add(data); events.removeObserver(this); }
		});
		assertEquals(Collections.singletonList(true), active);
		events.publishEvent("a");
		events.publishEvent("b");
		// Published events reach observers only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("a"), heard);
		assertEquals(Arrays.asList(true, false), active);
	}

	/** The login screen, noting the thread of each task result it is handed. */
	public static class LoginProbe extends LoginActivity {
		/**
		 * One entry per handed-on result, read by the cancellation test.
		 */
		final List<Thread> deliveries = new ArrayList<>();

		@Override
		public void onTaskCompleted(String taskName, ITaskResult result, Bundle params) {
			// the task is gone from the handler before its result is handed on
			if (getTaskHandler().containsTask(taskName)) throw new AssertionError("still running");
			deliveries.add(Thread.currentThread());
			super.onTaskCompleted(taskName, result, params);
		}
	}

	/** Runs an api param on the app's task executor, as the workers do, and returns its valid result as it comes out of a Parcel. */
	@SuppressWarnings("unchecked")
	private <T extends ITaskResult> T run(ITaskParam param) throws Exception {
		// A one-element array, so the completion lambda can hand the result out.
		final ITaskResult[] res = { null };
		// The lambda only stores the result, and waitUntil polls for it.
		GlobalContext.get().getTaskExecutor().executeTask("test", param, null, false, (id, r, b) -> res[0] = r, null);
		waitUntil(() -> res[0] != null);
		// On an invalid result, the assert message is the error's text.
		assertTrue(res[0].getError().getMsg(GlobalContext.get()), res[0].isValidResult());
		// The unchecked cast relies on the caller naming the right result type; the Parcel
		// round-trip exposes any field a result does not write to or read from the Parcel.
		return (T) parcelled((Parcelable) res[0]);
	}

	private void addBusInfo(AwsBusId id, AwsBusPlanAndListInfo info) {
		// The bus's own TicketsDb is created or fetched and passed along with the info.
		GlobalContext.get().getCommonDb().addBusInfo(id, info, GlobalContext.get().createOrGetTicketsDb(id), false);
	}

	/**
	 * Logs in, waits for the bus list to show the offer and returns the buses of its first five rows as a
	 * click on each would open them; first the one that can be locked now (line 100, connection 1
	 * departs ten minutes after the stand-in's start).
	 */
	private List<AwsBusId> loginAndListBuses() throws Exception {
		BusListActivity list = loginAndOpenBusList("1234", "test");
		// The rows can only be clicked once the offer is stored.
		waitUntil(() -> GlobalContext.get().getCommonDb().getBussesOfferIfNotTooOld() != null);
		ListView listView = list.findViewById(R.id.list);
		List<AwsBusId> ids = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			// List positions count header views, so row i is at i plus the header count.
			listView.performItemClick(null, i + listView.getHeaderViewsCount(), i);
			Intent intent = parcelled(shadowOf(list).getNextStartedActivity());
			// Without this class loader, the intent extras could not rebuild the app's Parcelable
			// param.
			intent.setExtrasClassLoader(CoreStateTest.class.getClassLoader());
			BusDetailActivity.BusDetailActivityParam p = intent.getParcelableExtra(BusDetailActivity.class.getName());
			ids.add(p.busId);
		}
		for (int i = 0; ; i++)
			if (ids.get(i).getConnectionId().getSLine().equals("100") && ids.get(i).getConnectionId().getIConn() == 1) {
				// Moves that bus to the front; the others keep their relative order.
				ids.add(0, ids.remove(i));
				return ids;
			}
	}

	/** The object as it comes out of a Parcel, the way Android hands it to another activity. */
	private static <T extends Parcelable> T parcelled(T o) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeParcelable(o, 0);
			// Rewinds to the start so that reading begins where writing began.
			parcel.setDataPosition(0);
			return parcel.readParcelable(CoreStateTest.class.getClassLoader());
		} finally {
			// Recycled in finally, so the Parcel goes back to the pool even when reading throws.
			parcel.recycle();
		}
	}

	/** Starts the app again (a new GlobalContext reading the files) until the written data is back. */
	private void restartWhen(Callable<Boolean> dataBack) throws Exception {
		// Each attempt builds a new GlobalContext, so the check reads the stored files and not the
		// previous instance's memory.
		waitUntil(() -> {
			GlobalContext.init(new GlobalContext(app));
			return dataBack.call();
		});
	}
}
