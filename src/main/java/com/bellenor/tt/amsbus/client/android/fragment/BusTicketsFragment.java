/*
 * Shows the tickets of one bus as a list grouped by boarding stop, with a header row per stop that
 * gives its departure time, name and occupancy. Three broadcast receivers, registered in onResume
 * and unregistered in onPause, call refreshTicketsAndGui. It rebuilds the item list from TicketsDb
 * against the cached bus plan and stop index that the fragment holds. It can also scroll to the
 * header of the current stop. The inner Adapter draws ticket rows and ItemSeparator draws headers.
 * Each list item is an IItem that picks its own view type and binds its own view, so ListView
 * recycles each kind separately.
 */
package com.bellenor.tt.amsbus.client.android.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.utils.ColorUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.BusDetailActivity;
import com.bellenor.tt.amsbus.client.android.activity.BusDetailActivity.OnBusStopIndChangedReceiver;
import com.bellenor.tt.amsbus.client.android.activity.DetailTicketActivity;
import com.bellenor.tt.amsbus.client.android.activity.DetailTicketActivity.DetailTicketActivityParam;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusId;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusPlanAndListInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsStopInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsEnums;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets.AwsTicketListItem;
import com.bellenor.tt.amsbus.client.android.common.BadgeDrawable;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.db.CommonDb.OnBusDetailDataChangedReceiver;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb.OnTicketsDbChangedReceiver;
import com.bellenor.tt.amsbus.client.android.utils.TimeAndDistanceUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class BusTicketsFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private GlobalContext gct;
    private Adapter adapter;
    private TicketsDb ticketsDb;
    /**
     * Latest bus plan from the common db, or null when none is cached or it is too old; null makes
     * refreshTicketsAndGui show only the empty text and makes onItemClick do nothing.
     */
    private AwsBusPlanAndListInfo busPlanAndListInfo;
    /**
     * Stop index last read from BusDetailActivity; it is compared with the activity's value to
     * detect a stop change, and a negative value disables scrolling to a header.
     */
    private int stopInd = 0;
    /**
     * Read again in each onResume, so a preference change takes effect when the fragment comes
     * back to the foreground.
     */
    private boolean displayIndividualStops;
    private TextView txtEmpty;
    private ListView listView;
    private AwsBusId busId;

    public BusTicketsFragment() {
    }

    public static BusTicketsFragment newInstance(AwsBusId busId) {
        return FragmentUtils.setArgumentParcelable(new BusTicketsFragment(), busId);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.bus_tickets_fragment, container, false);

        this.txtEmpty = (TextView) view.findViewById(R.id.txt_empty);
        this.listView = (ListView) view.findViewById(R.id.list);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The bus id is the parcelable set by newInstance, so the fragment must be created through
        // that factory.
        this.busId = FragmentUtils.getArgumentParcelable(this);

        this.gct = GlobalContext.get();
        this.ticketsDb = gct.createOrGetTicketsDb(busId);

        adapter = new Adapter(getActivity());
        // Resetting the plan and stop index makes the first onBusDetailDataChanged after creation
        // see a difference and fill the list.
        busPlanAndListInfo = null;
        stopInd = 0;

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        displayIndividualStops = gct.getSharedPrefDb().getDisplayIndividualStops();

        // The value returned by the first registration decides the flag given to the tickets
        // receiver: when bus-detail handling reports true, it has already run
        // refreshTicketsAndGui, so the tickets receiver gets false and the list is not rebuilt
        // twice.
        boolean onBusDetailDataChangedFired = onBusDetailDataChangedReceiver.registerReturnFiredMethodRet(getActivity(), true);
        onBusStopIndChangedReceiver.register(getActivity(), false);
        onTicketsDbChangedReceiver.register(getActivity(), !onBusDetailDataChangedFired);
    }

    @Override
    public void onPause() {
        super.onPause();

        onBusDetailDataChangedReceiver.unregister(getActivity());
        onBusStopIndChangedReceiver.unregister(getActivity());
        onTicketsDbChangedReceiver.unregister(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (busPlanAndListInfo != null) {
            // Header views precede the adapter's items, so their count is subtracted; headers are
            // disabled through isEnabled, so a click reaches here only for a ticket row and
            // getTicket is not null.
            final IItem item = adapter.getItem(position - listView.getHeaderViewsCount());
            final AwsTicketListItem ticket = item.getTicket();
            // A ticket without a place number is passed with place -1; the detail screen gets just
            // this one ticket together with the current plan and stop index.
            final DetailTicketActivityParam param = new DetailTicketActivityParam(busId, ticket.hasPlaceNumber() ? ticket.getIPlace() : -1, ImmutableList.of(ticket), busPlanAndListInfo, stopInd);
            startActivity(DetailTicketActivity.createIntent(view.getContext(), param));
        }
    }

    private final OnBusDetailDataChangedReceiver onBusDetailDataChangedReceiver = new OnBusDetailDataChangedReceiver() {
        @Override
        public boolean onBusDetailDataChanged() {
            // The cast assumes the fragment lives in BusDetailActivity; a null activity means the
            // fragment is detached, and false then tells the caller nothing was refreshed.
            final BusDetailActivity activity = (BusDetailActivity) getActivity();
            if (activity == null) {
                return false;
            }

            final AwsBusPlanAndListInfo busInfo = gct.getCommonDb().getBusInfoIfNotTooOld(busId);
            final int currStopInd = activity.getStopInd();
            final boolean stopIndChangedFlag = BusTicketsFragment.this.stopInd != currStopInd;

            // A rebuild happens when the plan changed, including to or from null, or when the stop
            // index moved; scrolling is asked for only on a stop change, with the individual-stops
            // preference on and a non-negative index, so a plain data update keeps the user's
            // scroll position.
            if (!EqualsUtils.equalsCheckNull(busPlanAndListInfo, busInfo) || stopIndChangedFlag) {
                busPlanAndListInfo = busInfo;
                stopInd = currStopInd;
                refreshTicketsAndGui(displayIndividualStops && stopInd >= 0 && stopIndChangedFlag);
                return true;
            }
            return false;
        }
    };

    private final OnBusStopIndChangedReceiver onBusStopIndChangedReceiver = new OnBusStopIndChangedReceiver() {
        @Override
        public void onBusStopIndChanged() {
            // A stop change goes through the same comparison as a data change, which updates
            // stopInd and decides about scrolling.
            onBusDetailDataChangedReceiver.onBusDetailDataChanged();
        }
    };

    private final OnTicketsDbChangedReceiver onTicketsDbChangedReceiver = new OnTicketsDbChangedReceiver() {
        @Override
        public void onTicketsDbChanged() {
            // A ticket change never scrolls, so the list stays where the user left it.
            refreshTicketsAndGui(false);
        }
    };

    private void refreshTicketsAndGui(boolean scrollToCurrentStop) {
        if (busPlanAndListInfo == null) {
            txtEmpty.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }
        final List<IItem> itemsToAdd = new ArrayList<>();
        // Occupancies are indexed by route stop index, the same index as a ticket's getIFrom and
        // the plan's route list.
        final ImmutableList<Integer> occupancies = ticketsDb.getOccupancies(busPlanAndListInfo);
        for (AwsTicketListItem ticket : ticketsDb.getTickets(busPlanAndListInfo)) {
            itemsToAdd.add(new ItemTicket(ticket));
        }
        final AddSeparatorFunc addSeparatorFunc = new AddSeparatorFunc() {
            @Override
            public ItemSeparator addSeparator(int firstTicketInd, int addToPos, ItemSeparator scrollToSeparator) {
                // Lambda-like helper that builds a header for the stop at firstTicketInd and
                // inserts it at addToPos. The scroll target is passed in and returned because the
                // anonymous class cannot reassign the caller's local. Only the first header
                // created that has a stop index at or below stopInd becomes the target.
                final AwsStopInfo stop = busPlanAndListInfo.getAoRoute().get(firstTicketInd);
                final ItemSeparator result = new ItemSeparator(stop.getDtDepart(), stop.getSNazZast(), occupancies.get(firstTicketInd));
                if (scrollToSeparator == null && scrollToCurrentStop && firstTicketInd <= stopInd) {
                    scrollToSeparator = result;
                }
                itemsToAdd.add(addToPos, result);
                return scrollToSeparator;
            }
        };

        ItemSeparator scrollToSeparator = null;
        int lastTicketInd = -1;
        // The loop walks backwards, so inserting a header at i + 1 never moves the items still to
        // be visited. Each header belongs to the group of tickets just passed, whose boarding stop
        // is lastTicketInd. Example with boarding stops [0,0,2,2,5]: at i=3 S5 goes to 4, and at
        // i=1 S2 goes to 2, giving [0,0,S2,2,2,S5,5]; S0 is then put at 0. Tickets are expected to
        // come grouped by getIFrom, otherwise a stop gets several headers.
        for (int i = itemsToAdd.size() - 1; i >= 0; i--) {
            final ItemTicket item = (ItemTicket) itemsToAdd.get(i);
            if (item.getTicket().getIFrom() != lastTicketInd) {
                // A group whose stop has zero or negative occupancy gets no header, so its tickets
                // run on under the previous header.
                if (lastTicketInd >= 0 && occupancies.get(lastTicketInd) > 0) { // AddSeparator behind index [i] to index [i + 1]
                    scrollToSeparator = addSeparatorFunc.addSeparator(lastTicketInd, i + 1, scrollToSeparator);
                }
                lastTicketInd = item.getTicket().getIFrom();
            }
        }

        // The first group always gets a header, with no occupancy check, so the list never starts
        // with a bare ticket; lastTicketInd holds that group's stop after the loop.
        if (itemsToAdd.size() > 0) { // AddSeparator at index 0 as the first
            scrollToSeparator = addSeparatorFunc.addSeparator(lastTicketInd, 0, scrollToSeparator);
        }

        // The adapter gets an immutable copy, so the later search for the scroll target in
        // itemsToAdd does not touch what the adapter shows.
        adapter.setItems(ImmutableList.copyOf(itemsToAdd));
        adapter.notifyDataSetChanged();

        if (itemsToAdd.size() > 0) {
            txtEmpty.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (scrollToSeparator != null) {
                // Headers are found by identity because the target is the very object that was
                // inserted. With stopInd 3 in the example above, S5 is skipped since 5 > 3, S2
                // becomes the target and is scrolled to the top.
                for (int i = 0; i < itemsToAdd.size(); i++) {
                    if (itemsToAdd.get(i) == scrollToSeparator) {
                        listView.setSelectionFromTop(i, 0);
                        break;
                    }
                }
            }
        } else {
            txtEmpty.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    private interface AddSeparatorFunc {
        ItemSeparator addSeparator(int firstTicketInd, int addToPos, ItemSeparator scrollToSeparator);
    }

    /**
     * Common shape of list rows; TYPES_COUNT must equal the number of TYPE_ constants, because
     * ListView uses it to size its recycling pools.
     */
    private interface IItem {
        int TYPE_TICKET = 0;
        int TYPE_SEPARATOR = 1;
        int TYPES_COUNT = 2;
        int getItemViewType();
        boolean isEnabled();
        AwsTicketListItem getTicket();
        View getView(View convertView, ViewGroup parent);
    }

    /**
     * Binds ticket rows. Colors and drawables are resolved once in the constructor and shared by
     * every row. Separators bind themselves through their own getView, using this adapter's
     * inflater and context.
     */
    static class Adapter extends BaseAdapter {
        private final Context context;
        private final GlobalContext gct;
        private final LayoutInflater inflater;
        private ImmutableList<IItem> items = ImmutableList.of();
        private final String textColorBlue;
        private final String textColorGreen;
        private final String textColorRed;
        private final Drawable icCheckCircleOn;
        private final Drawable icCheckCircleOff;
        private final Drawable icWarning;
        private final BadgeDrawable badgeUnsynced;
        private final int icWarningMarginTop;

        public Adapter(Context context) {
            this.context = context;
            this.gct = GlobalContext.get();
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final Resources res = context.getResources();

            // Colors become HTML color strings, because the price and reservation texts are built
            // as markup and passed through Html.fromHtml.
            textColorBlue = ColorUtils.getHtmlColor(res.getColor(R.color.text_blue));
            textColorGreen = ColorUtils.getHtmlColor(res.getColor(R.color.text_green));
            textColorRed = ColorUtils.getHtmlColor(res.getColor(R.color.text_red));

            final Drawable.ConstantState checkCircleState = res.getDrawable(R.drawable.ic_check_circle).getConstantState();

            // Both check icons come from one constant state but get their own tint: yellow for a
            // confirmed ticket, light secondary for an unconfirmed one.
            icCheckCircleOn = DrawableCompat.wrap(checkCircleState.newDrawable());
            DrawableCompat.setTint(icCheckCircleOn, res.getColor(R.color.check_box_yellow));

            icCheckCircleOff = DrawableCompat.wrap(checkCircleState.newDrawable()).mutate();
            DrawableCompat.setTint(icCheckCircleOff, res.getColor(R.color.secondary_light));

            icWarning = DrawableCompat.wrap(res.getDrawable(R.drawable.ic_warning));
            DrawableCompat.setTint(icWarning, res.getColor(R.color.place_bg_red));

            badgeUnsynced = new BadgeDrawable(context, "", res.getColor(R.color.warning));

            // A negative top margin of 3dp, converted to pixels, moves the conflict icon up; the
            // unsynced badge uses a zero margin instead.
            icWarningMarginTop = ViewUtils.getPixelsFromDp(context, -3);
        }

        public void setItems(ImmutableList<IItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public IItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep ticket and header views in separate recycling pools, so the
            // casts of convertView's tag in each getView match the layout.
            return IItem.TYPES_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getItemViewType();
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItem(position).getView(convertView, parent);
        }

        /**
         * Every branch below sets or clears each view, because convertView may still show the
         * previous ticket's data. The db and plan come from the fragment at bind time, so a row
         * drawn after a refresh uses the new plan.
         */
        public View getViewTicket(final View convertView, final ViewGroup parent, TicketsDb aTicketsDb, AwsBusPlanAndListInfo aBusPlanAndListInfo, AwsTicketListItem ticket) {
            final ViewHolderItem holder;
            final View result;

            if (convertView == null) {
                result = inflater.inflate(R.layout.ticket_list_view_item, parent, false);
                result.setTag((holder = new ViewHolderItem(result)));
            }
            else {
                result = convertView;
                holder = (ViewHolderItem) convertView.getTag();
            }

            if (ticket.hasPlaceNumber()) {
                holder.placeTextView.setText(Integer.toString(ticket.getIPlace()));
            }
            else {
                holder.placeTextView.setText("--");
            }


            // The check icon appears only outside passive mode and for tickets that are not
            // reservations and are not waiting for data or payment.
            if (!gct.getAppIsInPassiveMode() && (ticket.getIFlags() & AwsEnums.FLAGS.RESERVE) == 0 && !ticket.isProcessing() && !ticket.isProcessingPayment()) {
                holder.checkImageView.setVisibility(View.VISIBLE);
                holder.checkImageView.setImageDrawable(aTicketsDb.isTicketConfirmed(ticket) ? icCheckCircleOn : icCheckCircleOff);
            }
            else {
                holder.checkImageView.setVisibility(View.GONE);
            }

            // The code is hidden while the ticket is waiting for data or payment; a ticket with
            // the NAHLASKA flag and no code shows "@", and anything else clears the text left by
            // recycling.
            if (!TextUtils.isEmpty(ticket.getSTransCode()) && !ticket.isProcessing() && !ticket.isProcessingPayment()) {
                holder.transCodeTextView.setText(ticket.getSTransCode());
            }
            else if ((ticket.getIFlags() & AwsEnums.FLAGS.NAHLASKA) != 0) {
                holder.transCodeTextView.setText("@");
            }
            else {
                holder.transCodeTextView.setText("");
            }



            // A waiting ticket puts the status text first and the name on a second line; with no
            // name the status stands alone, without a trailing newline.
            String nameAndNote = ticket.getSPassengerName() == null ? "" : ticket.getSPassengerName();
            if (ticket.isProcessing()) {
                nameAndNote = this.context.getString(R.string.waiting_for_data_about_pass) + (nameAndNote.length() > 0 ? "\n" + nameAndNote : "");
            }
            else if (ticket.isProcessingPayment()) {
                nameAndNote = this.context.getString(R.string.waiting_for_payment) + (nameAndNote.length() > 0 ? "\n" + nameAndNote : "");
            }
            holder.passengerNameTextView.setText(nameAndNote);



            String paymentType = "";
            // ETICKET is tested first, so a ticket with both bits set shows (E).
            if ((ticket.getIFlags() & AwsEnums.FLAGS.ETICKET) != 0) {
                paymentType = "<b><font color=\"" + textColorBlue + "\">(E)</font></b>";
            }
            else if ((ticket.getIFlags() & AwsEnums.FLAGS.PRINTA4) != 0) {
                paymentType = "<b><font color=\"" + textColorBlue + "\">(T)</font></b>";
            }

            // A negative price hides the price; the 10dp right padding is then kept only when a
            // payment tag is shown, so an empty price cell takes no room.
            if (ticket.getIPrice() >= 0) {
                holder.priceTextView.setText(Html.fromHtml(TimeAndDistanceUtils.getPriceText(this.context, ticket) + "  " + paymentType));
                holder.priceTextView.setPadding(0, 0, ViewUtils.getPixelsFromDp(holder.priceTextView.getContext(), 10), 0);
            }
            else {
                holder.priceTextView.setText(Html.fromHtml(paymentType));
                holder.priceTextView.setPadding(0, 0, paymentType.length() > 0 ? ViewUtils.getPixelsFromDp(holder.priceTextView.getContext(), 10) : 0, 0);
            }



            if (!TextUtils.isEmpty(ticket.getSFareType())) { // zobraz typ jizdneho
                holder.fareTypeTextView.setText(ticket.getSFareType());
            }
            else if (ticket.isTicketForCash()) {
                holder.fareTypeTextView.setText(this.context.getString(R.string.value_for_cash));
            }
            else {
                holder.fareTypeTextView.setText("");
            }



            // The route index is bounds-checked, so a ticket whose destination index is negative
            // or past the end of the route shows no stop name.
            if (ticket.getITo() >= 0 && ticket.getITo() < aBusPlanAndListInfo.getAoRoute().size()) {
                holder.toTextView.setText(aBusPlanAndListInfo.getAoRoute().get(ticket.getITo()).getSNazZast());
            }
            else {
                holder.toTextView.setText("");
            }


            // Counts the extra lines filled so far; the holder has exactly two, which matches the
            // two conditions below that can each fill one.
            int setExtraLines = 0;


            // The reservation deadline line is skipped when the date is null or equals the minimum
            // date value; it is red once the deadline has passed and green before it.
            if ((ticket.getIFlags() & AwsEnums.FLAGS.RESERVE) != 0 && ticket.getDtXRes() != null && !EqualsUtils.equalsCheckNull(ticket.getDtXRes(), TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC)) {
                final TextView txtExtraLine = holder.extraLineTextViews.get(setExtraLines++);
                txtExtraLine.setVisibility(View.VISIBLE);

                final String reservedUntil = this.context.getString(R.string.caption_reserved_until) + " " + TimeAndDistanceUtils.getDateTimeToString(this.context, ticket.getDtXRes(), false, false, true);

                if (ticket.getDtXRes().isBeforeNow()) {
                    txtExtraLine.setText(Html.fromHtml("<b><font color=\"" + textColorRed + "\">" + reservedUntil + "</font></b>"));
                }
                else {
                    txtExtraLine.setText(Html.fromHtml("<b><font color=\"" + textColorGreen + "\">" + reservedUntil + "</font></b>"));
                }

            }

            // The dog line appears only when the OPEN bit is clear and the DOG bit is set.
            if ((ticket.getIFlags() & AwsEnums.FLAGS.OPEN) == 0 && (ticket.getIFlags() & AwsEnums.FLAGS.DOG) != 0) {
                final TextView txtExtraLine = holder.extraLineTextViews.get(setExtraLines++);
                txtExtraLine.setVisibility(View.VISIBLE);
                txtExtraLine.setText(R.string.reserved_dog);
            }

            // Hides the extra lines not used by this ticket, which a recycled view may still show.
            for (int i = setExtraLines; i < holder.extraLineTextViews.size(); i++) {
                holder.extraLineTextViews.get(i).setVisibility(View.GONE);
            }


            // A conflict takes precedence over the unsynced-cash badge; the badge appears only
            // when the preference returned by getTicketsForCashSynced is on.
            if (aTicketsDb.getConflicts(aBusPlanAndListInfo).containsKey(ticket.getId())) {
                holder.warningImageView.setVisibility(View.VISIBLE);
                holder.warningImageView.setImageDrawable(icWarning);
                final MarginLayoutParams params = (MarginLayoutParams) holder.warningImageView.getLayoutParams();
                // The margin is changed and the layout requested only when the value actually
                // differs, so binding a row does not relayout it needlessly.
                if (params.topMargin != icWarningMarginTop) {
                    params.topMargin = icWarningMarginTop;
                    holder.warningImageView.requestLayout();
                }
            }
            else if (aTicketsDb.isTicketForCashUnsynced(ticket) && gct.getSharedPrefDb().getTicketsForCashSynced()) {
                holder.warningImageView.setVisibility(View.VISIBLE);
                holder.warningImageView.setImageDrawable(badgeUnsynced);

                final MarginLayoutParams params = (MarginLayoutParams) holder.warningImageView.getLayoutParams();
                if (params.topMargin != 0) {
                    params.topMargin = 0;
                    holder.warningImageView.requestLayout();
                }
            }
            else {
                holder.warningImageView.setVisibility(View.GONE);
            }

            // The order sets precedence: processing, then RESERVE, then PRINTA4 or ETICKET (the two
            // bits tested for the (T) and (E) tags), then cash.
            if (ticket.isProcessing() || ticket.isProcessingPayment()) {
                holder.root.setBackgroundResource(R.color.ticket_bg_salmon);
            }
            else if ((ticket.getIFlags() & AwsEnums.FLAGS.RESERVE) != 0) {
                holder.root.setBackgroundResource(R.color.ticket_bg_green);
            }
            else if ((ticket.getIFlags() & (AwsEnums.FLAGS.PRINTA4 | AwsEnums.FLAGS.ETICKET)) != 0) {
                holder.root.setBackgroundResource(R.color.ticket_bg_blue);
            }
            else if (ticket.isTicketForCash()) {
                holder.root.setBackgroundResource(R.color.ticket_bg_chestnut);
            }
            else {
                // A zero resource clears the background, because a recycled view may still carry
                // another ticket's color.
                holder.root.setBackgroundResource(0);
            }


            return result;
        }
    }

    /**
     * Non-static, so binding reads the fragment's current adapter, ticketsDb and
     * busPlanAndListInfo rather than values captured at creation.
     */
    private class ItemTicket implements IItem {
        private final AwsTicketListItem ticket;

        public ItemTicket(AwsTicketListItem ticket) {
            this.ticket = ticket;
        }

        @Override
        public AwsTicketListItem getTicket() {
            return ticket;
        }

        @Override
        public int getItemViewType() {
            return TYPE_TICKET;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            return adapter.getViewTicket(convertView, parent, ticketsDb, busPlanAndListInfo, ticket);
        }
    }

    /**
     * Header for one boarding stop; it is disabled, so it takes no clicks, and its null ticket is
     * never read by onItemClick.
     */
    private class ItemSeparator implements IItem {
        public final DateTime stopTime;
        public final String stopName;
        public final int occupancy;

        public ItemSeparator(DateTime stopTime, String stopName, int occupancy) {
            this.stopTime = stopTime;
            this.stopName = stopName;
            this.occupancy = occupancy;
        }

        public DateTime getStopTime() {
            return stopTime;
        }

        public String getStopName() {
            return stopName;
        }

        public int getOccupancy() {
            return occupancy;
        }

        @Override
        public AwsTicketListItem getTicket() {
            return null;
        }

        @Override
        public int getItemViewType() {
            return TYPE_SEPARATOR;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            final ViewHolderSeparator holder;
            final View result;

            if (convertView == null) {
                result = adapter.inflater.inflate(R.layout.ticket_list_view_separator, parent, false);
                result.setTag((holder = new ViewHolderSeparator(result)));
            }
            else {
                result = convertView;
                holder = (ViewHolderSeparator) convertView.getTag();
            }

            // The time is shown from the minute of day of the departure, so only the clock time
            // appears, followed by the stop name in upper case.
            holder.stopTimeName.setText(TimeAndDistanceUtils.getTimeToString(adapter.context, getStopTime().getMinuteOfDay()) + " " + getStopName().toUpperCase());

            // A negative occupancy hides the occupancy text; a negative value can reach here only
            // through the first header, the one created with no occupancy check.
            if (getOccupancy() >= 0) {
                holder.occupancy.setText(adapter.context.getString(R.string.caption_occupancy).toUpperCase() + " " + getOccupancy());
                holder.occupancy.setVisibility(View.VISIBLE);
            }
            else {
                holder.occupancy.setVisibility(View.GONE);
            }

            return result;
        }
    }

    private static class ViewHolderItem {
        public final View root;
        public final TextView placeTextView;
        public final TextView transCodeTextView;
        public final TextView passengerNameTextView;
        public final TextView priceTextView;
        public final TextView fareTypeTextView;
        public final TextView toTextView;
        /**
         * Exactly two extra lines, which caps a ticket row at two extra notes.
         */
        public final ImmutableList<TextView> extraLineTextViews;
        public final ImageView checkImageView;
        public final ImageView warningImageView;

        public ViewHolderItem(View root) {
            this.root = root;
            this.placeTextView = (TextView) root.findViewById(R.id.place_text_view);
            this.transCodeTextView = (TextView) root.findViewById(R.id.trans_code_text_view);
            this.passengerNameTextView = (TextView) root.findViewById(R.id.passenger_name_text_view);
            this.priceTextView = (TextView) root.findViewById(R.id.price_text_view);
            this.fareTypeTextView = (TextView) root.findViewById(R.id.fare_type_text_view);
            this.toTextView = (TextView) root.findViewById(R.id.to_text_view);
            this.extraLineTextViews = ImmutableList.of((TextView) root.findViewById(R.id.extra_line_1), (TextView) root.findViewById(R.id.extra_line_2));
            this.checkImageView = (ImageView) root.findViewById(R.id.check_image_view);
            this.warningImageView = (ImageView) root.findViewById(R.id.warning_image_view);
        }
    }

    private static class ViewHolderSeparator {
        public final TextView stopTimeName;
        public final TextView occupancy;

        public ViewHolderSeparator(View root) {
            this.stopTimeName = (TextView) root.findViewById(R.id.stop_time_name);
            this.occupancy = (TextView) root.findViewById(R.id.occupancy);
        }
    }
}
