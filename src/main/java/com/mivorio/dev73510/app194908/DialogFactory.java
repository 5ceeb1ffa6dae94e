/*
 * Builds the screens' dialog 0, the help dialog.
 */
package com.mivorio.dev73510.app194908;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class DialogFactory {

	private DialogFactory() {
	}

	/**
	 * Builds a new dialog on every call, with title and text from string resources; the OK button
	 * has no listener, so a tap on it only dismisses the dialog.
	 */
	public static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.help)
				.setMessage(R.string.help_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
