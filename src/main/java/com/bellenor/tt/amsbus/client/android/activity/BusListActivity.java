/*
 * Shows the bus departures from the cached offer as a list, with one row for each bus of each
 * connection on each day its day mask marks, sorted by departure. The offer is read from CommonDb
 * in onBussesOfferChanged, which either starts a fetch or rebuilds the rows through refreshGui.
 * refreshData runs the single named fetch task, and onTaskCompleted writes a successful result
 * back into CommonDb. Both broadcast receivers are registered in onResume and unregistered in
 * onPause. The minute receiver updates the age text and starts a fetch when the offer nears the
 * foreground refresh interval. An error message and the scroll position survive recreation through
 * SavedState.
 */
package com.bellenor.tt.amsbus.client.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.ColorUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.liban.view.CustomListView;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.base.BaseActivityWithActionBar;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsBusList;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.db.CommonDb;
import com.bellenor.tt.amsbus.client.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.amsbus.client.android.view.SwipeRefreshLayout;
import com.bellenor.tt.amsbus.client.android.work.RefreshBusInfoInBgWorker;
import com.google.common.collect.ImmutableList;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Acts as the task listener for the offer fetch and as the click listener for the rows, which open
 * the detail screen of the tapped bus.
 */
public class BusListActivity extends BaseActivityWithActionBar implements TaskInterfaces.ITaskResultListener, AdapterView.OnItemClickListener {
    /**
     * Values for the "startMode" extra that onCreate reads: normal continues, LOGOUT_NOW logs out
     * and then continues, EXIT_NOW finishes at once.
     */
    public static final int START_MODE_NORMAL = 0;
    public static final int START_MODE_LOGOUT_NOW = 1;
    public static final int START_MODE_EXIT_NOW = 2;
    /**
     * Bundle key under which onSaveInstanceState stores SavedState and onCreate reads it back.
     */
    private static final String BUNDLE_KEY = BusListActivity.class.getName();
    /**
     * A single name for the offer fetch, so refreshData can cancel a running fetch and the
     * containsTask checks can stop a second one from starting.
     */
    private static final String TASK_GET_BUSSES_OFFER = "TASK_GET_BUSSES_OFFER";
    /**
     * Wrapped and tinted once in onCreate, then shared by every row that shows the locked bus.
     */
    private Drawable icLock;
    private GlobalContext gct;
    /**
     * Null until onBussesOfferChanged gets an offer that is not too old; while it is null,
     * refreshGui shows the loading or error view instead of the list.
     */
    @Nullable private AwsBusList.AwsBussesOffer bussesOffer;
    /**
     * Set only when a fetch fails while no offer is shown, and cleared by the next successful
     * fetch; while it is non-empty, no automatic refetch starts.
     */
    @Nullable private String errMessage;
    private Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CustomListView listView;
    private LoadingView loadingView;
    private TextView txtRefreshedBefore;
    /**
     * Both ids are read again in each onResume and compared per row in getView to choose the
     * background and the lock icon.
     */
    private AwsBusInfo.AwsBusId lastViewedBusId;
    private AwsBusInfo.AwsBusId lockedBusId;
    /**
     * Returns false when nothing visible changed and true after the GUI was rebuilt.
     */
    private final CommonDb.OnBussesOfferChangedReceiver onBussesOfferChangedReceiver = new CommonDb.OnBussesOfferChangedReceiver() {
        @Override
        public boolean onBussesOfferChanged() {
            // refresh if needed
            AwsBusList.AwsBussesOffer oldBussesOffer = bussesOffer;
            bussesOffer = gct.getCommonDb().getBussesOfferIfNotTooOld();
            // Starts an automatic fetch only when there is no usable offer, no error and no fetch
            // running, so a failed fetch is not retried over and over here.
            if (bussesOffer == null && TextUtils.isEmpty(errMessage) && !getTaskHandler().containsTask(TASK_GET_BUSSES_OFFER)) {
                refreshData();
            }

            // With an unchanged offer and no error there is nothing to redraw, so the GUI is left
            // as it is.
            if (bussesOffer != null && TextUtils.isEmpty(errMessage) && EqualsUtils.equalsCheckNull(oldBussesOffer, bussesOffer))
                return false;

            // Scrolls to the next departure only on the first data, so later refreshes keep the
            // user's scroll position.
            refreshGui(oldBussesOffer == null); // ak sme vobec nemali data
            return true;
        }
    };
    /**
     * Runs each minute while the activity is resumed.
     */
    private final BaseBroadcastReceivers.OnMinuteChangeReceiver onMinuteChangeReceiver = new BaseBroadcastReceivers.OnMinuteChangeReceiver() {
        @Override
        public void onMinuteChange() {
            // refresh GUI
            refreshTxtRefreshedBefore();
            // Redraws the rows so that departures which have just passed get the past background
            // and newer cached seat counts appear.
            adapter.notifyDataSetChanged();

            // refresh spojov?
            long recommendedRefreshInterval = gct.getSharedPrefDb().getRefreshIntervalFgMillis();
            // A refresh interval of zero or less turns off the periodic refetch.
            if (bussesOffer != null && recommendedRefreshInterval > 0) {
                // abs keeps the age positive even if the clock was moved back behind the offer's
                // timestamp.
                long bussesInfoAge = Math.abs(System.currentTimeMillis() - bussesOffer.getTimeStamp());
                // The 30 s margin covers the one-minute tick. With a 300000 ms interval, an offer
                // aged 280000 ms gives 280000 >= 270000, so it refetches now instead of a minute
                // late.
                if (bussesInfoAge >= recommendedRefreshInterval - 30000L) {
                    if (!getTaskHandler().containsTask(TASK_GET_BUSSES_OFFER)) {
                        swipeRefreshLayout.setRefreshing(true);
                        refreshData();
                    }
                }
            }
        }
    };


    /**
     * CLEAR_TOP together with NEW_TASK brings this activity to the top of the stack; the start
     * mode then decides whether it logs out, exits or carries on.
     */
    public static Intent createIntent(Context context, int startMode) {
        return new Intent(context, BusListActivity.class)
                .putExtra("startMode", startMode)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bus_list_activity);
        getSupportActionBar().setTitle(R.string.bus_selection);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        loadingView = findViewById(R.id.loading_view);
        listView = findViewById(R.id.list);
        txtRefreshedBefore = findViewById(R.id.txt_refreshed_before);
        gct = GlobalContext.get();
        adapter = new Adapter(this);
        icLock = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_lock));
        DrawableCompat.setTint(icLock, getResources().getColor(R.color.warning));
        // With EXIT_NOW the activity finishes before any view setup or login check.
        int startMode = getIntent().getIntExtra("startMode", START_MODE_NORMAL);
        if (startMode == START_MODE_LOGOUT_NOW) {
            getLogoutFragment().logout(true);
        }
        else if (startMode == START_MODE_EXIT_NOW) {
            finish();
            return;
        }

        // Not login
        if (gct.getCommonDb().getLoginInfo() == null) {
            startActivity(LoginActivity.createIntent(this));
            finish();
            return;
        }
        // The pull gesture is off; the refresh spinner is only driven from code.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary_light, R.color.blue, R.color.primary_light, R.color.blue);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The offer is never restored from the bundle; it is loaded again from CommonDb through
        // onBussesOfferChanged.
        bussesOffer = null;
        if (savedInstanceState != null) {
            // ss is expected to be present because onSaveInstanceState always stores it under
            // BUNDLE_KEY.
            final SavedState ss = savedInstanceState.getParcelable(BUNDLE_KEY);
            errMessage = ss.errMessage;
            // restore scroll pos
            listView.post(new Runnable() { @Override public void run() { listView.setSelectionFromTop(ss.listPosition, ss.listPositionOffset); }});
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        lastViewedBusId = gct.getCommonDb().getLastViewedBusId();
        lockedBusId = gct.getCommonDb().getLockedBusId();
        // Registration happens in onResume and removal in onPause, so the callbacks only run while
        // the activity is in the foreground.
        onBussesOfferChangedReceiver.registerReturnFiredMethodRet(this, true);
        onMinuteChangeReceiver.register(this, true);
        // Sets up the periodic background refresh of bus info each time the screen resumes.
        RefreshBusInfoInBgWorker.setupPeriodicWork();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onBussesOfferChangedReceiver.unregister(this);
        onMinuteChangeReceiver.unregister(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // state
        outState.putParcelable(BUNDLE_KEY, new SavedState(errMessage, listView.getFirstVisiblePosition(), listView.getFirstVisiblePositionOffset()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bus_list_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Shows the spinner at once; refreshData cancels any fetch already running and starts
            // a new one.
            swipeRefreshLayout.setRefreshing(true);
            refreshData();
            return true;
        }
        else if (item.getItemId() == R.id.logout) {
            getLogoutFragment().logout(false);
            return true;
        }
        else if (item.getItemId() == R.id.settings) {
            startActivity(SettingsActivity.createIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //region GUI Events
    public void onTaskCompleted(String taskName, TaskInterfaces.ITaskResult result, Bundle extraParams) {
        if (taskName.equals(TASK_GET_BUSSES_OFFER)) {
            // With an offer already on screen, a failed fetch only shows a toast and keeps the
            // list. Without an offer, the error text replaces the loading text.
            boolean hasOffer = bussesOffer != null;
            if (hasOffer)
                swipeRefreshLayout.setRefreshing(false);
            // On success the error is cleared and the offer only stored here; the GUI is not rebuilt
            // in this method.
            if (result.isValidResult()) {
                errMessage = null;
                gct.getCommonDb().setBussesOffer(((AwsBusList.AwsGetBussesOfferResult) result).getBussesOffer());
            }
            else if (hasOffer)
                TaskErrors.TaskError.showToast(gct, result.getError());
            else {
                errMessage = result.getError().getMsg(gct).toString();
                // Shows the new error text in the loading view, with the scroll position left
                // unchanged.
                refreshGui(false);
            }
        }
        else throw new Exceptions.NotImplementedException();
    }
    //endregion

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows shift the click positions, so they are subtracted before the adapter is
        // indexed.
        position -= listView.getHeaderViewsCount(); // for header view
        if (position >= 0 && position < adapter.getCount()) {
            Item item = adapter.getItem(position);
            startActivity(BusDetailActivity.createIntent(this, new BusDetailActivity.BusDetailActivityParam(item.busId, item.showBusNumber)));
        }
    }

    private void refreshData() {
        // Cancels any running fetch before starting the new one, so at most one fetch is pending.
        getTaskHandler().cancelTask(TASK_GET_BUSSES_OFFER);
        AwsBusList.AwsGetBussesOfferParam taskParams = new AwsBusList.AwsGetBussesOfferParam();
        getTaskHandler().executeTask(TASK_GET_BUSSES_OFFER, taskParams, null, true);
    }

    /**
     * scrollToNext moves the list to the first departure that has not yet passed.
     */
    private void refreshGui(boolean scrollToNext) {
        refreshTxtRefreshedBefore();
        if (bussesOffer == null) {
            boolean hasMessage = !TextUtils.isEmpty(errMessage);
            loadingView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            loadingView.setProgressBarVisible(!hasMessage);
            loadingView.setText(hasMessage ? errMessage : getString(R.string.loading));
            // With an error shown, the spinner shows whether a retry is running; while loading
            // without an error, the loading view's own progress bar is shown instead.
            swipeRefreshLayout.setRefreshing(hasMessage && getTaskHandler().containsTask(TASK_GET_BUSSES_OFFER));
            return;
        }
        swipeRefreshLayout.setRefreshing(getTaskHandler().containsTask(TASK_GET_BUSSES_OFFER));
        List<Item> items = new ArrayList<>();
        DateMidnight dtStartDate = bussesOffer.getDtStartDate();
        for (AwsBusList.AwsCarrier c : bussesOffer.getAoCarriers())
            for (AwsBusList.AwsLine l : c.getAoLines())
                for (AwsBusList.AwsConnection con : l.getAoConnections()) {
                    DateMidnight dateIt = dtStartDate;
                    // Each bit of the mask is one day from the start date, lowest bit first. Mask
                    // 5 (binary 101) gives rows on day 0 and day 2, skips day 1, and the loop
                    // stops when the mask reaches 0. The unsigned shift also stops a mask with the
                    // top bit set after 32 days. dayIndex picks that day's seat counts.
                    for (int bitMask = con.getIDayMask(), dayIndex = 0; bitMask != 0; bitMask >>>= 1, dateIt = dateIt.plusDays(1), dayIndex++) {
                        // Check mask if this day exists
                        if ((bitMask & 1) != 0) {
                            // Create item for each bus
                            for (String sBus : con.getAsBusses()) {
                                // The departure is the masked date combined with the connection's
                                // reference time.
                                DateTime time = TimeAndDistanceUtils.createDateTime(dateIt, con.getIRefTime());
                                AwsBusInfo.AwsBusId busId = new AwsBusInfo.AwsBusId(new AwsBusInfo.AwsConnectionId(c.getICarrier(), c.getSCarrier(), l.getSLine(),
                                        con.getIConn(), time.toDateMidnight(), con.getIRefTime(), con.getSFrom(), con.getSTo()), sBus);
                                // The bus number is hidden only when the connection has just one
                                // bus and it is named "1".
                                boolean showBusNumber = !sBus.equals("1") || con.getAsBusses().size() > 1;
                                // The seat counts stored here come from the offer; getView may
                                // later replace them with newer cached bus info.
                                items.add(new Item(busId, time, showBusNumber, con.getAiFreePlaces().valueAt(dayIndex), con.getAiOccPlaces().valueAt(dayIndex)));
                            }
                        }
                    }
                }
        // PRIMARY strength makes comparisons ignore differences of case and accents.
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(items, new Comparator<Item>() { public int compare(Item lhs, Item rhs) {
            AwsBusInfo.AwsConnectionId cidLhs = lhs.busId.getConnectionId();
            AwsBusInfo.AwsConnectionId cidRhs = rhs.busId.getConnectionId();
            // Order: odchod;cislo spoja;poradove cislo spoja;evidencne cislo autobusu;zdavac
            int i = lhs.departureDateTime.compareTo(rhs.departureDateTime); if (i != 0) return i;
            i = collator.compare(cidLhs.getSLine(), cidRhs.getSLine()); if (i != 0) return i;
            if (cidLhs.getIConn() != cidRhs.getIConn()) return cidLhs.getIConn() < cidRhs.getIConn() ? -1 : 1;
            i = collator.compare(lhs.busId.getSBus(), rhs.busId.getSBus()); if (i != 0) return i;
            return collator.compare(cidLhs.getSCarrier(), cidRhs.getSCarrier());
        }});
        // An offer whose masks give no days shows the "no buses" text instead of the list.
        if (items.isEmpty()) {
            loadingView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            loadingView.setProgressBarVisible(false);
            loadingView.setText(R.string.no_buses);
            adapter.clear();
            return;
        }
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // The adapter gets an immutable copy, so the list built here can still be searched below
        // without affecting the adapter.
        adapter.setItems(ImmutableList.copyOf(items));
        if (scrollToNext) {
            // A departure from up to one minute ago still counts as the next one.
            DateTime justAfter = new DateTime().minusMinutes(1); // manual offset
            int indInit = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).departureDateTime.isAfter(justAfter)) {
                    indInit = i;
                    break;
                }
            }
            // If every departure has passed, the list scrolls to the last row.
            final int indFinal = indInit >= 0 ? indInit : items.size() - 1;
            listView.post(new Runnable() { @Override public void run() { listView.setSelectionFromTop(indFinal, 0); }});
        }
    }

    private void refreshTxtRefreshedBefore() {
        if (bussesOffer != null) {
            txtRefreshedBefore.setVisibility(View.VISIBLE);
            // Adding 30 s rounds the shown age up. An offer saved 4:40 ago gives 310 s, which is
            // over 300, so the age is drawn in red.
            Duration d = new Duration(bussesOffer.getTimeStamp(), System.currentTimeMillis() + 30000);
            txtRefreshedBefore.setText(Html.fromHtml(getString(R.string.refreshed_before) + " "
                    + "<font color=\"" + ColorUtils.getHtmlColor(txtRefreshedBefore.getResources().getColor(d.getStandardSeconds() > 300 ? R.color.text_red : R.color.text_primary)) + "\">"
                    + TimeAndDistanceUtils.getDurationToString(this, d) + "</font>"));
        }
        else
            txtRefreshedBefore.setVisibility(View.GONE);
    }


    /**
     * One list row: a single bus of one connection on one day, with the seat counts that the offer
     * gives for that day.
     */
    private static class Item {
        public final AwsBusInfo.AwsBusId busId;
        public final DateTime departureDateTime;
        public final boolean showBusNumber;
        public final int freePlaces;
        public final int occPlaces;

        public Item(AwsBusInfo.AwsBusId busId, DateTime departureDateTime, boolean showBusNumber, int freePlaces, int occPlaces) {
            this.busId = busId;
            this.departureDateTime = departureDateTime;
            this.showBusNumber = showBusNumber;
            this.freePlaces = freePlaces;
            this.occPlaces = occPlaces;
        }
    }

    /**
     * Renders the rows. It reads the activity's offer, lock id, last viewed id and CommonDb, so it
     * is an inner class.
     */
    private class Adapter extends BaseAdapter {
        private final Context context;
        private final LayoutInflater inflater;
        private ImmutableList<Item> items = ImmutableList.of();

        public Adapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(ImmutableList<Item> items) {
            // Null becomes an empty list, so clear() and getCount() keep working.
            this.items = items != null ? items : ImmutableList.<Item>of();
            notifyDataSetChanged();
        }

        public void clear() {
            setItems(null);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id; the ids change whenever the rows are rebuilt.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.bus_list_view_item, parent, false);
                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            Item item = items.get(position);
            AwsBusInfo.AwsConnectionId connectionId = item.busId.getConnectionId();

            // Try refresh number of free places
            int freePlaces;
            int occPlaces;
            AwsBusInfo.AwsBusPlanAndListInfo cachedBusInfo = gct.getCommonDb().getBusInfoEvenIfTooOld(item.busId);
            // Cached info for this bus that is newer than the offer overrides the offer's free and
            // occupied counts.
            if (cachedBusInfo != null && bussesOffer != null && cachedBusInfo.getTimeStamp() > bussesOffer.getTimeStamp()) {
                freePlaces = cachedBusInfo.getOTicketList().getINumFree();
                occPlaces = cachedBusInfo.getOTicketList().getINumOccupied();
            } else {
                freePlaces = item.freePlaces;
                occPlaces = item.occPlaces;
            }

            // Content
            holder.time.setText(TimeAndDistanceUtils.getTimeToString(context, item.departureDateTime.getMinuteOfDay()));
            holder.line.setText(connectionId.getSLine() + "-" + connectionId.getIConn() + "   " + freePlaces + "/" + occPlaces
                    + (item.showBusNumber ? ", " + context.getString(R.string.bus_short) + " " + item.busId.getSBus() : ""));
            holder.date.setText(TimeAndDistanceUtils.getDateToString(context, item.departureDateTime, true, true));
            holder.from.setText(connectionId.getSFrom());
            holder.to.setText(connectionId.getSTo());
            // Recycled views keep their old size, so the from and to texts request a new layout
            // after their text changes.
            holder.from.requestLayout();
            holder.to.requestLayout();
            // Icon lock
            if (EqualsUtils.equalsCheckNull(lockedBusId, item.busId)) {
                holder.imgLock.setImageDrawable(icLock);
                holder.imgLock.setVisibility(View.VISIBLE);
            }
            else holder.imgLock.setVisibility(View.GONE);

            // Color
            boolean isLastViewed = EqualsUtils.equalsCheckNull(lastViewedBusId, item.busId);
            int bgResId;
            // Departed rows get a grey-toned background and the last viewed row is highlighted;
            // resource 0 clears the background of a future row that is not highlighted.
            if (item.departureDateTime.isBeforeNow())
                bgResId = isLastViewed ? R.color.bus_bg_primary_dark : R.color.secondary_light;
            else
                bgResId = isLastViewed ? R.color.bus_bg_primary : 0;
            ViewUtils.setBackgroundResourceKeepPadding(convertView, bgResId); // need to keep padding defined in xml style

            return convertView;
        }

        // Storage class
        class ViewHolder {
            public final TextView time;
            public final TextView line;
            public final TextView date;
            public final TextView from;
            public final TextView to;
            public final ImageView imgLock;

            public ViewHolder(View v) {
                imgLock = v.findViewById(R.id.img_lock);
                time = v.findViewById(R.id.time);
                line = v.findViewById(R.id.line);
                date = v.findViewById(R.id.date);
                from = v.findViewById(R.id.from_text_view);
                to = v.findViewById(R.id.to_text_view);
            }
        }
    }

    /**
     * Parcelable state for the bundle; save writes the fields in the same order that the reading
     * constructor reads them back.
     */
    private static class SavedState extends ApiBase.ApiParcelable {
        public final String errMessage;
        public final int listPosition;
        public final int listPositionOffset;

        public SavedState(String errMessage, int listPosition, int listPositionOffset) {
            this.errMessage = errMessage;
            this.listPosition = listPosition;
            this.listPositionOffset = listPositionOffset;
        }

        public SavedState(ApiDataIO.ApiDataInput in) {
            this.errMessage = in.readOptString();
            this.listPosition = in.readInt();
            this.listPositionOffset = in.readInt();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            // The error text is written as an optional value because it may be null.
            out.writeOpt(errMessage);
            out.write(listPosition);
            out.write(listPositionOffset);
        }

        /**
         * Rebuilds SavedState from a parcel when onCreate reads the bundle.
         */
        public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
            @Override
            public SavedState create(ApiDataIO.ApiDataInput in) { return new SavedState(in); }

            @Override
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };
    }
}
