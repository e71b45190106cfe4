/*
 * Shows one bus's seat and ticket counts, its route end stops and departure, and lets the user
 * block or unblock the bus and lock or unlock it. The bus id and display option arrive as a
 * parcelable argument set by newInstance and read in onActivityCreated, which also wires both
 * buttons. While the fragment is resumed, two receivers watch the stored bus info and the bus's
 * tickets database and call refreshGui, which redraws every view from busPlanAndListInfo. Blocking
 * goes through a confirm dialog and then a background task, whose completion asks the hosting
 * BusDetailActivity to reload. Locking is handed to a separate LockBusFragment, which reports back
 * through onLockBusFragmentDone.
 */
package com.bellenor.tt.amsbus.client.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.BusDetailActivity;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsEnums;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.db.CommonDb;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb;
import com.bellenor.tt.amsbus.client.android.utils.TimeAndDistanceUtils;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Implements the prompt, task and lock callbacks so the dialog, the task handler and
 * LockBusFragment can report back here; the prompt and task callbacks switch on the tag and throw
 * for any tag they do not own.
 */
public class BusStatsFragment extends BaseFragment
		implements PromptDialog.OnPromptDialogDone, TaskInterfaces.ITaskResultListener, LockBusFragment.OnLockBusFragmentDone
{
	/**
	 * Tag of the PromptDialog in the child fragment manager, used to find a dialog that is still
	 * showing after the fragment is recreated.
	 */
	private static final String DIALOG_FRAGMENT_TAG = "BusStatsFragment.DIALOG_FRAGMENT_TAG";
	/**
	 * The dialog is shown under one of these two tags depending on the block state, and
	 * onPromptDialogDone tells block from unblock by which tag comes back.
	 */
	private static final String DIALOG_BLOCK_BUS = "DIALOG_BLOCK_BUS";
	private static final String DIALOG_UNBLOCK_BUS = "DIALOG_UNBLOCK_BUS";
	/**
	 * Names the block/unblock task, both for routing its result in onTaskCompleted and for
	 * checking that one is not already running.
	 */
	private static final String TASK_BLOCK_UNBLOCK_BUS = "TASK_BLOCK_UNBLOCK_BUS";



	/**
	 * Fragment argument holding the bus to show and whether its number appears in the line name.
	 */
	public static class BusStatsFragmentParams extends ApiBase.ApiParcelable
	{
		public static final ApiBase.ApiCreator<BusStatsFragmentParams> CREATOR = new ApiBase.ApiCreator<BusStatsFragmentParams>() {
			public BusStatsFragmentParams create(ApiDataIO.ApiDataInput input) { return new BusStatsFragmentParams(input); }
			public BusStatsFragmentParams[] newArray(int size) { return new BusStatsFragmentParams[size]; }
		};
		
		public final AwsBusInfo.AwsBusId busId;
		public final boolean showBusNumber;


		public BusStatsFragmentParams(AwsBusInfo.AwsBusId busId, boolean showBusNumber)
		{
			this.busId = busId;
			this.showBusNumber = showBusNumber;
		}
		/**
		 * Reads the fields in the same order save writes them, busId first and then showBusNumber;
		 * changing one method without the other breaks restoring the argument.
		 */
		public BusStatsFragmentParams(ApiDataIO.ApiDataInput input)
		{
			busId = input.readObject(AwsBusInfo.AwsBusId.CREATOR);
			showBusNumber = input.readBoolean();
		}
		@Override
		public void save(ApiDataIO.ApiDataOutput output, int flags)
		{
			output.write(busId, flags);
			output.write(showBusNumber);
		}
	}



	/**
	 * Hidden by refreshGui while no bus info is loaded, so stale or empty values are never shown.
	 */
	private View rootContent;
	private TextView carrierTextView, lineTextView, fromTextView, toTextView, departureTextView;
	private TextView forCashTitle;
	private TextView numFree, numPassengers, numOccupied, numEtickets, numReservations, dogPlace, numNahlasek, numTickets, numForCash;
	private Button blockBusButton;
	private TextView busStateLong, blockBusInfo;
	private Button lockBusButton;
	private TextView busLockStateLong;
	
	private GlobalContext gct;
	private SimpleDialogs simpleDialogs;
	private TaskHandler taskHandler;
	private PromptDialog promptDialog;
	private LockBusFragment lockBusFragment;
	private BusStatsFragmentParams fragmentParams;
	/**
	 * Null until the first data-changed callback finds info; both click handlers do nothing while
	 * it is null.
	 */
	private AwsBusInfo.AwsBusPlanAndListInfo busPlanAndListInfo;
	/**
	 * Per-bus database, used by refreshGui for the locally computed counts.
	 */
	private TicketsDb ticketsDb;
	/**
	 * Re-read from shared preferences on every onResume, so a settings change shows up when the
	 * user returns.
	 */
	private boolean ticketsForCashEnabled;
	
	
	
	/**
	 * Stores params as the fragment argument so they survive recreation; onActivityCreated reads
	 * them back.
	 */
	public static BusStatsFragment newInstance(BusStatsFragmentParams params)
	{ 
		return FragmentUtils.setArgumentParcelable(new BusStatsFragment(), params);
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.bus_stats_fragment, container, false);
		
		rootContent = view.findViewById(R.id.root_content);
		carrierTextView = (TextView)view.findViewById(R.id.carrier_text_view);
		lineTextView = (TextView)view.findViewById(R.id.line_text_view);
		fromTextView = (TextView)view.findViewById(R.id.from_text_view);
		toTextView = (TextView)view.findViewById(R.id.to_text_view);
		departureTextView = (TextView)view.findViewById(R.id.departure_text_view);
		forCashTitle = (TextView)view.findViewById(R.id.for_cash_title);
		numFree = (TextView)view.findViewById(R.id.num_free);
		numPassengers = (TextView)view.findViewById(R.id.num_passengers);
		numOccupied = (TextView)view.findViewById(R.id.num_occupied);
		numEtickets = (TextView)view.findViewById(R.id.num_etickets);
		numReservations = (TextView)view.findViewById(R.id.num_reservations);
		dogPlace = (TextView)view.findViewById(R.id.dog_place);
		numNahlasek = (TextView)view.findViewById(R.id.num_nahlasek);
		numTickets = (TextView)view.findViewById(R.id.num_tickets);
		numForCash = (TextView)view.findViewById(R.id.num_for_cash);
		blockBusButton = (Button)view.findViewById(R.id.block_bus_button);
		busStateLong = (TextView)view.findViewById(R.id.bus_state_long);
		blockBusInfo = (TextView)view.findViewById(R.id.block_bus_info);
		lockBusButton = (Button)view.findViewById(R.id.lock_bus_button);
		busLockStateLong = (TextView)view.findViewById(R.id.bus_lock_state_long);
		return view;
	}
	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		gct = GlobalContext.get();
		
		// The argument must have been set by newInstance, since busId is used right away to get
		// the tickets database.
		fragmentParams = FragmentUtils.getArgumentParcelable(this);
		ticketsDb = gct.createOrGetTicketsDb(fragmentParams.busId);
		
		// In passive mode the screen only shows data: both action buttons are removed.
		if (gct.getAppIsInPassiveMode())
		{
			blockBusButton.setVisibility(View.GONE);
			lockBusButton.setVisibility(View.GONE);
		}
		
		BaseViewModel viewModel = BaseViewModel.loadFor(this);
    	simpleDialogs = viewModel.getSimpleDialogs();
    	taskHandler = viewModel.getTaskHandler();

    	// Starting from null makes the first data-changed callback treat any loaded info as new
    	// and redraw.
    	busPlanAndListInfo = null;
    	// Reattach to a prompt dialog or lock fragment left from before recreation. The dialog
    	// lives in the child fragment manager, the lock fragment in the parent one.
    	promptDialog = (PromptDialog)getChildFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG);
    	lockBusFragment = (LockBusFragment)getFragmentManager().findFragmentByTag(LockBusFragment.FRAGMENT_TAG);
		
		blockBusButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				// Without a route there is no departure to check against.
				if (busPlanAndListInfo != null && !busPlanAndListInfo.getAoRoute().isEmpty())
				{
					// flag 1 = bus is blocked
					boolean block = (busPlanAndListInfo.getOTicketList().getIBusBlkFlags() & AwsEnums.BUSBLOCK.BLOCK) == 0;
					
					// Minutes from now to the first stop's departure, positive while it is still
					// ahead. With departure 45 minutes ahead, 45 > 30 and blocking is refused. At
					// 20 minutes ahead, or after departure (a negative value), the confirm dialog
					// opens. Unblocking skips the check.
					Duration duration = new Duration(new DateTime(), busPlanAndListInfo.getAoRoute().get(0).getDtDepart());
					
					if (block && duration.getStandardMinutes() > 30)
					{
						simpleDialogs.showMsgNoTitle(getString(R.string.prompt_too_soo_to_block_bus));				
						return;
					}
					promptDialog = PromptDialog.show(getChildFragmentManager(), promptDialog, DIALOG_FRAGMENT_TAG,
							block ? DIALOG_BLOCK_BUS : DIALOG_UNBLOCK_BUS, getString(R.string.warning),
							getString(block ? R.string.prompt_confirm_block_bus : R.string.prompt_confirm_unblock_bus),
							true, true, true, null);
				}
			}
		});
		lockBusButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				// Without a route there is no departure to check against and no stop to lock at.
				if (busPlanAndListInfo != null && !busPlanAndListInfo.getAoRoute().isEmpty())
			    {
					// flag 8 = bus is locked
					boolean lockBus = !busPlanAndListInfo.getOTicketList().isLocked();

					DateTime current = new DateTime();
					DateTime departureTime = busPlanAndListInfo.getAoRoute().get(0).getDtDepart();
					
					// Same 30-minute rule as blocking, applied only when locking; unlocking is
					// allowed at any time.
					long minsBeforeDepart = new Duration(current, departureTime).getStandardMinutes();
					
					if (lockBus && minsBeforeDepart > 30)
					{
						simpleDialogs.showMsgNoTitle(getString(R.string.prompt_too_soo_to_lock_bus));				
						return;
					}
					
					// While a lock fragment is already attached, further clicks do nothing until
					// onLockBusFragmentDone clears the reference.
					if (lockBusFragment == null)
			        {
						// The cast requires the host activity to be a BusDetailActivity; its
						// current stop index and the lock or unlock mode go to the new fragment.
						lockBusFragment = LockBusFragment.newInstance(new LockBusFragment.LockBusFragmentParam(fragmentParams.busId, busPlanAndListInfo, 
								((BusDetailActivity)getActivity()).getStopInd(), lockBus ? LockBusFragment.LockBusFragmentParam.MODE_FORCE_LOCK : LockBusFragment.LockBusFragmentParam.MODE_FORCE_UNLOCK, null));
						getFragmentManager().beginTransaction().add(lockBusFragment, LockBusFragment.FRAGMENT_TAG).commitAllowingStateLoss();
						// The target fragment is how LockBusFragment finds this fragment to call
						// onLockBusFragmentDone.
						lockBusFragment.setTargetFragment(BusStatsFragment.this, 0);
						return;
			        }
			    }
			}
		});
	}
	@Override public void onResume()
	{
		super.onResume();
		
		ticketsForCashEnabled = gct.getSharedPrefDb().getTicketsForCash();
		
		// The bus-detail receiver is registered first, and its returned flag, negated, is the
		// second argument for the tickets receiver, so both registrations depend on what the first
		// one reports.
		boolean firedOnce = onBusDetailDataChangedReceiver.registerReturnFiredMethodRet(getActivity(), true);
		onTicketsDbChangedReceiver.register(getActivity(), !firedOnce);
	}
	@Override public void onPause()
	{
		super.onPause();
		
		// Both receivers are unregistered when the fragment pauses and registered again on resume,
		// so no redraw runs while it is paused.
		onBusDetailDataChangedReceiver.unregister(getActivity());
		onTicketsDbChangedReceiver.unregister(getActivity());
	}
	private final CommonDb.OnBusDetailDataChangedReceiver onBusDetailDataChangedReceiver = new CommonDb.OnBusDetailDataChangedReceiver() {
		@Override public boolean onBusDetailDataChanged()

		{
			// Only a value that differs from the held one replaces it and triggers a redraw; the
			// return value reports whether that redraw happened.
			AwsBusInfo.AwsBusPlanAndListInfo newBusPlanAndListInfo = gct.getCommonDb().getBusInfoIfNotTooOld(fragmentParams.busId); 
			
			if (!EqualsUtils.equalsCheckNull(busPlanAndListInfo, newBusPlanAndListInfo))
			{
				busPlanAndListInfo = newBusPlanAndListInfo;
				refreshGui();
				return true;
			}
			return false;
		}
	};
	private final TicketsDb.OnTicketsDbChangedReceiver onTicketsDbChangedReceiver = new TicketsDb.OnTicketsDbChangedReceiver() {
		@Override public void onTicketsDbChanged()
		{
			// Ticket changes alter the locally computed counts, so the whole view is redrawn from
			// the held bus info.
			refreshGui();
		}
	};
	@Override public void onPromptDialogDone(String tag, boolean cancelled, Bundle parameter)
	{
		switch (tag)
		{
			case DIALOG_BLOCK_BUS:
			case DIALOG_UNBLOCK_BUS:
				// The dialog is gone once it reports, so the reference is dropped; the next click
				// shows a fresh one.
				promptDialog = null;
				// A cancel does nothing, and a second confirm while the task runs does not start
				// another one.
				if (!cancelled && !taskHandler.containsTask(TASK_BLOCK_UNBLOCK_BUS))
	        	{
	        		boolean blockBus = tag.equals(DIALOG_BLOCK_BUS);
	        		// The progress dialog stays up until onTaskCompleted hides it.
	        		simpleDialogs.showProgressDialog(getString(blockBus ? R.string.blocking_bus : R.string.unblocking_bus), false);
	            	AwsBusInfo.AwsBlockBusParam newParam = new AwsBusInfo.AwsBlockBusParam(fragmentParams.busId, blockBus);
		    	    taskHandler.executeTask(TASK_BLOCK_UNBLOCK_BUS, newParam, null, false);
	        	}
				return;
		}
		// Reached only for a tag this fragment never used.
		throw new Exceptions.NotImplementedException();
	}
	@Override public void onLockBusFragmentDone(boolean cancelled, LockBusFragment.LockBusFragmentParam param)
	{
		// Clearing the reference lets the lock button start a new LockBusFragment on the next
		// click.
		lockBusFragment = null;
	}
	@Override public void onTaskCompleted(String tag, TaskInterfaces.ITaskResult result, Bundle info)
	{
		switch (tag)
		{
			case TASK_BLOCK_UNBLOCK_BUS:
				// Errors are shown, but the reload is requested either way so the displayed block
				// state follows the server.
				simpleDialogs.hideProgressDialog();
				if (!result.isValidResult())
					simpleDialogs.showErrorMsg(gct, result, false);
				// The task can finish after the fragment is detached, when there is no activity to
				// ask.
				if (getActivity() != null)
					((BusDetailActivity)getActivity()).refreshBusPlanAndListInfoIfCan();
				return;
		}
		throw new Exceptions.NotImplementedException();
	}
	private void refreshGui()
	{
		// With no bus info, the whole content is hidden and the remaining views are left as they
		// were.
		if (busPlanAndListInfo == null)
			rootContent.setVisibility(View.GONE);
		else
		{
			rootContent.setVisibility(View.VISIBLE);
			
			final AwsBusInfo.AwsBusTicketList ticketList = busPlanAndListInfo.getOTicketList();
			final AwsBusInfo.AwsBusId busId = fragmentParams.busId;
			final AwsBusInfo.AwsConnectionId connectionId = busId.getConnectionId();
			
			carrierTextView.setText(TextUtils.isEmpty(connectionId.getSCarrier()) ? "" : connectionId.getSCarrier());
	        lineTextView.setText(busId.getBusFullName(lineTextView.getContext(), fragmentParams.showBusNumber));
	        // The route may be empty; otherwise its first stop is the origin and departure, and
	        // its last stop the destination.
	        if (busPlanAndListInfo.getAoRoute().size() > 0)
	        {
	        	fromTextView.setText(busPlanAndListInfo.getAoRoute().get(0).getSNazZast());
	        	toTextView.setText(busPlanAndListInfo.getAoRoute().get(busPlanAndListInfo.getAoRoute().size() - 1).getSNazZast());
	        	departureTextView.setText(TimeAndDistanceUtils.getDateTimeToString(departureTextView.getContext(), 
	        			busPlanAndListInfo.getAoRoute().get(0).getDtDepart(), false, false, false));
	        }
	        else
	        {
	        	fromTextView.setText("");
	        	toTextView.setText("");
	        	departureTextView.setText("");
	        }
	
	        // flags: 1 = blocked, 2 = blocking allowed, 4 = unblocking allowed
	        if ((ticketList.getIBusBlkFlags() & AwsEnums.BUSBLOCK.BLOCK) != 0)
	        {
	            // The button offers the opposite action and is enabled only by the matching
	            // permission bit. With BLOCK and CANUNBLOCK set, it reads as unblock and is
	            // enabled; with only CANBLOCK set, it reads as block and is enabled.
	            busStateLong.setText(R.string.blocked_bus_long);
	            blockBusButton.setText(R.string.unblock_bus_order);
	            blockBusButton.setEnabled((ticketList.getIBusBlkFlags() & AwsEnums.BUSBLOCK.CANUNBLOCK) != 0);
	        }
	        else
	        {
	            busStateLong.setText(R.string.unblocked_bus_long);
	            blockBusButton.setText(R.string.block_bus_order);
	            blockBusButton.setEnabled((ticketList.getIBusBlkFlags() & AwsEnums.BUSBLOCK.CANBLOCK) != 0);
	        }
	        
	        blockBusInfo.setText(TextUtils.isEmpty(ticketList.getSBlkInfo()) ? "" : ticketList.getSBlkInfo());
	        
	        // Locking is possible only once the cash tickets have been synced, whatever the
	        // current lock state.
	        lockBusButton.setEnabled(gct.getSharedPrefDb().getTicketsForCashSynced());
	        
			if (ticketList.isLocked())
			{	                    
				busLockStateLong.setText(R.string.locked_bus_long);
				lockBusButton.setText(R.string.unlock_bus_order);
			}
			else
			{
				busLockStateLong.setText(R.string.unlocked_bus_long);
				lockBusButton.setText(R.string.lock_bus_order);
			}
	        
	        // Free, passenger, occupied, ticket and cash counts come from the local database
	        // combined with the bus info, while e-tickets, reservations and Nahlasek come straight
	        // from the server ticket list.
	        AwsBusInfo.AwsBusCurrStats currStats = ticketsDb.getBusCurrStats(busPlanAndListInfo);
	        
	        numFree.setText(Integer.toString(currStats.getNumFree()));
	        numPassengers.setText(Integer.toString(currStats.getNumPassengers()));
	        numOccupied.setText(Integer.toString(currStats.getNumOccupied()));
	        numEtickets.setText(Integer.toString(ticketList.getINumETickets()));
	        numReservations.setText(Integer.toString(ticketList.getINumReservations()));
	        numNahlasek.setText(Integer.toString(ticketList.getINumNahlasek()));
	        numTickets.setText(Integer.toString(currStats.getNumTickets()));
	        
	        // The cash row is hidden only when cash tickets are disabled and none exist. With the
	        // setting off but 3 cash tickets sold, the row is still shown with 3.
	        if (!ticketsForCashEnabled && currStats.getNumForCash() <= 0)
	        {
	        	forCashTitle.setVisibility(View.INVISIBLE);
	        	numForCash.setText("");
	        }
	        else
	        {
	        	forCashTitle.setVisibility(View.VISIBLE);
	        	numForCash.setText(Integer.toString(currStats.getNumForCash()));
	        }
	        
	        // flag 0x10 = dog place info present; -1 means "more"
	        if ((ticketList.getIBusBlkFlags() & AwsEnums.BUSBLOCK.DOGOCCUPIED) != 0)
	        {
	            // With the flag set, any other count is shown as it is.
	            if (ticketList.getIDogPlace() == -1)
	                dogPlace.setText(getString(R.string.more));
	            else
	                dogPlace.setText(Integer.toString(ticketList.getIDogPlace()));
	        }
	        else
	            dogPlace.setText("");
		}
	}

}
