/*
 * Shows the detail screen for one bus: a toolbar header, three tabs and a footer with the data
 * age, the lock or block state and an offline button. Bus data is never read directly after
 * loading: refreshes and set-and-lock results are written to the common db, and
 * onBusDetailDataChanged reads them back into busPlanAndListInfo and redraws. Refreshes come from
 * that receiver, the minute tick and the refresh menu item, and all go through
 * TASK_GET_BUS_PLAN_AND_LIST_INFO. The selected stop index, stopInd, is changed by the arrow items
 * or the stop chooser, and each change is broadcast through OnBusStopIndChangedReceiver. A
 * set-and-lock sync is queued in pendingSetAndLock and runs only once no task of either kind is
 * running.
 */
package com.bellenor.tt.amsbus.client.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bellenor.liban.adapter.FragmentStatePagerAdapterWtTags;
import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.ActivityUtils;
import com.bellenor.liban.utils.ColorUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.base.BaseActivityWithActionBar;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsEnums;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.db.CommonDb;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb;
import com.bellenor.tt.amsbus.client.android.fragment.BusSchemaFragment;
import com.bellenor.tt.amsbus.client.android.fragment.BusStatsFragment;
import com.bellenor.tt.amsbus.client.android.fragment.BusTicketsFragment;
import com.bellenor.tt.amsbus.client.android.utils.ShareUtils;
import com.bellenor.tt.amsbus.client.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.amsbus.client.android.view.SwipeRefreshLayout;
import com.bellenor.tt.amsbus.client.android.work.RefreshBusInfoInBgWorker;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.joda.time.Duration;

/**
 * Receives completions of the two task ids below through onTaskCompleted; any other id throws.
 */
public class BusDetailActivity extends BaseActivityWithActionBar implements TaskInterfaces.ITaskResultListener
{
	/**
	 * One key for both the launch extra in createIntent and the SavedState entry in
	 * onSaveInstanceState; the two live in different bundles, so they don't collide.
	 */
	private static final String BUNDLE_KEY = BusDetailActivity.class.getName();
	
    /**
     * Used both as the fragment tag to find the dialog again after recreation and as the dialog id
     * passed to PromptDialog.show.
     */
    private static final String DIALOG_CONFLICTS = "BusDetailActivity.DIALOG_CONFLICTS";

	/**
	 * Tab positions; they must stay 0..2 to match Adapter.getCount() returning 3 and the switches
	 * in Adapter.
	 */
	private static final int TAB_SCHEMA = 0;
	private static final int TAB_TICKETS = 1;
	private static final int TAB_INFO = 2;

    /**
     * Task ids; containsTask checks on them keep at most one refresh and one set-and-lock running
     * at a time.
     */
    private static final String TASK_GET_BUS_PLAN_AND_LIST_INFO = "TASK_GET_BUS_PLAN_AND_LIST_INFO";
	private static final String TASK_SET_AND_LOCK = "TASK_SET_AND_LOCK";

    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadingView loadingView;
    private View footer;
    private TabLayout tabLayout;
    private ViewPager pager;
    private View btnOfflineMode;
    private TextView txtRefreshedBefore;
    private TextView txtBusBlockState;

    private TextView txtDate;
    private TextView txtTime;
    private TextView txtLine;
    private TextView txtOccupancy;
    private TextView txtStopFrom;
    private TextView txtArrow;
    private TextView txtStopTo;
    
    private View toolbarContentView;
    
	private Adapter adapter;

    private GlobalContext gct;
    private BusDetailActivityParam activityParam;
    private TicketsDb ticketsDb;
    
    /**
     * Read again on each later resume; a change in either this value or displayIndividualStops
     * redraws the toolbar and the menu.
     */
    private boolean ticketsForCashEnabled;
    
    //stav aktivity
    private int stopInd = 0;
    /**
     * Null until onBusDetailDataChanged finds usable data in the common db; most handlers check it
     * and do nothing while it is null.
     */
    private AwsBusInfo.AwsBusPlanAndListInfo busPlanAndListInfo;
    /**
     * Conflicts found at the last data change; kept so a later change shows the dialog only when
     * an entry is new or different.
     */
    private ImmutableMap<AwsTickets.IAwsTicketId, AwsTickets.AwsTicketListItem> conflicts;
    private PromptDialog dialogConflicts;
    /**
     * Set when unsynced ticket changes should be pushed; cleared by
     * executeSetAndLockIfPendingAndCan once it gets past its guards.
     */
    private boolean pendingSetAndLock = false;

    //nastaveni
    private boolean displayIndividualStops;

    /**
     * The params are put into the intent under BUNDLE_KEY, and onCreate reads them back from
     * there.
     */
    public static Intent createIntent(Context context, BusDetailActivityParam params)
	{
		return new Intent(context, BusDetailActivity.class).putExtra(BUNDLE_KEY, params);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_detail_activity);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        loadingView = findViewById(R.id.loading_view);
        btnOfflineMode = findViewById(R.id.btn_offline_mode);
        tabLayout = findViewById(R.id.tab_layout);
        pager = findViewById(R.id.pager);
        footer = findViewById(R.id.footer);
        txtRefreshedBefore = findViewById(R.id.txt_refreshed_before);
        txtBusBlockState = findViewById(R.id.txt_bus_block_state);

        Toolbar toolbar = getActionToolBar();
        // Inflated with the action bar's themed context and not attached yet; it is added to the
        // toolbar below, after it is made invisible, so it stays hidden until data exists.
        toolbarContentView = LayoutInflater.from(getSupportActionBar().getThemedContext()).inflate(R.layout.bus_detail_toolbar_content, toolbar, false);

        txtDate = toolbarContentView.findViewById(R.id.date);
        txtTime = toolbarContentView.findViewById(R.id.time);
        txtLine = toolbarContentView.findViewById(R.id.line);
        txtOccupancy = toolbarContentView.findViewById(R.id.occupancy);
        txtStopFrom = toolbarContentView.findViewById(R.id.from_text_view);
        txtArrow = toolbarContentView.findViewById(R.id.arrow);
        txtStopTo = toolbarContentView.findViewById(R.id.to_text_view);

		// activityParam.busId is dereferenced right away, so the intent must come from
		// createIntent or carry the same extra.
		activityParam = getIntent().getParcelableExtra(BUNDLE_KEY);
        gct = GlobalContext.get();
        ticketsDb = gct.createOrGetTicketsDb(activityParam.busId);
		adapter = new Adapter();
        displayIndividualStops = gct.getSharedPrefDb().getDisplayIndividualStops();
        ticketsForCashEnabled = gct.getSharedPrefDb().getTicketsForCash();


        // Hidden until refreshGui or refreshToolbarContent has data to show in it.
        toolbarContentView.setVisibility(View.INVISIBLE);
        toolbar.addView(toolbarContentView);
        //wt hack - otherwise there are some small padding on left and right side
        toolbar.setContentInsetsAbsolute(0, toolbar.getContentInsetRight());

        // The header opens the stop chooser only in individual-stops mode; refreshToolbarContent
        // also turns clickability off in the other mode.
        toolbarContentView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // busPlanAndListInfo may still be null here if the header is tapped before data
                // loads.
                if (displayIndividualStops)
                {
                    BusDetailActivity.this.startActivityForResult(StopChooserActivity.createIntent(view.getContext(),
                            new StopChooserActivity.StopChooserActivityParam(activityParam.busId, busPlanAndListInfo, false, -1, -1, -1)), GlobalContext.RQC_STOP_CHOOSER_ACTIVITY);
                }
            }
        });

        // Pull-to-refresh is disabled; the spinner is shown only by code through setRefreshing.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary_light, R.color.blue, R.color.primary_light, R.color.blue);
        pager.setAdapter(adapter);
		// With 3 pages the limit is 2, so all tabs stay alive and keep their state when the user
		// switches tabs.
		pager.setOffscreenPageLimit(adapter.getCount() - 1);
        tabLayout.setupWithViewPager(pager);
        btnOfflineMode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Ignored while either task runs, so tapping again can't start a second sync or
                // one that overlaps a refresh.
                if (busPlanAndListInfo != null &&
                        !getTaskHandler().containsTask(TASK_GET_BUS_PLAN_AND_LIST_INFO) &&
                        !getTaskHandler().containsTask(TASK_SET_AND_LOCK))
                {
                    // priznak 8 = zamceny autobus
                    boolean lockRide =
                            busPlanAndListInfo.getOTicketList().isLocked();

                    // Sends the sold tickets from the local db, keeps the current lock state, and
                    // takes the stop number of the selected stop, clamped to index 0 if negative.
                    AwsBusInfo.AwsSetAndLockParam param = new AwsBusInfo.AwsSetAndLockParam(activityParam.busId,
                            ticketsDb.getSoldTickets(busPlanAndListInfo), lockRide, busPlanAndListInfo.getAoRoute().get(Math.max(0, getStopInd())).getICisZast());

                    // The progress dialog is closed in onTaskCompleted when TASK_SET_AND_LOCK
                    // finishes, whether it succeeded or not.
                    getSimpleDialogs().showProgressDialog(getString(R.string.going_online), false);
                    getTaskHandler().executeTask(TASK_SET_AND_LOCK, param, null, true);
                }
            }
        });

        // Data is not carried over in the saved state; after recreation it is loaded again through
        // onBusDetailDataChanged.
        busPlanAndListInfo = null;
        conflicts = null;
        // After recreation the fragment manager still holds a conflicts dialog shown earlier;
        // keeping it lets PromptDialog.show reuse it rather than stacking a second one.
        dialogConflicts = (PromptDialog) getSupportFragmentManager().findFragmentByTag(DIALOG_CONFLICTS);
        pendingSetAndLock = false;

        // The saved stop index is dropped when individual stops are off at this moment, since
        // stopInd must be 0 in that mode.
        if(savedInstanceState != null)
        {
            SavedState savedState = savedInstanceState.getParcelable(BUNDLE_KEY);
            stopInd = displayIndividualStops ? savedState.stopInd : 0;
            pager.setCurrentItem(savedState.tabSelected);
        }
        else
        {
            stopInd = 0;
            // Recorded only on a fresh start, not when the activity is recreated.
            gct.getCommonDb().setLastViewedBusId(activityParam.busId);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if(requestCode == GlobalContext.RQC_STOP_CHOOSER_ACTIVITY)
        {
            if (resultCode == RESULT_OK)
            {
                StopChooserActivity.StopChooserActivityResult result =
                        ActivityUtils.getResultParcelable(data);

                // The route may have changed while the chooser was open, so an index outside
                // 0..size-1 is ignored and not applied.
                if (result != null && busPlanAndListInfo != null && result.stopInd >= 0 && result.stopInd < busPlanAndListInfo.getAoRoute().size())
                {
                    stopInd = result.stopInd;
                    refreshToolbarContent();
                    supportInvalidateOptionsMenu();
                    // Tells every registered OnBusStopIndChangedReceiver that the selected stop
                    // moved; the same three steps follow every change of stopInd.
                    OnBusStopIndChangedReceiver.sendBroadcast(this);
                }
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        // onBusDetailDataChanged returns true only when the loaded data differ and the GUI was
        // redrawn; that result decides below whether the minute receiver is fired on registration,
        // so refreshTxtRefreshedBefore is not run twice in one resume.
        boolean consumed = onBusDetailDataChangedReceiver.registerReturnFiredMethodRet(this, true);
        onTicketsDbChangedReceiver.register(this, !isInitialOnResume());
        // For example, a true result above becomes false here, and the minute receiver waits for
        // the next tick.
        onMinuteChangeReceiver.register(this, !consumed);

        // On the first resume onCreate has just read the settings; later resumes may follow a
        // visit to SettingsActivity.
        if(!isInitialOnResume())
        {
            boolean newDisplayIndividualStops = gct.getSharedPrefDb().getDisplayIndividualStops();
            boolean newTicketsForCashEnabled = gct.getSharedPrefDb().getTicketsForCash();
            if(this.displayIndividualStops != newDisplayIndividualStops || ticketsForCashEnabled != newTicketsForCashEnabled)
            {
                this.displayIndividualStops = newDisplayIndividualStops;
                this.ticketsForCashEnabled = newTicketsForCashEnabled;

                // Leaving individual-stops mode forces the first stop; the broadcast is sent only
                // when data exists, because without it no stop index is in use.
                if(!displayIndividualStops && stopInd != 0)
                {
                    stopInd = 0;
                    if(busPlanAndListInfo != null)
                    {
                        OnBusStopIndChangedReceiver.sendBroadcast(this);
                    }
                }
                refreshToolbarContent();
                supportInvalidateOptionsMenu();
            }
        }

        // Called on every resume, not only the first.
        RefreshBusInfoInBgWorker.setupPeriodicWork();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // All three receivers are registered in onResume and unregistered here, so no handler runs
        // while the activity is paused.
        onBusDetailDataChangedReceiver.unregister(this);
        onTicketsDbChangedReceiver.unregister(this);
        onMinuteChangeReceiver.unregister(this);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the stop index and the tab are saved; onCreate restores them in that order.
        outState.putParcelable(BUNDLE_KEY, new SavedState(stopInd, pager.getCurrentItem()));
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // The two menus differ in the arrow items, which are looked up only in the
        // individual-stops branch.
        if(!displayIndividualStops)
        {
            getMenuInflater().inflate(R.menu.bus_detail_menu_no_sep_stops, menu);
        }
        else
        {
            getMenuInflater().inflate(R.menu.bus_detail_menu_wt_sep_stops, menu);

            MenuItem arrowLeftMi = menu.findItem(R.id.arrow_left);
            MenuItem arrowRightMi = menu.findItem(R.id.arrow_right);

            AwsBusInfo.AwsBusPlanAndListInfo busPlanAndListInfo = this.busPlanAndListInfo;
            if(busPlanAndListInfo == null)
            {
                arrowLeftMi.setVisible(false);
                arrowRightMi.setVisible(false);
            }
            else
            {
                // Arrow states by position: with 5 stops, index 0 hides the left arrow and index 4
                // blanks and disables the right arrow, which keeps its slot. With 2 stops, index 1
                // hides the right arrow instead. With 1 stop, index 0 fails the first branch and
                // falls to the last one, which hides both.
                int routeCount = busPlanAndListInfo.getAoRoute().size();

                if (stopInd == 0 && stopInd + 1 < routeCount)
                    arrowLeftMi.setVisible(false);
                else if (stopInd == 1 && stopInd + 1 >= routeCount)
                    arrowRightMi.setVisible(false);
                else if (stopInd > 0 && stopInd + 1 >= routeCount)
                {
                    // A blank icon plus disabled state keeps the right slot in place, so the left
                    // arrow does not shift on the last stop.
                    arrowRightMi.setIcon(R.drawable.ic_empty);
                    arrowRightMi.setEnabled(false);
                }
                else if (stopInd > 0 && stopInd + 1 < routeCount)
                {
                    //vse OK
                }
                else
                {
                    arrowLeftMi.setVisible(false);
                    arrowRightMi.setVisible(false);
                }
            }
        }
        // In passive mode export is both hidden and disabled.
        if(gct.getAppIsInPassiveMode())
        {
            MenuItem exportBusInfoMi = menu.findItem(R.id.export_bus_info);
            exportBusInfoMi.setVisible(false);
            exportBusInfoMi.setEnabled(false);
        }
        return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.arrow_left)
        {
            if(displayIndividualStops && busPlanAndListInfo != null)
            {
                // The index never goes below 0, and the right arrow stops at the last route entry;
                // both arrows are inert until data exists or in the other mode.
                if (stopInd > 0)
                {
                    stopInd--;
                    refreshToolbarContent();
                    supportInvalidateOptionsMenu();
                    OnBusStopIndChangedReceiver.sendBroadcast(this);
                }
            }
            return true;
        }
        else if(item.getItemId() == R.id.arrow_right)
        {
            if(displayIndividualStops && busPlanAndListInfo != null)
            {
                // For example, with 5 stops and index 4 the check 5 < 5 fails, so the index stays
                // put.
                if (stopInd + 1 < busPlanAndListInfo.getAoRoute().size())
                {
                    stopInd++;
                    refreshToolbarContent();
                    supportInvalidateOptionsMenu();
                    OnBusStopIndChangedReceiver.sendBroadcast(this);
                }
            }
            return true;
        }
        else if(item.getItemId() == R.id.logout)
        {
            getLogoutFragment().logout(false);
            return true;
        }
        else if(item.getItemId() == R.id.refresh)
        {
            // The spinner is shown only over existing data; refreshBusPlanAndListInfo cancels any
            // running refresh first, so a tap here restarts it.
            if(busPlanAndListInfo != null)
            {
                swipeRefreshLayout.setRefreshing(true);
                refreshBusPlanAndListInfo();
            }
            return true;
        }
        else if(item.getItemId() == R.id.export_bus_info)
        {
            if (busPlanAndListInfo != null)
            {
                Intent sendData = ShareUtils.createIntentSendBusData(this, activityParam.busId, activityParam.showBusNumber, busPlanAndListInfo, ticketsDb);
                // Intent.createChooser is used so the user can pick the target app; if none can
                // handle the intent, a toast is shown and nothing else happens.
                try
                {
                    startActivity(Intent.createChooser(sendData, getString(R.string.prompt_export_ticketsdb)));
                }
                catch (ActivityNotFoundException ex)
                {
                    // The toast text speaks of email clients whatever share target was tried.
                    Toast.makeText(this, getString(R.string.toast_no_email_clients_installed), Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        else if(item.getItemId() == R.id.settings)
        {
            startActivity(SettingsActivity.createIntent(this));
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

	public AwsBusInfo.AwsBusId getBusId()
	{
		return activityParam.busId;
	}
	
	public int getStopInd()
	{
		return stopInd;
	}
    public AwsBusInfo.AwsBusPlanAndListInfo getBusPlanAndListInfo()
    {
        return busPlanAndListInfo;
    }

    /**
     * Public entry point for other components; it skips the call when the activity is not started,
     * is finishing, or a refresh is already running.
     */
    public void refreshBusPlanAndListInfoIfCan()
    {
        if(isStarted() && !isFinishing() && !getTaskHandler().containsTask(TASK_GET_BUS_PLAN_AND_LIST_INFO))
        {
            refreshBusPlanAndListInfo();
        }
    }

	@Override
	public void onTaskCompleted(String taskId, TaskInterfaces.ITaskResult taskResult, Bundle extras)
	{
		// A refresh result is stored in the common db and not assigned here; busPlanAndListInfo is
		// set only in onBusDetailDataChanged, which reads it back from that db.
		if(taskId.equals(TASK_GET_BUS_PLAN_AND_LIST_INFO))
		{
            if(taskResult.isValidResult())
            {
                final AwsBusInfo.AwsGetBusPlanAndListResult result = (AwsBusInfo.AwsGetBusPlanAndListResult) taskResult;
                gct.getCommonDb().addBusInfo(((AwsBusInfo.AwsGetBusPlanAndListParam) result.getParam()).getBusId(), result.getBusPlanAndListInfo(), ticketsDb, false);
            }
            else
            {
                // With data on screen a failure is only a toast, and the old data stay; without
                // data the error dialog is the only feedback.
                if(busPlanAndListInfo != null)
                {
                    swipeRefreshLayout.setRefreshing(false);
                    TaskErrors.TaskError.showToast(gct, taskResult.getError());
                }
                else
                    getSimpleDialogs().showErrorMsg(gct, taskResult, true);
            }

            // A set-and-lock queued while this refresh ran can start now that the refresh task is
            // done.
            executeSetAndLockIfPendingAndCan();
		}
		else if(taskId.equals(TASK_SET_AND_LOCK))
		{
			// Closes the dialog opened by the offline button or by
			// executeSetAndLockIfPendingAndCan.
			getSimpleDialogs().hideProgressDialog();

			if (taskResult.isValidResult())
			{
                final AwsBusInfo.AwsSetAndLockResult result = (AwsBusInfo.AwsSetAndLockResult) taskResult;

                // A valid result can still carry an error text from the server; it is shown, and
                // the returned data are stored anyway.
                if(!TextUtils.isEmpty(result.getBusPlanAndListInfo().getSErr()))
                    getSimpleDialogs().showErrorMsg(result.getBusPlanAndListInfo().getSErr());

                // Stored like a refresh result; the screen updates through onBusDetailDataChanged.
                gct.getCommonDb().addBusInfo(((AwsBusInfo.AwsSetAndLockParam) result.getParam()).getBusId(), result.getBusPlanAndListInfo(), ticketsDb, true);
			}
			else
				getSimpleDialogs().showErrorMsg(gct, taskResult, false);
		}
		else
		{
			// Reached only for a task id not handled above.
			throw new Exceptions.NotImplementedException();
		}
	}

	private void refreshBusPlanAndListInfo()
	{
        LogUtils.d("BusDetailActivity", "refreshBusPlanAndListInfo()");
        // Cancelling first keeps one refresh running even when the caller did not check
        // containsTask, as in the refresh menu item.
        getTaskHandler().cancelTask(TASK_GET_BUS_PLAN_AND_LIST_INFO);
        final AwsBusInfo.AwsGetBusPlanAndListParam param = new AwsBusInfo.AwsGetBusPlanAndListParam(activityParam.busId);
		getTaskHandler().executeTask(TASK_GET_BUS_PLAN_AND_LIST_INFO, param, null, true);
	}
	
	private void refreshGui()
	{
		refreshBtnOfflineMode();
        
        // Without data the loading view replaces tabs, pager and footer, and the spinner is
        // stopped because the loading view already shows progress.
        if(busPlanAndListInfo == null)
		{
            loadingView.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);

            toolbarContentView.setVisibility(View.INVISIBLE);
		}
		else
		{
            loadingView.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
            // The spinner reflects whether a refresh is still running, so data that arrive
            // mid-refresh do not hide it.
            swipeRefreshLayout.setRefreshing(getTaskHandler().containsTask(TASK_GET_BUS_PLAN_AND_LIST_INFO));

			toolbarContentView.setVisibility(View.VISIBLE);
			refreshToolbarContent();
			refreshTxtRefreshedBefore();
            // priznaky: 8 = zamceny, 1 = blokovany
            if(busPlanAndListInfo.getOTicketList().isLocked())
            {
                // The lock state takes precedence: a locked bus shows the combined text when the
                // block bit is also set, or the locked text alone otherwise.
                txtBusBlockState.setText((busPlanAndListInfo.getOTicketList().getIBusBlkFlags() & AwsEnums.BUSBLOCK.BLOCK) != 0 ?
                        R.string.blocked_and_locked : R.string.locked_bus);
                txtBusBlockState.setTextColor(getResources().getColor(R.color.text_red));
            }
            else if((busPlanAndListInfo.getOTicketList().getIBusBlkFlags() & AwsEnums.BUSBLOCK.BLOCK) != 0)
            {
                txtBusBlockState.setText(R.string.blocked_bus);
                txtBusBlockState.setTextColor(getResources().getColor(R.color.text_red));
            }
            else
            {
                txtBusBlockState.setText(R.string.unblocked_bus);
                txtBusBlockState.setTextColor(getResources().getColor(R.color.text_primary));
            }
        }
	}
	
	private void refreshToolbarContent()
	{
		if(busPlanAndListInfo == null)
		{
			toolbarContentView.setVisibility(View.INVISIBLE);
		}
		else
		{
			toolbarContentView.setVisibility(View.VISIBLE);
			// Whole-connection mode shows the connection's date, time, line and both end stops;
			// individual-stops mode shows the selected stop's departure and its occupancy.
			if(!displayIndividualStops)
			{
				AwsBusInfo.AwsConnectionId connId = activityParam.busId.getConnectionId();
							
				txtDate.setText(TimeAndDistanceUtils.getDateToString(this, connId.getDtRefDate().toDateTime(), true, true));
				txtTime.setText(TimeAndDistanceUtils.getTimeToString(this, connId.getIRefTime()));
				txtLine.setText(activityParam.busId.getBusFullName(this, activityParam.showBusNumber));
				txtStopFrom.setText(connId.getSFrom());
				txtArrow.setText("\u21E8");
				txtStopTo.setText(connId.getSTo());
				
				txtLine.setVisibility(View.VISIBLE);
				txtOccupancy.setVisibility(View.GONE);
				txtStopFrom.setEllipsize(TextUtils.TruncateAt.END);

                toolbarContentView.setClickable(false);
            }
			else
			{
				txtLine.setVisibility(View.GONE);
				txtOccupancy.setVisibility(View.VISIBLE);
				txtStopFrom.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				txtArrow.setText("");
				txtStopTo.setText("");
				
				// Assumes stopInd is within the route; every path that sets it checks or resets
				// its range first.
				AwsBusInfo.AwsStopInfo stopInfo = busPlanAndListInfo.getAoRoute().get(stopInd);
				
				txtDate.setText(TimeAndDistanceUtils.getDateToString(this, stopInfo.getDtDepart(), true, true));
				txtTime.setText(TimeAndDistanceUtils.getTimeToString(this, stopInfo.getDtDepart().getMinuteOfDay()));
				// The occupancy list is indexed by stop, in the same order as the route.
				txtOccupancy.setText(getString(R.string.caption_occupancy_abbrev)
                        + ticketsDb.getOccupancies(busPlanAndListInfo).get(stopInd));

                txtStopFrom.setText(stopInfo.getSNazZast());

                toolbarContentView.setClickable(true);
            }

			// Asks for a new layout pass so the changed texts and ellipsize mode are measured
			// again.
			txtStopFrom.requestLayout();
			txtStopTo.requestLayout();
		}
	}
	
	private void refreshTxtRefreshedBefore()
	{
        if (busPlanAndListInfo != null)
        {
            // Adding 30 s rounds to the nearest minute. For example, data 4 min 40 s old give 310
            // s, which is over 300, so the age shows in red; at 4 min 20 s it gives 290 s and
            // stays in the primary color.
            Duration duration = new Duration(busPlanAndListInfo.getTimeStamp(), System.currentTimeMillis() + 30000);//zaokrouhleno na cele minuty
            txtRefreshedBefore.setText(Html.fromHtml(getString(R.string.refreshed_before) + " <font color=\"" +
                    ColorUtils.getHtmlColor(txtRefreshedBefore.getResources().getColor(
                            duration.getStandardSeconds() > 5 * 60 ? R.color.text_red : R.color.text_primary)) +
                    "\">" + TimeAndDistanceUtils.getDurationToString(this, duration) + "</font>"));
        }
        else
            txtRefreshedBefore.setText("");
	}
	
	private void refreshBtnOfflineMode()
	{
        // Visible only when not in passive mode, the tickets db exists and it is in offline mode.
        btnOfflineMode.setVisibility(gct.getAppIsInPassiveMode() || ticketsDb == null || !ticketsDb.isOfflineMode() ?
                View.GONE : View.VISIBLE);
    }

    private void showConflictsDialog()
    {
        AwsBusInfo.AwsBusPlanAndListInfo busPlanAndListInfo = this.busPlanAndListInfo;
        ImmutableMap<AwsTickets.IAwsTicketId, AwsTickets.AwsTicketListItem> conflicts = this.conflicts;
        // Works on local copies of both fields and does nothing if either is missing or there are
        // no conflicts.
        if(busPlanAndListInfo != null && conflicts != null && !conflicts.isEmpty())
        {
            StringBuilder conflictsBuilder = new StringBuilder();
            StringBuilder missingPlcsBuilder = new StringBuilder();

            // Tracks places already listed, so two conflicting tickets for one seat print it once.
            SparseBooleanArray insertedPlaces = new SparseBooleanArray();
            ArrayList<AwsTickets.AwsTicketListItem> tmp = new ArrayList<>(conflicts.values());
            Collections.sort(tmp);
            for(AwsTickets.AwsTicketListItem item : tmp)
            {
                // Tickets without a place number are left out of both lists.
                if(item.hasPlaceNumber())
                {
                    int plc = item.getIPlace();
                    if(insertedPlaces.get(plc))
                        continue;
                    insertedPlaces.put(plc, true);

                    // A place the bus layout can't map to an index goes to the missing-seats list.
                    // For example, conflicts at places 5, 5 and 60 on a bus without seat 60 give
                    // "5" and "60" in the two lists.
                    if (busPlanAndListInfo.getOBus().getPlaceNumToInd(plc) < 0)
                    {
                        if (missingPlcsBuilder.length() > 0)
                            missingPlcsBuilder.append(", ");
                        missingPlcsBuilder.append(plc);
                    }
                    else
                    {
                        if (conflictsBuilder.length() > 0)
                            conflictsBuilder.append(", ");
                        conflictsBuilder.append(plc);
                    }
                }
            }

            // Each non-empty list fills the ^d^ slot in its own message; the closing text is
            // always appended, even if both lists are empty.
            StringBuilder promptMessage = new StringBuilder();
            if (conflictsBuilder.length() > 0)
            {
                promptMessage.append(getString(R.string.prompt_warn_conflicts_tickets_for_cash_and_ams).replace("^d^", conflictsBuilder.toString()));
                promptMessage.append("\n\n");
            }
            if (missingPlcsBuilder.length() > 0)
            {
                promptMessage.append(getString(R.string.prompt_warn_conflicts_tickets_for_cash_missing_seats).replace("^d^", missingPlcsBuilder.toString()));
                promptMessage.append("\n\n");
            }
            promptMessage.append(getString(R.string.prompt_warn_conflicts_list_below_plan));

            // Passing the restored dialogConflicts lets PromptDialog.show reuse a dialog kept over
            // recreation.
            PromptDialog.show(getSupportFragmentManager(), dialogConflicts,
                    DIALOG_CONFLICTS, DIALOG_CONFLICTS, getString(R.string.warning), promptMessage.toString(), false);
        }
    }

    private void executeSetAndLockIfPendingAndCan()
    {
        // Runs only when not passive, a sync is pending, data exist and neither task runs;
        // otherwise the flag stays set for a later call, such as the one after a refresh
        // completes.
        if(!gct.getAppIsInPassiveMode() && pendingSetAndLock && busPlanAndListInfo != null &&
                !getTaskHandler().containsTask(TASK_GET_BUS_PLAN_AND_LIST_INFO) && !getTaskHandler().containsTask(TASK_SET_AND_LOCK))
        {
            // Cleared before the offline check, so in offline mode the pending request is dropped,
            // not deferred.
            pendingSetAndLock = false;
            if (!ticketsDb.isOfflineMode())
            {
                // Same parameters as the offline button, with the current lock state passed
                // unchanged.
                AwsBusInfo.AwsSetAndLockParam param = new AwsBusInfo.AwsSetAndLockParam(activityParam.busId,
                        ticketsDb.getSoldTickets(busPlanAndListInfo), busPlanAndListInfo.getOTicketList().isLocked(),
                        busPlanAndListInfo.getAoRoute().get(Math.max(0, getStopInd())).getICisZast());

                getSimpleDialogs().showProgressDialog(getString(R.string.syncing_unsynced_tickets), false);
                getTaskHandler().executeTask(TASK_SET_AND_LOCK, param, null, true);
            }
        }
    }
	
	/**
	 * Builds the three tab fragments, all for the same bus; each position gets a fixed tag.
	 */
	private class Adapter extends FragmentStatePagerAdapterWtTags
	{
		public Adapter()
		{
			super(BusDetailActivity.this.getSupportFragmentManager());
		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			switch (position)
			{
				case TAB_SCHEMA: return BusDetailActivity.this.getString(R.string.bus_schema);
				case TAB_TICKETS: return BusDetailActivity.this.getString(R.string.ticket_list);
				case TAB_INFO: return BusDetailActivity.this.getString(R.string.statistics);
			}
			// Reached only for a position outside the three tab constants.
			throw new Exceptions.NotImplementedException();
		}

		@Override
		public Fragment createFragmentAt(int position)
		{
			switch (position)
			{
				case TAB_SCHEMA: return BusSchemaFragment.newInstance(activityParam.busId);
                case TAB_TICKETS: return BusTicketsFragment.newInstance(activityParam.busId);
                case TAB_INFO: return BusStatsFragment.newInstance(new BusStatsFragment.BusStatsFragmentParams(activityParam.busId, activityParam.showBusNumber));
			}
			throw new Exceptions.NotImplementedException();
		}
		
		@Override
		public int getCount()
		{
			// Must equal the number of TAB_ constants; onCreate also derives the offscreen limit
			// from it.
			return 3;
		}

        @Override
        public String getFragmentTagAt(int position)
        {
            // Tags are "BusDetailFragment:0" to "BusDetailFragment:2", one per position.
            return "BusDetailFragment:" + position;
        }
    }

    /**
     * Main path for new data: reloads from the common db, starts a refresh or a queued sync if
     * needed, and redraws only when the data changed.
     */
    private final CommonDb.OnBusDetailDataChangedReceiver onBusDetailDataChangedReceiver = new CommonDb.OnBusDetailDataChangedReceiver() {
        @Override
        public boolean onBusDetailDataChanged()
        {
            // The old value is kept to detect a real change and the first load.
            AwsBusInfo.AwsBusPlanAndListInfo oldBusPlanAndListInfo = busPlanAndListInfo;
            busPlanAndListInfo = gct.getCommonDb().getBusInfoIfNotTooOld(activityParam.busId);
            final long refrFgInterval = gct.getSharedPrefDb().getRefreshIntervalFgMillis();

            // Refreshes when there are no usable data or the data are at least one foreground
            // interval old; an interval of 0 or less turns off the age check.
            if((busPlanAndListInfo == null || (refrFgInterval > 0 && Math.abs(System.currentTimeMillis() - busPlanAndListInfo.getTimeStamp()) >= (refrFgInterval))) &&
                    !getTaskHandler().containsTask(TASK_GET_BUS_PLAN_AND_LIST_INFO))
            {
                // The spinner is shown only over existing data, since otherwise refreshGui shows
                // the loading view.
                if(busPlanAndListInfo != null)
                    swipeRefreshLayout.setRefreshing(true);
                refreshBusPlanAndListInfo();
            }

            // Queues a sync only for an unlocked bus with unsynced local changes, not in offline
            // mode, and only when the tickets-for-cash sync setting is on.
            if(busPlanAndListInfo != null && !busPlanAndListInfo.getOTicketList().isLocked() &&
                    ticketsDb.hasAnyUnsyncedTicketsChanges() && !ticketsDb.isOfflineMode() &&
                    gct.getSharedPrefDb().getTicketsForCashSynced())
            {
                pendingSetAndLock = true;
                executeSetAndLockIfPendingAndCan();
            }

            // Equal data mean nothing is redrawn and false is returned, which onResume uses to
            // decide on firing the minute receiver.
            if(!EqualsUtils.equalsCheckNull(oldBusPlanAndListInfo, busPlanAndListInfo))
            {
                refreshGui();
                supportInvalidateOptionsMenu();
                if(busPlanAndListInfo != null)
                {
                    // Only on the first load, and only if the user is still on the schema tab,
                    // getBNerezMista switches to the ticket list.
                    if(oldBusPlanAndListInfo == null && busPlanAndListInfo.getOBus().getBNerezMista() && pager.getCurrentItem() == TAB_SCHEMA)
                        pager.setCurrentItem(TAB_TICKETS);

                    if(gct.getSharedPrefDb().getTicketsForCash())
                    {
                        // A missing previous map counts as empty, so on the first check every
                        // conflict is new.
                        ImmutableMap<AwsTickets.IAwsTicketId, AwsTickets.AwsTicketListItem> ticketsForCashOldConflicts = conflicts == null ? ImmutableMap.of() : conflicts;
                        conflicts = ticketsDb.getConflicts(busPlanAndListInfo);
                        if (!conflicts.isEmpty())
                        {
                            // The dialog shows when a conflict key is new or its item differs;
                            // conflicts that only disappeared don't trigger it.
                            boolean newConflictsFound = false;
                            for(Map.Entry<AwsTickets.IAwsTicketId, AwsTickets.AwsTicketListItem> conflictsThisTicket : conflicts.entrySet())
                            {
                                AwsTickets.AwsTicketListItem oldConflictsThisTicket = ticketsForCashOldConflicts.get(conflictsThisTicket.getKey());
                                if (!EqualsUtils.equalsCheckNull(oldConflictsThisTicket, conflictsThisTicket.getValue()))
                                {
                                    newConflictsFound = true;
                                    break;
                                }
                            }

                            if (newConflictsFound)
                            {
                                showConflictsDialog();
                            }
                        }
                    }
                }
                return true;
            }
            else
                return false;
        }
    };

	/**
	 * Occupancy in the toolbar comes from the tickets db, so it is redrawn here, but only in the
	 * mode that shows it.
	 */
	private final TicketsDb.OnTicketsDbChangedReceiver onTicketsDbChangedReceiver = new TicketsDb.OnTicketsDbChangedReceiver() {
		@Override
		public void onTicketsDbChanged()
		{
			//aktualizovat info v toolbaru
			if(displayIndividualStops && busPlanAndListInfo != null)
				refreshToolbarContent();
			
			//btnOfflineMode
			refreshBtnOfflineMode();
		}
	};

	/**
	 * Runs each minute tick: updates the data age and starts a refresh when due.
	 */
	private final BaseBroadcastReceivers.OnMinuteChangeReceiver onMinuteChangeReceiver = new BaseBroadcastReceivers.OnMinuteChangeReceiver() {
		@Override
		public void onMinuteChange()
		{
			refreshTxtRefreshedBefore();

            final long refrFgInterval = gct.getSharedPrefDb().getRefreshIntervalFgMillis();
            // Starts 30 s early: with a 2 min interval, data 95 s old pass because 95 000 ≥ 90
            // 000, so a refresh due before the next tick starts on this one.
            if(busPlanAndListInfo != null && (refrFgInterval > 0 && Math.abs(System.currentTimeMillis() - busPlanAndListInfo.getTimeStamp()) >= (refrFgInterval - 30000)) &&
                    !getTaskHandler().containsTask(TASK_GET_BUS_PLAN_AND_LIST_INFO))
            {
                swipeRefreshLayout.setRefreshing(true);
                refreshBusPlanAndListInfo();
            }
		}
	};
	
	/**
	 * Holds the selected stop index and the tab across recreation.
	 */
	private static class SavedState extends ApiBase.ApiParcelable
    {
        public final int stopInd;
        public final int tabSelected;

        public SavedState(int stopInd, int tabSelected)
        {
            this.stopInd = stopInd;
            this.tabSelected = tabSelected;
        }

        /**
         * Fields are read in the order save writes them; changing one side needs the same change
         * on the other.
         */
        public SavedState(ApiDataIO.ApiDataInput in)
        {
            this.stopInd = in.readInt();
            this.tabSelected = in.readInt();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags)
        {
            // Written in the order the reading constructor expects.
            out.write(stopInd);
            out.write(tabSelected);
        }

        public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>()
        {
            @Override
            public SavedState create(ApiDataIO.ApiDataInput in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }

    /**
     * Broadcast pri zmene indexu zastavky
     */
    public static abstract class OnBusStopIndChangedReceiver extends BaseBroadcastReceivers.BaseLocalReceiverProt
    {
        /**
         * Built from the class name, so the action matches only these receivers.
         */
        private static final String ACTION = OnBusStopIndChangedReceiver.class.getName() + ".ACTION";

        public OnBusStopIndChangedReceiver()
        {
            super(ACTION);
        }

        public boolean register(Context context, boolean fireIfAlreadyRegistered)
        {
            // When registration succeeds and the flag is set, the subscriber is called at once and
            // gets the current stop without waiting for a broadcast.
            boolean res = super.register(context);
            if(res && fireIfAlreadyRegistered)
                onBusStopIndChanged();
            return res;
        }

        /**
         * Sent by this activity whenever stopInd changes.
         */
        public static void sendBroadcast(Context context)
        {
            sendBroadcast(context, new Intent(ACTION));
        }

        @Override
        public void onReceiveRegistered(Context context, Intent intent)
        {
            onBusStopIndChanged();
        }

        public abstract void onBusStopIndChanged();
    }

    /**
     * Launch parameters read in onCreate: the bus to show and whether its number appears in names.
     */
    public static class BusDetailActivityParam extends ApiBase.ApiParcelable
    {

        public final AwsBusInfo.AwsBusId busId;
        public final boolean showBusNumber;

        public BusDetailActivityParam(AwsBusInfo.AwsBusId busId, boolean showBusNumber)
        {
            this.busId = busId;
            this.showBusNumber = showBusNumber;
        }

        public BusDetailActivityParam(ApiDataIO.ApiDataInput in)
        {
            // Reads busId first and then the flag, matching the order in save.
            this.busId = in.readObject(AwsBusInfo.AwsBusId.CREATOR);
            this.showBusNumber = in.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags)
        {
            // busId is written with the caller's flags, then the flag; the reading constructor
            // expects this order.
            out.write(busId, flags);
            out.write(showBusNumber);
        }

        public static final ApiBase.ApiCreator<BusDetailActivityParam> CREATOR = new ApiBase.ApiCreator<BusDetailActivityParam>()
        {
            @Override
            public BusDetailActivityParam create(ApiDataIO.ApiDataInput in)
            {
                return new BusDetailActivityParam(in);
            }

            @Override
            public BusDetailActivityParam[] newArray(int size)
            {
                return new BusDetailActivityParam[size];
            }
        };
    }
}
