/*
 * Runs the app's WorkManager workers through the job path described on the class. work finds a
 * unique work's unfinished WorkInfo, job finds its pending JobInfo by the work spec id kept in the
 * job extras, and runDueJob advances the clock by the job's delay and starts the job. The tests
 * check that the unlock worker sends the cash sale and unlocks the bus, that the periodic refresh
 * updates the stored offer and bus info, and that the refresh work is removed by the settings and
 * by logout.
 */
package com.bellenor.tt.amsbus.client.android.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.BusDetailActivity;
import com.bellenor.tt.amsbus.client.android.activity.SettingsActivity;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.db.CommonDb;
import com.bellenor.tt.amsbus.client.android.fragment.BusJobsTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The workers run under WorkManager as the app enqueues them. WorkManager hands each work to the
 * platform's JobScheduler as a job with the work's delay; Robolectric's JobScheduler only keeps the
 * jobs, so runDueJob does the platform's part: it lets the job's delay pass on Robolectric's clock
 * and starts the job in WorkManager's SystemJobService. The app is instrumented, so its clock is
 * Robolectric's and it sees the delay pass too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bellenor.tt.amsbus.client.android")
public class WorkerJobsTest extends BusJobsTestBase {
	/**
	 * Returns the first WorkInfo not yet finished, or null when there is none.
	 */
	private static WorkInfo work(String uniqueName) throws Exception {
		for (WorkInfo w : WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(uniqueName).get())
			if (!w.getState().isFinished()) return w;
		return null;
	}

	private static JobInfo job(String uniqueName) throws Exception {
		WorkInfo w = work(uniqueName);
		// WorkManager outlives a test in this sandbox, with the first test's context and JobScheduler
		Context wm = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).getApplicationContext();
		for (JobInfo job : wm.getSystemService(JobScheduler.class).getAllPendingJobs())
			if (w != null && w.getId().toString().equals(job.getExtras().getString("EXTRA_WORK_SPEC_ID"))) return job;
		return null;
	}

	private static void runDueJob(String uniqueName) throws Exception {
		waitUntil(() -> job(uniqueName) != null);
		JobInfo job = job(uniqueName);
		// Moves the main looper's clock by the job's minimum latency, so the app sees the delay as
		// passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(job.getMinLatencyMillis()));
		// JobParameters is built through its constructor by reflection; only the job id and extras
		// are filled in, and the extras carry the work spec id that SystemJobService looks up.
		JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class, from(IBinder.class, null), from(String.class, null),
				from(int.class, job.getId()), from(PersistableBundle.class, job.getExtras()), from(Bundle.class, new Bundle()),
				from(ClipData.class, null), from(int.class, 0), from(boolean.class, false), from(boolean.class, false),
				from(boolean.class, false), from(Uri[].class, null), from(String[].class, null), from(Network.class, null));
		Robolectric.setupService(SystemJobService.class).onStartJob(params);
	}

	@Test
	public void unlockWorkerSendsCashTicketsAndUnlocksAfterInterval() throws Exception {
		// An unlock interval of "1" keeps the one-time unlock work's delay short.
		prefs(true, true, "1");
		BusDetailActivity d = openBus("100-1");
		tapSeat(d, 3);
		confirm(d, "DIALOG_CONFIRM_BUS_LOCK_UNLOCK");
		chooseFinalStop(d, 1);
		assertTrue(locked());

		runDueJob(UnlockBusWorker.class.getName() + ":OneTime");
		waitUntil(() -> GlobalContext.get().getCommonDb().getLockedBusId() == null);
		assertFalse(locked());
		// The sale at seat 3 is sent before the unlock and follows the existing cash ticket at
		// index 0.
		assertEquals(3, cash().getJSONObject(1).getInt("iPlace"));
	}

	@Test
	public void refreshWorkerRefreshesStaleOfferAndLastViewedBus() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_refresh_interval_bg_key", "15").commit();
		BusDetailActivity d = openBus("100-1");
		CommonDb db = GlobalContext.get().getCommonDb();
		long offerTime = db.getBussesOfferIfNotTooOld().getTimeStamp();
		// One ticket is added on the server so the refreshed bus info is told apart by its size:
		// 13 tickets.
		ws.addAmsTicket(1, "100", 1, 0, "1", 7, 0, 3);

		runDueJob(RefreshBusInfoInBgWorker.class.getName() + ":Periodic");
		// Both the offer timestamp and the viewed bus's ticket count must change, so the worker
		// must refresh both.
		waitUntil(() -> db.getBussesOfferIfNotTooOld().getTimeStamp() != offerTime
				&& db.getBusInfoIfNotTooOld(d.getBusId()).getOTicketList().getAoTicket().size() == 13);
	}

	@Test
	public void refreshWorkIsCancelledWhenSetToNeverAndOnLogout() throws Exception {
		String name = RefreshBusInfoInBgWorker.class.getName() + ":Periodic";
		list = loginAndOpenBusList("1234", "test");
		waitUntil(() -> work(name) != null);
		ListPreference bg = (ListPreference) Robolectric.buildActivity(SettingsActivity.class).setup().get().findPreference("pref_refresh_interval_bg_key");
		// Calls the listener as the settings screen would and stores the value only if the
		// listener accepts it; setting "10000" removes the unfinished refresh work.
		if (bg.getOnPreferenceChangeListener().onPreferenceChange(bg, "10000")) bg.setValue("10000");
		waitUntil(() -> work(name) == null);
		if (bg.getOnPreferenceChangeListener().onPreferenceChange(bg, "15")) bg.setValue("15");
		waitUntil(() -> work(name) != null);
		// Logout asks for confirmation; once it is confirmed, the refresh work is gone too.
		shadowOf(list).clickMenuItem(R.id.logout);
		confirm(list, "DIALOG_CONFIRM_LOGOUT");
		waitUntil(() -> work(name) == null);
	}
}
