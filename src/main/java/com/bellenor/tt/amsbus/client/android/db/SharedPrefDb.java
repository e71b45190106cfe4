/*
 * Mirrors the app's settings from the default SharedPreferences into fields. It reloads all of
 * them on construction and again on every preference change through a listener. Several
 * ticket-for-cash settings depend on other settings and on passive mode. When the synced setting
 * is switched, the listener cancels the unlock worker, or enqueues it if CommonDb has a locked
 * bus.
 */
package com.bellenor.tt.amsbus.client.android.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.work.UnlockBusWorker;

public class SharedPrefDb {
    /**
     * Codes returned by getEmailType, which reload maps from MIME strings or numeric strings.
     */
    public static final int EMAIL_TYPE_MSG_RFC822 = 0;
    public static final int EMAIL_TYPE_TEXT_HTML = 1;
    public static final int EMAIL_TYPE_TEXT_PLAIN = 2;

    public static final String PREF_DISPLAY_INDIVIDUAL_STOPS_KEY = "pref_display_individual_stops_state_key";
    public static final String PREF_TICKETS_FOR_CASH_KEY = "pref_tickets_for_cash_key";
    private static final String PREF_TICKETS_FOR_CASH_SYNCED_KEY = "pref_tickets_for_cash_synced_key";
    public static final String PREF_TICKETS_FOR_CASH_UNLOCK_INTERVAL_KEY = "pref_tickets_for_cash_unlock_interval_key";
    private static final String PREF_TICKETS_FOR_CASH_ALLOW_SELL_BLOCKED_SEATS_KEY = "pref_tickets_for_cash_allow_sell_blocked_seats_key";
    private static final String PREF_ALLOW_SCREEN_ORIENTATION_CHANGE_KEY = "pref_allow_screen_orientation_change_key";
    private static final String PREF_REFRESH_INTERVAL_FG_KEY = "pref_refresh_interval_fg_key";
    public static final String PREF_REFRESH_INTERVAL_BG_KEY = "pref_refresh_interval_bg_key";
    private static final String PREF_DEFAULT_EMAIL_ADDRESS_KEY = "pref_default_email_address_key";
    private static final String PREF_EMAIL_ALIGN_COLUMS_KEY = "pref_email_align_colums_key";
    private static final String PREF_EMAIL_TYPE_KEY = "pref_email_type_key";

    private final GlobalContext gct;
    private final Context context;
    private final SharedPreferences pref;

    private boolean displayIndividualStops;
    private boolean ticketsForCash;
    private boolean ticketsForCashSynced;
    private long ticketsForCashUnlockInterval;
    private boolean ticketsForCashAllowSellBlockedSeats;
    private boolean allowScreenOrientationChange;
    private long refreshIntervalFgMillis;
    private long refreshIntervalBgMillis;
    private String defaultEmailAddress;
    private boolean emailAlignColumns;
    private int emailType;

    public SharedPrefDb(GlobalContext gct) {
        this.gct = gct;
        this.context = gct.getAndroidContext();
        this.pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Fields are loaded before the listener is registered, so every getter has a value before
        // the first change callback.
        reload();
        // SharedPreferences keeps only a weak reference to its listeners, so the final field holds
        // the strong reference that keeps this one alive.
        pref.registerOnSharedPreferenceChangeListener(listener);
    }

    public boolean getDisplayIndividualStops() { return displayIndividualStops; }
    /**
     * Passive mode is checked again at read time, so these getters return false or 0 in passive
     * mode even if the cached values were loaded earlier.
     */
    public boolean getTicketsForCash() { return !gct.getAppIsInPassiveMode() && ticketsForCash; }
    public boolean getTicketsForCashSynced() { return !gct.getAppIsInPassiveMode() && ticketsForCashSynced; }
    public long getTicketsForCashUnlockInterval() { return !gct.getAppIsInPassiveMode() ? ticketsForCashUnlockInterval : 0; }
    public boolean getTicketsForCashAllowSellBlockedSeats() { return !gct.getAppIsInPassiveMode() && ticketsForCashAllowSellBlockedSeats; }
    public boolean getAllowScreenOrientationChange() { return allowScreenOrientationChange; }
    public long getRefreshIntervalFgMillis() { return refreshIntervalFgMillis; }
    public long getRefreshIntervalBgMillis() { return refreshIntervalBgMillis; }
    public String getDefaultEmailAddress() { return defaultEmailAddress; }
    public boolean getEmailAlignColumns() { return emailAlignColumns; }
    public int getEmailType() { return emailType; }

    // On shared preferences changed listener
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The old value is saved before reload so that an off-to-on or on-to-off transition
            // can be detected.
            boolean oldTicketsForCashSynced = ticketsForCashSynced;

            reload();

            if(oldTicketsForCashSynced && !ticketsForCashSynced) {
                LogUtils.d(TAG, "User turned off ticketsForCashSynced");
                UnlockBusWorker.cancelWork();
            } else if(!oldTicketsForCashSynced && ticketsForCashSynced && gct.getCommonDb().getLockedBusId() != null) {
                LogUtils.d(TAG, "User turned on ticketsForCashSynced and we have a locked bus");
                UnlockBusWorker.enqueueWork();
            }
        }
    };

    private synchronized void reload() {
        displayIndividualStops = pref.getBoolean(PREF_DISPLAY_INDIVIDUAL_STOPS_KEY, false);
        // ticketsForCash requires the app not to be in passive mode, individual stops to be
        // displayed, and its own preference to be on. The synced and allow-sell-blocked settings
        // further require ticketsForCash.
        ticketsForCash = !gct.getAppIsInPassiveMode() && displayIndividualStops && pref.getBoolean(PREF_TICKETS_FOR_CASH_KEY, false);
        ticketsForCashSynced = ticketsForCash && pref.getBoolean(PREF_TICKETS_FOR_CASH_SYNCED_KEY, false);
        // The stored string is in minutes, so "5" becomes 300,000 ms. A non-numeric string makes
        // Integer.valueOf throw NumberFormatException.
        ticketsForCashUnlockInterval = Integer.valueOf(pref.getString(PREF_TICKETS_FOR_CASH_UNLOCK_INTERVAL_KEY, context.getString(R.string.pref_tickets_for_cash_unlock_interval_def_value))) * 60000L;
        ticketsForCashAllowSellBlockedSeats = ticketsForCash && pref.getBoolean(PREF_TICKETS_FOR_CASH_ALLOW_SELL_BLOCKED_SEATS_KEY, false);
        allowScreenOrientationChange = pref.getBoolean(PREF_ALLOW_SCREEN_ORIENTATION_CHANGE_KEY, false);

        String refreshIntervalFgS = context.getString(R.string.pref_refresh_interval_fg_def_value);
        int refreshIntervalFgV = Integer.valueOf(pref.getString(PREF_REFRESH_INTERVAL_FG_KEY, refreshIntervalFgS));
        // A stored 10000 yields -1 instead of a millisecond count. Any other value is in minutes,
        // so 2 gives 120,000 ms.
        if(refreshIntervalFgV == 10000) {
            refreshIntervalFgMillis = -1l;
        } else {
            // Multiplying by the long literal makes the product long, so large minute values do
            // not overflow int.
            refreshIntervalFgMillis = refreshIntervalFgV * 60000L;
        }

        int refreshIntervalBgV = Integer.valueOf(pref.getString(PREF_REFRESH_INTERVAL_BG_KEY, context.getString(R.string.pref_refresh_interval_bg_def_value)));
        if(refreshIntervalBgV == 10000) {
            refreshIntervalBgMillis = -1l;
        } else {
            refreshIntervalBgMillis = refreshIntervalBgV * 60000L;
        }

        defaultEmailAddress = pref.getString(PREF_DEFAULT_EMAIL_ADDRESS_KEY, "");
        emailAlignColumns = pref.getBoolean(PREF_EMAIL_ALIGN_COLUMS_KEY, true);

        // The stored value is either a MIME type or a numeric string.
        String emailTypeS = pref.getString(PREF_EMAIL_TYPE_KEY, "0");
        // The three MIME strings map to their codes, and any other string is parsed as the code
        // itself. The default "0" gives EMAIL_TYPE_MSG_RFC822, and a non-numeric string throws
        // NumberFormatException.
        switch(emailTypeS) {
            case "message/rfc822":
                emailType = EMAIL_TYPE_MSG_RFC822;
                break;
            case "text/html":
                emailType = EMAIL_TYPE_TEXT_HTML;
                break;
            case "text/plain":
                emailType = EMAIL_TYPE_TEXT_PLAIN;
                break;
            default:
                emailType = Integer.valueOf(emailTypeS);
        }
    }

    /**
     * Log tag used by the listener's debug messages.
     */
    private static final String TAG = SharedPrefDb.class.getSimpleName();
}
