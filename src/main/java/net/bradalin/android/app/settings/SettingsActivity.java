package net.bradalin.android.app.settings;

import android.os.Bundle;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.BradalinActionBarActivity;

/**
 * Base settings screen: shows the preference fragment that the subclass gives.
 */
public abstract class SettingsActivity extends BradalinActionBarActivity<ABradalinApp> {
	private static final String TAG = SettingsActivity.class.getName();

	protected abstract SettingsFragment fragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment())
					.commit();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
