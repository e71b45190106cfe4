/*
 * Schedules a one-time job that runs after the cash-ticket unlock interval and sends the locked
 * bus's sold tickets in a set-and-lock request. enqueueWork schedules it only when the app is not
 * in passive mode, the interval is positive and a bus is locked, and cancels it otherwise. When
 * the job runs, it reads the locked bus and its cached info, and sends nothing if that info is
 * absent. A valid reply is stored together with the tickets database, and the outcome is mapped to
 * success, retry or failure.
 */
package com.bellenor.tt.amsbus.client.android.work;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker.Result;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskWorker;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusId;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusPlanAndListInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsSetAndLockParam;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsSetAndLockResult;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb;

import java.util.concurrent.TimeUnit;

public class UnlockBusWorker extends TaskWorker
{
	final private static String TAG = UnlockBusWorker.class.getSimpleName();
	final private static String TASK_SET_AND_LOCK = "TASK_SET_AND_LOCK";
	
	private final GlobalContext gct;
	/**
	 * Set before the task starts and used again on completion, so the reply is stored with the
	 * same tickets database whose sold tickets were sent.
	 */
	private TicketsDb ticketsDb;
	
	static private String WORK_NAME = UnlockBusWorker.class.getName() + ":OneTime";
	
	public static void enqueueWork() {
		GlobalContext gct = GlobalContext.get();
		long ticketsForCashUnlockInterval = gct.getSharedPrefDb().getTicketsForCashUnlockInterval();
		
		// REPLACE restarts the delay on every call. With 300000 ms, the unlock runs five minutes
		// after the latest enqueueWork call, not the first.
		if (!gct.getAppIsInPassiveMode() && ticketsForCashUnlockInterval > 0 && gct.getCommonDb().getLockedBusId() != null) {
			Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();
			
			OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UnlockBusWorker.class)
				.setConstraints(constraints)
				.setInitialDelay(ticketsForCashUnlockInterval, TimeUnit.MILLISECONDS)
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
				.build();
			
			WorkManager.getInstance(gct.getAndroidContext()).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
		} else {
			cancelWork();
		}
	}
	
	public static void cancelWork() {
		WorkManager.getInstance(GlobalContext.get().getAndroidContext()).cancelUniqueWork(WORK_NAME);
	}
	
	public UnlockBusWorker(@NonNull Context appContext, @NonNull WorkerParameters params)
	{
		super(appContext, params);
		this.gct = GlobalContext.get();
	}
	
	@Override
	protected void onStartWorkExt()
	{
		LogUtils.d(TAG, "onStartWorkExt");
		
		long ticketsForCashUnlockInterval = gct.getSharedPrefDb().getTicketsForCashUnlockInterval();
		AwsBusId lockedBusId = gct.getCommonDb().getLockedBusId();
		// Cached info that is too old comes back as null. In that case nothing is sent and the
		// work ends with success, so it is not retried.
		AwsBusPlanAndListInfo lbp = lockedBusId != null ? gct.getCommonDb().getBusInfoIfNotTooOld(lockedBusId) : null;
		
		if (ticketsForCashUnlockInterval > 0 && lbp != null) {
			LogUtils.d(TAG, "unlocking bus: " + lockedBusId.getBusFullName(gct.getAndroidContext(), true));
			ticketsDb = gct.createOrGetTicketsDb(lockedBusId);
			
			executeTask(TASK_SET_AND_LOCK,
				new AwsSetAndLockParam(lockedBusId, ticketsDb.getSoldTickets(lbp), false, lbp.getAoRoute().get(0).getICisZast()),
				null, false);
		} else {
			finishWork(Result.success());
		}
	}

	@Override
	protected void onTaskCompletedExt(String taskName, ITaskResult result, Bundle passDataToFinish)
	{
		LogUtils.d(TAG, "onTaskCompleted");
		
		if (taskName.equals(TASK_SET_AND_LOCK)) {
			AwsSetAndLockResult res = (AwsSetAndLockResult) result;
			if (res.isValidResult()) {
				gct.getCommonDb().addBusInfo(res.getParam().getBusId(), res.getBusPlanAndListInfo(),
					ticketsDb, true);
				
				// A valid reply can still carry error text. It is stored first and then shown as a
				// long toast.
				if (!TextUtils.isEmpty(res.getBusPlanAndListInfo().getSErr())) {
					Toast.makeText(this.getApplicationContext(),
						gct.getAndroidContext().getString(R.string.error_while_autolocking_bus) + "\n" + res.getBusPlanAndListInfo().getSErr(),
						Toast.LENGTH_LONG).show();
				}
			}
			// A valid reply ends the job. A connection error reruns it under the backoff, and any
			// other invalid reply fails it until enqueueWork is called again.
			finishWork(res.isValidResult() ? Result.success() : res.isConnectionError() ? Result.retry() : Result.failure());
		} else {
			// TASK_SET_AND_LOCK is the only task this worker starts.
			throw new NotImplementedException();
		}
	}
}
