/*
 * Models the outcome of a task as an error object that can be written to the library's data
 * streams and read back, with OK standing for success. Each error may carry debug info, which is
 * built only when it was switched on globally, and records the param class, task id, exception and
 * a message. BaseError covers the library's own outcomes and is told apart by its kind, and
 * TaskException lets task code end with any such error.
 */
package com.bellenor.liban.task;

import android.widget.Toast;

import com.bellenor.liban.R;
import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;

import java.io.PrintWriter;
import java.io.StringWriter;

public class TaskErrors {

	/**
	 * The error of a task result; a success carries the OK error. Every concrete class needs a
	 * static CREATOR, as errors are written with their class name.
	 */
	public interface ITaskError extends ApiBase.IApiParcelable {
		/**
		 * Plain text for the user.
		 */
		String getMsg(ITaskContext context);

		/**
		 * Styled text for the user.
		 */
		CharSequence getDecoratedMsg(ITaskContext context);

		/**
		 * A short key for analytics.
		 */
		String getGoogleAnalyticsId();
	}

	public static abstract class TaskError extends ApiBase.ApiParcelable implements ITaskError {
		/**
		 * May be null; it is written as an optional object, so a null reads back as null.
		 */
		private final TaskErrorDebugInfo debugInfo;

		/**
		 * debugInfo is null when debug info is disabled.
		 */
		public TaskError(TaskErrorDebugInfo debugInfo) {
			this.debugInfo = debugInfo;
		}

		public TaskError(ApiDataInput in) {
			this.debugInfo = in.readOptObject(TaskErrorDebugInfo.CREATOR);
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			// Subclasses call this first and then append their own fields, and their stream
			// constructors read in the same order after super(in).
			out.writeOpt(debugInfo, flags);
		}

		/**
		 * Must be called on the main thread.
		 */
		public static void showToast(ITaskContext context, ITaskError error) {
			// Uses the decorated text; for a BaseError that is getMsg, so an OK error gives an
			// empty toast.
			Toast.makeText(context.getAndroidContext(), error.getDecoratedMsg(context), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The library's own errors, including OK.
	 */
	public static class BaseError extends TaskError {
		/**
		 * Stored by ordinal, so reordering or removing constants changes what previously written
		 * errors read back as; new constants go at the end.
		 */
		private enum Kind {
			OK,
			CONNECTION_COMMUNICATION,
			CONNECTION_UNEXPECTED_RES,
			UNKNOWN
		}

		private final Kind kind;

		public static final ApiBase.ApiCreator<BaseError> CREATOR = new ApiBase.ApiCreator<BaseError>() {
			@Override public BaseError create(ApiDataInput in) { return new BaseError(in); }
			@Override public BaseError[] newArray(int size) { return new BaseError[size]; }
		};

		public static BaseError createOk(ITaskParam param, ITask task) {
			// When debug info is enabled, even a success carries it, built with no exception and
			// no message, so it records which param and task produced it.
			return new BaseError(Kind.OK, TaskErrorDebugInfo.createErr(param, task));
		}

		public static BaseError createConnectionCommunication(TaskErrorDebugInfo debugInfo) {
			return new BaseError(Kind.CONNECTION_COMMUNICATION, debugInfo);
		}

		public static BaseError createConnectionUnexpectedRes(TaskErrorDebugInfo debugInfo) {
			return new BaseError(Kind.CONNECTION_UNEXPECTED_RES, debugInfo);
		}

		public static BaseError createUnknown(TaskErrorDebugInfo debugInfo) {
			return new BaseError(Kind.UNKNOWN, debugInfo);
		}

		public static boolean isOk(ITaskError error) {
			return isKind(error, Kind.OK);
		}

		public static boolean isConnectionErrorCommunication(ITaskError error) {
			return isKind(error, Kind.CONNECTION_COMMUNICATION);
		}

		/**
		 * A communication error or an unexpected response.
		 */
		public static boolean isConnectionError(ITaskError error) {
			return isKind(error, Kind.CONNECTION_COMMUNICATION) || isKind(error, Kind.CONNECTION_UNEXPECTED_RES);
		}

		private static boolean isKind(ITaskError error, Kind kind) {
			// Any other ITaskError class is never one of these kinds, so isOk, for example, is
			// false for every error that is not a BaseError.
			return error instanceof BaseError && ((BaseError)error).kind == kind;
		}

		private BaseError(Kind kind, TaskErrorDebugInfo debugInfo) {
			super(debugInfo);
			this.kind = kind;
		}

		public BaseError(ApiDataInput in) {
			super(in);
			// Reads the kind after the debug info, in the same order save writes them; an ordinal
			// outside the enum's range throws ArrayIndexOutOfBoundsException.
			this.kind = Kind.values()[in.readInt()];
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			out.write(kind.ordinal());
		}

		/**
		 * Empty for OK.
		 */
		@Override
		public String getMsg(ITaskContext context) {
			switch (kind) {
				case OK:
					return "";
				case CONNECTION_COMMUNICATION:
					return context.getAndroidContext().getString(R.string.err_connection_error_communication);
				case CONNECTION_UNEXPECTED_RES:
					return context.getAndroidContext().getString(R.string.err_connection_error_unexpected_res);
				default:
					// UNKNOWN, and any later constant without its own case, gets the generic text.
					return context.getAndroidContext().getString(R.string.err_unknown_error);
			}
		}

		@Override
		public CharSequence getDecoratedMsg(ITaskContext context) {
			return getMsg(context);
		}

		@Override
		public String getGoogleAnalyticsId() {
			// A communication error, for example, gives "Base:CONNECTION_COMMUNICATION"; because
			// the enum name is used, renaming a constant changes the key.
			return "Base:" + kind.name();
		}
	}

	/**
	 * Where an error came from: param class, task id, exception and a message. Created only when
	 * enabled by setup(), otherwise createErr returns null.
	 */
	public static class TaskErrorDebugInfo extends ApiBase.ApiParcelable {
		/**
		 * Volatile, so a change made by setup on one thread is seen by worker threads that call
		 * createErr.
		 */
		private static volatile boolean enabled = false;
		private static volatile boolean withStackTrace = false;

		private final String paramClass;
		private final String taskId;
		private final String exception;
		private final String msg;

		public static final ApiBase.ApiCreator<TaskErrorDebugInfo> CREATOR = new ApiBase.ApiCreator<TaskErrorDebugInfo>() {
			@Override public TaskErrorDebugInfo create(ApiDataInput in) { return new TaskErrorDebugInfo(in); }
			@Override public TaskErrorDebugInfo[] newArray(int size) { return new TaskErrorDebugInfo[size]; }
		};

		/**
		 * withStackTrace: the exception is recorded with its stack trace, not only its text.
		 */
		public static void setup(boolean enabled, boolean withStackTrace) {
			TaskErrorDebugInfo.enabled = enabled;
			TaskErrorDebugInfo.withStackTrace = withStackTrace;
		}

		public static TaskErrorDebugInfo createErr(ITaskParam param, ITask task) {
			return createErr(param, task, null, null);
		}

		/**
		 * e and msg may be null.
		 */
		public static TaskErrorDebugInfo createErr(ITaskParam param, ITask task, Exception e, String msg) {
			// When disabled, every error carries null debug info and no strings are built.
			if (!enabled)
				return null;

			String exception = null;
			if (e != null) {
				if (withStackTrace) {
					StringWriter writer = new StringWriter();
					// printStackTrace writes into the StringWriter, so exception holds the full
					// trace, causes included.
					e.printStackTrace(new PrintWriter(writer));
					exception = writer.toString();
				}
				else
					exception = e.toString();
			}
			// param is required, because its class name is always recorded; a null task leaves
			// taskId null.
			return new TaskErrorDebugInfo(param.getClass().getName(), task != null ? task.getId() : null, exception, msg);
		}

		private TaskErrorDebugInfo(String paramClass, String taskId, String exception, String msg) {
			this.paramClass = paramClass;
			this.taskId = taskId;
			this.exception = exception;
			this.msg = msg;
		}

		public TaskErrorDebugInfo(ApiDataInput in) {
			this.paramClass = in.readString();
			// paramClass is read as a required string and the rest as optional strings, in the
			// order save writes them.
			this.taskId = in.readOptString();
			this.exception = in.readOptString();
			this.msg = in.readOptString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(paramClass);
			out.writeOpt(taskId);
			out.writeOpt(exception);
			out.writeOpt(msg);
		}

		@Override
		public String toString() {
			return "param: " + paramClass + ", task: " + taskId + ", msg: " + msg + ", exception: " + exception;
		}
	}

	/**
	 * Thrown inside a task to end it with the given error.
	 */
	public static class TaskException extends Exception {
		/**
		 * The error the catching code ends the task with; the exception itself carries no message.
		 */
		private final ITaskError error;

		public TaskException(ITaskError error) {
			this.error = error;
		}

		public ITaskError getError() {
			return error;
		}
	}
}
