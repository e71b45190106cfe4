/*
 * Keeps the cached bus offer list and the last viewed bus fresh in the background.
 * setupPeriodicWork schedules a periodic run when the background interval is positive and a login
 * is stored, and cancels it otherwise. Each run checks those conditions again and starts a network
 * task for each cached item that is missing or at least one interval old. onTaskCompletedExt
 * writes valid results to the common database and ends the work once every started task has
 * reported back.
 */
package com.bellenor.tt.amsbus.client.android.work;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker.Result;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskWorker;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusId;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusPlanAndListInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsGetBusPlanAndListParam;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsGetBusPlanAndListResult;
import com.bellenor.tt.amsbus.client.android.api.AwsBusList.AwsBussesOffer;
import com.bellenor.tt.amsbus.client.android.api.AwsBusList.AwsGetBussesOfferParam;
import com.bellenor.tt.amsbus.client.android.api.AwsBusList.AwsGetBussesOfferResult;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;

import java.util.concurrent.TimeUnit;

public class RefreshBusInfoInBgWorker extends TaskWorker
{
	final private static String TAG = RefreshBusInfoInBgWorker.class.getSimpleName();
	final private static String TASK_GET_BUS_PLAN_AND_LIST = "TASK_GET_BUS_PLAN_AND_LIST";
	final private static String TASK_GET_BUSES_OFFER = "TASK_GET_BUSES_OFFER";
	
	/**
	 * Scheduling and both cancel paths use this unique name, so they all act on the same periodic
	 * chain.
	 */
	static private String WORK_NAME = RefreshBusInfoInBgWorker.class.getName() + ":Periodic";
	
	private final GlobalContext gct;
	// refreshes started and not completed yet; the last one to complete finishes the work
	private int runningTasks = 0;
	
	/**
	 * Safe to call again whenever settings or login change: REPLACE swaps any existing schedule
	 * for one using the current interval.
	 */
	public static void setupPeriodicWork() {
		GlobalContext gct = GlobalContext.get();
		long refreshIntervalBgMillis = gct.getSharedPrefDb().getRefreshIntervalBgMillis();
		
		WorkManager workManager = WorkManager.getInstance(gct.getAndroidContext());
		if (refreshIntervalBgMillis > 0 && gct.getCommonDb().getLoginInfo() != null) {
			Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();
			
			PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(RefreshBusInfoInBgWorker.class, refreshIntervalBgMillis, TimeUnit.MILLISECONDS)
				.setConstraints(constraints)
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
				.setInitialDelay(refreshIntervalBgMillis, TimeUnit.MILLISECONDS)
				.build();
			
			workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, request);
		} else {
			workManager.cancelUniqueWork(WORK_NAME);
		}
	}
	
	public RefreshBusInfoInBgWorker(@NonNull Context appContext, @NonNull WorkerParameters params)
	{
		super(appContext, params);
		this.gct = GlobalContext.get();
	}
	
	@Override
	protected void onStartWorkExt()
	{
		LogUtils.d(TAG, "onStartWorkExt");
		
		long refreshIntervalBgMillis = gct.getSharedPrefDb().getRefreshIntervalBgMillis();
		
		// The conditions are checked again because settings or login may have changed since
		// scheduling; if they fail, the worker cancels its own schedule and ends with success.
		if (refreshIntervalBgMillis > 0 && gct.getCommonDb().getLoginInfo() != null) {
			AwsBussesOffer awsOffer = gct.getCommonDb().getBussesOfferIfNotTooOld();
			// Math.abs also treats a timestamp in the future as stale by its distance. With a
			// 600000 ms interval, an offer stamped 400000 ms ago is kept and one stamped 700000 ms
			// ago is refreshed.
			if (awsOffer == null || Math.abs(System.currentTimeMillis() - awsOffer.getTimeStamp()) >= refreshIntervalBgMillis) {
				LogUtils.d(TAG, "refreshing bus list");
				executeTask(TASK_GET_BUSES_OFFER, new AwsGetBussesOfferParam(), null, false);
				runningTasks++;
			}
			
			AwsBusId lastViewedBusId = gct.getCommonDb().getLastViewedBusId();
			if (lastViewedBusId != null) {
				AwsBusPlanAndListInfo bp = gct.getCommonDb().getBusInfoIfNotTooOld(lastViewedBusId);
				if (bp == null || Math.abs(System.currentTimeMillis() - bp.getTimeStamp()) >= refreshIntervalBgMillis) {
					LogUtils.d(TAG, "refreshing bus: " + lastViewedBusId.getBusFullName(gct.getAndroidContext(), true));
					executeTask(TASK_GET_BUS_PLAN_AND_LIST, new AwsGetBusPlanAndListParam(lastViewedBusId), null, false);
					runningTasks++;
				}
			}
		} else {
			WorkManager.getInstance(gct.getAndroidContext()).cancelUniqueWork(WORK_NAME);
		}
		
		// Zero here means nothing was stale or the conditions failed, so no completion callback
		// will come to finish the work.
		if (runningTasks == 0) {
			finishWork(Result.success());
		}
	}

	@Override
	protected void onTaskCompletedExt(String taskName, ITaskResult result, Bundle passDataToFinish)
	{
		LogUtils.d(TAG, "onTaskCompleted");
		
		if (taskName.equals(TASK_GET_BUSES_OFFER)) {
			// The cast holds because this name is only used with AwsGetBussesOfferParam above.
			AwsGetBussesOfferResult res = (AwsGetBussesOfferResult) result;
			LogUtils.d(TAG, "refreshed bus list: result is valid = " + res.isValidResult());
			if (res.isValidResult()) {
				gct.getCommonDb().setBussesOffer(res.getBussesOffer());
			}
		} else if (taskName.equals(TASK_GET_BUS_PLAN_AND_LIST)) {
			AwsGetBusPlanAndListResult res = (AwsGetBusPlanAndListResult) result;
			if (res.isValidResult()) {
				// The bus id comes from the result's own param, so the info is stored under the
				// bus that was requested.
				gct.getCommonDb().addBusInfo(res.getParam().getBusId(), res.getBusPlanAndListInfo(),
					gct.createOrGetTicketsDb(res.getParam().getBusId()), false);
			}
		} else {
			// Only the two task names above are ever started.
			throw new NotImplementedException();
		}
		// Reports success even for invalid results; the next periodic run tries again instead of
		// backing off. finishWork cancels the tasks still running, so it waits for the last one.
		if (--runningTasks == 0)
			finishWork(Result.success());
	}
}
