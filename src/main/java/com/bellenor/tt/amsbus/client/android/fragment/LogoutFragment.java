/*
 * Logs the user out through a retained fragment with no UI of its own, first trying to unlock any
 * bus that is still locked on the server. logout asks for confirmation unless told to skip it.
 * startLogoutProcessIfCan then sends an unlock request when a bus is locked, its info is cached
 * and the app is not in passive mode, and the unlock result, good or bad, leads into
 * executeLogout. When the logout task completes, the stored login is cleared and the activity is
 * finished; if the host is not the bus list, the bus list is first started in exit mode.
 */
package com.bellenor.tt.amsbus.client.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.dialog.PromptDialog.OnPromptDialogDone;
import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.fragment.BaseRetainFragment;
import com.bellenor.liban.task.TaskErrors.TaskError;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.BusListActivity;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusId;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsBusPlanAndListInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsSetAndLockParam;
import com.bellenor.tt.amsbus.client.android.api.AwsBusInfo.AwsSetAndLockResult;
import com.bellenor.tt.amsbus.client.android.api.AwsLogin.AwsLogoffParam;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;
import com.bellenor.tt.amsbus.client.android.db.TicketsDb;

public class LogoutFragment extends BaseRetainFragment implements OnPromptDialogDone, ITaskResultListener {
    public static final String FRAGMENT_TAG = LogoutFragment.class.getName();
    private static final String TASK_SET_AND_LOCK = "TASK_SET_AND_LOCK";
    private static final String TASK_LOGOUT = "TASK_LOGOUT";
    private static final String DIALOG_CONFIRM_LOGOUT = "DIALOG_CONFIRM_LOGOUT";


    private GlobalContext gct;

    private SimpleDialogs simpleDialogs;
    private TaskHandler taskHandler;


    /**
     * Returns the fragment already attached under FRAGMENT_TAG or adds a new one, so repeated
     * calls share one instance and its running tasks.
     */
    public static <T extends AppCompatActivity & ILogoutFragmentActivity> LogoutFragment getInstance(T activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        LogoutFragment instance = (LogoutFragment)fm.findFragmentByTag(FRAGMENT_TAG);
        if (instance == null) {
            instance = new LogoutFragment();
            fm.beginTransaction().add(instance, FRAGMENT_TAG).commit();
        }
        return instance;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        gct = GlobalContext.get();

        BaseViewModel vm = BaseViewModel.loadFor(this);
        simpleDialogs = vm.getSimpleDialogs();
        taskHandler = vm.getTaskHandler();
    }

    public void logout(final boolean skipAskingDialog) {
        // Prompts can be shown only in a state in which transactions can be committed, so until
        // then the call is queued and replayed with the same flag.
        if(!isReadyToCommitFragments()) {
            addPendingTask(new Runnable() {
                @Override
                public void run() {
                    logout(skipAskingDialog);
                }
            });
            return;
        }

        if(skipAskingDialog) {
            startLogoutProcessIfCan();
        } else {
            // No field keeps this dialog; its answer comes back through onPromptDialogDone by tag,
            // and cancelling leaves the user logged in.
            PromptDialog.show(getChildFragmentManager(), null, DIALOG_CONFIRM_LOGOUT,
                    DIALOG_CONFIRM_LOGOUT, "", getString(R.string.prompt_logout_message), true, true, true, null);
        }
    }



    @Override
    public void onPromptDialogDone(String tag, boolean cancelled, Bundle extras) {
        if(tag.equals(DIALOG_CONFIRM_LOGOUT)) {
            if(!cancelled) {
                startLogoutProcessIfCan();
            }
        } else {
            throw new NotImplementedException();
        }
    }


    @Override
    public void onTaskCompleted(String taskId, ITaskResult rslt, Bundle extras) {
        if(taskId.equals(TASK_LOGOUT)) {
            simpleDialogs.hideProgressDialog();

            // The logout result is not checked: the local login is cleared even if the request
            // failed.
            gct.getCommonDb().setLoginResult(null, "");

            Activity otherAct = getActivity();

            // When the host is not the bus list, the bus list is started in exit mode before the
            // host finishes.
            if(otherAct instanceof BusListActivity) {
                otherAct.finish();
            }
            else {
                startActivity(BusListActivity.createIntent(otherAct, BusListActivity.START_MODE_EXIT_NOW));
            }
            otherAct.finish();

        }
        else if(taskId.equals(TASK_SET_AND_LOCK)) {
            simpleDialogs.hideProgressDialog();

            if(rslt.isValidResult()) {
                AwsSetAndLockResult rsltFinal = (AwsSetAndLockResult)rslt;

                if(!TextUtils.isEmpty(rsltFinal.getBusPlanAndListInfo().getSErr())) {
                    Toast.makeText(getActivity(), rsltFinal.getBusPlanAndListInfo().getSErr(), Toast.LENGTH_LONG).show();
                }
                gct.getCommonDb().addBusInfo(rsltFinal.getParam().getBusId(),
                        rsltFinal.getBusPlanAndListInfo(), gct.createOrGetTicketsDb(rsltFinal.getParam().getBusId()), true);

                // A locked bus id still recorded after the result is stored means the server kept
                // the lock; the user is warned, but logout goes ahead.
                if(gct.getCommonDb().getLockedBusId() != null) {
                    Toast.makeText(getActivity(), R.string.unlocking_bus_failed, Toast.LENGTH_LONG).show();
                }

            }
            else {
                TaskError.showToast(gct, rslt.getError());
            }

            // Logout runs whether the unlock succeeded or failed.
            executeLogout();
        }
        else {
            throw new NotImplementedException();
        }
    }


    private void startLogoutProcessIfCan() {
        // Stops a second confirmation or call from starting a duplicate chain while one is
        // running.
        if(taskHandler.containsTask(TASK_LOGOUT)) return;
        if(taskHandler.containsTask(TASK_SET_AND_LOCK)) return;


        AwsBusId lockedBusId = gct.getCommonDb().getLockedBusId();

        // The unlock is skipped in passive mode or when no info is cached for the locked bus, and
        // logout then runs directly.
        if(!gct.getAppIsInPassiveMode() && lockedBusId != null) {
            AwsBusPlanAndListInfo lockedBusInfo = gct.getCommonDb().getBusInfoEvenIfTooOld(lockedBusId);

            if(lockedBusInfo != null) {
                TicketsDb ticketsDb = gct.createOrGetTicketsDb(lockedBusId);

                // The lock is released at the first route entry, sending the sold tickets from
                // that bus's tickets db; the route must not be empty.
                int lockAtStop = lockedBusInfo.getAoRoute().get(0).getICisZast();
                AwsSetAndLockParam apiParam = new AwsSetAndLockParam(lockedBusId, ticketsDb.getSoldTickets(lockedBusInfo), false, lockAtStop);

                simpleDialogs.showProgressDialog(getString(R.string.unlocking_bus), false);
                taskHandler.executeTask(TASK_SET_AND_LOCK, apiParam, null, true);
                return;
            }
        }

        executeLogout();
    }

    private void executeLogout() {
        simpleDialogs.showProgressDialog(getString(R.string.logging_out), false);
        AwsLogoffParam apiParam = new AwsLogoffParam();
        taskHandler.executeTask(TASK_LOGOUT, apiParam, null, true);
    }

    public interface ILogoutFragmentActivity {
        LogoutFragment getLogoutFragment();
    }
}
