/*
 * Sends a single log record (two ints and two strings) to the "LogToDB" endpoint. AwsLogToDBParam
 * holds the record and can be written to and restored from a stream; it copies the four values
 * into the posted JSON. The matching result type adds nothing to the base result, so the caller
 * learns only success or error.
 */
package com.bellenor.tt.amsbus.client.android.api;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.tt.amsbus.client.android.api.AwsBase.AwsParamSession;
import com.bellenor.tt.amsbus.client.android.api.AwsBase.IAwsContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AwsLogToDb {

    /**
     * Immutable request holding the values to log, which are set once in the constructor.
     */
    public static class AwsLogToDBParam extends AwsParamSession {

        private final int iTyp;
        private final int iUdal;
        private final String sText;
        private final String sUserApp;

        public AwsLogToDBParam(int iTyp, int iUdal, String sText, String sUserApp) {
            super(false);
            this.iTyp = iTyp;
            this.iUdal = iUdal;
            this.sText = sText;
            this.sUserApp = sUserApp;
        }

        /**
         * Reads the four values in the same order that save writes them: iTyp, iUdal, sText,
         * sUserApp.
         */
        public AwsLogToDBParam(ApiDataInput in) {
            super(false);
            iTyp = in.readInt();
            iUdal = in.readInt();
            sText = in.readString();
            sUserApp = in.readString();
        }

        public static final ApiCreator<AwsLogToDBParam> CREATOR = new ApiCreator<AwsLogToDBParam>() {
            @Override
            public AwsLogToDBParam create(ApiDataInput in) {
                return new AwsLogToDBParam(in);
            }
            @Override
            public AwsLogToDBParam[] newArray(int l) {
                return new AwsLogToDBParam[l];
            }
        };

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(iTyp);
            out.write(iUdal);
            out.write(sText);
            out.write(sUserApp);
        }

        public int getITyp() {
            return iTyp;
        }

        public int getIUdal() {
            return iUdal;
        }

        public String getSText() {
            return sText;
        }

        public String getSUserApp() {
            return sUserApp;
        }

        @Override
        protected String getSubPath() {
            return "LogToDB";
        }

        @Override
        protected JSONObject getPostContentSession(IAwsContext ctx, ITask task, JSONObject json) throws JSONException {
            // Adds the four values to the session JSON under keys named like the fields. With
            // org.json, a null string removes its key, so a null sText or sUserApp is left out of
            // the request.
            json.put("iTyp", iTyp);
            json.put("iUdal", iUdal);
            json.put("sText", sText);
            json.put("sUserApp", sUserApp);
            return json;
        }

        @Override
        protected AwsLogToDBResult createResult(IAwsContext ctx, ITask task, JSONObject result) throws JSONException {
            return new AwsLogToDBResult(this, task, result);
        }

        @Override
        protected AwsLogToDBResult createErrResult(ITaskError err) {
            return new AwsLogToDBResult(this, err);
        }

    }

    /**
     * Carries no data of its own, only what the base result holds; save therefore only delegates
     * to super.
     */
    public static class AwsLogToDBResult extends AwsBase.AwsResult<AwsLogToDBParam> {

        public AwsLogToDBResult(AwsLogToDBParam param, ITask task, JSONObject result) throws JSONException {
            super(param, task, result);
        }

        /**
         * Built when the request failed, wrapping the task error.
         */
        public AwsLogToDBResult(AwsLogToDBParam param, ITaskError err) {
            super(param, err);
        }

        public AwsLogToDBResult(ApiDataInput in) {
            super(in);
        }

        public static final ApiCreator<AwsLogToDBResult> CREATOR = new ApiCreator<AwsLogToDBResult>() {
            @Override
            public AwsLogToDBResult create(ApiDataInput in) {
                return new AwsLogToDBResult(in);
            }
            @Override
            public AwsLogToDBResult[] newArray(int l) {
                return new AwsLogToDBResult[l];
            }
        };

        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
        }

    }
}
