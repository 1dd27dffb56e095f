/*
 * Adds click behaviour to two preferences defined by the inherited settings screen: the upgrade
 * button opens the storage-upgrade dialog through the host SettingsActivity, and the about entry
 * opens the app's configured base URL in a viewer.
 */
package net.bradalin.android.simobil.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import net.bradalin.android.foundation.ui.ButtonPreference;
import net.bradalin.android.foundation.ui.TextViewPreference;
import net.bradalin.app.R;

public class SettingsFragment extends net.bradalin.android.app.settings.SettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = SettingsFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButtonPreference upgradePref = (ButtonPreference) findPreference("info.upgrade");
        upgradePref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If SEND_SMS is already granted the dialog opens now; otherwise requestSendSms
                // starts the permission request and the activity opens the dialog itself on grant,
                // so nothing more is done here. The cast assumes the fragment is hosted by
                // SettingsActivity.
                if (((SettingsActivity) SettingsFragment.this.activity).requestSendSms()) {
                    ((SettingsActivity) SettingsFragment.this.activity).runUpgradeDialog();
                }
            }
        });

        TextViewPreference about = (TextViewPreference) findPreference("info.about");
        about.setText(getString(R.string.pref_info_about));
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse(SettingsFragment.this.app.getPrefs().getBaseUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
