/*
 * Typed accessors over the shared preferences held by the base class, and every setter commits at
 * once. The upload destination is stored as a mount and path pair. View mode and sort description
 * use per-location keys made from a prefix plus the location with trailing slashes removed, so
 * "/a/" and "/a" share one key.
 */
package net.bradalin.android.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences extends net.bradalin.android.foundation.app.Preferences {

    private static final String TAG = Preferences.class.getName();
    
    /**
     * Holds the mount id chosen for media upload.
     */
    public static final String PREF_MEDIA_UPLOAD_BASE       = "media.upload.base";
    public static final String PREF_MEDIA_UPLOAD_PATH       = "media.upload.path";
    public static final String PREF_MEDIA_UPLOAD_ENABLED    = "media.upload.enabled";
    public static final String PREF_MEDIA_UPLOAD_WIFI       = "media.upload.wifi";
    public static final String PREF_MEDIA_UPLOAD_BCAST       = "media.upload.broadcast";
    public static final String PREF_POWER_USER              = "power.user";
    
    public static final String PREF_VIEW_MODE_PREFIX        = "view.mode.";
    public static final String PREF_SORT_ATTRIBUTE_PREFIX   = "sort.attribute.";
    
    public static final String VIEW_MODE_GALLERY            = "gallery";
    public static final String VIEW_MODE_LIST               = "list";
    
    public static final String SORT_DIRECTION_ASCENDING     = "+";
    public static final String SORT_DIRECTION_DESCENDING    = "-";
    
    
    public Preferences(Context ctx, SharedPreferences.OnSharedPreferenceChangeListener onChangeListener)
    {
        super(ctx, onChangeListener);
    }

    public boolean isMediaUploadEnabled() {
        return prefs.getBoolean(PREF_MEDIA_UPLOAD_ENABLED, false);
    }

    public boolean isMediaUploadWifiOnly() {
        // Defaults to true, so uploads wait for wifi unless the user turns this off.
        return prefs.getBoolean(PREF_MEDIA_UPLOAD_WIFI, true);
    }

    public boolean isMediaBroadcastWorking() {
        return prefs.getBoolean(PREF_MEDIA_UPLOAD_BCAST, false);
    }

    public void setMediaBroadcastWorking(boolean well) {
        edit().putBoolean(PREF_MEDIA_UPLOAD_BCAST, well).commit();
    }
    
    public String getMediaUploadMount() {
        return prefs.getString(PREF_MEDIA_UPLOAD_BASE, null);
    }
    
    public String getMediaUploadPath() {
        return prefs.getString(PREF_MEDIA_UPLOAD_PATH, null);
    }
    
    /**
     * Both values are written in one commit. Passing null removes the keys, so the getters then
     * return null, which checkMediaUploadDestination treats as "not set".
     */
    public void setMediaUploadDestination(String mount, String path) {
        edit()
            .putString(PREF_MEDIA_UPLOAD_BASE, mount)
            .putString(PREF_MEDIA_UPLOAD_PATH, path)
        .commit();
    }
    
    public void setMediaUploadEnabled(boolean enabled) {
        edit().putBoolean(PREF_MEDIA_UPLOAD_ENABLED, enabled).commit();
    }

    public boolean isPowerUser() {
        return prefs.getBoolean(PREF_POWER_USER, false);
    }

    public void setPowerUser(boolean power) {
        edit().putBoolean(PREF_POWER_USER, power).commit();
    }

    private String stripTrailingSlashes(String s) {
        // The length > 1 guard keeps a lone "/": "///" becomes "/", and "/a//" becomes "/a".
        while(s.length() > 1 && s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
    
    public String getViewModeKeyFromLocation(String location) {
        return PREF_VIEW_MODE_PREFIX + stripTrailingSlashes(location);
    }
    
    public String getViewMode(String location) {
        return prefs.getString(getViewModeKeyFromLocation(location), VIEW_MODE_LIST);
    }
    
    public void setViewMode(String location, String viewMode) {
        edit().putString(getViewModeKeyFromLocation(location), viewMode).commit();
    }
    
    public String getSortKeyFromLocation(String location) {
        return PREF_SORT_ATTRIBUTE_PREFIX + stripTrailingSlashes(location);
    }
    
    public String getFileComparatorDescription(String location) {
        return prefs.getString(getSortKeyFromLocation(location), null);
    }
    
    public void setFileComparatorDescription(String location, String attr, int dir) {
        // A positive dir gives "+", and zero or negative gives "-". The result is the form that
        // getFileComparator parses, where only "-" means descending.
        edit().putString(getSortKeyFromLocation(location), (dir > 0 ? SORT_DIRECTION_ASCENDING : SORT_DIRECTION_DESCENDING) + attr).commit();
    }
}
