/*
 * Builds an alert dialog that explains why a permission is needed, using the caller's message
 * resource. It runs onConfirm when the user leaves it by the button or by cancelling.
 */
package net.bradalin.android.foundation.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import net.bradalin.android.foundation.R;

public class PermissionExplanationDialog {

	IBradalinActivity parent;
	int explanationId;
	Runnable onConfirm;

	public static Dialog newInstance(IBradalinActivity parent, int explanationId, Runnable onConfirm) {
		// Returns the dialog without showing it; the caller must call show, and parent must be an
		// Activity.
		return new PermissionExplanationDialog(parent, explanationId, onConfirm).dialog();
	}

	private PermissionExplanationDialog(IBradalinActivity parent, int explanationId, Runnable onConfirm) {
		this.parent = parent;
		this.explanationId = explanationId;
		this.onConfirm = onConfirm;
	}

	private Dialog dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder((Activity) parent);
		return builder.setTitle(R.string.permission_explain_title).setMessage(this.explanationId)
				.setNeutralButton(R.string.permission_explain_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onConfirm.run();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						onConfirm.run();
					}
				}).create();
	}

}
