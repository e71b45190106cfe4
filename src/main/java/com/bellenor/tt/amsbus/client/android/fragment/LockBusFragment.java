/*
 * Locks or unlocks one bus on the server through a retained fragment with no UI of its own,
 * chaining confirmation prompts and background tasks before the caller continues.
 * onActivityCreated reattaches any prompts still on screen and calls refreshState, which either
 * finishes at once or asks for confirmation. Confirming a lock while a different bus is locked
 * first unlocks that bus, fetching its info if none is cached, and only then sends the request for
 * this bus. Prompt answers and task results re-enter through onPromptDialogDone and
 * onTaskCompleted, routed by tag or task id, and the flow ends in onLockBusFragmentDone, which
 * removes the fragment and reports to the target fragment or the activity.
 */
package com.bellenor.tt.amsbus.client.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiBase.IApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.dialog.PromptDialog.OnPromptDialogDone;
import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.fragment.BaseRetainFragment;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusId;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusPlanAndListInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsGetBusPlanAndListParam;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsGetBusPlanAndListResult;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsSetAndLockParam;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsSetAndLockResult;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb;

import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.liban.utils.FragmentUtils.getArgumentParcelable;
import static com.bellenor.liban.utils.FragmentUtils.getNestedTagNotNull;
import static com.bellenor.liban.utils.FragmentUtils.setArgumentParcelable;

public class LockBusFragment extends BaseRetainFragment implements OnPromptDialogDone, ITaskResultListener {
    public static final String FRAGMENT_TAG = LockBusFragment.class.getName();
    /**
     * Task ids route results in onTaskCompleted and let refreshState see that a step is still
     * running.
     */
    private static final String TASK_GET_OLD_BUS_INFO = "TASK_GET_OLD_BUS_INFO";
    private static final String TASK_UNLOCK_OLD_BUS = "TASK_UNLOCK_OLD_BUS";
    private static final String TASK_LOCK_UNLOCK_NEW_BUS = "TASK_LOCK_UNLOCK_NEW_BUS";
    /**
     * Dialog tags are used both to show a prompt and to find it again in the child fragment
     * manager after recreation, so each must stay unique.
     */
    private static final String DIALOG_CONFIRM_BUS_LOCK_UNLOCK = "DIALOG_CONFIRM_BUS_LOCK_UNLOCK";
    private static final String DIALOG_OFFLINE_MODE_OFFER = "DIALOG_OFFLINE_MODE_OFFER";
    private static final String DIALOG_MUST_UNLOCK_OTHER_BUS_FIRST = "DIALOG_MUST_UNLOCK_OTHER_BUS_FIRST";
    private static final String DIALOG_CANNOT_UNLOCK_OTHER_BUS = "DIALOG_CANNOT_UNLOCK_OTHER_BUS";

    /**
     * Key under which the id of the other, currently locked bus travels in the extras of the
     * must-unlock prompt.
     */
    private static final String BUNDLE_BUS_ID = "BUNDLE_BUS_ID";


    private GlobalContext gct;
    private String fragmentTag;

    private LockBusFragmentParam fragmentParam;
    private SimpleDialogs simpleDialogs;
    private TaskHandler taskHandler;
    private TicketsDb ticketsDb;

    /**
     * Each dialog field is non-null only while its prompt is showing; refreshState relies on this
     * to avoid starting a second step, which is why every branch of onPromptDialogDone nulls its
     * field first.
     */
    private PromptDialog dialogConfirmBusLockUnlock;
    private PromptDialog dialogOfflineModeOffer;
    private PromptDialog dialogMustUnlockOtherBusFirst;
    private PromptDialog dialogCannotUnlockOtherBus;


    /**
     * The parameter is stored in the fragment arguments, and onActivityCreated reads it back from
     * there, so it is restored when the fragment is recreated.
     */
    public static LockBusFragment newInstance(LockBusFragmentParam fragmentParam) {
        return setArgumentParcelable(new LockBusFragment(), fragmentParam);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        gct = GlobalContext.get();
        fragmentTag = getNestedTagNotNull(this);
        fragmentParam = getArgumentParcelable(this);

        BaseViewModel vm = BaseViewModel.loadFor(this);
        taskHandler = vm.getTaskHandler();
        simpleDialogs = vm.getSimpleDialogs();

        // Tickets db of the bus being locked or unlocked; it supplies the sold tickets for the
        // request and the offline-mode flag.
        ticketsDb = gct.createOrGetTicketsDb(fragmentParam.busId);

        // Prompts that survived recreation are found again so their fields once more mark a step
        // in progress and refreshState does not show a duplicate.
        dialogConfirmBusLockUnlock = (PromptDialog)getChildFragmentManager().findFragmentByTag(DIALOG_CONFIRM_BUS_LOCK_UNLOCK);
        dialogOfflineModeOffer = (PromptDialog) getChildFragmentManager().findFragmentByTag(DIALOG_OFFLINE_MODE_OFFER);
        dialogMustUnlockOtherBusFirst = (PromptDialog)getChildFragmentManager().findFragmentByTag(DIALOG_MUST_UNLOCK_OTHER_BUS_FIRST);
        dialogCannotUnlockOtherBus = (PromptDialog)getChildFragmentManager().findFragmentByTag(DIALOG_CANNOT_UNLOCK_OTHER_BUS);

        // false: on a fresh start the user is asked to confirm before anything is sent; on
        // recreation refreshState returns early if a prompt or task is still pending.
        refreshState(false);
    }

    @Override
    public void onPromptDialogDone(String tag, boolean cancelled, Bundle extras) {
        if(tag.equals(DIALOG_CONFIRM_BUS_LOCK_UNLOCK)) {
            dialogConfirmBusLockUnlock = null;

            if(!cancelled) {
                boolean lock = fragmentParam.isLock();

                // The common db records a single locked bus id. Locking this bus while a different
                // one is locked requires unlocking that one first, whereas an unlock, or a lock of
                // the bus already locked, goes straight to the request.
                final AwsBusId lockedBusId = gct.getCommonDb().getLockedBusId();
                if(lock && lockedBusId != null && !equalsCheckNull(lockedBusId, fragmentParam.busId)) {
                    Bundle b = new Bundle();
                    b.putParcelable(BUNDLE_BUS_ID, lockedBusId);

                    dialogMustUnlockOtherBusFirst = PromptDialog.show(getChildFragmentManager(), dialogMustUnlockOtherBusFirst, DIALOG_MUST_UNLOCK_OTHER_BUS_FIRST,
                            DIALOG_MUST_UNLOCK_OTHER_BUS_FIRST, "", getString(R.string.must_unlock_bus_first).replace("^d^", lockedBusId.getBusFullNameWtDepDateTime(gct.getAndroidContext(), true)),
                            true, true, true, b);
                }
                else {
                    lockUnlockNewBusNow();
                }
                // Returning skips the final cancel; a cancelled prompt falls through to
                // onLockBusFragmentDone(true) at the end.
                return;
            }
        }
        else if(tag.equals(DIALOG_MUST_UNLOCK_OTHER_BUS_FIRST)) {
            dialogMustUnlockOtherBusFirst = null;

            if(!cancelled) {
                AwsBusId busId = extras.getParcelable(BUNDLE_BUS_ID);
                // Cached info is used even if stale, since the unlock needs only its route and the
                // sold tickets; when nothing is cached it is fetched first, and the fetch result
                // continues into unlockOldBusNow.
                AwsBusPlanAndListInfo busInfo = gct.getCommonDb().getBusInfoEvenIfTooOld(busId);

                if(busInfo == null) {
                    AwsGetBusPlanAndListParam apiParam = new AwsGetBusPlanAndListParam(busId);
                    simpleDialogs.showProgressDialog(getString(R.string.loading), false);
                    taskHandler.cancelAllTasks();
                    taskHandler.executeTask(TASK_GET_OLD_BUS_INFO, apiParam, extras, true);
                } else {
                    unlockOldBusNow(busId, busInfo, gct.createOrGetTicketsDb(busId));
                }

                return;
            }
        }
        else if(tag.equals(DIALOG_OFFLINE_MODE_OFFER)) {
            dialogOfflineModeOffer = null;

            if(!cancelled) {
                // After switching to offline mode, refreshState(true) finishes uncancelled in
                // MODE_LOCK_IF_CAN, because offline mode is one of its exit conditions; in the
                // force modes it sends the lock request again without asking.
                ticketsDb.setOfflineMode(true);
                refreshState(true);
                return;
            }
        } else if(tag.equals(DIALOG_CANNOT_UNLOCK_OTHER_BUS)) {
            dialogCannotUnlockOtherBus = null;

            if(!cancelled) {
                // The server kept the other bus locked; continuing only drops the local record of
                // that lock, and refreshState(true) then sends this bus's request without asking
                // again.
                gct.getCommonDb().clearLockedBus();
                refreshState(true);
                return;
            }
        }
        else {
            throw new NotImplementedException();
        }

        // Reached only when one of the known prompts was cancelled.
        onLockBusFragmentDone(true);
    }


    @Override
    public void onTaskCompleted(String taskId, ITaskResult rslt, Bundle extras) {
        // Every task is started with a progress dialog, so it is hidden before any branch.
        simpleDialogs.hideProgressDialog();

        if(!rslt.isValidResult()) {
            // The check ignores taskId, so a connection failure of any of the three tasks during a
            // lock offers offline mode. Accepting sets offline mode, so a later connection failure
            // falls through to the plain error message instead.
            if(fragmentParam.isLock() && TaskErrors.BaseError.isConnectionErrorCommunication(rslt.getError()) && !ticketsDb.isOfflineMode()) {
                dialogOfflineModeOffer = PromptDialog.show(getChildFragmentManager(), dialogOfflineModeOffer, DIALOG_OFFLINE_MODE_OFFER,
                        DIALOG_OFFLINE_MODE_OFFER, getString(R.string.error), getString(R.string.error_connection_error_locking_bus_to_sell),
                        true, true, true, extras, getString(R.string.offline_mode), getString(android.R.string.cancel), true);
                return;
            }
            else {
                simpleDialogs.showErrorMsg(gct, rslt, false);
            }

            // Any other failure ends the flow as cancelled.
            onLockBusFragmentDone(true);
            return;
        }

        if(taskId.equals(TASK_GET_OLD_BUS_INFO)) {
            AwsGetBusPlanAndListResult rsltFinal = (AwsGetBusPlanAndListResult)rslt;

            // The fetched info is stored with false, unlike the two lock results, and then used at
            // once for the unlock request.
            TicketsDb otherTicketsDb = gct.createOrGetTicketsDb(rsltFinal.getParam().getBusId());
            gct.getCommonDb().addBusInfo(rsltFinal.getParam().getBusId(), rsltFinal.getBusPlanAndListInfo(), otherTicketsDb, false);

            unlockOldBusNow(rsltFinal.getParam().getBusId(), rsltFinal.getBusPlanAndListInfo(), otherTicketsDb);
        }
        else if(taskId.equals(TASK_UNLOCK_OLD_BUS)) {
            AwsSetAndLockResult rsltFinal = (AwsSetAndLockResult)rslt;

            gct.getCommonDb().addBusInfo(rsltFinal.getParam().getBusId(),
                    rsltFinal.getBusPlanAndListInfo(), gct.createOrGetTicketsDb(rsltFinal.getParam().getBusId()), true);

            if(!TextUtils.isEmpty(rsltFinal.getBusPlanAndListInfo().getSErr())) {
                Toast.makeText(gct.getAndroidContext(), rsltFinal.getBusPlanAndListInfo().getSErr(), Toast.LENGTH_LONG).show();
            }

            // If the server still reports the old bus locked, the user may choose to continue
            // anyway; otherwise refreshState(true) goes on to this bus's request without another
            // confirmation.
            if(rsltFinal.getBusPlanAndListInfo().getOTicketList().isLocked()) {
                dialogCannotUnlockOtherBus = PromptDialog.show(getChildFragmentManager(), dialogCannotUnlockOtherBus, DIALOG_CANNOT_UNLOCK_OTHER_BUS,
                        DIALOG_CANNOT_UNLOCK_OTHER_BUS, "", getString(R.string.cannot_unlock_other_bus_continue).replace("^d^", rsltFinal.getParam().getBusId().getBusFullNameWtDepDateTime(gct.getAndroidContext(), true)),
                        true, true, true, null);
                return;
            }

            refreshState(true);
        }
        else if(taskId.equals(TASK_LOCK_UNLOCK_NEW_BUS)) {
            AwsSetAndLockResult rsltFinal = (AwsSetAndLockResult)rslt;

            gct.getCommonDb().addBusInfo(rsltFinal.getParam().getBusId(),
                    rsltFinal.getBusPlanAndListInfo(), ticketsDb, true);

            if(!TextUtils.isEmpty(rsltFinal.getBusPlanAndListInfo().getSErr())) {
                Toast.makeText(gct.getAndroidContext(), rsltFinal.getBusPlanAndListInfo().getSErr(), Toast.LENGTH_LONG).show();
            }

            boolean islocked = rsltFinal.getBusPlanAndListInfo().getOTicketList().isLockedByTelmax();
            // the requested lock state must have been reached, otherwise the operation counts as canceled
            boolean lockStateOk = fragmentParam.isLock() ? islocked : !islocked;

            // Example: MODE_FORCE_UNLOCK with islocked false gives lockStateOk true, so the
            // listener gets canceled false; the same mode with islocked true reports canceled
            // true.
            onLockBusFragmentDone(!lockStateOk);
        }
        else {
            throw new NotImplementedException();
        }
    }


    /**
     * Entry point for starting the flow and for re-entering it after a follow-up step. It returns
     * early while any prompt or task is pending, so the flow is never started twice.
     */
    private void refreshState(boolean skipSellConfirmation) {
        if(dialogConfirmBusLockUnlock != null || dialogOfflineModeOffer != null || dialogMustUnlockOtherBusFirst != null || dialogCannotUnlockOtherBus != null) return;
        if(taskHandler.containsTask(TASK_GET_OLD_BUS_INFO)) return;
        if(taskHandler.containsTask(TASK_UNLOCK_OLD_BUS)) return;
        if(taskHandler.containsTask(TASK_LOCK_UNLOCK_NEW_BUS)) return;


        AwsBusId lockedBusId = gct.getCommonDb().getLockedBusId();
        boolean thisBusLocked = equalsCheckNull(fragmentParam.busId, lockedBusId);

        // MODE_LOCK_IF_CAN finishes uncancelled without sending anything when this bus is already
        // locked, cash tickets are not yet synced, or the bus is in offline mode; the force modes
        // always go on to the request.
        if(fragmentParam.mode == LockBusFragmentParam.MODE_LOCK_IF_CAN && (thisBusLocked || !gct.getSharedPrefDb().getTicketsForCashSynced() || ticketsDb.isOfflineMode())) {
            onLockBusFragmentDone(false);
        }
        else {
            // skipSellConfirmation is true only on re-entries after the user has already confirmed
            // or accepted a follow-up prompt.
            if(!skipSellConfirmation) {
                dialogConfirmBusLockUnlock = PromptDialog.show(getChildFragmentManager(), dialogConfirmBusLockUnlock, DIALOG_CONFIRM_BUS_LOCK_UNLOCK,
                        DIALOG_CONFIRM_BUS_LOCK_UNLOCK, getString(R.string.warning), getString(fragmentParam.isLock() ? R.string.prompt_confirm_lock_bus : R.string.prompt_confirm_unlock_bus),
                        true, true, true, null);
            }
            else {
                lockUnlockNewBusNow();
            }
        }
    }

    private void unlockOldBusNow(AwsBusId busId, AwsBusPlanAndListInfo busInfo, TicketsDb busTicketsDb) {
        // lockAtStop comes from the first route entry, so the route of the old bus must not be
        // empty or get(0) throws.
        int lockAtStop = busInfo.getAoRoute().get(0).getICisZast();
        AwsSetAndLockParam apiParam = new AwsSetAndLockParam(busId, busTicketsDb.getSoldTickets(busInfo), false, lockAtStop);
        simpleDialogs.showProgressDialog(getString(R.string.unlocking_bus), false);
        taskHandler.cancelAllTasks();
        taskHandler.executeTask(TASK_UNLOCK_OLD_BUS, apiParam, null, false);
    }

    private void lockUnlockNewBusNow() {
        boolean lock = fragmentParam.isLock();

        // stopInd selects the route entry whose value is sent, so it must be a valid index into
        // the route of busPlanAndListInfo.
        int lockAtStop = fragmentParam.busPlanAndListInfo.getAoRoute().get(fragmentParam.stopInd).getICisZast();

        AwsSetAndLockParam apiParam = new AwsSetAndLockParam(fragmentParam.busId, ticketsDb.getSoldTickets(fragmentParam.busPlanAndListInfo), lock, lockAtStop);
        simpleDialogs.showProgressDialog(getString(lock ? R.string.locking_bus : R.string.unlocking_bus), false);
        taskHandler.cancelAllTasks();
        taskHandler.executeTask(TASK_LOCK_UNLOCK_NEW_BUS, apiParam, null, false);
    }


    private void onLockBusFragmentDone(final boolean canceled) {
        // Removing the fragment needs a state in which transactions can be committed; until then
        // the call is queued with addPendingTask and repeated later with the same flag.
        if(!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() {
                @Override
                public void run() {
                    onLockBusFragmentDone(canceled);
                }
            });
            return;
        }


        // The target fragment takes precedence over the activity, and whichever is used must
        // implement OnLockBusFragmentDone or the cast throws.
        OnLockBusFragmentDone handler = (OnLockBusFragmentDone) getTargetFragment();
        if(handler == null) {
            handler = (OnLockBusFragmentDone) getActivity();
        }
        if(handler == null)
            throw new IllegalStateException("LockBusFragment must have a listener attached!");

        taskHandler.cancelAllTasks();
        getFragmentManager().beginTransaction().remove(this).commit();
        // The listener receives the original fragmentParam, including optData, which this fragment
        // itself never reads.
        handler.onLockBusFragmentDone(canceled, fragmentParam);
    }



    /**
     * Parcelable input of the flow. save writes the fields in the same order as the ApiDataInput
     * constructor reads them, so the two must change together.
     */
    public static class LockBusFragmentParam extends ApiParcelable {
        public static final ApiCreator<LockBusFragmentParam> CREATOR = new ApiCreator<LockBusFragmentParam>() {
            @Override
			public LockBusFragmentParam create(ApiDataInput di) {
				return new LockBusFragmentParam(di);
			}
            @Override
            public LockBusFragmentParam[] newArray(int size) { return new LockBusFragmentParam[size]; }
        };

        /**
         * MODE_LOCK_IF_CAN may finish without locking (see refreshState); the force modes always
         * ask for confirmation and then send the request.
         */
        public static final int MODE_LOCK_IF_CAN = 0;
        public static final int MODE_FORCE_LOCK = 1;
        public static final int MODE_FORCE_UNLOCK = 2;

        public final AwsBusId busId;
        public final int mode;
        public final int stopInd;
        public final AwsBusPlanAndListInfo busPlanAndListInfo;
        public final IApiParcelable optData;

        public LockBusFragmentParam(AwsBusId busId, AwsBusPlanAndListInfo busPlanAndListInfo, int stopInd, int mode, IApiParcelable optData) {
            this.busId = busId;
            this.busPlanAndListInfo = busPlanAndListInfo;
            this.stopInd = stopInd;
            this.mode = mode;
            this.optData = optData;
        }

        public LockBusFragmentParam(ApiDataInput di) {
            busId = di.readObject(AwsBusId.CREATOR);
            busPlanAndListInfo = di.readObject(AwsBusPlanAndListInfo.CREATOR);
            stopInd = di.readInt();
            mode = di.readInt();
            optData = di.readOptParcelableWithName();
        }

        @Override
        public void save(ApiDataOutput dob, int flags) {
            dob.write(busId, flags);
            dob.write(busPlanAndListInfo, flags);
            dob.write(stopInd);
            dob.write(mode);
            dob.writeOptWithName(optData, flags);
        }

        /**
         * Any mode other than MODE_FORCE_UNLOCK means lock, MODE_LOCK_IF_CAN included.
         */
        public boolean isLock() {
            return mode != MODE_FORCE_UNLOCK;
        }
    }

    public interface OnLockBusFragmentDone {
        void onLockBusFragmentDone(boolean canceled, LockBusFragmentParam fragmentParam);
    }
}
