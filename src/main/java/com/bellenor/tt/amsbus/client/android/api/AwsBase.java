/*
 * Implements the JSON-over-HTTP-POST layer for the web service on top of the WsBase task
 * framework. AwsParam builds a POST to the context's base URL plus a sub-path and turns the JSON
 * reply into a result whose error comes from AwsError.create. AwsParamSession puts a session ID
 * into every request body and logs in through AwsLogin when the context has none. When an error
 * message contains a fixed phrase, AwsParamSession clears the stored ID and runs the request
 * again. AwsLoginInfo holds the credentials for that login. Results, errors and login info write
 * and read their fields in the same order.
 */
package com.bellenor.tt.amsbus.client.android.api;

import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiBase.IApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.ws.WsBase;
import com.bellenor.liban.ws.WsBase.IWsResult;
import com.bellenor.liban.ws.WsUtils;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.hashCodeCheckNull;
import static com.bellenor.liban.utils.JSONUtils.optStringNotNull;

public class AwsBase {

    /**
     * context every call runs with: it supplies the base URL and holds the session ID and login
     * info that AwsParamSession reads and replaces after a login or when it clears the session
     */
    public static interface IAwsContext extends ITaskContext {
        String getWsUrl();
        String getSessionId();
        AwsLoginInfo tryGetLoginInfo();
        void setLoginResult(AwsLoginInfo loginInfo, String sessionId);
    }

    public static interface IAwsParam extends WsBase.IWsParam, IApiParcelable {

    }

    public static interface IAwsResult extends WsBase.IWsResult, IApiParcelable {
        IAwsParam getParam();
    }

    public static abstract class AwsResult<TParam extends IAwsParam> extends WsBase.WsResult<TParam> implements IAwsResult {
        /**
         * taken from SystemClock.elapsedRealtime() when the result is built and carried through
         * save and restore, so a restored result keeps its original creation time instead of
         * getting a new one
         */
        private final long elapsedRealtime;

        public AwsResult(TParam param, ITaskError error) {
            super(param, error);
            this.elapsedRealtime = SystemClock.elapsedRealtime();
        }

        /**
         * the error is derived from the reply JSON: an ExceptionType key gives an AwsError, any
         * other reply gives an OK error
         */
        public AwsResult(TParam param, ITask task, JSONObject resObj) throws JSONException {
            super(param, AwsError.create(param, task, resObj));
            this.elapsedRealtime = SystemClock.elapsedRealtime();
        }

        public AwsResult(ApiDataInput in) {
            // param and then error are read by name in the same order save() writes them, and
            // elapsedRealtime comes last, so both methods must keep this field order
            super(in.readParcelableWithName(), in.readParcelableWithName());
            this.elapsedRealtime = in.readLong();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.writeWithName(getParam(), flags);
            out.writeWithName(getError(), flags);
            out.write(elapsedRealtime);
        }

        @Override public int describeContents() {
            return ApiParcelable.baseDescribeContents();
        }
        @Override public void writeToParcel(Parcel dest, int flags) {
            ApiParcelable.baseWriteToParcel(this, dest, flags);
        }

        /**
         * final, so no subclass can make a result cacheable
         */
        @Override
        public final boolean isCacheableResult() { return false; }
    }

    public static abstract class AwsParam extends WsBase.WsParam implements IAwsParam {

        /**
         * one client shared by every AwsParam subclass and instance, built lazily inside
         * getClient()
         */
        private static OkHttpClient unsecureClient;

        public static final TaskExecutionSettings TASK_EXECUTION_SETTINGS_AWS = new TaskExecutionSettings(AwsParam.class.getSimpleName(), false);



        /**
         * with checkPassiveMode true, constructing the param throws IllegalStateException while
         * the app is in passive mode, so no request is ever built then
         */
        public AwsParam(boolean checkPassiveMode) {
            if (checkPassiveMode && GlobalContext.get().getAppIsInPassiveMode())
                throw new IllegalStateException("This operation is not permitted in passive mode");
        }

        @Override protected OkHttpClient getClient(ITaskContext context, ITask task, int retry) {
            // locking on the class makes concurrent tasks share a single client; without it, two
            // threads could each build one. Timeouts are 30 seconds for connect, read and write,
            // and retry and task do not affect the client
            synchronized (AwsParam.class) {
                if (unsecureClient == null) {
                    unsecureClient = new OkHttpClient.Builder()
                            .connectTimeout(30000, TimeUnit.MILLISECONDS)
                            .readTimeout(30000, TimeUnit.MILLISECONDS)
                            .writeTimeout(30000, TimeUnit.MILLISECONDS)
                            .build();
                }
                return unsecureClient;
            }
        }

        @Override public int describeContents() {
            return ApiParcelable.baseDescribeContents();
        }
        @Override public void writeToParcel(Parcel dest, int flags) {
            ApiParcelable.baseWriteToParcel(this, dest, flags);
        }

        @Override
        public TaskExecutionSettings getExecutionSettings(ITaskContext context) { return TASK_EXECUTION_SETTINGS_AWS; }

        @Override protected boolean isResponseCodeAcceptable(int responseCode) {
            // a 500 reply is also accepted, so its JSON body is parsed like any other reply and
            // can become an AwsError
            return responseCode == 500 || super.isResponseCodeAcceptable(responseCode);
        }

        @Override
        protected Request.Builder createRequest(ITaskContext context, ITask task) throws TaskException {
            // the context must be an IAwsContext or this cast throws ClassCastException;
            // appendPath adds the sub-path as one encoded segment after the base URL's path
            Uri.Builder urlBuilder = Uri.parse(((IAwsContext)context).getWsUrl()).buildUpon();

            urlBuilder.appendPath(getSubPath());

            JSONObject reqData;
            try {
                // subclasses fill the empty object; a JSONException is logged and rethrown
                // unchecked, so it does not reach callers as a TaskException
                reqData = getPostContent((IAwsContext)context, task, new JSONObject());
            } catch (JSONException e) {
                LogUtils.e(AwsParam.class.getSimpleName(), "getPostContent() thrown JSONException", e);
                throw new RuntimeException("getPostContent() thrown JSONException", e);
            }

            return WsUtils.createRequestAcceptingJsonResponse(urlBuilder.build().toString(), reqData);
        }

        protected abstract String getSubPath();
        protected abstract JSONObject getPostContent(IAwsContext context, ITask task, JSONObject reqData) throws JSONException;

        @Override
        protected IAwsResult createResult(ITaskContext context, ITask task, Response response) throws TaskException, IOException {
            try {
                // a reply that is not valid JSON, or that the subclass cannot parse, becomes an
                // unexpected-response error result instead of an exception
                return createResult((IAwsContext)context, task, WsUtils.readResponseJson(response));
            } catch (JSONException e) {
                return createErrResult(BaseError.createConnectionUnexpectedRes(TaskErrorDebugInfo.createErr(this, task, e, "")));
            }
        }

        @Override
        public IWsResult createErrorResult(ITaskContext context, ITask task, ITaskError error) {
            return createErrResult(error);
        }

        protected abstract IAwsResult createErrResult(ITaskError error);

        protected abstract IAwsResult createResult(IAwsContext context, ITask task, JSONObject res) throws JSONException;



        @Override protected int getRetries(ITaskContext context, ITask task) { return 1; }
    }

    public static abstract class AwsParamSession extends AwsParam {

        private static final String TAG = "AwsParamSession";
        /**
         * the lock is a string constant, so every instance and thread locks the same object while
         * reading or creating the session
         */
        private static final String SESSION_LOCK = "SESSION_LOCK";
        /**
         * key of a per-task flag set just before the automatic login; while it is set, the task
         * may neither log in again nor retry after an expired session, so each task logs in at
         * most once
         */
        private static final String BUNDLE_CANNOT_TRY_CREATE_SESSION = AwsParamSession.class.getSimpleName() + ".BUNDLE_CANNOT_TRY_CREATE_SESSION";

        public AwsParamSession(boolean checkPassiveMode) {
            super(checkPassiveMode);
        }


        @Override
        public IWsResult createResultUncached(ITaskContext context, ITask task) throws TaskException {
            try {
                // an AwsSessionCreateException thrown from getPostContent while the request is
                // being built ends up here and becomes a communication error result
                return super.createResultUncached(context, task);
            } catch (AwsSessionCreateException e) {
                return createErrResult(BaseError.createConnectionCommunication(TaskErrorDebugInfo.createErr(this, task, e, "")));
            }
        }

        @Override
        protected IAwsResult createResult(ITaskContext context, ITask task, Response response) throws TaskException, IOException {
            IAwsResult result = super.createResult(context, task, response);

            IAwsContext castContext = (IAwsContext)context;
            // retries only when the error is an AwsError whose lowercased message contains the
            // fixed phrase and this task has not logged in yet; the retry then logs in, which sets
            // the flag and stops a second retry
            if (result != null && AwsError.isAwsError(result.getError()) && ((AwsError)result.getError()).getMsg().toLowerCase().contains("sezení vypršelo")
                    && task.getProcessObj(BUNDLE_CANNOT_TRY_CREATE_SESSION) == null)
            {
                // zrusim SessionID
                castContext.setLoginResult(castContext.tryGetLoginInfo(), "");
                // a zkusim to znova - nova session se zalozi v getPostContent()
                return (IAwsResult)createResult(context, task);
            }

            return result;
        }


        @Override
        protected JSONObject getPostContent(IAwsContext context, ITask task, JSONObject reqData) throws JSONException {
            // holding the lock across the login makes concurrent tasks that find no session wait
            // for one login and then reuse its ID, instead of each logging in
            synchronized (SESSION_LOCK) {
                String sessionId = context.getSessionId();
                if (TextUtils.isEmpty(sessionId)) {

                    AwsLoginInfo loginInfo = context.tryGetLoginInfo();
                    // without stored credentials, or when this task already tried a login,
                    // building the request fails with AwsSessionCreateException
                    if (loginInfo == null || task.getProcessObj(BUNDLE_CANNOT_TRY_CREATE_SESSION) != null) {
                        LogUtils.e(TAG, "Failed to establish session - flag BUNDLE_CANNOT_TRY_CREATE_SESSION is set");
                        throw new AwsSessionCreateException();
                    }
                    // the flag is set before the login call, so a failed login also counts as the
                    // task's one attempt
                    task.putProcessObj(BUNDLE_CANNOT_TRY_CREATE_SESSION, true);

                    // pokus se vytvorit session
                    AwsLogin.AwsLoginResult loginResult = (AwsLogin.AwsLoginResult)new AwsLogin.AwsLoginParam(loginInfo).createResult(context, task);
                    if (!loginResult.isValidResult()) {
                        LogUtils.e(TAG, "Failed to establish session - login returned: " + loginResult.getError().getMsg(context));
                        throw new AwsSessionCreateException();
                    }

                    AwsLogin.AwsSessionInfo loginSessionInfo = loginResult.getSessionInfo();
                    sessionId = loginSessionInfo.getSSessionID();
                    context.setLoginResult(loginInfo, loginSessionInfo.getSSessionID());
                }

                // the session ID is put in before the subclass adds its own fields
                reqData.put("sSessionID", sessionId);
            }

            return getPostContentSession(context, task, reqData);
        }

        protected abstract JSONObject getPostContentSession(IAwsContext context, ITask task, JSONObject reqData) throws JSONException;


        /**
         * unchecked so it can pass through getPostContent and createRequest, whose signatures do
         * not declare it; it is caught in createResultUncached
         */
        private static class AwsSessionCreateException extends RuntimeException {

        }
    }


    public static class AwsLoginInfo extends ApiParcelable {
        private final int iUser;
        private final String sPwd;
        private final String sMPZ;

        public static final ApiCreator<AwsLoginInfo> CREATOR = new ApiCreator<AwsLoginInfo>() {
            @Override public AwsLoginInfo create(ApiDataInput in) { return new AwsLoginInfo(in); }
            @Override public AwsLoginInfo[] newArray(int size) { return new AwsLoginInfo[size]; }
        };

        public AwsLoginInfo(int iUser, String sPwd, String sMPZ) {
            this.iUser = iUser;
            this.sPwd = sPwd;
            this.sMPZ = sMPZ;
        }

        public AwsLoginInfo(ApiDataInput in) {
            this.iUser = in.readInt();
            this.sPwd = in.readString();
            this.sMPZ = in.readString();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(iUser);
            out.write(sPwd);
            out.write(sMPZ);
        }

        public int getIUser() {
            return iUser;
        }

        public String getSPwd() {
            return sPwd;
        }

        public String getSMPZ() {
            return sMPZ;
        }

        @Override
        public int hashCode() {
            int res = 17;
            // combines the same three fields that equals compares, starting from 17 with a
            // multiplier of 29, and null strings go through hashCodeCheckNull
            res = 29 * res + iUser;
            res = 29 * res + hashCodeCheckNull(sPwd);
            res = 29 * res + hashCodeCheckNull(sMPZ);
            return res;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof AwsLoginInfo)) return false;
            AwsLoginInfo other = (AwsLoginInfo)obj;
            return other != null && this.iUser == other.iUser && equalsCheckNull(sPwd, other.sPwd) && equalsCheckNull(sMPZ, other.sMPZ);
        }
    }
    public static class AwsError extends TaskError {
        private final String msg;

        public static final ApiCreator<AwsError> CREATOR = new ApiCreator<AwsError>() {
            @Override public AwsError create(ApiDataInput in) { return new AwsError(in); }
            @Override public AwsError[] newArray(int size) { return new AwsError[size]; }
        };


        public static ITaskError create(IAwsParam param, ITask task, JSONObject resObj) {
                // a reply without an ExceptionType key counts as success, whatever else it holds
                if (resObj.has("ExceptionType")) {
                    String exceptionType = optStringNotNull(resObj, "ExceptionType");
                    String exceptionMsg = optStringNotNull(resObj, "Message");

                    String msg = "";
                    // the type and the message are joined with ": ", and each part is skipped when
                    // it is empty or equals null in any letter case; for example, type X with
                    // message null gives just X, and two missing parts give an empty message
                    if (!TextUtils.isEmpty(exceptionType) && !exceptionType.toLowerCase().equals("null"))
                        msg = msg + exceptionType;
                    if (!TextUtils.isEmpty(exceptionMsg) && !exceptionMsg.toLowerCase().equals("null"))
                        msg = msg + (!TextUtils.isEmpty(msg) ? ": " : "") + exceptionMsg;

                    return new AwsError(TaskErrorDebugInfo.createErr(param, task), msg);
                }
                else
                    return BaseError.createOk(param, task);
        }

        public AwsError(TaskErrorDebugInfo debugInfo, String msg) {
            super(debugInfo);
            this.msg = msg;
        }

        public AwsError(ApiDataInput in) {
            super(in);
            this.msg = in.readString();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            out.write(msg);
        }

        public String getMsg() {
            return msg;
        }

        @Override public String getMsg(ITaskContext context) {
            // the plain text comes from the HTML-decoded message, so markup is stripped
            return getDecoratedMsg(context).toString();
        }

        @Override public CharSequence getDecoratedMsg(ITaskContext context) {
            return Html.fromHtml(msg); // zprava muze obsahovat HTML
        }

        @Override public String getGoogleAnalyticsId() {
            // keeps at most the first 20 characters of the raw message; for example, a
            // 25-character message gives Aws: followed by its first 20 characters
            return "Aws:" + (msg.length() > 20 ? msg.substring(0, 20) : msg);
        }


        public static boolean isAwsError(ITaskError error) {
            // instanceof makes a null error give false
            return error instanceof AwsError;
        }
    }
}
