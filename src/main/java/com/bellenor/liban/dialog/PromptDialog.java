/*
 * Shows a question as a dialog fragment and reports the answer once. show() first reuses a dialog
 * that is already showing; otherwise it stores every setting in the arguments and adds a new
 * dialog by transaction. onCreateDialog builds the AlertDialog from those arguments each time the
 * dialog is created. Button clicks and cancellation all end in onDone, whose done flag lets only
 * the first of them reach the owner.
 */
package com.bellenor.liban.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A question with a positive and an optional negative button. The answer goes to the owner (the
 * parent fragment, else the activity) if it implements OnPromptDialogDone, together with the tag
 * and extras given to show. Everything is kept in the arguments, so it survives re-creation.
 */
public class PromptDialog extends BaseDialogFragmentExt {
	/**
	 * Argument keys; the values are set in show and read in onCreateDialog and onDone.
	 */
	private static final String ARG_CALLBACK_TAG = "callbackTag";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_SHOW_NEGATIVE_BUTTON = "showNegativeButton";
	private static final String ARG_CANCEL_ON_TOUCH_OUTSIDE = "cancelOnTouchOutside";
	private static final String ARG_EXTRAS = "extras";
	private static final String ARG_POSITIVE_TEXT = "positiveText";
	private static final String ARG_NEGATIVE_TEXT = "negativeText";
	private static final String ARG_MESSAGE_IS_HTML = "messageIsHtml";

	// Set when the answer has been given, so it is given only once and the dialog is not reused.
	private boolean done = false;

	public interface OnPromptDialogDone {
		/**
		 * cancelled is false only when the positive button was pressed.
		 */
		void onPromptDialogDone(String tag, boolean cancelled, Bundle extras);
	}

	public static PromptDialog show(FragmentManager fm, PromptDialog existing, String fragmentTag, String callbackTag,
									String title, String message, boolean showNegativeButton) {
		// Uses these defaults: cancelable, cancelled on an outside touch, no extras, default
		// button texts and a plain-text message.
		return show(fm, existing, fragmentTag, callbackTag, title, message, showNegativeButton, true, true, null);
	}

	public static PromptDialog show(FragmentManager fm, PromptDialog existing, String fragmentTag, String callbackTag,
									String title, String message, boolean showNegativeButton, boolean cancelable, boolean cancelOnTouchOutside,
									Bundle extras) {
		return show(fm, existing, fragmentTag, callbackTag, title, message, showNegativeButton, cancelable, cancelOnTouchOutside, extras, null, null, false);
	}

	/**
	 * Shows the dialog in fm under fragmentTag and returns it. A dialog still shown, either existing
	 * or one found in fm under fragmentTag, is returned instead of showing a second one.
	 * An empty title means no title; null button texts mean OK and Cancel.
	 */
	public static PromptDialog show(FragmentManager fm, PromptDialog existing, String fragmentTag, String callbackTag,
									String title, String message, boolean showNegativeButton, boolean cancelable, boolean cancelOnTouchOutside,
									Bundle extras, String positiveText, String negativeText, boolean messageIsHtml) {
		// Reuse avoids a second dialog when show is called again, e.g. after repeated taps.
		if (isShownIn(existing, fm))
			return existing;
		// After re-creation the caller's reference may be stale or null, but the dialog restored
		// by the fragment manager is found by its tag.
		Fragment found = fm.findFragmentByTag(fragmentTag);
		if (found instanceof PromptDialog && isShownIn((PromptDialog) found, fm))
			return (PromptDialog) found;

		PromptDialog dialog = new PromptDialog();
		Bundle args = new Bundle();
		args.putString(ARG_CALLBACK_TAG, callbackTag);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putBoolean(ARG_SHOW_NEGATIVE_BUTTON, showNegativeButton);
		args.putBoolean(ARG_CANCEL_ON_TOUCH_OUTSIDE, cancelOnTouchOutside);
		args.putBundle(ARG_EXTRAS, extras);
		args.putString(ARG_POSITIVE_TEXT, positiveText);
		args.putString(ARG_NEGATIVE_TEXT, negativeText);
		args.putBoolean(ARG_MESSAGE_IS_HTML, messageIsHtml);
		dialog.setArguments(args);
		// Set on the fragment rather than in the arguments, because DialogFragment saves its
		// cancelable state itself.
		dialog.setCancelable(cancelable);
		// Allowing state loss lets show be called after the state was saved; a dialog added then
		// may not survive re-creation.
		fm.beginTransaction().add(dialog, fragmentTag).commitAllowingStateLoss();
		return dialog;
	}

	// Also true while the transaction adding the dialog has not run yet.
	private static boolean isShownIn(PromptDialog dialog, FragmentManager fm) {
		// done excludes a dialog that has already answered and isRemoving excludes one being
		// dismissed; comparing the fragment manager excludes a dialog hosted elsewhere.
		return dialog != null && !dialog.done && dialog.getFragmentManager() == fm && !dialog.isRemoving();
	}

	@Override
	@SuppressWarnings("deprecation")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

		String title = args.getString(ARG_TITLE);
		// A null or empty title leaves the dialog without one.
		if (!TextUtils.isEmpty(title))
			builder.setTitle(title);
		String message = args.getString(ARG_MESSAGE);
		// HTML is parsed only when asked for and the message is non-null; otherwise the text is
		// shown as it is.
		builder.setMessage(args.getBoolean(ARG_MESSAGE_IS_HTML) && message != null ? Html.fromHtml(message) : message);

		String positiveText = args.getString(ARG_POSITIVE_TEXT);
		builder.setPositiveButton(positiveText != null ? positiveText : getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// false means not cancelled, i.e. the positive answer.
				onDone(false);
			}
		});
		if (args.getBoolean(ARG_SHOW_NEGATIVE_BUTTON)) {
			String negativeText = args.getString(ARG_NEGATIVE_TEXT);
			builder.setNegativeButton(negativeText != null ? negativeText : getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onDone(true);
				}
			});
		}

		AlertDialog dialog = builder.create();
		// Applied to every newly created dialog, so it still holds after re-creation.
		dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCEL_ON_TOUCH_OUTSIDE));
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Back or a touch outside counts as cancelled.
		onDone(true);
	}

	private void onDone(boolean cancelled) {
		// Only the first answer is reported; any later call, e.g. a cancel after a click, returns
		// here.
		if (done)
			return;
		done = true;

		Object owner = getOwner();
		if (owner instanceof OnPromptDialogDone)
			((OnPromptDialogDone) owner).onPromptDialogDone(getArguments().getString(ARG_CALLBACK_TAG), cancelled, getArguments().getBundle(ARG_EXTRAS));
	}
}
