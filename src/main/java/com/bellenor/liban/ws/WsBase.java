/*
 * Base types for web-service calls run as tasks. A WsParam describes one call, and a WsResult
 * carries that param back together with an error status. createResult wraps createResultUncached.
 * On each attempt, createResultUncached builds a request with the subclass's createRequest, sends
 * it on one shared OkHttpClient and passes an accepted response to the subclass's createResult.
 * Every failure is turned into the subclass's error result. Subclasses supply the request, the
 * parsing and the error result, and they may override the retry count, the accepted codes and the
 * client.
 */
package com.bellenor.liban.ws;

import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WsBase {

	/**
	 * Marker interface with no members of its own; it narrows task params to web-service params.
	 */
	public interface IWsParam extends TaskInterfaces.ITaskParam {

	}

	public interface IWsResult extends TaskInterfaces.ITaskResult {

	}

	/**
	 * Immutable holder of the param and the error (the OK error for a success).
	 */
	public static abstract class WsResult<TParam extends IWsParam> implements IWsResult {
		private final TParam param;
		private final ITaskError error;

		public WsResult(TParam param, ITaskError error) {
			this.param = param;
			this.error = error;
		}

		@Override
		public TParam getParam() {
			return param;
		}

		@Override
		public ITaskError getError() {
			return error;
		}

		@Override
		public boolean isValidResult() {
			return BaseError.isOk(error);
		}

		/**
		 * A communication error or an unexpected response.
		 */
		public boolean isConnectionError() {
			return BaseError.isConnectionError(error);
		}

		/**
		 * Whether the result may be kept and reused for an equal param.
		 */
		public boolean isCacheableResult() {
			// Defaults to false; a subclass overrides it to allow reuse.
			return false;
		}
	}

	/**
	 * A web-service call: builds the request, sends it (with retries on communication errors)
	 * and turns the response into a result. Keeps no state of a call, so it may be run again
	 * from inside itself.
	 */
	public static abstract class WsParam implements IWsParam {
		/**
		 * Created once and returned for every call of every subclass.
		 */
		private static final TaskExecutionSettings TASK_EXECUTION_SETTINGS_WS = new TaskExecutionSettings(WsParam.class.getSimpleName(), false);

		/**
		 * Created lazily in getClient under the WsParam class lock. Being static, it is shared by
		 * all subclasses and calls, along with its connection pool.
		 */
		private static OkHttpClient client;

		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext context) {
			return TASK_EXECUTION_SETTINGS_WS;
		}

		/**
		 * A TaskException ends the call with its error.
		 */
		@Override
		public IWsResult createResult(ITaskContext context, ITask task) {
			try {
				// A TaskException escapes the retry loop, so it also skips any attempts that
				// remain.
				return createResultUncached(context, task);
			} catch (TaskException e) {
				return createErrorResult(context, task, e.getError());
			}
		}

		/**
		 * Up to 1 + getRetries() attempts; only an IOException starts another one. Runtime
		 * exceptions (e.g. from createRequest) are not caught.
		 */
		public IWsResult createResultUncached(ITaskContext context, ITask task) throws TaskException {
			// With the default of 1: attempt 0 fails with an IOException, 0 >= 1 is false, so the
			// loop runs attempt 1; if that fails, 1 >= 1 ends the call with a communication error.
			// A value of 0 gives a single attempt.
			int retries = getRetries(context, task);
			for (int retry = 0; ; retry++) {
				// The request is rebuilt on every attempt, so createRequest runs once per try and
				// must give the same request each time.
				Request request = createRequest(context, task).build();
				// try-with-resources closes the response on every exit, including after
				// createResult has read it, so createResult must not keep the response or its
				// body. The attempt index is passed on so an override can choose a client per
				// attempt.
				try (Response response = getClient(context, task, retry).newCall(request).execute()) {
					// A code that is not accepted, such as 404 or 500, is never retried. It ends
					// the call at once with an unexpected-response error whose debug text records
					// the code.
					if (!isResponseCodeAcceptable(response.code()))
						return createErrorResult(context, task, BaseError.createConnectionUnexpectedRes(TaskErrorDebugInfo.createErr(this, task, null, "Response code: " + response.code())));

					// An IOException thrown while createResult reads the body is caught below as
					// well, so a failed body read also leads to a retry.
					return createResult(context, task, response);
				} catch (IOException e) {
					// While attempts remain, the exception is dropped and the next attempt starts
					// at once, with no delay in between.
					if (retry >= retries)
						return createErrorResult(context, task, BaseError.createConnectionCommunication(TaskErrorDebugInfo.createErr(this, task, e, "")));
				}
			}
		}

		/**
		 * The result of a call that ended with the error.
		 */
		public abstract IWsResult createErrorResult(ITaskContext context, ITask task, ITaskError error);

		/**
		 * One client shared by all params, built lazily.
		 */
		protected OkHttpClient getClient(ITaskContext context, ITask task, int retry) {
			// Locking on the class ensures that concurrent first calls create only one client.
			synchronized (WsParam.class) {
				if (client == null)
					client = new OkHttpClient();
				return client;
			}
		}

		protected int getRetries(ITaskContext context, ITask task) {
			// The number of extra attempts after the first.
			return 1;
		}

		/**
		 * Codes whose body is passed to createResult; 2xx by default.
		 */
		protected boolean isResponseCodeAcceptable(int responseCode) {
			// For example, 204 is accepted; 199 and 304 are not.
			return responseCode >= 200 && responseCode < 300;
		}

		/**
		 * Called once per attempt. Throwing TaskException ends the call with that error and skips
		 * any retries.
		 */
		protected abstract Request.Builder createRequest(ITaskContext context, ITask task) throws TaskException;

		/**
		 * Reads the response of an acceptable code. The response is closed by the caller.
		 */
		protected abstract IWsResult createResult(ITaskContext context, ITask task, Response response) throws TaskException, IOException;
	}
}
