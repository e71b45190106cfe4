/*
 * Keeps per-bus local ticket state in a private file and merges it with server data to produce the
 * ticket list, sold tickets, per-segment occupancy, seat conflicts and bus statistics. The
 * persisted state is the confirmed ticket ids, the cash tickets created locally but not yet seen
 * on the server, the ids of cash tickets waiting to be removed, and the offline-mode flag. Derived
 * values are cached for one AwsBusPlanAndListInfo and dropped whenever a different one is passed
 * or the local state changes. Each real change broadcasts OnTicketsDbChangedReceiver and writes
 * the file asynchronously; cash-ticket changes also enqueue UnlockBusWorker. Public methods
 * synchronize on this instance, which is also the lock given to the file helper.
 */
package com.bellenor.tt.amsbus.client.android.db;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusCurrStats;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusPlanAndListInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusTicketList;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsMisto;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsSoldTicket;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsVariantaBusu;
import com.bellenor.tt.amsbus.client.android.api.AwsEnums;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets.AwsTicketListItem;
import com.bellenor.tt.amsbus.client.android.api.AwsTickets.IAwsTicketId;
import com.bellenor.tt.amsbus.client.android.work.UnlockBusWorker;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;

import org.joda.time.DateTime;

public class TicketsDb {
    private static final String TAG = "TicketsDb";
    /**
     * Directory holding one state file per bus; the constructor deletes files in it other than the
     * current one once they are older than MAX_BUS_AGE_DAYS.
     */
    private static final String DIR_NAME = "TicketsDbV5";
    private static final int MAX_BUS_AGE_DAYS = 30;


    /**
     * Bit 0 of the persisted flags word.
     */
    private static final int FLAGS_OFFLINE_MODE = 1 << 0;

    /**
     * Local broadcast receiver whose only action is this class name plus ".ACTION"; every received
     * broadcast ends in onTicketsDbChanged.
     */
    public static abstract class OnTicketsDbChangedReceiver extends BaseBroadcastReceivers.BaseLocalReceiverProt {
        private static final String ACTION = OnTicketsDbChangedReceiver.class.getName() + ".ACTION";

        public OnTicketsDbChangedReceiver() {
            super(ACTION);
        }

        /**
         * When notifyWhenRegistered is set, the callback runs at once, but only if registration
         * succeeded, so a new listener can read the current state without waiting for the next
         * change.
         */
        public boolean register(Context context, boolean notifyWhenRegistered) {
            boolean res = super.register(context);
            if (res && notifyWhenRegistered) onTicketsDbChanged();
            return res;
        }

        public static void sendBroadcast(Context context) {
            sendBroadcast(context, new Intent(ACTION));
        }

        @Override
        public void onReceiveRegistered(Context context, Intent intent) {
            onTicketsDbChanged();
        }

        public abstract void onTicketsDbChanged();
    }

    private final Context context;
    private final FileUtils.FileObjsStaticInfo info;
    private int flags;
    /**
     * Ids of non-cash tickets marked confirmed locally; cash tickets count as confirmed without
     * being listed here.
     */
    private final HashSet<IAwsTicketId> confirmedTicketIds = new HashSet<>();
    /**
     * Cash tickets created on this device that the server list does not yet contain, keyed by
     * ticket id.
     */
    private final HashMap<IAwsTicketId, AwsTicketListItem> ticketsForCashUnsynced = new HashMap<>();
    /**
     * Ids of server-side cash tickets hidden locally until the server stops listing them.
     */
    private final HashSet<IAwsTicketId> ticketIdsForCashToRemove = new HashSet<>();

    /**
     * The server data that the cached members below were computed from; null after any local
     * change.
     */
    private AwsBusPlanAndListInfo busPlanAndListInfo;
    private ImmutableList<AwsTicketListItem> tickets;
    private ImmutableList<AwsSoldTicket> soldTickets;
    private ImmutableList<Integer> occupancies;
    private ImmutableMap<IAwsTicketId, AwsTicketListItem> conflicts;
    private AwsBusCurrStats busCurrStats;

    public TicketsDb(final Context context, String fileName) {
        this.context = context;
        // The file sits in the private DIR_NAME directory and is locked with getLock(), the same
        // monitor that the synchronized methods use.
        info = new FileUtils.FileObjsStaticInfo(getLock(), new File(context.getDir(DIR_NAME, Context.MODE_PRIVATE), fileName).getPath()) {
            @Override
            public void setDefaults() {
                confirmedTicketIds.clear();
                ticketsForCashUnsynced.clear();
                ticketIdsForCashToRemove.clear();
                flags = 0;
            }

            @Override
            public void readObjects(ApiDataInput in) {
                confirmedTicketIds.clear();
                ticketsForCashUnsynced.clear();
                ticketIdsForCashToRemove.clear();

                int confCount = in.readInt();
                for (int i = 0; i < confCount; i++) confirmedTicketIds.add(in.readParcelableWithName());

                int unlkCount = in.readInt();
                for (int i = 0; i < unlkCount; i++) {
                    IAwsTicketId key = in.readParcelableWithName();
                    ticketsForCashUnsynced.put(key, in.readObject(AwsTicketListItem.CREATOR));
                }

                int lckdCount = in.readInt();
                for (int i = 0; i < lckdCount; i++) ticketIdsForCashToRemove.add(in.readParcelableWithName());

                flags = in.readInt();
            }

            @Override
            public void writeObjects(ApiDataOutput out) {
                out.write(confirmedTicketIds.size());
                for (IAwsTicketId it : confirmedTicketIds) out.writeWithName(it, 0);

                out.write(ticketsForCashUnsynced.size());
                for (Entry<IAwsTicketId, AwsTicketListItem> e : ticketsForCashUnsynced.entrySet()) {
                    out.writeWithName(e.getKey(), 0);
                    out.write(e.getValue(), 0);
                }

                out.write(ticketIdsForCashToRemove.size());
                for (IAwsTicketId it : ticketIdsForCashToRemove) out.writeWithName(it, 0);

                out.write(flags);
            }
        };
        FileUtils.readObjsFromFile(context, info);

        //delete old bus files
        try {
            // Cleanup failures are only logged, so the constructor still finishes with the loaded
            // state.
            File[] files = context.getDir(DIR_NAME, Context.MODE_PRIVATE).listFiles();
            DateTime minTime = new DateTime().minusDays(MAX_BUS_AGE_DAYS);
            for (File file : files) {
                if (!file.getName().equals(fileName)) {
                    // For example, with MAX_BUS_AGE_DAYS at 30, a file last modified 31 days ago
                    // is older than minTime and gets deleted; one modified 29 days ago is kept.
                    if (minTime.isAfter(file.lastModified())) file.delete();
                }
            }
        }
        catch (Exception ex) {
            LogUtils.e(TAG, "TicketsDb() - exception while deleting old files", ex);
        }
    }

    /**
     * Callers hold the lock, and the helper was built with that same lock, so the write sees a
     * consistent snapshot.
     */
    private void flushAsync() {
        FileUtils.writeObjsToFileAsync(info);
    }

    public Object getLock() {
        return this;
    }

    public synchronized boolean isOfflineMode() {
        return (flags & FLAGS_OFFLINE_MODE) != 0;
    }

    /**
     * Cash tickets are always treated as confirmed; other tickets only once their id has been
     * added.
     */
    public synchronized boolean isTicketConfirmed(AwsTicketListItem ticket) {
        return ticket.isTicketForCash() || confirmedTicketIds.contains(ticket.getId());
    }

    public synchronized boolean isTicketForCashUnsynced(AwsTicketListItem ticket) {
        return ticket.isTicketForCash() && ticketsForCashUnsynced.containsKey(ticket.getId());
    }

    public synchronized boolean hasAnyUnsyncedTicketsChanges() {
        return !ticketsForCashUnsynced.isEmpty() || !ticketIdsForCashToRemove.isEmpty();
    }

    /**
     * Returns a snapshot so callers can iterate it without holding the lock.
     */
    public synchronized ImmutableList<IAwsTicketId> getTicketIdsForCashToRemoveCopy() {
        return ImmutableList.copyOf(ticketIdsForCashToRemove);
    }

    /**
     * Builds the list from the unsynced local cash tickets plus the server ticket list and
     * orphans. Cash tickets whose id is pending removal are skipped, while non-cash tickets are
     * always kept. The result is sorted by the items' natural order.
     */
    public synchronized ImmutableList<AwsTicketListItem> getTickets(AwsBusPlanAndListInfo busPlanAndListInfo) {
        // clearCachedMembersIfNotEq must run first: if tickets == null were tested first it would
        // short-circuit, the stored info would not switch to the new one, and the other getters
        // would keep stale values.
        if (clearCachedMembersIfNotEq(busPlanAndListInfo) || tickets == null) {
            ArrayList<AwsTicketListItem> temp = new ArrayList<>();
            temp.addAll(ticketsForCashUnsynced.values());

            for (AwsTicketListItem it : busPlanAndListInfo.getOTicketList().getAoTicket())
                if (!it.isTicketForCash() || !ticketIdsForCashToRemove.contains(it.getId()))
                    temp.add(it);

            for (AwsTicketListItem it : busPlanAndListInfo.getAoOrphans())
                if (!it.isTicketForCash() || !ticketIdsForCashToRemove.contains(it.getId()))
                    temp.add(it);

            Collections.sort(temp);
            tickets = ImmutableList.copyOf(temp);
        }
        return tickets;
    }

    /**
     * One entry per cash ticket, giving its seat and the stop numbers found at the route indices
     * iFrom and iTo.
     */
    public synchronized ImmutableList<AwsSoldTicket> getSoldTickets(AwsBusPlanAndListInfo busPlanAndListInfo) {
        if (clearCachedMembersIfNotEq(busPlanAndListInfo) || soldTickets == null) {
            Builder<AwsSoldTicket> builder = ImmutableList.builder();
            // Passing the same info means getTickets reuses or fills the shared cache instead of
            // clearing it again.
            for (AwsTicketListItem ticket : getTickets(busPlanAndListInfo)) {
                if (ticket.isTicketForCash()) {
                    builder.add(new AwsSoldTicket(ticket.getIPlace(),
                            busPlanAndListInfo.getAoRoute().get(ticket.getIFrom()).getICisZast(),
                            busPlanAndListInfo.getAoRoute().get(ticket.getITo()).getICisZast()));
                }
            }
            soldTickets = builder.build();
        }
        return soldTickets;
    }

    /**
     * Counts how many tickets cover each route segment. A ticket covers indices iFrom up to but
     * not including iTo. For example, a ticket from 1 to 3 adds one at indices 1 and 2; the final
     * stop index only stays at zero when no ticket ends past it.
     */
    public synchronized ImmutableList<Integer> getOccupancies(AwsBusPlanAndListInfo busPlanAndListInfo) {
        if (clearCachedMembersIfNotEq(busPlanAndListInfo) || occupancies == null) {
            Integer[] occupations = new Integer[busPlanAndListInfo.getAoRoute().size()];
            // An Integer array starts filled with nulls, so each slot is set to zero before
            // counting.
            for (int i = 0; i < occupations.length; i++) occupations[i] = 0;
            for (AwsTicketListItem ticket : getTickets(busPlanAndListInfo))
                for (int j = ticket.getIFrom(); j < ticket.getITo(); j++)
                    occupations[j]++;
            occupancies = ImmutableList.copyOf(occupations);
        }
        return occupancies;
    }

    /**
     * Groups tickets that have a seat number by seat. A ticket whose seat is not in the bus layout
     * is a conflict by itself. Within a seat, each pair for which conflictsWith holds adds both
     * tickets. Tickets without a seat number are never conflicts.
     */
    public synchronized ImmutableMap<IAwsTicketId, AwsTicketListItem> getConflicts(AwsBusPlanAndListInfo busPlanAndListInfo) {
        if (clearCachedMembersIfNotEq(busPlanAndListInfo) || conflicts == null) {
            SparseArray<ArrayList<AwsTicketListItem>> plac = new SparseArray<>();
            for (AwsMisto place : busPlanAndListInfo.getOBus().getAoMisto())
                plac.put(place.getICis(), new ArrayList<>());

            // This local shadows the field; the field is assigned after the loop and is what gets
            // returned.
            Map<IAwsTicketId, AwsTicketListItem> conflicts = new HashMap<>();
            for (AwsTicketListItem ticket : getTickets(busPlanAndListInfo)) {
                if (ticket.hasPlaceNumber()) {
                    ArrayList<AwsTicketListItem> konf = plac.get(ticket.getIPlace());
                    if (konf == null) {
                        conflicts.put(ticket.getId(), ticket);
                    }
                    else {
                        for (AwsTicketListItem other : konf) {
                            if (ticket.conflictsWith(other)) {
                                conflicts.put(ticket.getId(), ticket);
                                conflicts.put(other.getId(), other);
                            }
                        }
                        // The ticket is added only after the comparisons, so it is never compared
                        // with itself and each pair is checked once.
                        konf.add(ticket);
                    }
                }
            }
            this.conflicts = ImmutableMap.copyOf(conflicts);
        }
        return conflicts;
    }

    /**
     * occupiedPlaces is the number of distinct numbered seats plus the waiting-list tickets
     * without a seat. Free places start from the server's free plus occupied counts, add the
     * unsynced cash tickets on BLOK-flagged seats, and subtract occupiedPlaces. For example, 10
     * free + 5 occupied + 1 such ticket − (7 seats + 2 waiting) gives 7.
     */
    public synchronized AwsBusCurrStats getBusCurrStats(AwsBusPlanAndListInfo busPlanAndListInfo) {
        if (clearCachedMembersIfNotEq(busPlanAndListInfo) || busCurrStats == null) {
            AwsBusTicketList ticketList = busPlanAndListInfo.getOTicketList();
            AwsVariantaBusu bus = busPlanAndListInfo.getOBus();
            ImmutableList<AwsMisto> places = bus.getAoMisto();
            ImmutableList<AwsTicketListItem> tickets = getTickets(busPlanAndListInfo);

            //aktualne obsadene miesta (miesta s cislom)
            SparseIntArray occupiedPl = new SparseIntArray();
            //pocet cakajucich listkov bez konkretneho miesta
            int waitingListTicketsCount = 0;
            //pocet zaplatenych listkov (rezervovanych a nzarezervovanych)
            int ticketsForCashCount = 0;
            //pocet listkov bez listkov zaplatenych v hotovosti (cakajucich aj rezervovanych)
            int nonCashTicketsCount = 0;
            //pocet nezamknutych listkov zaplatenych v hotovosti
            int ticketsForCashUnsyncedCount = 0;

            for (AwsTicketListItem ticket : tickets) {
                if (ticket.hasPlaceNumber()) {
                    // SparseIntArray.get returns 0 for a missing key, so this counts tickets per
                    // seat, and size() counts distinct seats no matter how many tickets share one.
                    occupiedPl.put(ticket.getIPlace(), occupiedPl.get(ticket.getIPlace()) + 1);
                }
                else {
                    waitingListTicketsCount++;
                }
                if (ticket.isTicketForCash()) {
                    ticketsForCashCount++;
                    int placeIndex = bus.getPlaceNumToInd(ticket.getIPlace());
                    // A negative index means the seat was not found in the layout, so the ticket
                    // is not counted as an unsynced blocked seat.
                    if (placeIndex >= 0 && (places.get(placeIndex).getLngVlajky() & AwsEnums.VLAJKY.BLOK) != 0L) {
                        if (isTicketForCashUnsynced(ticket)) ticketsForCashUnsyncedCount++;
                    }
                }
                else if (ticket.isNormalAmsTicket()) {
                    nonCashTicketsCount++;
                }
            }
            int occupiedPlaces = occupiedPl.size() + waitingListTicketsCount;
            int freePlaces = ticketList.getINumFree() + ticketList.getINumOccupied() + ticketsForCashUnsyncedCount - occupiedPlaces;
            busCurrStats = new AwsBusCurrStats(occupiedPlaces, freePlaces, tickets.size(), nonCashTicketsCount, ticketsForCashCount);
        }
        return busCurrStats;
    }

    public synchronized void setOfflineMode(boolean offlineMode) {
        setFlags(offlineMode, FLAGS_OFFLINE_MODE);
    }

    /**
     * Set.add returns false for an id already present, so duplicates cause no cache reset,
     * broadcast or write. Passing null clears the cache so the next getter call rebuilds from any
     * info.
     */
    public synchronized void addConfirmedTicketId(IAwsTicketId id) {
        if (confirmedTicketIds.add(id)) {
            clearCachedMembersIfNotEq(null);
            OnTicketsDbChangedReceiver.sendBroadcast(context);
            flushAsync();
        }
    }

    public synchronized void removeConfirmedTicketId(IAwsTicketId id) {
        if (confirmedTicketIds.remove(id)) {
            clearCachedMembersIfNotEq(null);
            OnTicketsDbChangedReceiver.sendBroadcast(context);
            flushAsync();
        }
    }

    public synchronized void addTicketForCashUnsynced(AwsTicketListItem ticket) {
        // HashMap.put returns the previous value, compared here by reference: storing the same
        // instance again does nothing, but a different object under the same id counts as a
        // change.
        if (ticketsForCashUnsynced.put(ticket.getId(), ticket) != ticket) {
            clearCachedMembersIfNotEq(null);
            OnTicketsDbChangedReceiver.sendBroadcast(context);
            UnlockBusWorker.enqueueWork();
            flushAsync();
        }
    }

    /**
     * When the ticket was only local, removing it from the unsynced map is enough, and the
     * short-circuit skips marking it for removal. Otherwise its id is added to the removal set,
     * and a change is reported only if it was newly added.
     */
    public synchronized void removeTicketForCash(IAwsTicketId id) {
        if (ticketsForCashUnsynced.remove(id) != null || ticketIdsForCashToRemove.add(id)) {
            clearCachedMembersIfNotEq(null);
            OnTicketsDbChangedReceiver.sendBroadcast(context);
            UnlockBusWorker.enqueueWork();
            flushAsync();
        }
    }

    /**
     * With fromFutureBus, all local cash-ticket state is dropped and offline mode ends. Otherwise,
     * each server cash ticket that matches an unsynced one is removed from the map, since the
     * server now has it. The removal set keeps only ids the server still lists, so removals
     * already carried out disappear.
     */
    public synchronized void syncTicketsForCashFromServer(AwsBusPlanAndListInfo busPlanAndListInfo, boolean fromFutureBus) {
        boolean changes;
        if (fromFutureBus) {
            changes = !ticketsForCashUnsynced.isEmpty();
            ticketsForCashUnsynced.clear();
            if (!ticketIdsForCashToRemove.isEmpty()) {
                ticketIdsForCashToRemove.clear();
                changes = true;
            }
        }
        else {
            HashSet<IAwsTicketId> serverTicketIds = new HashSet<>();
            changes = false;
            for (AwsTicketListItem ticket : busPlanAndListInfo.getOTicketList().getAoTicket()) {
                if (ticket.isTicketForCash()) {
                    if (ticketsForCashUnsynced.remove(ticket.getId()) != null) changes = true;
                    else serverTicketIds.add(ticket.getId());
                }
            }
            if (ticketIdsForCashToRemove.retainAll(serverTicketIds)) changes = true;
        }

        // The flag is changed directly rather than through setFlags, so that only one cache reset,
        // broadcast and write happens for all the changes together.
        if (fromFutureBus && isOfflineMode()) {
            // leave offline mode
            flags = getNewFlags(flags, false, FLAGS_OFFLINE_MODE);
            changes = true;
        }
        if (changes) {
            clearCachedMembersIfNotEq(null);
            OnTicketsDbChangedReceiver.sendBroadcast(context);
            flushAsync();
        }
    }

    /**
     * Writes and broadcasts only when the bits actually change; the cached values are not reset
     * because none of them use the flags.
     */
    private void setFlags(boolean set, int flags) {
        int newFlags = getNewFlags(this.flags, set, flags);
        if (this.flags != newFlags) {
            this.flags = newFlags;
            flushAsync();
            OnTicketsDbChangedReceiver.sendBroadcast(context);
        }
    }

    /**
     * Returns true and drops every cached value when the given info differs from the stored one,
     * null included; the mutators pass null to force a rebuild on the next getter call.
     */
    private boolean clearCachedMembersIfNotEq(AwsBusPlanAndListInfo busPlanAndListInfo) {
        if (!EqualsUtils.equalsCheckNull(this.busPlanAndListInfo, busPlanAndListInfo)) {
            this.busPlanAndListInfo = busPlanAndListInfo;
            tickets = null;
            soldTickets = null;
            occupancies = null;
            conflicts = null;
            busCurrStats = null;
            return true;
        }
        return false;
    }

    /**
     * For example, old 0b01 with set false and flags 0b01 gives 0; set true gives 0b01 again.
     */
    private static int getNewFlags(int oldflags, boolean set, int flags) {
        return set ? (oldflags | flags) : (oldflags & ~flags);
    }
}
