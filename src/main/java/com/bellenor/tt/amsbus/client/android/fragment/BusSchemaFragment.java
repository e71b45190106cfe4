/*
 * Draws a bus seat plan as a table of seat buttons and colours and labels each button from the
 * tickets stored for the bus, as seen from the current stop index. Below the table it lists
 * conflicting tickets for cash, and it sends a seat click either to a ticket detail screen or into
 * adding an unsynced ticket for cash. Three receivers registered in onResume drive the data: a
 * bus-data change reloads the plan and stop and rebuilds the whole table, a stop change only
 * restyles the buttons, and a tickets change restyles the buttons and rebuilds the conflicts list.
 * computeLngVlajky folds each seat and each ticket still running past the stop into one immutable
 * PlaceBase per seat number, and refreshBtnsStates reads these to style each button. Adding a
 * ticket for cash may first lock the bus through LockBusFragment, whose completion replays the
 * click; the final stop is then picked in StopChooserActivity and handled in onActivityResult.
 */
package com.bellenor.tt.amsbus.client.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.utils.ActivityUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.BusDetailActivity;
import com.bellenor.tt.amsbus.client.android.activity.BusDetailActivity.OnBusStopIndChangedReceiver;
import com.bellenor.tt.amsbus.client.android.activity.DetailTicketActivity;
import com.bellenor.tt.amsbus.client.android.activity.DetailTicketActivity.DetailTicketActivityParam;
import com.bellenor.tt.amsbus.client.android.activity.StopChooserActivity;
import com.bellenor.tt.amsbus.client.android.activity.StopChooserActivity.StopChooserActivityParam;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusId;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusPlanAndListInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsMisto;
import com.bellenor.tt.amsbus.client.android.api.AwsEnums;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets.AwsTicketIdNoTransCode;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets.AwsTicketListItem;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets.IAwsTicketId;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.common.PlaceBtnsCache;
import com.bellenor.tt.amsbus.client.android.db.CommonDb.OnBusDetailDataChangedReceiver;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb.OnTicketsDbChangedReceiver;
import com.bellenor.tt.amsbus.client.android.fragment.BusTicketsFragment.Adapter;
import com.bellenor.tt.amsbus.client.android.fragment.LockBusFragment.LockBusFragmentParam;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class BusSchemaFragment extends BaseFragment implements LockBusFragment.OnLockBusFragmentDone
{
    private GlobalContext gct;
    /**
     * Read from the fragment arguments in onActivityCreated; it selects the tickets DB and is
     * compared with the locked bus id before any sale for cash.
     */
    private AwsBusId busId;
    private TicketsDb ticketsDb;
    private PlaceBtnsCache placeBtnsCache;
    private SimpleDialogs simpleDialogs;

    private ViewGroup rootContent;
    private TableLayout tableLayout;
    private View conflictTicketsForCashTitle;
    /**
     * Stays null until onBusDetailDataChanged loads it; every refresh and click path checks it and
     * does nothing while it is null.
     */
    private AwsBusPlanAndListInfo busPlanAndListInfo;
    /**
     * Created lazily the first time there are conflicts, and used only to build single ticket row
     * views; it is never attached to a list.
     */
    private Adapter conflictsFakeAdapter;

    /**
     * Holds only the buttons for real seats in the current table, each tagged with its seat
     * number; refreshGui clears and refills it, and refreshBtnsStates walks it.
     */
    private final List<Button> buttons = new ArrayList<>();
    /**
     * These three flags are reread from shared preferences on every onResume, so a settings change
     * takes effect when the fragment comes back.
     */
    private boolean displayIndividualStops;
    private boolean ticketsForCashEnabled;
    private boolean sellBlockedSeatsEnabled;
    /**
     * Non-null while a lock attempt is running, which stops a second one from being started; it is
     * looked up by tag after recreation and cleared in onLockBusFragmentDone.
     */
    private LockBusFragment lockBusFragment;
    /**
     * The value -1 means no stop is known yet; otherwise it holds the stop index taken from
     * BusDetailActivity.
     */
    private int stopInd = -1;



    /**
     * The bus id goes into the fragment arguments as a parcelable so it is still there after
     * recreation; onActivityCreated reads it back.
     */
    public static BusSchemaFragment newInstance(AwsBusId busId)
    {
        return FragmentUtils.setArgumentParcelable(new BusSchemaFragment(), busId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only the views are captured here; the table and the conflicts list are filled later by
        // the receivers.
        View v = inflater.inflate(R.layout.bus_schema_fragment, container, false);
        rootContent = v.findViewById(R.id.root_content);
        tableLayout = v.findViewById(R.id.table_layout);
        conflictTicketsForCashTitle = v.findViewById(R.id.conflict_tickets_for_cash_title);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        gct = GlobalContext.get();
        placeBtnsCache = gct.getPlaceBtnsCache();
        busId = FragmentUtils.getArgumentParcelable(this);
        ticketsDb = gct.createOrGetTicketsDb(busId);
        simpleDialogs = BaseViewModel.loadFor(this).getSimpleDialogs();
        // Picks up a lock fragment that is still running after recreation, so the guard in
        // onPlaceButtonClick does not start a duplicate.
        lockBusFragment = (LockBusFragment) getFragmentManager().findFragmentByTag(LockBusFragment.FRAGMENT_TAG);

        // Resetting both values makes the first onBusDetailDataChanged see a difference and
        // rebuild the GUI.
        busPlanAndListInfo = null;
        stopInd = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case GlobalContext.RQC_STOP_CHOOSER_ACTIVITY_FINAL_STOP_FOR_CASH:
                if (resultCode == Activity.RESULT_OK)
                {
                    StopChooserActivity.StopChooserActivityResult result = ActivityUtils.getResultParcelable(data);

                    // The limit is computed again here because tickets may have changed while the
                    // chooser was open. For example, with stopInd 2, a chosen stop 5 and a new
                    // limit of 4, nothing is added.
                    if (result != null && busPlanAndListInfo != null)
                        if (displayIndividualStops && ticketsForCashEnabled && stopInd >= 0 && result.stopInd > stopInd && result.stopInd <= getMaxStopToIndForCash(result.param.placeNumber))
                        {
                            // In synced mode, if this bus is not the locked one and the DB is not
                            // offline, only a message is shown; the lock may have been lost while
                            // the chooser was open.
                            if (gct.getSharedPrefDb().getTicketsForCashSynced() && !EqualsUtils.equalsCheckNull(gct.getCommonDb().getLockedBusId(), busId) && !ticketsDb.isOfflineMode())
                            {
                                simpleDialogs.showMsgNoTitle(getString(R.string.bus_unlocked_before_choosing_final_stop));
                                return;
                            }

                            // The new ticket runs from the current stop to the chosen final stop
                            // for the seat the chooser was opened for.
                            ticketsDb.addTicketForCashUnsynced(AwsTicketListItem.createForCashUnsynced(stopInd, result.stopInd, busId.getSBus(), result.param.placeNumber));
                        }
                }
                // Returns here so super never sees this request code; every other code falls
                // through to super.
                return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        displayIndividualStops = gct.getSharedPrefDb().getDisplayIndividualStops();
        ticketsForCashEnabled = gct.getSharedPrefDb().getTicketsForCash();
        sellBlockedSeatsEnabled = gct.getSharedPrefDb().getTicketsForCashAllowSellBlockedSeats();

        // callNow is the negation of the result of registering the bus-data receiver, and it
        // decides whether the tickets receiver fires as it is registered. onBusDetailDataChanged
        // returns true only after refreshGui, which already restyles the buttons and the conflicts
        // list.
        boolean callNow = !onBusDetailDataChangedReceiver.registerReturnFiredMethodRet(getActivity(), true);
        // The stop receiver is registered without an immediate call, because the bus-data receiver
        // already reads the current stop.
        onBusStopIndChangedReceiver.register(getActivity(), false);
        onTicketsDbChangedReceiver.register(getActivity(), callNow);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // All three receivers are unregistered, so no refresh runs while paused; onResume
        // registers them again.
        onBusDetailDataChangedReceiver.unregister(getActivity());
        onBusStopIndChangedReceiver.unregister(getActivity());
        onTicketsDbChangedReceiver.unregister(getActivity());
    }

    @Override
    public void onLockBusFragmentDone(boolean canceled, LockBusFragmentParam param)
    {
        // Cleared on both outcomes, so a later click can start a new lock.
        lockBusFragment = null;
        // Once the lock went through, the bus data is reloaded and the click is replayed for the
        // stored place number, so it goes through the checks again.
        if (!canceled)
        {
            onBusDetailDataChangedReceiver.onBusDetailDataChanged();
            onPlaceButtonClick(((LockBusFragmentData) param.optData).placeNumber);
        }
    }



    /**
     * True only when a stop is known and it is the last route index. For example, with 5 route
     * stops, stopInd 4 gives true, and PlaceByStop then disables every seat.
     */
    private boolean isLastStop()
    {
        return busPlanAndListInfo != null && stopInd >= 0 && stopInd == busPlanAndListInfo.getAoRoute().size() - 1;
    }

    private void refreshGui()
    {
        // Clearing buttons together with the views keeps the list matched to the table that is on
        // screen.
        tableLayout.removeAllViews();
        buttons.clear();

        // The table stays empty when there is no plan, no bus, or the bus reports getBNerezMista
        // as true.
        if (busPlanAndListInfo != null && busPlanAndListInfo.getOBus() != null && !busPlanAndListInfo.getOBus().getBNerezMista())
        {
            // Each count is the highest index plus one. Rows are counted over both decks, so both
            // decks share one row span.
            int upperDeckColCount = 0, lowerDeckColCount = 0, rowCount = 0;
            for (AwsMisto misto : busPlanAndListInfo.getOBus().getAoMisto())
            {
                if ((misto.getLngVlajky() & AwsEnums.VLAJKY.NAHORE) != 0)
                    upperDeckColCount = Math.max(upperDeckColCount, misto.getICol() + 1);
                else
                    lowerDeckColCount = Math.max(lowerDeckColCount, misto.getICol() + 1);

                rowCount = Math.max(rowCount, misto.getIRow() + 1);
            }

            // upper deck columns start at index 1, lower deck columns follow after the caption rows; rows are mirrored
            AwsMisto[][] mistoByCoords = new AwsMisto[upperDeckColCount + lowerDeckColCount + 2][rowCount];

            // This second pass is needed because the lower-deck offset depends on
            // upperDeckColCount, which is only final after the first loop.
            for (AwsMisto misto : busPlanAndListInfo.getOBus().getAoMisto())
                if ((misto.getLngVlajky() & AwsEnums.VLAJKY.NAHORE) != 0)
                    mistoByCoords[1 + misto.getICol()][rowCount - 1 - misto.getIRow()] = misto;
                else
                    mistoByCoords[1 + upperDeckColCount + misto.getICol() + 1][rowCount - 1 - misto.getIRow()] = misto;

            Context context = tableLayout.getContext();

            // Deck captions appear only when an upper deck exists; a single-deck bus gets its
            // lower rows with no caption.
            if (upperDeckColCount > 0)
            {
                LayoutInflater inflater = LayoutInflater.from(context);

                tableLayout.addView(createCaptionRow(inflater, true, rowCount));

                // The i + 1 offset matches the upper-deck placement above, and index 0 is skipped.
                for (int i = 0; i < upperDeckColCount; i++)
                    tableLayout.addView(createPlaceRow(context, mistoByCoords[i + 1]));

                tableLayout.addView(createCaptionRow(inflater, false, rowCount));
            }
            for (int i = 0; i < lowerDeckColCount; i++)
                tableLayout.addView(createPlaceRow(context, mistoByCoords[1 + upperDeckColCount + 1 + i]));

            // Styling must come after the rows are built, because createPlaceRow is what fills
            // buttons.
            refreshBtnsStates();
            refreshConflictsList();
        }
    }

    private void refreshBtnsStates()
    {
        if (busPlanAndListInfo != null)
        {
            Context context = tableLayout.getContext();
            // The seat map is built once per refresh and then looked up by each button's tag.
            SparseArray<PlaceBase> places = computeLngVlajky();
            boolean isLastStop = isLastStop();

            for (Button btn : buttons)
            {
                int placeNumber = (Integer) btn.getTag();
                PlaceBase place = places.get(placeNumber);

                // Enabling, background and text colour all use the same flags and last-stop value,
                // so a disabled button always gets the secondary text colour.
                boolean placeActive = place.isPlaceActive(ticketsForCashEnabled, sellBlockedSeatsEnabled, isLastStop);

                btn.setBackgroundDrawable(placeBtnsCache.getPlaceButton(place.getColor(context), placeActive, place.isUnsynced()));
                btn.setTextColor(place.getTextColor(context, ticketsForCashEnabled, sellBlockedSeatsEnabled, isLastStop));

                // The label is the seat number plus one state character. For example, seat 12
                // reserved shows 12R, and seat 12 with two counted tickets shows 12M.
                btn.setText(Integer.toString(placeNumber) + place.getChar());
                btn.setEnabled(placeActive);
            }

            tableLayout.invalidate();
        }
    }

    private void refreshConflictsList()
    {
        if (busPlanAndListInfo != null)
        {
            // Every child after the title in rootContent belongs to the conflicts list, including
            // dividers, so the views are removed from the end down to just after the title.
            int lastNonConflictViewPos = rootContent.indexOfChild(conflictTicketsForCashTitle) + 1;

            while (rootContent.getChildCount() > lastNonConflictViewPos)
                rootContent.removeViewAt(rootContent.getChildCount() - 1);

            ImmutableMap<IAwsTicketId, AwsTicketListItem> conflicts = ticketsDb.getConflicts(busPlanAndListInfo);

            // The title depends on the whole conflicts map, while the rows below are added only
            // for tickets for cash.
            if (conflicts.size() == 0)
                conflictTicketsForCashTitle.setVisibility(View.GONE);
            else
            {
                conflictTicketsForCashTitle.setVisibility(View.VISIBLE);

                if (conflictsFakeAdapter == null)
                    conflictsFakeAdapter = new Adapter(conflictTicketsForCashTitle.getContext());

                ArrayList<AwsTicketListItem> conflictsList = new ArrayList<>(conflicts.values());
                // Sorting uses the natural ordering of AwsTicketListItem.
                Collections.sort(conflictsList);

                LayoutInflater inflater = LayoutInflater.from(conflictTicketsForCashTitle.getContext());

                for (final AwsTicketListItem tb : conflictsList)
                    if (tb.isTicketForCash())
                    {
                        // A null convert view makes the adapter build a new row each time, because
                        // old rows were removed above.
                        View v = conflictsFakeAdapter.getViewTicket(null, rootContent, ticketsDb, busPlanAndListInfo, tb);
                        v.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The plan is checked again at click time, because it may have
                                // become null since the row was built.
                                if (busPlanAndListInfo != null)
                                {
                                    // The detail screen gets only this conflicting ticket, not
                                    // every ticket on the seat.
                                    DetailTicketActivityParam p = new DetailTicketActivityParam(busId, tb.getIPlace(), ImmutableList.of(tb), busPlanAndListInfo, stopInd);
                                    startActivity(DetailTicketActivity.createIntent(v.getContext(), p));
                                }
                            }
                        });
                        rootContent.addView(v);
                        // The divider is inflated straight into rootContent after each row, and
                        // the removal loop above clears it with the rows.
                        inflater.inflate(R.layout.divider, rootContent);
                    }
            }
        }
    }

    private View createCaptionRow(LayoutInflater inflater, boolean upperDeck, int rowCount)
    {
        View v = inflater.inflate(R.layout.bus_schema_caption_row, tableLayout, false);
        TextView txt = v.findViewById(R.id.text);

        txt.setText(upperDeck ? R.string.caption_upper_deck : R.string.caption_lower_deck);

        ((TableRow.LayoutParams) txt.getLayoutParams()).span = rowCount;

        return v;
    }

    /**
     * Builds one TableRow for one array column, with one button per cell, including invisible
     * placeholders for null cells, so cells stay aligned across rows.
     */
    private View createPlaceRow(Context context, AwsMisto[] mistoRow)
    {
        int smallPadding = ViewUtils.getPixelsFromDp(context, 3);
        int normalPadding = ViewUtils.getPixelsFromDp(context, 4);
        int minHeight = context.getResources().getDimensionPixelSize(R.dimen.line_height_normal);
        float textSize = context.getResources().getDimension(R.dimen.text_subhead);

        TableRow row = new TableRow(context);
        row.setPadding(0, normalPadding, 0, 0);

        for (AwsMisto misto : mistoRow)
        {
            TableRow.LayoutParams params = new TableRow.LayoutParams();

            params.leftMargin = smallPadding;
            params.rightMargin = smallPadding;

            AppCompatButton btn = new AppCompatButton(context);

            btn.setMinWidth(0);
            btn.setMinHeight(minHeight);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // A placeholder is INVISIBLE, not GONE, so it keeps its space. Its tag is -1, it has
            // no listener, and it is kept out of buttons, so styling and clicks never touch it.
            if (misto == null)
            {
                btn.setTag(-1);
                btn.setText("99"); // kdyby se náhodou renderovalo, chceme vidět, že se něco děje, tak by tam mělo být něco
                btn.setVisibility(View.INVISIBLE);
            }
            else
            {
                // The tag carries the seat number that the click listener and refreshBtnsStates
                // read.
                btn.setTag(misto.getICis());
                btn.setOnClickListener(onPlaceButtonClickListener);
                buttons.add(btn);
            }

            row.addView(btn, params);
        }
        return row;
    }

    /**
     * Requires a non-null busPlanAndListInfo, which every caller checks. It returns one PlaceBase
     * per seat number: PlaceByStop when individual stops are shown, otherwise PlaceByRoute.
     */
    private SparseArray<PlaceBase> computeLngVlajky()
    {
        // This flag is read from preferences on each call, unlike the three flags cached in
        // onResume.
        boolean ticketsForCashSynced = GlobalContext.get().getSharedPrefDb().getTicketsForCashSynced();
        SparseArray<PlaceBase> ret = new SparseArray<>();
        SparseBooleanArray ticketsForCashToRemoveSynced = new SparseBooleanArray();

        // Only TYPE_WITHOUT_TRANS_CODE ids are cast to AwsTicketIdNoTransCode. A place is marked when a pending
        // removal covers the current stop (from <= stopInd < to).
        if (ticketsForCashSynced)
            for (IAwsTicketId tid : ticketsDb.getTicketIdsForCashToRemoveCopy())
                if (tid.getType() == IAwsTicketId.TYPE_WITHOUT_TRANS_CODE && stopInd >= ((AwsTicketIdNoTransCode) tid).getStopFromInd() && stopInd < ((AwsTicketIdNoTransCode) tid).getStopToInd())
                    ticketsForCashToRemoveSynced.put(((AwsTicketIdNoTransCode) tid).getPlaceNumber(), true);

        for (AwsMisto misto : busPlanAndListInfo.getOBus().getAoMisto())
        {
            // Two seats with the same number abort the whole computation with a RuntimeException.
            if (ret.indexOfKey(misto.getICis()) >= 0)
                throw new RuntimeException("BusSchema|computeLngVlajky|1");

            PlaceState placeState;

            // BLOK is tested before INV, so a seat that has both flags counts as BLOK.
            if ((misto.getLngVlajky() & AwsEnums.VLAJKY.BLOK) != 0) placeState = PlaceState.BLOK;
            else if ((misto.getLngVlajky() & AwsEnums.VLAJKY.INV) != 0) placeState = PlaceState.INV;
            else placeState = PlaceState.NORMAL;

            // Each seat starts with zero tickets. In by-stop mode it starts with start type NONE,
            // marked unsynced only by a pending removal in synced mode.
            if (displayIndividualStops)
                ret.put(misto.getICis(), new PlaceByStop(0, placeState, ticketsForCashSynced && ticketsForCashToRemoveSynced.get(misto.getICis()), PlaceByStop.StartStationType.NONE, false));
            else
                ret.put(misto.getICis(), new PlaceByRoute(0, placeState, false, false, false));
        }

        // The conflicts are fetched once here and reused for every ticket in the loop below.
        ImmutableMap<IAwsTicketId, AwsTicketListItem> conflicts = ticketsDb.getConflicts(busPlanAndListInfo);

        for (AwsTicketListItem tb : ticketsDb.getTickets(busPlanAndListInfo))
            if (tb.getITo() > stopInd && tb.getIPlace() > 0)
            {
                int placeNumber = tb.getIPlace();
                int flags = tb.getIFlags();

                PlaceBase placeBase = ret.get(placeNumber);

                if (placeBase != null)
                {
                    PlaceState placeState;
                    boolean forCash;

                    // The PROCESS flag wins over everything else. Without RESERVE, the precedence
                    // is SOLD_BY_DRIVER, PRINTA4, NAHLASKA, ETICKET, then PROD. With RESERVE, an
                    // eticket counts as PROCESS and for cash, and anything else is REZ and not for
                    // cash.
                    if ((flags & AwsEnums.FLAGS.PROCESS) != 0)
                    {
                        placeState = PlaceState.PROCESS;
                        forCash = (flags & AwsEnums.FLAGS.ETICKET) != 0 || (flags & AwsEnums.FLAGS.RESERVE) == 0;
                    }
                    else if ((flags & AwsEnums.FLAGS.RESERVE) == 0)
                    {
                        if ((flags & AwsEnums.FLAGS.SOLD_BY_DRIVER) != 0) placeState = PlaceState.RIDIC;
                        else if ((flags & AwsEnums.FLAGS.PRINTA4) != 0) placeState = PlaceState.PRINTA4;
                        else if ((flags & AwsEnums.FLAGS.NAHLASKA) != 0) placeState = PlaceState.NAHLASKA;
                        else if ((flags & AwsEnums.FLAGS.ETICKET) != 0) placeState = PlaceState.ETICKET;
                        else placeState = PlaceState.PROD;

                        forCash = true;
                    }
                    else
                    {
                        if ((flags & AwsEnums.FLAGS.ETICKET) != 0)
                        {
                            placeState = PlaceState.PROCESS;
                            forCash = true;
                        }
                        else
                        {
                            placeState = PlaceState.REZ;
                            forCash = false;
                        }
                    }

                    boolean confirmed = ticketsDb.isTicketConfirmed(tb);
                    // Only tickets for cash add to the count, and getChar shows M once this count
                    // is above 1.
                    int newTicketsCount = placeBase.getTicketsCount() + (forCash ? 1 : 0);
                    if (displayIndividualStops)
                    {
                        boolean ticketConflictsForCash = false;
                        // An unsynced ticket for cash that is in the conflicts map is left out of
                        // the seat when a synced conflicting ticket on the same seat covers the
                        // current stop, so the seat keeps showing the synced one.
                        if (conflicts.containsKey(tb.getId()) && ticketsDb.isTicketForCashUnsynced(tb))
                            for (AwsTicketListItem conflict : conflicts.values())
                                if (conflict.getIPlace() == tb.getIPlace() && !ticketsDb.isTicketForCashUnsynced(conflict) && conflict.getIFrom() <= stopInd && conflict.getITo() > stopInd && tb.conflictsWith(conflict))
                                    ticketConflictsForCash = true;

                        if (!ticketConflictsForCash)
                        {
                            PlaceByStop.StartStationType currentTicketStartStation;

                            // The start types rank by ordinal: NONE, AFTER, BEFORE, CURRENT. Only
                            // a ticket of a higher rank replaces the seat's state and
                            // confirmation. For example, a ticket starting at stop 5 is replaced
                            // at stopInd 3 by one starting at 3; a tie keeps the earlier ticket.
                            if (tb.getIFrom() == this.stopInd)
                                currentTicketStartStation = PlaceByStop.StartStationType.CURRENT;
                            else if (tb.getIFrom() < this.stopInd)
                                currentTicketStartStation = PlaceByStop.StartStationType.BEFORE;
                            else
                                currentTicketStartStation = PlaceByStop.StartStationType.AFTER;

                            PlaceByStop newTmp;

                            if (currentTicketStartStation.ordinal() > ((PlaceByStop) placeBase).getStartStationType().ordinal())
                            {
                                boolean unsynced = ((PlaceByStop) placeBase).isUnsynced();
                                // The unsynced mark only grows. It adds this ticket's unsynced
                                // status only in synced mode and only when the ticket covers the
                                // current stop.
                                if (ticketsForCashSynced && this.stopInd >= tb.getIFrom() && this.stopInd < tb.getITo())
                                    unsynced |= ticketsDb.isTicketForCashUnsynced(tb);

                                newTmp = new PlaceByStop(newTicketsCount, placeState, unsynced, currentTicketStartStation, confirmed);
                            }
                            else
                                newTmp = new PlaceByStop(newTicketsCount, ((PlaceByStop) placeBase).getState(), ((PlaceByStop) placeBase).isUnsynced(), ((PlaceByStop) placeBase).getStartStationType(), ((PlaceByStop) placeBase).isConfirmed());

                            ret.put(placeNumber, newTmp);
                        }
                    }
                    else
                        ret.put(placeNumber, new PlaceByRoute(
                                newTicketsCount,
                                placeState,
                                ((PlaceByRoute) placeBase).isAnyConfirmed() || confirmed,
                                ((PlaceByRoute) placeBase).isAnyUnconfirmed() || !confirmed,
                                ((PlaceByRoute) placeBase).isAnyNotForCash() || placeState != PlaceState.RIDIC
                        ));
                }
            }

        return ret;
    }

    /**
     * BLOK, INV and NORMAL come from seat flags, and every other state comes from ticket flags in
     * computeLngVlajky.
     */
    private static enum PlaceState { BLOK, ETICKET, PROD, NAHLASKA, PRINTA4, RIDIC, PROCESS, REZ, INV, NORMAL }

    /**
     * An immutable snapshot of one seat. computeLngVlajky replaces it with a new object instead of
     * changing it, and subclasses override the colour and the active rule.
     */
    private static abstract class PlaceBase
    {
        private final int ticketsCount;
        private final PlaceState state;
        private final boolean unsynced;

        public PlaceBase(int ticketsCount, PlaceState state, boolean unsynced)
        {
            this.ticketsCount = ticketsCount;
            this.state = state;
            this.unsynced = unsynced;
        }

        public int getTicketsCount()
        {
            return ticketsCount;
        }

        public PlaceState getState()
        {
            return state;
        }

        /**
         * Four sale states share the red background. A state without a case throws
         * NotImplementedException.
         */
        public int getColor(Context context)
        {
            Resources r = context.getResources();

            switch (state)
            {
                case ETICKET:
                case PROD:
                case NAHLASKA:
                case PRINTA4:
                    return r.getColor(R.color.place_bg_red);
                case PROCESS:
                    return r.getColor(R.color.place_bg_salmon);
                case RIDIC:
                    return r.getColor(R.color.place_bg_chestnut);
                case REZ:
                    return r.getColor(R.color.place_bg_green);
                case INV:
                    return r.getColor(R.color.place_bg_lavender);
                case NORMAL:
                    return r.getColor(R.color.place_bg_turquoise);
                case BLOK:
                    return r.getColor(R.color.place_bg_grey);
                default:
                    throw new NotImplementedException();
            }
        }

        /**
         * Inactive seats get the secondary text colour. Active seats get black text on the light
         * backgrounds tested below and white text otherwise. The test compares resolved colour
         * values, so any resource with the same value also matches.
         */
        public int getTextColor(Context context, boolean ticketsForCash, boolean sellBlockedSeats, boolean isLastStop)
        {
            Resources r = context.getResources();

            if (!isPlaceActive(ticketsForCash, sellBlockedSeats, isLastStop))
                return r.getColor(R.color.text_secondary_light);

            int clr = getColor(context);
            if (clr == r.getColor(R.color.place_bg_yellow)
                    || clr == r.getColor(R.color.place_bg_yellow_light)
                    || clr == r.getColor(R.color.place_bg_lavender)
                    || clr == r.getColor(R.color.place_bg_turquoise))
                return r.getColor(R.color.black);

            return r.getColor(R.color.white);
        }



        /**
         * More than one counted ticket shows M whatever the state is; otherwise the state picks
         * the character.
         */
        public String getChar()
        {
            if (ticketsCount > 1)
                return "M";

            switch (state)
            {
                case ETICKET:
                    return "E";
                case PROD:
                    return "X";
                case NAHLASKA:
                    return "*";
                case PRINTA4:
                    return "T";
                case RIDIC:
                    return "Y";
                case PROCESS:
                    return "P";
                case REZ:
                    return "R";
                case INV:
                    return "I";
                case NORMAL:
                    return ".";
                case BLOK:
                    return "Z";
                default:
                    throw new NotImplementedException();
            }
        }

        /**
         * The base rule ignores its parameters: ticket states are active, and seat-only states are
         * inactive.
         */
        public boolean isPlaceActive(boolean ticketsForCash, boolean sellBlockedSeats, boolean isLastStop)
        {
            switch (state)
            {
                case ETICKET:
                case PROD:
                case NAHLASKA:
                case PRINTA4:
                case RIDIC:
                case PROCESS:
                case REZ:
                    return true;
                case INV:
                case NORMAL:
                    return false;
                case BLOK:
                    return false;// povolíme později podle hodnoty ticketsForCash
                default:
                    throw new NotImplementedException();
            }
        }


        public boolean isUnsynced()
        {
            return unsynced;
        }
    }

    /**
     * The per-stop view of a seat: where the deciding ticket starts relative to the current stop
     * drives both its colour and the choice of that ticket.
     */
    private static class PlaceByStop extends PlaceBase
    {
        /**
         * The declaration order is the ranking that computeLngVlajky compares through ordinal, so
         * reordering it changes which ticket decides a seat.
         */
        public enum StartStationType { NONE, AFTER, BEFORE, CURRENT }

        private final StartStationType startStationType;
        private final boolean confirmed;

        public PlaceByStop(int ticketsCount, PlaceState state, boolean unsynced, StartStationType startStationType, boolean confirmed)
        {
            super(ticketsCount, state, unsynced);
            this.startStationType = startStationType;
            this.confirmed = confirmed;
        }

        public StartStationType getStartStationType()
        {
            return startStationType;
        }

        public boolean isConfirmed()
        {
            return confirmed;
        }


        /**
         * NONE falls back to the state colour, and AFTER is always blue. BEFORE and CURRENT use
         * chestnut shades for driver sales, otherwise yellow shades when confirmed; unconfirmed
         * seats fall to salmon for BEFORE and to the state colour for CURRENT.
         */
        @Override
        public int getColor(Context context)
        {
            Resources r = context.getResources();

            switch (startStationType)
            {
                case NONE:
                    return super.getColor(context);
                case AFTER:
                    return r.getColor(R.color.place_bg_blue);
                case BEFORE:
                    if (getState() == PlaceState.RIDIC)
                        return r.getColor(R.color.place_bg_chestnut_light);
                    else
                        return r.getColor(confirmed ? R.color.place_bg_yellow_light : R.color.place_bg_salmon);
                case CURRENT:
                    if (getState() == PlaceState.RIDIC)
                        return r.getColor(R.color.place_bg_chestnut);
                    else if (confirmed)
                        return r.getColor(R.color.place_bg_yellow);
                    else
                        return super.getColor(context);
                default:
                    throw new RuntimeException("Not implemented");
            }
        }

        @Override
        public boolean isPlaceActive(boolean ticketsForCash, boolean sellBlockedSeats, boolean isLastStop)
        {
            // At the last stop every seat is disabled. With tickets for cash, any seat is active
            // except BLOK, unless sellBlockedSeats is set. For example, a NORMAL seat becomes
            // active, while a BLOK seat without sellBlockedSeats falls to the base rule and stays
            // inactive.
            return !isLastStop && (ticketsForCash && (getState() != PlaceState.BLOK || sellBlockedSeats) || super.isPlaceActive(ticketsForCash, sellBlockedSeats, isLastStop));
        }
    }

    /**
     * The whole-route view of a seat. Its unsynced value is always false, so route mode never
     * shows the unsynced button variant.
     */
    private static class PlaceByRoute extends PlaceBase
    {
        private final boolean anyConfirmed;
        private final boolean anyUnconfirmed;
        private final boolean anyNotForCash;

        public PlaceByRoute(int ticketsCount, PlaceState state, boolean anyConfirmed, boolean anyUnconfirmed, boolean anyNotForCash)
        {
            super(ticketsCount, state, false);
            this.anyConfirmed = anyConfirmed;
            this.anyUnconfirmed = anyUnconfirmed;
            this.anyNotForCash = anyNotForCash;
        }

        public boolean isAnyConfirmed()
        {
            return anyConfirmed;
        }

        public boolean isAnyUnconfirmed()
        {
            return anyUnconfirmed;
        }

        public boolean isAnyNotForCash()
        {
            return anyNotForCash;
        }


        /**
         * anyConfirmed comes first: mixed confirmation gives salmon, otherwise yellow or chestnut.
         * Unconfirmed seats with more than one counted ticket get red or chestnut, and the rest
         * use the state colour.
         */
        @Override
        public int getColor(Context context)
        {
            Resources r = context.getResources();

            if (anyConfirmed)
            {
                if (anyUnconfirmed)
                    return r.getColor(R.color.place_bg_salmon);
                else
                    return r.getColor(anyNotForCash ? R.color.place_bg_yellow : R.color.place_bg_chestnut);
            }
            else if (getTicketsCount() > 1)
                return r.getColor(anyNotForCash ? R.color.place_bg_red : R.color.place_bg_chestnut);
            else
                return super.getColor(context);
        }
    }





    private final View.OnClickListener onPlaceButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag is the seat number set in createPlaceRow; only real seats get this listener.
            onPlaceButtonClick((Integer) v.getTag());
        }
    };

    /**
     * Starts from the last route index and lowers it to the start stop of the nearest ticket on
     * this seat that begins after the current stop. For example, with 6 stops, stopInd 1 and a
     * ticket from 3, the result is 3; a ticket covering stop 1 gives 0.
     */
    private int getMaxStopToIndForCash(int placeNumber)
    {
        if (busPlanAndListInfo != null && stopInd >= 0 && stopInd < busPlanAndListInfo.getAoRoute().size())
        {
            int maxToIndForCash = busPlanAndListInfo.getAoRoute().size() - 1;
            for (AwsTicketListItem tb : ticketsDb.getTickets(busPlanAndListInfo))
                if (tb.getIPlace() == placeNumber)
                    if (tb.getIFrom() <= stopInd && tb.getITo() > stopInd)
                        return 0;
                    else if (tb.getIFrom() > stopInd)
                        maxToIndForCash = Math.min(maxToIndForCash, tb.getIFrom());
            return maxToIndForCash;
        }
        else
            return 0;
    }

    private void onPlaceButtonClick(int placeNumber)
    {
        if (busPlanAndListInfo != null)
        {
            if (displayIndividualStops && ticketsForCashEnabled)
            {
                int stopToIndForCash = getMaxStopToIndForCash(placeNumber);

                // The sale-for-cash branch runs only when at least one later stop is free for this
                // seat; otherwise the detail screen below opens.
                if (stopToIndForCash > this.stopInd)
                {
                    // The duration runs from now to the first stop's departure. A departure more
                    // than 30 whole minutes ahead blocks the sale with a message.
                    Duration tooSoonDuration = new Duration(new DateTime(), busPlanAndListInfo.getAoRoute().get(0).getDtDepart());
                    AwsBusId lockedBusId = gct.getCommonDb().getLockedBusId();

                    if (tooSoonDuration.getStandardMinutes() > 30)
                        simpleDialogs.showMsgNoTitle(getString(R.string.prompt_info_too_soo_to_add_ticket_for_cash));
                    else if (gct.getSharedPrefDb().getTicketsForCashSynced() && !EqualsUtils.equalsCheckNull(busId, lockedBusId) && !ticketsDb.isOfflineMode())
                    {
                        if (lockBusFragment == null)
                        {
                            lockBusFragment = LockBusFragment.newInstance(new LockBusFragmentParam(busId, busPlanAndListInfo, stopInd, LockBusFragmentParam.MODE_LOCK_IF_CAN, new LockBusFragmentData(placeNumber)));
                            // State loss is allowed on commit, and the target fragment is set on
                            // the same instance right after it is added.
                            getFragmentManager().beginTransaction().add(lockBusFragment, LockBusFragment.FRAGMENT_TAG).commitAllowingStateLoss();
                            lockBusFragment.setTargetFragment(this, 0);
                        }
                    }
                    else
                    {
                        // The chooser offers final stops from the next stop up to the computed
                        // limit; its result returns to onActivityResult.
                        StopChooserActivityParam param = new StopChooserActivityParam(busId, busPlanAndListInfo, true, stopInd + 1, stopToIndForCash, placeNumber);
                        startActivityForResult(StopChooserActivity.createIntent(gct.getAndroidContext(), param), GlobalContext.RQC_STOP_CHOOSER_ACTIVITY_FINAL_STOP_FOR_CASH);
                    }
                    // Returning here keeps the detail screen from also opening after any outcome
                    // of the branch for cash.
                    return;
                }
            }

            // The detail screen opens only if the seat number exists in the plan. It lists the
            // seat's tickets that end after the current stop.
            AwsMisto selectedMisto = null;
            for (int i = 0; i < busPlanAndListInfo.getOBus().getAoMisto().size(); i++)
                if (busPlanAndListInfo.getOBus().getAoMisto().get(i).getICis() == placeNumber)
                {
                    selectedMisto = busPlanAndListInfo.getOBus().getAoMisto().get(i);
                    break;
                }

            if (selectedMisto != null)
            {
                List<AwsTicketListItem> tickets = new ArrayList<>();
                for (AwsTicketListItem ticket : ticketsDb.getTickets(busPlanAndListInfo))
                    if (ticket.getIPlace() == placeNumber && ticket.getITo() > stopInd)
                        tickets.add(ticket);
                DetailTicketActivityParam param = new DetailTicketActivityParam(busId, placeNumber, ImmutableList.copyOf(tickets), busPlanAndListInfo, this.stopInd);
                startActivity(DetailTicketActivity.createIntent(gct.getAndroidContext(), param));
            }
        }
    }



    /**
     * A parcelable that carries the clicked seat number through LockBusFragmentParam, so the
     * number survives until the lock completes. save and the reading constructor must keep the
     * same single int.
     */
    private static class LockBusFragmentData extends ApiParcelable
    {
        public final int placeNumber;

        public LockBusFragmentData(int placeNumber)
        {
            this.placeNumber = placeNumber;
        }

        public static final ApiCreator<LockBusFragmentData> CREATOR = new ApiCreator<LockBusFragmentData>()
        {
            @Override
            public LockBusFragmentData create(ApiDataInput src)
            {
                return new LockBusFragmentData(src);
            }

            @Override
            public LockBusFragmentData[] newArray(int size)
            {
                return new LockBusFragmentData[size];
            }
        };

        public LockBusFragmentData(ApiDataInput src)
        {
            this.placeNumber = src.readInt();
        }

        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            dest.write(placeNumber);
        }
    }



    private final OnBusDetailDataChangedReceiver onBusDetailDataChangedReceiver = new OnBusDetailDataChangedReceiver()
    {
        @Override
        public boolean onBusDetailDataChanged()
        {
            // The cast needs a BusDetailActivity host. A detached fragment has no activity, so it
            // returns false without refreshing.
            BusDetailActivity activity = (BusDetailActivity) getActivity();
            if (activity != null)
            {
                // If this yields null, refreshGui leaves an empty table and the other paths do
                // nothing.
                AwsBusPlanAndListInfo newBusPlanAndListInfo = gct.getCommonDb().getBusInfoIfNotTooOld(busId);
                int newStopInd = activity.getStopInd();
                // Rebuilding only on a real change, of the plan or of the stop, avoids redrawing
                // the whole table on repeated notifications.
                if (!EqualsUtils.equalsCheckNull(busPlanAndListInfo, newBusPlanAndListInfo) || stopInd != newStopInd)
                {
                    busPlanAndListInfo = newBusPlanAndListInfo;
                    stopInd = newStopInd;
                    refreshGui();
                    return true;
                }
            }
            return false;
        }
    };

    private final OnBusStopIndChangedReceiver onBusStopIndChangedReceiver = new OnBusStopIndChangedReceiver()
    {
        @Override
        public void onBusStopIndChanged()
        {
            BusDetailActivity activity = (BusDetailActivity) getActivity();
            if (activity != null)
            {
                // A stop change only restyles the buttons; the table layout and the conflicts list
                // are not rebuilt.
                int newStopInd = activity.getStopInd();
                if (stopInd != newStopInd)
                {
                    stopInd = newStopInd;
                    refreshBtnsStates();
                }
            }
        }
    };

    private final OnTicketsDbChangedReceiver onTicketsDbChangedReceiver = new OnTicketsDbChangedReceiver()
    {
        @Override
        public void onTicketsDbChanged()
        {
            // A tickets change restyles the buttons and rebuilds the conflicts list but leaves the
            // table layout as it is.
            refreshBtnsStates();
            refreshConflictsList();
        }
    };
}
