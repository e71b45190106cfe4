/*
 * Driver login screen: the driver ID and password fields enable the login button only while both
 * are filled, and a click starts a single background login task under a fixed task name. The task
 * handler later calls onTaskCompleted. On success it stores the credentials and session ID in the
 * common database and replaces this screen with the bus list; otherwise it shows the error. On a
 * fresh start the screen also applies a pending web-service switch, and on newer Android versions
 * it asks for notification permission.
 */
package com.bellenor.tt.amsbus.client.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.amsbus.client.android.R;
import com.bellenor.tt.amsbus.client.android.activity.base.BaseActivityWithActionBar;
import com.bellenor.tt.amsbus.client.android.api.AwsBase;
import com.bellenor.tt.amsbus.client.android.api.AwsLogin;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;

public class LoginActivity extends BaseActivityWithActionBar implements TaskInterfaces.ITaskResultListener {
    private static final String TAG = LoginActivity.class.getSimpleName();

    private static final String TASK_LOGIN = "TASK_LOGIN";

    private GlobalContext gct;

    private EditText edtDriverId;
    private EditText edtPassword;
    private Button btnLogin;


    public static Intent createIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gct = GlobalContext.get();
        // Runs only on a fresh start, not when the activity is recreated from saved state (for
        // example after rotation), so a pending web-service switch is applied before the login
        // button can be used.
        if (savedInstanceState == null) gct.getCommonDb().applySwitchWsIfPending();

        setContentView(R.layout.login_activity);

        edtDriverId = (EditText) findViewById(R.id.edt_driver_id);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        btnLogin = (Button) findViewById(R.id.btn_login);

        // One watcher is shared by both fields, and after any edit it recomputes the button state;
        // for example driver ID "42" with an empty password leaves the button disabled.
        TextWatcher loginTextWatcher = new TextWatcher() {
            @Override public void afterTextChanged(Editable arg0) {
                btnLogin.setEnabled(edtDriverId.getText().length() > 0 && edtPassword.getText().length() > 0);
            }
            @Override public void beforeTextChanged(CharSequence s, int start,
                                                    int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start,
                                                int before, int count) { }
        };
        edtDriverId.addTextChangedListener(loginTextWatcher);
        edtPassword.addTextChangedListener(loginTextWatcher);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                // Repeated clicks are ignored while a login task with this name is still running,
                // so only one login request is in flight.
                if (! getTaskHandler().containsTask(TASK_LOGIN)) {
                    try {
                        // Parsing comes first, so a non-numeric ID such as "12a" throws here
                        // before the password is cleared or any task starts, and the exception is
                        // only logged.
                        int driverId = Integer.parseInt(edtDriverId.getText().toString());
                        String password = edtPassword.getText().toString();

                        // The password is read into a local first and then wiped from the field,
                        // so it does not stay on screen after submission.
                        edtPassword.setText("");

                        InputMethodManager imm = (InputMethodManager)btn.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtPassword.getApplicationWindowToken(), 0);

                        AwsLogin.AwsLoginParam param = new AwsLogin.AwsLoginParam(new AwsBase.AwsLoginInfo(driverId, password, "CZ"));
                        getSimpleDialogs().showProgressDialog(getString(R.string.logging_in), false);
                        // The result arrives in onTaskCompleted, which also hides the progress
                        // dialog shown just before.
                        getTaskHandler().executeTask(TASK_LOGIN, param, null, true);
                    } catch (NumberFormatException e) {
                        LogUtils.e(TAG, "btnLogin: onClick", e);
                    }
                }
            }
        });
        
        // Pro Android 13 a vyssi si musime explicitne vyzadat uzivatelovo povoleni, aby mohl aplikace zobrazovat notifikace
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) &&
        		ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        	ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 100);
        }
    }

    @Override
    public void onTaskCompleted(String taskName, TaskInterfaces.ITaskResult taskRawResult, Bundle callbackParams) {
        // This activity registers only the login task, so any other task name is treated as
        // unsupported.
        if (!taskName.equals(TASK_LOGIN)) throw new Exceptions.NotImplementedException();

        // Hidden before branching, so the dialog disappears on both success and failure.
        getSimpleDialogs().hideProgressDialog();

        if (taskRawResult.isValidResult()) {
            AwsLogin.AwsLoginResult r = (AwsLogin.AwsLoginResult) taskRawResult;
            // Stores the login info taken back from the task's own parameter, together with the
            // session ID returned by the service.
            gct.getCommonDb().setLoginResult(((AwsLogin.AwsLoginParam) r.getParam()).getInfo(), r.getSessionInfo().getSSessionID());

            startActivity(BusListActivity.createIntent(this, BusListActivity.START_MODE_NORMAL));
            // Finishing removes the login screen from the back stack, so Back from the bus list
            // does not return here.
            finish();
        }
        else getSimpleDialogs().showErrorMsg(gct, taskRawResult, false);
    }
}
