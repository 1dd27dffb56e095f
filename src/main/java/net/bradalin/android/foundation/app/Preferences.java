/*
 * Typed access to the default SharedPreferences for the server URL, OAuth refresh token, email,
 * link-password flags and language. Each setter commits synchronously through edit(). A listener
 * given to the constructor is registered with SharedPreferences and is told when keys change. Each
 * getter supplies its own default when a key is absent.
 */
package net.bradalin.android.foundation.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.bradalin.android.foundation.R;

public class Preferences {
    public static final String CATEGORY_AUTOUPLOAD = "category.autoupload";
    public static final String PREF_DLINK_PASSWORD = "security.password.dlink";
    public static final String PREF_ULINK_PASSWORD = "security.password.ulink";
    public static final String CATEGORY_LANGUAGE = "category.language";
    public static final String PREF_LANGUAGE = "language";

    public static final String SORT_ATTRIBUTE_NAME = "name";
    public static final String SORT_ATTRIBUTE_TIME = "time";
    public static final String SORT_ATTRIBUTE_SIZE = "size";

    public static final String PREF_BASE_URL = "baseUrl";
    public static final String PREF_EMAIL = "email";
    public static final String PREF_LEGACY_TOKEN = "token";
    public static final String PREF_REFRESH_TOKEN = "refresh_token";

    protected Context ctx;

    protected SharedPreferences prefs;

    /**
     * The listener is optional. ABradalinApp passes itself so that link-password changes can be
     * sent to the server.
     */
    public Preferences(Context ctx, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.ctx = ctx;

        // Uses the app-wide default preferences file, so a settings screen backed by the same file
        // writes to these keys.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        if (listener != null) {
            registerListener(listener);
        }
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public SharedPreferences get() {
        return prefs;
    }

    public String getBaseUrl() {
        // Without a stored URL, the API base URL from resources is returned.
        return prefs.getString(PREF_BASE_URL,
                ctx.getResources().getString(R.string.bradalin_api_base_url));
    }

    public void setBaseUrl(String url) {
        // commit writes to disk before returning. Its boolean result is ignored here and in the
        // other setters.
        edit().putString(PREF_BASE_URL, url).commit();
    }

    public String getOAuthToken() {
        // Returns "NOTOKEN" when nothing is stored. login() sends that value as the refresh token.
        return prefs.getString(PREF_REFRESH_TOKEN, "NOTOKEN");
    }

    public void setOAuthToken(String token) {
        edit().putString(PREF_REFRESH_TOKEN, token).commit();
    }

    public String getLegacyToken() {
        // Unlike the other string getters, this returns null when the key is absent.
        return prefs.getString(PREF_LEGACY_TOKEN, null);
    }

    public void clearLegacyToken() {
        edit().remove(PREF_LEGACY_TOKEN).commit();
    }

    public String getEmail() {
        return prefs.getString(PREF_EMAIL, "");
    }

    public void setEmail(String email) {
        edit().putString(PREF_EMAIL, email).commit();
    }

    public boolean getUploadLinkPassword() {
        // Upload-link passwords default to on and download-link passwords default to off.
        // fetchUserInfo overwrites both with the server's values.
        return prefs.getBoolean(PREF_ULINK_PASSWORD, true);
    }

    public void setUploadLinkPassword(boolean v) {
        edit().putBoolean(PREF_ULINK_PASSWORD, v).commit();
    }

    public boolean getDownloadLinkPassword() {
        return prefs.getBoolean(PREF_DLINK_PASSWORD, false);
    }

    public void setDownloadLinkPassword(boolean v) {
        edit().putBoolean(PREF_DLINK_PASSWORD, v).commit();
    }

    public String getLanguage() {
        // An empty string makes setPreferredLanguage fall back to the system locale.
        return prefs.getString(PREF_LANGUAGE, "");
    }
}
