/*
 * Defines the request and result types for three server calls: login, logoff and password change.
 * Each Param type supplies a sub-path and a JSON body, and turns either a JSON reply or an error
 * into its matching Result type. Every type writes itself in save and reads itself back through a
 * constructor that takes an ApiDataInput, reached via its CREATOR. Field order in save must match
 * the reading constructor. Only a valid login result carries an AwsSessionInfo, which is parsed
 * from the reply's "d" object.
 */
package com.bellenor.tt.amsbus.client.android.api;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.amsbus.client.android.api.AwsBase.AwsLoginInfo;
import com.bellenor.tt.amsbus.client.android.api.AwsBase.IAwsContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AwsLogin {
	/**
	 * Immutable session data. It is built either from the "d" object of a login reply or from a
	 * serialized stream.
	 */
	public static class AwsSessionInfo extends ApiBase.ApiParcelable {
		private final String sSessionID;
		private final int iDriver;
		private final String sDriver;

		/**
		 * Uses org.json getters, so a missing key throws JSONException and no partial object is
		 * created.
		 */
		public AwsSessionInfo(JSONObject json) throws JSONException {
			this.sSessionID = json.getString("sSessionID");
			this.iDriver = json.getInt("iDriver");
			this.sDriver = json.getString("sDriver");
		}
		
		/**
		 * Reads the session ID, then the driver int, then the driver string, which is the order
		 * save writes them; changing one side requires changing the other.
		 */
		public AwsSessionInfo(ApiDataIO.ApiDataInput input) {
			this.sSessionID = input.readString();
			this.iDriver = input.readInt();
			this.sDriver = input.readString();
			
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput output, int flags) {
			output.write(sSessionID);
			output.write(iDriver);
			output.write(sDriver);
		}
		
		public String getSSessionID() {
			return sSessionID;
		}

		public int getIDriver() {
			return iDriver;
		}

		public String getSDriver() {
			return sDriver;
		}

		@Override
		public int hashCode() {
			// Hashes the same three fields that equals compares, so equal objects hash equally:
			// hash = 29*(29*(29*17 + h(sSessionID)) + iDriver) + h(sDriver).
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(sSessionID);
			hash = 29 * hash + iDriver;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(sDriver);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (!(obj instanceof AwsSessionInfo)) {
				return false;
			}
			
			final AwsSessionInfo other = (AwsSessionInfo)obj;
			return other != null
					&& EqualsUtils.equalsCheckNull(this.sSessionID, other.sSessionID)
					&& this.iDriver == other.iDriver
					&& EqualsUtils.equalsCheckNull(this.sDriver, other.sDriver);
		}
		
		/**
		 * Lets input.readObject rebuild an AwsSessionInfo through the stream constructor, as
		 * AwsLoginResult does.
		 */
		public static final ApiCreator<AwsSessionInfo> CREATOR = new ApiCreator<AwsSessionInfo>() {
	        @Override
	        public AwsSessionInfo create(ApiDataInput input) {
	            return new AwsSessionInfo(input);
	        }
	        @Override
	        public AwsSessionInfo[] newArray(int size) {
	            return new AwsSessionInfo[size];
	        }
	    };
	}

	/**
	 * Holds the session data of a login, or null when the result is not valid.
	 */
	public static class AwsLoginResult extends AwsBase.AwsResult<AwsLoginParam> {
		private final AwsSessionInfo sessionInfo;

		public AwsLoginResult(AwsLoginParam param, ITaskError err, AwsSessionInfo sessionInfo) {
			super(param, err);
			this.sessionInfo = sessionInfo;
		}

		public AwsLoginResult(AwsLoginParam param, ITask task, JSONObject json) throws JSONException {
			super(param, task, json);

			// The "d" object is parsed only when isValidResult() is true. Otherwise sessionInfo
			// stays null instead of throwing on a reply without "d".
			if (isValidResult()) {
				JSONObject dJson = json.getJSONObject("d");
				
				sessionInfo = new AwsSessionInfo(dJson);
			} else {
				sessionInfo = null;
			}
		}
		
		/**
		 * Stream layout is the base fields followed by the session object, which is present only
		 * for a valid result; this mirrors save.
		 */
		public AwsLoginResult(ApiDataIO.ApiDataInput input) {
			super(input);
			if (isValidResult()) {
				this.sessionInfo = input.readObject(AwsSessionInfo.CREATOR);
			} else {
				this.sessionInfo = null;
			}
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput output, int flags) {
			super.save(output, flags);
			// This condition must match the one in the reading constructor, or a reader would
			// expect a session object that was never written.
			if (isValidResult()) {
				output.write(sessionInfo, flags);
			}
		}

		/**
		 * Returns null for invalid results, including those made by createErrResult, which passes
		 * null.
		 */
		public AwsSessionInfo getSessionInfo() {
			return sessionInfo;
		}
		
		public static final ApiCreator<AwsLoginResult> CREATOR = new ApiCreator<AwsLoginResult>() {
	        @Override
	        public AwsLoginResult create(ApiDataInput input) {
	            return new AwsLoginResult(input);
	        }
	        @Override
	        public AwsLoginResult[] newArray(int size) {
	            return new AwsLoginResult[size];
	        }
	    };
	}

	/**
	 * Login request. It carries the login credentials and produces an AwsLoginResult.
	 */
	public static class AwsLoginParam extends AwsBase.AwsParam {
		private final AwsLoginInfo info;

		public AwsLoginParam(AwsLoginInfo info) {
			super(false);
			this.info = info;
		}
		
		public AwsLoginParam(ApiDataIO.ApiDataInput input) {
			super(false);
			// Only info goes into the stream. The base is rebuilt with false, as in the other
			// constructor, so nothing of the base needs saving.
			this.info = input.readObject(AwsLoginInfo.CREATOR);
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput output, int flags) {
			output.write(info, flags);
		}

		public AwsLoginInfo getInfo() {
			return info;
		}

		@Override protected String getSubPath() { return "Login"; }
		/**
		 * Builds a fresh JSON object and ignores jsonReq, so the body holds only iUser, sPwd and
		 * sMPZ. Password change does the opposite and adds its fields to jsonReq.
		 */
		@Override protected JSONObject getPostContent(IAwsContext context, ITask task, JSONObject jsonReq) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("iUser", info.getIUser());
			json.put("sPwd", info.getSPwd());
			json.put("sMPZ", info.getSMPZ());
			return json; }
		@Override protected AwsLoginResult createResult(IAwsContext context, ITask task, JSONObject json) throws JSONException { return new AwsLoginResult(this, task, json); }
		/**
		 * Error path: the result carries the error and no session.
		 */
		@Override protected AwsLoginResult createErrResult(ITaskError err) { return new AwsLoginResult(this, err, null); }
		
		public static final ApiCreator<AwsLoginParam> CREATOR = new ApiCreator<AwsLoginParam>() {
	        @Override
	        public AwsLoginParam create(ApiDataInput input) {
	            return new AwsLoginParam(input);
	        }
	        @Override
	        public AwsLoginParam[] newArray(int size) {
	            return new AwsLoginParam[size];
	        }
	    };
	}
	
	/**
	 * Logoff result with no data of its own; it serializes only the base fields.
	 */
	public static class AwsLogoffResult extends AwsBase.AwsResult<AwsLogoffParam> {

		public AwsLogoffResult(AwsLogoffParam param, ITaskError err) { super(param, err); }
		public AwsLogoffResult(AwsLogoffParam param, ITask task, JSONObject json) throws JSONException { super(param, task, json); }
		
		public AwsLogoffResult(ApiDataIO.ApiDataInput input) {
			super(input);
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput output, int flags) {
			super.save(output, flags);
		}
		
		public static final ApiCreator<AwsLogoffResult> CREATOR = new ApiCreator<AwsLogoffResult>() {
	        @Override
	        public AwsLogoffResult create(ApiDataInput input) {
	            return new AwsLogoffResult(input);
	        }
	        @Override
	        public AwsLogoffResult[] newArray(int size) {
	            return new AwsLogoffResult[size];
	        }
	    };
	}
	
	/**
	 * Logoff request with no fields. save writes nothing and the stream constructor reads nothing,
	 * so the two stay in step.
	 */
	public static class AwsLogoffParam extends AwsBase.AwsParamSession {
		
		public AwsLogoffParam() { super(false); }
		
		public AwsLogoffParam(ApiDataIO.ApiDataInput input) {
			super(false);
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput output, int flags) {
		}
		
		@Override protected String getSubPath() { return "Logoff"; }
		/**
		 * Sends the supplied request object unchanged and adds no fields.
		 */
		@Override protected JSONObject getPostContentSession(IAwsContext context, ITask task, JSONObject jsonReq) throws JSONException {
			return jsonReq; }
		@Override protected AwsLogoffResult createResult(IAwsContext context, ITask task, JSONObject json) throws JSONException { return new AwsLogoffResult(this, task, json); }
		/**
		 * Wraps the error in a logoff result.
		 */
		@Override protected AwsLogoffResult createErrResult(ITaskError err) { return new AwsLogoffResult(this, err); }

		public static final ApiCreator<AwsLogoffParam> CREATOR = new ApiCreator<AwsLogoffParam>() {
	        @Override
	        public AwsLogoffParam create(ApiDataInput input) {
	            return new AwsLogoffParam(input);
	        }
	        @Override
	        public AwsLogoffParam[] newArray(int size) {
	            return new AwsLogoffParam[size];
	        }
	    };
	}
	
	/**
	 * Password change result with no data beyond the base result.
	 */
	public static class AwsChangePwdResult extends AwsBase.AwsResult<AwsChangePwdParam> {

		public AwsChangePwdResult(AwsChangePwdParam param, ITaskError err) { super(param, err); }
		public AwsChangePwdResult(AwsChangePwdParam param, ITask task, JSONObject json) throws JSONException { super(param, task, json); }
		
		public AwsChangePwdResult(ApiDataIO.ApiDataInput input) {
			super(input);
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput output, int flags) {
			super.save(output, flags);
		}
		
		public static final ApiCreator<AwsChangePwdResult> CREATOR = new ApiCreator<AwsChangePwdResult>() {
	        @Override
	        public AwsChangePwdResult create(ApiDataInput input) {
	            return new AwsChangePwdResult(input);
	        }
	        @Override
	        public AwsChangePwdResult[] newArray(int size) {
	            return new AwsChangePwdResult[size];
	        }
	    };
	}
	
	/**
	 * Password change request carrying the old and new password.
	 */
	public static class AwsChangePwdParam extends AwsBase.AwsParam {
		private final String sOldPwd;
		private final String sNewPwd;
		
		public AwsChangePwdParam(String sOldPwd, String sNewPwd) { 
			super(false);
			this.sOldPwd = sOldPwd;
			this.sNewPwd = sNewPwd;
		}
		
		public AwsChangePwdParam(ApiDataIO.ApiDataInput input) {
			super(false);
			// Reads the old password first and then the new one, which is the order save writes
			// them.
			this.sOldPwd = input.readString();
			this.sNewPwd = input.readString();
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput output, int flags) {
			output.write(sOldPwd);
			output.write(sNewPwd);
		}

		public String getSOldPwd() {
			return sOldPwd;
		}

		public String getSNewPwd() {
			return sNewPwd;
		}

		@Override protected String getSubPath() { return "ChangePwd"; }
		/**
		 * Adds the two password fields to the supplied jsonReq, so any entries already in it are
		 * sent as well.
		 */
		@Override protected JSONObject getPostContent(IAwsContext context, ITask task, JSONObject jsonReq) throws JSONException {
			jsonReq.put("sOldPwd", sOldPwd);
			jsonReq.put("sNewPwd", sNewPwd);
			return jsonReq; }
		@Override protected AwsChangePwdResult createResult(IAwsContext context, ITask task, JSONObject json) throws JSONException { return new AwsChangePwdResult(this, task, json); }
		/**
		 * Wraps the error in a password change result.
		 */
		@Override protected AwsChangePwdResult createErrResult(ITaskError err) { return new AwsChangePwdResult(this, err); }

		public static final ApiCreator<AwsChangePwdParam> CREATOR = new ApiCreator<AwsChangePwdParam>() {
	        @Override
	        public AwsChangePwdParam create(ApiDataInput input) {
	            return new AwsChangePwdParam(input);
	        }
	        @Override
	        public AwsChangePwdParam[] newArray(int size) {
	            return new AwsChangePwdParam[size];
	        }
	    };
	}
	
}
