/*
 * Gates the storage-upgrade dialog behind the SEND_SMS runtime permission and supplies this app's
 * preference fragment. requestSendSms either reports an existing grant or starts a request whose
 * answer lands in onRequestPermissionsResult, which opens the dialog on grant. Opening the dialog
 * runs RunUpgradeDialogTask, which reads the primary mount's total space and hands it to
 * UpgradeStorageDialog as the current quota.
 */
package net.bradalin.android.simobil.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.PermissionExplanationDialog;
import net.bradalin.api.v2.resources.Mount;

public class SettingsActivity extends net.bradalin.android.app.settings.SettingsActivity {
	private static final String TAG = SettingsActivity.class.getName();

	@Override
	protected SettingsFragment fragment() {
		return new SettingsFragment();
	};

	/**
	 * Each call starts a new task; SEND_SMS should already be granted, since the dialog sends a
	 * text message when a row is picked.
	 */
	protected void runUpgradeDialog() {
		new RunUpgradeDialogTask().execute();
	}

	/**
	 * Returns true only when SEND_SMS is already granted; otherwise it requests the permission,
	 * first showing an explanation dialog when the system asks for a rationale, and returns false.
	 */
	public boolean requestSendSms() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.SEND_SMS)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.SEND_SMS)) {
				PermissionExplanationDialog
						.newInstance(this, net.bradalin.app.R.string.permission_explanation_sms,
								new Runnable() {
									@Override
									public void run() {
										// REQ_PM_SEND_SMS must match the check in
										// onRequestPermissionsResult.
										ActivityCompat
												.requestPermissions(
														SettingsActivity.this,
														new String[]{Manifest.permission.SEND_SMS},
														Constants.REQ_PM_SEND_SMS);
									}
								}).show();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.SEND_SMS}, Constants.REQ_PM_SEND_SMS);
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only a granted REQ_PM_SEND_SMS request opens the upgrade dialog; denials and other codes go to the
	 * parent class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (requestCode == Constants.REQ_PM_SEND_SMS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "Acquired permissions for SMS send.");
			runUpgradeDialog();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private class RunUpgradeDialogTask extends BradalinTask<Void, Long> {

		public RunUpgradeDialogTask() {
			super(SettingsActivity.this);
		}

		@Override
		protected Long doWork(Void... params) throws Exception {
			// Failures are logged and swallowed, so the task yields 0 instead of an error; 0
			// matches none of the dialog's quota steps, leaving every row selectable.
			try {
				for (Mount m : app.api().getMounts()) {
					// Only the first primary mount counts; with no primary mount, 0 is returned.
					if (m.getIsPrimary()) {
						return m.getSpaceTotal();
					}
				}
			} catch (Exception ex) {
				Log.w(TAG, "Failed to fetch mount list.", ex);
			}
			return 0L;
		}

		@Override
		protected void onSuccess(Long result) {
			Dialog dlg = UpgradeStorageDialog.newInstance(SettingsActivity.this, result);
			dlg.show();
		}

		@Override
		protected void onError(Exception err) {
		}
	};
}
