package net.bradalin.android.foundation.app;

import android.preference.PreferenceManager;

import net.bradalin.android.app.BradalinApp;

/**
 * The application of the tests and the start command (robolectric.properties): before the app
 * starts, its baseUrl setting is pointed at the stand-in server, so its own start-up login goes there.
 */
public class TestBradalinApp extends BradalinApp {

    /** The stand-in server's URL, set before the application is created (AppTestBase.useServer). */
    static String baseUrl;

    @Override
    public void onCreate() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(Preferences.PREF_BASE_URL, baseUrl).commit();
        super.onCreate();
    }
}
