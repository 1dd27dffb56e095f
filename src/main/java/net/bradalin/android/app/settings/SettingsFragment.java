package net.bradalin.android.app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.app.Preferences;
import net.bradalin.app.R;

/**
 * Base settings fragment: loads R.xml.prefs and reacts to the preferences that need the screen.
 * The app's own listener handles the rest (link passwords, media upload).
 */
public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = SettingsFragment.class.getName();

    protected SettingsActivity activity;
    protected ABradalinApp app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = (SettingsActivity) getActivity();
        app = activity.app();

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs);
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A new language shows once the screen is built again.
        if (Preferences.PREF_LANGUAGE.equals(key) && app.setPreferredLanguage()) {
            activity.recreate();
        }
    }
}
