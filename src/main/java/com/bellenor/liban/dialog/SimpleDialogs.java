/*
 * Shows one progress dialog and any number of message dialogs for an owner, always in the fragment
 * manager the owner returns at the time of the call. The progress dialog is found again by its
 * tag, or through the field set when it was last shown. This way a repeated show only updates its
 * message, and hide dismisses the dialog actually shown. A message dialog reports its closing to
 * whatever owner hosts it then, which may finish itself. A progress dialog restored in a fresh
 * process dismisses itself.
 */
package com.bellenor.liban.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.R;
import com.bellenor.liban.task.TaskInterfaces;

import java.util.UUID;

/**
 * Progress and message dialogs of one owner. Kept in a view model, it outlives the owner's
 * instances: the dialogs are fragments in the owner's current fragment manager, so they come back
 * after re-creation. Transactions allow state loss, so calls right after onSaveInstanceState do no
 * harm.
 */
public class SimpleDialogs {
	/**
	 * At most one progress dialog is looked up per fragment manager. Message dialogs share a tag
	 * but are never looked up.
	 */
	private static final String TAG_PROGRESS_DIALOG = SimpleDialogs.class.getName() + ".PROGRESS_DIALOG";
	private static final String TAG_MSG_DIALOG = SimpleDialogs.class.getName() + ".MSG_DIALOG";

	/**
	 * Asked on every call, so the dialogs follow the owner's current fragment manager.
	 */
	private final ISimpleDialogsOwner owner;
	// The progress dialog last shown. Needed until the transaction adding it has run, because until
	// then it cannot be found by its tag.
	private ProgressDialogFragment progressDialog;

	public SimpleDialogs(ISimpleDialogsOwner owner) {
		this.owner = owner;
	}

	/**
	 * Shows the progress dialog, or changes the message of the one already shown.
	 */
	public void showProgressDialog(String message, boolean cancelable) {
		FragmentManager fm = owner.getFragmentManagerForDialogs();
		ProgressDialogFragment dialog = findProgressDialog(fm);
		if (dialog != null) {
			// Updating keeps a single progress dialog instead of stacking several.
			dialog.update(message, cancelable);
		}
		else {
			progressDialog = ProgressDialogFragment.newInstance(message, cancelable);
			fm.beginTransaction().add(progressDialog, TAG_PROGRESS_DIALOG).commitAllowingStateLoss();
		}
	}

	/**
	 * Does nothing when no progress dialog is shown.
	 */
	public void hideProgressDialog() {
		ProgressDialogFragment dialog = findProgressDialog(owner.getFragmentManagerForDialogs());
		// Cleared first, so a later show creates a fresh dialog.
		progressDialog = null;
		if (dialog != null) {
			// Marked before the dismiss, which runs later, so findProgressDialog ignores the
			// dialog while it is still in the fragment manager.
			dialog.dismissing = true;
			dialog.dismissAllowingStateLoss();
		}
	}

	public void showMsgNoTitle(String message) {
		// Title id 0 means no title.
		showMsg(0, message, false);
	}

	public void showErrorMsg(String message) {
		showMsg(R.string.error, message, false);
	}

	/**
	 * Shows the error of the result. With finishOwnerOnClose, closing the dialog calls
	 * finishFromErrorDialog() on the owner the dialog belongs to at that time.
	 */
	public void showErrorMsg(TaskInterfaces.ITaskContext context, TaskInterfaces.ITaskResult result, boolean finishOwnerOnClose) {
		// The message text is built now from the error and context, then kept in the arguments.
		showMsg(R.string.error, result.getError().getDecoratedMsg(context), finishOwnerOnClose);
	}

	private void showMsg(int titleResId, CharSequence message, boolean finishOwnerOnClose) {
		// Each call adds a new dialog, so several messages can stack.
		owner.getFragmentManagerForDialogs().beginTransaction()
				.add(MsgDialogFragment.newInstance(titleResId, message, finishOwnerOnClose), TAG_MSG_DIALOG)
				.commitAllowingStateLoss();
	}

	private ProgressDialogFragment findProgressDialog(FragmentManager fm) {
		// Also finds a dialog re-created after the owner was.
		Fragment fragment = fm.findFragmentByTag(TAG_PROGRESS_DIALOG);
		if (fragment instanceof ProgressDialogFragment && !((ProgressDialogFragment) fragment).dismissing) {
			// Points the field at the dialog actually in fm, e.g. one re-created after the owner
			// was.
			progressDialog = (ProgressDialogFragment) fragment;
			return progressDialog;
		}
		// A dialog whose adding transaction has not run yet already has its fragment manager set.
		if (progressDialog != null && progressDialog.getFragmentManager() == fm && !progressDialog.dismissing)
			return progressDialog;
		return null;
	}

	public interface ISimpleDialogsOwner {
		FragmentManager getFragmentManagerForDialogs();

		void finishFromErrorDialog();
	}

	public static class ProgressDialogFragment extends BaseDialogFragmentExt {
		private static final String ARG_MESSAGE = "message";
		private static final String ARG_PROCESS_TOKEN = "processToken";
		/**
		 * Random per process and copied into each dialog's arguments; a mismatch after restore
		 * means the dialog outlived the process that showed it.
		 */
		private static final String PROCESS_TOKEN = UUID.randomUUID().toString();

		// Set once the dialog is on its way out, so it is not updated instead of showing a new one.
		private boolean dismissing = false;

		static ProgressDialogFragment newInstance(String message, boolean cancelable) {
			ProgressDialogFragment fragment = new ProgressDialogFragment();
			Bundle args = new Bundle();
			args.putString(ARG_MESSAGE, message);
			args.putString(ARG_PROCESS_TOKEN, PROCESS_TOKEN);
			fragment.setArguments(args);
			fragment.setCancelable(cancelable);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Restored in a new process: the work it waited for is gone and nobody would hide it.
			if (!PROCESS_TOKEN.equals(getArguments().getString(ARG_PROCESS_TOKEN))) {
				dismissing = true;
				dismissAllowingStateLoss();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(requireContext());
			// Shows activity without a progress value.
			dialog.setIndeterminate(true);
			dialog.setMessage(getArguments().getString(ARG_MESSAGE));
			return dialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// Set on back or an outside touch, so the next showProgressDialog adds a new dialog
			// instead of updating one that is closing.
			dismissing = true;
		}

		void update(String message, boolean cancelable) {
			// The arguments keep the message for a re-created dialog.
			getArguments().putString(ARG_MESSAGE, message);
			// Also applies to the dialog already shown, not only to later ones.
			setCancelable(cancelable);
			// Null before onCreateDialog has run; the arguments then supply the message.
			if (getDialog() != null)
				((ProgressDialog) getDialog()).setMessage(message);
		}
	}

	public static class MsgDialogFragment extends BaseDialogFragmentExt {
		private static final String ARG_TITLE_RES_ID = "titleResId";
		private static final String ARG_MESSAGE = "message";
		private static final String ARG_FINISH_OWNER_ON_CLOSE = "finishOwnerOnClose";

		static MsgDialogFragment newInstance(int titleResId, CharSequence message, boolean finishOwnerOnClose) {
			// Every setting goes into the arguments, so a re-created dialog shows the same thing.
			MsgDialogFragment fragment = new MsgDialogFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_TITLE_RES_ID, titleResId);
			args.putCharSequence(ARG_MESSAGE, message);
			args.putBoolean(ARG_FINISH_OWNER_ON_CLOSE, finishOwnerOnClose);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
					.setMessage(getArguments().getCharSequence(ARG_MESSAGE))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onClose();
						}
					});
			// 0 = no title
			int titleResId = getArguments().getInt(ARG_TITLE_RES_ID);
			if (titleResId != 0)
				builder.setTitle(titleResId);
			return builder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			onClose();
		}

		// Closed by the user: the button, back or a touch outside. Not called on re-creation.
		private void onClose() {
			Object owner = getOwner();
			// The owner is looked up at close time, so after re-creation it is the new owner
			// instance that finishes.
			if (getArguments().getBoolean(ARG_FINISH_OWNER_ON_CLOSE) && owner instanceof ISimpleDialogsOwner)
				((ISimpleDialogsOwner) owner).finishFromErrorDialog();
		}
	}
}
