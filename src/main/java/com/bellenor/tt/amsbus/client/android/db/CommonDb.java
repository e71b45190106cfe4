/*
 * Holds the app's session state and persists it as one record through FileUtils: login info,
 * session id, login start time, the bus offer, up to three cached bus plan-and-list results, the
 * last viewed and locked bus ids, and two web-service flags. The constructor loads the record and
 * then shows or cancels the logged-in notification from what was loaded. Public mutators are
 * synchronized on the instance, which is also the lock given to the file info, and they end by
 * scheduling an asynchronous write. Offer and bus-detail changes are announced through the two
 * nested receiver types, and lock changes enqueue or cancel the unlock worker.
 */
package com.bellenor.tt.amsbus.client.android.db;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers.BaseLocalReceiverProt;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.liban.utils.FileUtils.FileObjsStaticInfo;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.BusListActivity;
import com.bellenor.tt.amsbus.client.android.api.AwsBase.AwsLoginInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusId;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusPlanAndListInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsBusList.AwsBussesOffer;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.utils.NotificationUtils;
import com.bellenor.tt.amsbus.client.android.work.RefreshBusInfoInBgWorker;
import com.bellenor.tt.amsbus.client.android.work.UnlockBusWorker;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.joda.time.DateTime;

import static com.bellenor.tt.amsbus.client.android.utils.TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC;

public class CommonDb {
    /**
     * Max bus-plan-and-list results to keep in the db.
     */
    private static final int MAX_BUS_PLAN_AND_LIST_RESULTS = 3;

    /**
     * The bussesOffer and bus-plan-and-list infos are considered valid only for one day.
     */
    private static final int MAX_BUS_OFFER_AGE = 24 * 3600 * 1000;

    /**
     * Bits of flags: bit 0 selects the test web service, and bit 1 marks a switch that
     * applySwitchWsIfPending applies later.
     */
    private static final int FLAG_USE_TEST_WS = 1 << 0;
    private static final int FLAG_SWITCH_WS_PENDING = 1 << 1;

    private final GlobalContext gct;
    private final Context context;

    public CommonDb(GlobalContext gct) {
        this.gct = gct;
        this.context = gct.getAndroidContext();

        // The read must come first so that refreshNotification sees the stored loginInfo and
        // loginStartTime rather than the defaults.
        readFromFile();
        refreshNotification();
    }

    // Following values need to be copied and written to file atomically
    private int flags = 0;
    private AwsLoginInfo loginInfo = null;
    private String sessionId = "";
    /**
     * MIN_VALUE_DATE_TIME_UTC means "no login time recorded yet", and setLoginResult tests for it.
     */
    private DateTime loginStartTime = MIN_VALUE_DATE_TIME_UTC;
    private AwsBussesOffer bussesOffer = null;
    /**
     * The map is never mutated in place, only replaced as a whole, so a caller holding an older
     * reference keeps a consistent snapshot.
     */
    private ImmutableMap<AwsBusId, AwsBusPlanAndListInfo> mapBusInfos = ImmutableMap.of();
    private AwsBusId lastViewedBusId = null;
    private AwsBusId lockedBusId = null;

    /**
     * The file record is named "CommonDb.obj" and uses this instance as its lock, the same monitor
     * the synchronized methods hold. setDefaults, readObjects and writeObjects must cover the same
     * fields, and the last two must use the same order.
     */
    private final FileObjsStaticInfo info = new FileObjsStaticInfo(getLock(), "CommonDb.obj") {
        // Resets every persisted field to the values of its initializer.
        @Override
        public void setDefaults() {
            flags = 0;
            loginInfo = null;
            sessionId = "";
            loginStartTime = MIN_VALUE_DATE_TIME_UTC;
            bussesOffer = null;
            mapBusInfos = ImmutableMap.of();
            lastViewedBusId = null;
            lockedBusId = null;
        }

        @Override
        public void readObjects(ApiDataInput source) {
            // Fields are read in exactly the order writeObjects writes them, so any format change
            // has to be made in both methods.
            flags = source.readInt();
            loginInfo = source.readOptObject(AwsLoginInfo.CREATOR);
            sessionId = source.readString();
            loginStartTime = source.readDateTime();
            bussesOffer = source.readOptObject(AwsBussesOffer.CREATOR);
            // The map is stored as a count followed by that many key/value pairs. Guava's builder
            // rejects duplicate keys when build is called.
            final int mapBusInfosSize = source.readInt();
            final ImmutableMap.Builder<AwsBusId, AwsBusPlanAndListInfo> mapBusInfosBuilder = ImmutableMap.builder();
            for(int i = 0; i < mapBusInfosSize; i++) {
                mapBusInfosBuilder.put(source.readObject(AwsBusId.CREATOR), source.readObject(AwsBusPlanAndListInfo.CREATOR));
            }
            mapBusInfos = mapBusInfosBuilder.build();
            lastViewedBusId = source.readOptObject(AwsBusId.CREATOR);
            lockedBusId = source.readOptObject(AwsBusId.CREATOR);
        }

        @Override
        public void writeObjects(ApiDataOutput out) {
            out.write(flags);
            // writeOpt pairs with readOptObject for the fields that may be null. write pairs with
            // readObject for fields that are always present.
            out.writeOpt(loginInfo, 0);
            out.write(sessionId);
            out.write(loginStartTime);
            out.writeOpt(bussesOffer, 0);
            // The size is written first so that readObjects knows how many pairs follow.
            out.write(mapBusInfos.size());
            for(Entry<AwsBusId, AwsBusPlanAndListInfo> entry : mapBusInfos.entrySet()) {
                out.write(entry.getKey(), 0);
                out.write(entry.getValue(), 0);
            }
            out.writeOpt(lastViewedBusId, 0);
            out.writeOpt(lockedBusId, 0);
        }
    };
    /**
     * Handed to FileObjsStaticInfo during field initialization, so the file record and the
     * synchronized methods share one monitor.
     */
    public Object getLock() { return this; }
    private void flushAsync() {
        writeToFileAsync();
    }

    private void writeToFileAsync() {
        FileUtils.writeObjsToFileAsync(info);
    }
    private void readFromFile() {
        FileUtils.readObjsFromFile(context, info);
    }

    public synchronized boolean getUseTestWs() {
        return (flags & FLAG_USE_TEST_WS) != 0;
    }
    public synchronized boolean getSwitchWsPending() {
        return (flags & FLAG_SWITCH_WS_PENDING) != 0;
    }
    public synchronized AwsLoginInfo getLoginInfo() {
        return loginInfo;
    }
    public synchronized String getSessionId() {
        return sessionId;
    }
    public synchronized DateTime getLoginStartTime() { return loginStartTime; }
    /**
     * Math.abs makes a timestamp more than a day in the future count as stale too. For example, an
     * offer stamped 25 hours ago gives 90,000,000 ms, which is not under 86,400,000, so null is
     * returned.
     */
    public synchronized AwsBussesOffer getBussesOfferIfNotTooOld() {
        return (bussesOffer != null && Math.abs(System.currentTimeMillis() - bussesOffer.getTimeStamp()) < MAX_BUS_OFFER_AGE) ? bussesOffer : null;
    }
    /**
     * Returns the cached entry whatever its age. The result is null if the bus is not among the
     * kept entries.
     */
    public synchronized AwsBusPlanAndListInfo getBusInfoEvenIfTooOld(AwsBusId busId) {
        return mapBusInfos.get(busId);
    }
    /**
     * Uses the same one-day rule as getBussesOfferIfNotTooOld, but applied to the entry's own
     * timestamp.
     */
    public synchronized AwsBusPlanAndListInfo getBusInfoIfNotTooOld(AwsBusId busId) {
        AwsBusPlanAndListInfo busInfo = mapBusInfos.get(busId);
        return (busInfo != null && Math.abs(System.currentTimeMillis() - busInfo.getTimeStamp()) < MAX_BUS_OFFER_AGE) ? busInfo : null;
    }
    public synchronized AwsBusId getLastViewedBusId() { return lastViewedBusId; }
    public synchronized AwsBusId getLockedBusId() { return lockedBusId; }

    /**
     * Flips the test-web-service bit and clears the pending bit in a single write. For example,
     * flags 2 becomes 1, and flags 3 becomes 0.
     */
    public synchronized void applySwitchWsIfPending() {
        if(getSwitchWsPending()) {
            int newFlags = flags;
            newFlags = getNewFlags(newFlags, !getUseTestWs(), FLAG_USE_TEST_WS);
            newFlags = getNewFlags(newFlags, false,           FLAG_SWITCH_WS_PENDING);

            // While the pending bit was set, clearing it always changes the value, so this branch
            // is taken every time.
            if(flags != newFlags) {
                flags = newFlags;
                flushAsync();
            }
        }
    }

    public synchronized void setSwitchWsPending(boolean switchWsPending) {
        setFlags(switchWsPending, FLAG_SWITCH_WS_PENDING);
    }

    /**
     * A null sessionId is turned into "" to match the stored default, so that null and "" do not
     * count as a change.
     */
    public synchronized void setLoginResult(AwsLoginInfo loginInfo, String sessionId) {
        if(sessionId == null) sessionId = "";
        if(!EqualsUtils.equalsCheckNull(this.loginInfo, loginInfo) || !EqualsUtils.equalsCheckNull(this.sessionId, sessionId)) {
            // This is true only when both the old and new login info are non-null and their
            // getIUser values are equal. A login or a logout is therefore never treated as the
            // same user.
            boolean loginInfoIsForSameUser = this.loginInfo != null && loginInfo != null && this.loginInfo.getIUser() == loginInfo.getIUser();

            this.loginInfo = loginInfo;
            this.sessionId = sessionId;

            // On logout, the offer and bus details are dropped and both receiver types are
            // notified.
            if (loginInfo == null) {
                this.bussesOffer = null;
                this.mapBusInfos = ImmutableMap.of();

                OnBussesOfferChangedReceiver.sendBroadcast(context);
                OnBusDetailDataChangedReceiver.sendBroadcast(context);
            }

            // The start time is kept when the same user logs in again. It is reset on a user
            // change, a login, a logout, or when no time was recorded yet. The notification is
            // refreshed only in this branch.
            if(!loginInfoIsForSameUser || loginStartTime.equals(MIN_VALUE_DATE_TIME_UTC)) {
                loginStartTime = new DateTime();
                refreshNotification();
            }

            // setupPeriodicWork is called only on logout.
            if(loginInfo == null) {
                RefreshBusInfoInBgWorker.setupPeriodicWork();
            }
            flushAsync();
        }
    }

    public synchronized void setBussesOffer(AwsBussesOffer bussesOffer) {
        // Nothing happens when the offer is equal to the stored one.
        if(!EqualsUtils.equalsCheckNull(this.bussesOffer, bussesOffer)) {
            this.bussesOffer = bussesOffer;

            // if the bus doesn't exist anymore, unlock it asap; with no offer, nothing is known of it
            if(lockedBusId != null && bussesOffer != null && !bussesOffer.containsBusId(lockedBusId)) {
                lockedBusId = null;

                UnlockBusWorker.cancelWork();
            }

            OnBussesOfferChangedReceiver.sendBroadcast(context);
            flushAsync();
        }
    }

    /**
     * Cancels the unlock worker and broadcasts only if a bus was actually locked.
     */
    public synchronized void clearLockedBus() {
        if(lockedBusId != null) {
            lockedBusId = null;

            UnlockBusWorker.cancelWork();
            OnBusDetailDataChangedReceiver.sendBroadcast(context);
            flushAsync();
        }
    }

    /**
     * Stores busInfo as the newest entry and keeps at most two of the other entries, chosen newest
     * first by timestamp. It then sets the locked bus from busInfo's ticket list and syncs
     * tickets. Unlike the other setters, it always broadcasts and writes. For example, with
     * A(t=5), B(t=9) and C(t=7), adding D keeps D, B and C and drops A.
     */
    public synchronized void addBusInfo(AwsBusId busId, AwsBusPlanAndListInfo busInfo, TicketsDb ticketsDb, boolean cashEnabled) {
        // sort the existing entries, newest first
        ArrayList<Entry<AwsBusId, AwsBusPlanAndListInfo>> sortedBusPlanAndLists = new ArrayList<>(mapBusInfos.entrySet());
        Collections.sort(sortedBusPlanAndLists, new Comparator<Entry<AwsBusId, AwsBusPlanAndListInfo>>() {
            @Override
            public int compare(Entry<AwsBusId, AwsBusPlanAndListInfo> lhs, Entry<AwsBusId, AwsBusPlanAndListInfo> rhs) {
                // Sorts by descending timestamp, and equal timestamps compare as 0.
                return lhs.getValue().getTimeStamp() != rhs.getValue().getTimeStamp()
                        ? (lhs.getValue().getTimeStamp() > rhs.getValue().getTimeStamp() ? -1 : 1)
                        : 0;
            }
        });

        Map<AwsBusId, AwsBusPlanAndListInfo> newMap = new HashMap<>();
        newMap.put(busId, busInfo);

        // others...
        for(Entry<AwsBusId, AwsBusPlanAndListInfo> entry : sortedBusPlanAndLists) {
            // The new entry is already in newMap, so it counts toward the limit of three.
            if(newMap.size() >= MAX_BUS_PLAN_AND_LIST_RESULTS)
                break;

            // Skips the old entry for the same bus so the fresh busInfo is not overwritten by
            // stale data.
            if(!EqualsUtils.equalsCheckNull(entry.getKey(), busId)) {
                newMap.put(entry.getKey(), entry.getValue());
            }
        }

        // Copying from the HashMap loses the sort order. That is harmless because the next
        // addBusInfo sorts the entries again.
        this.mapBusInfos = ImmutableMap.copyOf(newMap);

        // Set lockedBusId properly
        if(busInfo.getOTicketList().isLockedByTelmax()) {
            // The worker is enqueued only when the lock moves to this bus, so repeated refreshes
            // of an already-locked bus do not enqueue it again.
            if(!EqualsUtils.equalsCheckNull(this.lockedBusId, busId)) {
                this.lockedBusId = busId;

                UnlockBusWorker.enqueueWork();
            }
        } else if(EqualsUtils.equalsCheckNull(this.lockedBusId, busId) && this.lockedBusId != null) {
            // Bus wasn't locked even though it's expected to be, clear the lockedBusId
            this.lockedBusId = null;

            UnlockBusWorker.cancelWork();
        }

        // The ticket database receives the server data on every call, whether or not the lock
        // changed.
        ticketsDb.syncTicketsForCashFromServer(busInfo, cashEnabled);

        OnBusDetailDataChangedReceiver.sendBroadcast(context);
        flushAsync();
    }

    /**
     * Does nothing if the bus is not cached. Removing an entry leaves lockedBusId untouched.
     */
    public synchronized void removeBusInfo(AwsBusId busId) {
        if(mapBusInfos.containsKey(busId)) {
            Map<AwsBusId, AwsBusPlanAndListInfo> newMap = new HashMap<>();

            for(Entry<AwsBusId, AwsBusPlanAndListInfo> entry : mapBusInfos.entrySet()) {
                if(!EqualsUtils.equalsCheckNull(entry.getKey(), busId)) {
                    newMap.put(entry.getKey(), entry.getValue());
                }
            }

            this.mapBusInfos = ImmutableMap.copyOf(newMap);

            OnBusDetailDataChangedReceiver.sendBroadcast(context);
            flushAsync();
        }
    }

    public synchronized void setLastViewedBusId(AwsBusId busId) {
        // The write is skipped when the id is unchanged, including when both the old and new ids
        // are null.
        if(!EqualsUtils.equalsCheckNull(this.lastViewedBusId, busId)) {
            this.lastViewedBusId = busId;
            flushAsync();
        }
    }

    /**
     * While logged in, shows an ongoing notification whose message has "^time^" replaced by the
     * login start time, formatted as dd.MM.yyyy HH:mm. After logout, the notification is
     * cancelled.
     */
    private void refreshNotification() {
        final NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(loginInfo != null) {
            Notification notification = new NotificationCompat.Builder(context, NotificationUtils.createChannel(context, "UserLoggedIn", R.string.notif_channel_logged_in, false))
                    .setSmallIcon(R.drawable.ic_notification_normal)
                    .setTicker(context.getString(R.string.notification_ticker_text))
                    .setContentTitle(context.getString(R.string.notification_title))
                    .setContentText(context.getString(R.string.notification_message).replace("^time^", loginStartTime.toString("dd.MM.yyyy HH:mm")))
                    .setColor(context.getResources().getColor(R.color.primary_normal))
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0,
                            new Intent(context, BusListActivity.class)
                                    .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();

            // Using the same id each time replaces any existing notification, and setOnlyAlertOnce
            // keeps the update silent.
            mNM.notify(GlobalContext.NOTIF_ID_LOGGED_IN, notification);
        } else {
            mNM.cancel(GlobalContext.NOTIF_ID_LOGGED_IN);
        }
    }

    /**
     * Writes only when the resulting flags actually differ.
     */
    private void setFlags(boolean setFlags, int rFlag) {
        int newFlags = getNewFlags(flags, setFlags, rFlag);
        if(flags != newFlags) {
            flags = newFlags;
            flushAsync();
        }
    }
    /**
     * Sets or clears the bits of rFlag. For example, clearing 1 from 3 gives 2, and setting 2 on 0
     * gives 2.
     */
    private static int getNewFlags(int oldFlags, boolean setFlags, int rFlag) {
        return setFlags ? (oldFlags | rFlag) : (oldFlags & ~rFlag);
    }

    /**
     * Subclasses implement onBusDetailDataChanged, and it runs whenever sendBroadcast fires this
     * action.
     */
    public static abstract class OnBusDetailDataChangedReceiver extends BaseLocalReceiverProt {
        /**
         * The action string is built from the class name, so the two receiver types never share an
         * action.
         */
        private static final String ACTION = OnBusDetailDataChangedReceiver.class.getName() + ".ACTION";

        public OnBusDetailDataChangedReceiver() { super(ACTION); }

        /**
         * Registers the receiver. If registration succeeds and callMethod is true, it runs the
         * callback at once so the caller can load the current state immediately. It returns the
         * callback's result, or false otherwise.
         */
        public boolean registerReturnFiredMethodRet(Context context, boolean callMethod) {
            if(super.register(context)) {
                return callMethod ? onBusDetailDataChanged() : false;
            } else {
                return false;
            }
        }
        public static void sendBroadcast(Context context) {
            sendBroadcast(context, new Intent(ACTION));
        }
        @Override
        public void onReceiveRegistered(Context context, Intent intent) {
            onBusDetailDataChanged();
        }

        public abstract boolean onBusDetailDataChanged();
    }

    /**
     * Follows the same pattern as OnBusDetailDataChangedReceiver, but for changes to the busses
     * offer.
     */
    public static abstract class OnBussesOfferChangedReceiver extends BaseLocalReceiverProt {
        private static final String ACTION = OnBussesOfferChangedReceiver.class.getName() + ".ACTION";

        public OnBussesOfferChangedReceiver() { super(ACTION); }

        public boolean registerReturnFiredMethodRet(Context context, boolean callMethod) {
            if(super.register(context)) {
                return callMethod ? onBussesOfferChanged() : false;
            } else {
                return false;
            }
        }

        public static void sendBroadcast(Context context) {
            sendBroadcast(context, new Intent(ACTION));
        }

        @Override
        public void onReceiveRegistered(Context context, Intent intent) {
            onBussesOfferChanged();
        }

        public abstract boolean onBussesOfferChanged();
    }
}
