/*
 * Base application class that builds the REST client, logs in with OAuth, keeps the signed-in
 * user's state, applies a language override and owns the media cache and toast helpers. onCreate
 * sets things up in a fixed order: cache, UI handler, task manager, preferences, setupApi,
 * setServer, language. It then starts a background login with the stored refresh token and a
 * background cache clean. The api, prefs, userInfo and securitySettings fields are shared by the
 * login, logout and settings-update paths. The ExceptionHandler turns HTTP 401 and connector
 * failures into toasts and onUnauthorized calls. Changes to the link-password preferences are
 * pushed back to the server.
 */
package net.bradalin.android.foundation.app;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.cache.BradalinCache;
import net.bradalin.android.foundation.util.BradalinClientHelper;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.TaskManager;
import net.bradalin.api.v2.OAuthStorageApi;
import net.bradalin.api.v2.StorageApiException;
import net.bradalin.api.v2.StorageApiExceptionHandler;
import net.bradalin.api.v2.resources.SecuritySettings;
import net.bradalin.api.v2.resources.UserInfo;
import net.bradalin.api.v2.util.IgnorantSSLSocketFactory;
import net.bradalin.api.v2.util.SecureSSLSocketFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.restlet.Client;
import org.restlet.Context;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.oauth.HttpOAuthHelper;
import org.restlet.resource.ResourceException;

public abstract class ABradalinApp extends Application implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = ABradalinApp.class.getName();

    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes, passed to BradalinCache as the media cache's size
     * limit.
     */
    private static final int CACHE_MAX_SIZE = 32 * 1024 * 1024;

    private static SSLSocketFactory insecureFactory = null;

    private static SSLSocketFactory secureFactory = null;

    static {
        // Both factories are built once, when the class loads. If the first constructor throws,
        // neither is assigned. If the second throws, only the first is set. A factory left null is
        // what getSSLSocketFactory returns for that mode.
        try {
            insecureFactory = new IgnorantSSLSocketFactory();

            secureFactory = new SecureSSLSocketFactory();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to initialized SSL socket factories.", ex);
        }
    }

    /**
     * Static and true until setupApi overwrites it from the boolean resource, so
     * getSSLSocketFactory gives the secure factory when called before onCreate.
     */
    private static boolean strictTls = true;

    protected OAuthStorageApi api;

    protected Client apiClient;

    protected SecuritySettings securitySettings;

    protected UserInfo userInfo;

    protected HashMap appConfig;

    protected BradalinCache cache;

    protected Locale customLocale;

    protected Preferences prefs;

    protected Handler uiHandler;

    protected TaskManager tasks;

    /**
     * Optionally replace default sans serif font with a light version on
     * Lollipop and higher.
     */
    protected static void loseFontWeight() {
        // Only runs on API 21 and higher. It reaches the private static font map through
        // reflection, and any exception there is logged at debug level while the default font is
        // kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        try {
            Field f = Typeface.class.getDeclaredField("sSystemFontMap");
            f.setAccessible(true);

            @SuppressWarnings("unchecked")
            Map<String, Typeface> map = (Map<String, Typeface>) f.get(null);

            Typeface lightSans = map.get("sans-serif-light");

            if (lightSans != null) {
                Log.d(TAG, "Replacing default sans serif font with light version.");

                // replacing default sans font family
                map.put("sans-serif", lightSans);
            }
        } catch (Exception ignore) {
            Log.d(TAG, "Failed to lose font weight.");
        }
    }

    public static boolean isStrictTls() {
        return strictTls;
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        // Picks between the two static factories on each call, so it follows the current strictTls
        // value.
        return strictTls ? secureFactory : insecureFactory;
    }

    protected void setupApi() {
        // Read first so the TLS mode is set before any connector is created below.
        strictTls = getResources()
                .getBoolean(R.bool.net_bradalin_app_config_stricttls);

        // The Restlet Engine is a process-wide singleton. Clearing and refilling its converters,
        // clients and authenticators leaves only Jackson, BradalinClientHelper and HttpOAuthHelper
        // registered for all Restlet use in the process.
        Engine.getInstance().getRegisteredConverters().clear();
        Engine.getInstance().getRegisteredConverters()
                .add(new JacksonConverter());

        Engine.getInstance().getRegisteredClients().clear();
        Engine.getInstance().getRegisteredClients()
                .add(new BradalinClientHelper(null));

        Engine.getInstance().getRegisteredAuthenticators().clear();
        Engine.getInstance().getRegisteredAuthenticators()
                .add(new HttpOAuthHelper());

        Context apiClientCtx = new Context();

        // Connection-pool limits passed as context parameters to the connector named by
        // BradalinClientHelper: 16 connections in total, 8 per host.
        apiClientCtx.getParameters().set("maxTotalConnections", "16");
        apiClientCtx.getParameters().set("maxConnectionsPerHost", "8");

        // apiClient must exist before setServer runs, because each OAuthStorageApi is built with
        // it.
        apiClient = new Client(apiClientCtx, Arrays.asList(Protocol.HTTPS),
                BradalinClientHelper.class.getName());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change carries the system locale. The custom one is reapplied on a copy
        // so the override survives rotation and similar changes. When customLocale is null the
        // system locale stands.
        if (customLocale != null) {
            Configuration conf = new Configuration(newConfig);

            conf.locale = customLocale;

            Locale.setDefault(customLocale);

            getBaseContext().getResources().updateConfiguration(conf,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    public boolean setPreferredLanguage() {
        boolean hasChanged = false;

        Configuration conf = new Configuration(getBaseContext().getResources()
                .getConfiguration());

        // A non-empty forced language from resources overrides the stored preference. Example:
        // pref "de", forced "fr" gives "fr".
        String language = prefs.getLanguage();
        String languageForce = getResources().getString(R.string.net_bradalin_app_config_languageforce);

        Log.d(TAG, "Default language [" + language + "], forced [" + languageForce + "]");

        if (languageForce.length() > 0) {
            language = languageForce;
        }

        // Example: language "de" while the current locale is "en" sets customLocale to German and
        // returns true. If the current locale is already "de", nothing changes and the method
        // returns false.
        if (!"".equals(language) && !conf.locale.getLanguage().equals(language)) {
            customLocale = new Locale(language);

            Locale.setDefault(customLocale);

            conf.locale = customLocale;

            getBaseContext().getResources().updateConfiguration(conf,
                    getBaseContext().getResources().getDisplayMetrics());

            hasChanged = true;
        } else if ("".equals(language)) {
            customLocale = null;

            Locale.setDefault(Resources.getSystem().getConfiguration().locale);

            conf.locale = Resources.getSystem().getConfiguration().locale;

            getBaseContext().getResources().updateConfiguration(conf,
                    getBaseContext().getResources().getDisplayMetrics());

            hasChanged = true;
        }

        return hasChanged;
    }

    protected void setServer(String url) {
        // The URL is stored first, then a fresh OAuthStorageApi replaces the field. Any reference
        // obtained earlier through api() keeps pointing at the old instance.
        prefs.setBaseUrl(url);

        api = new OAuthStorageApi(url, apiClient);

        api.setClientCredentials(getClientId(), getClientSecret());

        api.setExceptionHandler(new ExceptionHandler());
    }

    public String getServer() {
        return prefs.getBaseUrl();
    }

    public void login(String code) throws StorageApiException {
        // The handler is removed so that failures reach the caller as StorageApiException instead
        // of toasts or onUnauthorized. The finally block restores a new handler whether the login
        // succeeds or fails.
        api.setExceptionHandler(null);

        try {
            if (code == null) {
                code = "";
            }

            // Exchanges the authorization code for tokens using the same out-of-band redirect URI.
            OAuthStorageApi.OAuthToken token = api.setOAuthCode(code, Constants.OAUTH_REDIRECT_URI);

            // The refresh token is persisted before user data is fetched, so a later fetch failure
            // still leaves a usable token stored.
            prefs.setOAuthToken(token.refresh);

            fetchUserInfo();

            onLoggedIn();
        } finally {
            api.setExceptionHandler(new ExceptionHandler());
        }
    }

    public void login() throws StorageApiException {
        api.setExceptionHandler(null);

        OAuthStorageApi.OAuthToken token = null;
        boolean tokenSet = false;

        try {
            try {
                // Without a stored token, Preferences returns "NOTOKEN", and that value is what
                // gets sent as the refresh token.
                String ptoken = prefs.getOAuthToken();

                if (ptoken == null) {
                    ptoken = "";
                }

                token = api.setOAuthRefreshToken(ptoken);
            } finally {
                if (tokenSet && token.refresh.length() > 0) {
                    prefs.setOAuthToken(token.refresh);
                }
            }

            // Only a non-empty refresh token overwrites the stored one. With an empty one, the
            // earlier token stays in preferences.
            if (token.refresh != null && token.refresh.length() > 0) {
                prefs.setOAuthToken(token.refresh);
            }

            fetchUserInfo();

            onLoggedIn();
        } finally {
            api.setExceptionHandler(new ExceptionHandler());
        }
    }

    protected void fetchUserInfo() throws StorageApiException {
        // User info, app config and security settings are fetched in that order. The first error
        // other than an app-config 404 aborts the method and propagates.
        userInfo = api.getUserInfo();
        try {
            appConfig = api.getAppConfig();
        } catch (StorageApiException ex) {
            // A 404 for app config means the server has none, and it is stored as an empty map.
            // Any other error is rethrown.
            if (ex.is404()) {
                appConfig = new HashMap();
            } else {
                throw ex;
            }
        }
        securitySettings = api.getSecuritySettings();
        // These writes can fire onSharedPreferenceChanged, which queues UpdateSecuritySettingsTask
        // to send the settings back to the server.
        prefs.setUploadLinkPassword(securitySettings.getUploadLinkAutoPassword());
        prefs.setDownloadLinkPassword(securitySettings.getDownloadLinkAutoPassword());
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public HashMap getAppConfig() {
        return appConfig;
    }

    public void logout() {
        // Clears the stored token, the API's tokens and all WebView cookies, so a later background
        // login() has nothing to refresh with.
        prefs.setOAuthToken("");

        api.clearOAuthTokens();

        CookieManager.getInstance().removeAllCookie();

        userInfo = null;
        securitySettings = null;
    }

    public OAuthStorageApi api() {
        return api;
    }

    public BradalinCache cache() {
        return cache;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first so the font swap happens before the rest of setup.
        loseFontWeight();

        try {
            // A failure here is only logged and leaves cache null. The cleaning task below then
            // fails in the background and reports through onError.
            cache = new BradalinCache(this, "media", CACHE_MAX_SIZE,
                    TaskManager.EXECUTOR_MEDIA_CACHE);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to create media cache.", ex);
        }

        uiHandler = new Handler();

        tasks = new TaskManager();

        // Preferences must exist before setServer and setPreferredLanguage, which both read from
        // it. setupApi itself does not use them.
        prefs = createPrefs();

        setupApi();

        setServer(prefs.getBaseUrl());

        setPreferredLanguage();

        // in background
        new BradalinTask<Void, Boolean>(tasks) {
            @Override
            protected Boolean doWork(Void... args) throws Exception {
                login();
                return true;
            }

            @Override
            protected void onSuccess(Boolean result) {
                Log.d(TAG, "Initial login succeeded.");
            }

            @Override
            protected void onError(Exception err) {
                Log.w(TAG, "Initial login failed.", err);
            }
        }.execute();

        // in background
        new BradalinTask<Void, Boolean>(tasks) {
            @Override
            protected Boolean doWork(Void... args) throws Exception {
                cache.clean();
                return true;
            }

            @Override
            protected void onSuccess(Boolean result) {
                Log.d(TAG, "Cache cleaning done.");
            }

            @Override
            protected void onError(Exception err) {
                Log.w(TAG, "Cache cleaning failed.");
            }
        }.execute();
    }

    public abstract Intent uploadOkIntent(String mount, String path);

    public abstract Intent uploadFailIntent(String mount, String path);

    public abstract Intent downloadFailIntent(String mount, String path);

    public abstract NotificationCompat.Action[] uploadOkActions(String mount, String path);

    /**
     * Called by both login methods after the token is stored and user data is fetched, on the
     * thread that called login. In onCreate's task that is a background thread.
     */
    protected abstract void onLoggedIn();

    /**
     * Called by ExceptionHandler on a 401, on whichever thread made the failing API call.
     */
    protected abstract void onUnauthorized();

    public String getTmpDir() {
        // External cache is preferred. getExternalCacheDir returns null when external storage is
        // unavailable, so internal cache is used then.
        File extCacheDir = getExternalCacheDir();
        if (extCacheDir == null) {
            extCacheDir = getCacheDir();
        }
        File dir = new File(extCacheDir.getAbsolutePath() + "/files");
        if (!dir.exists()) {
            // Created on demand on every call. The result of mkdirs is not checked.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public void clearTmpDir() {
        File dir = new File(getTmpDir());
        // listFiles returns null if the directory is missing or unreadable, and the check skips
        // that case.
        File files[] = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only top-level regular files are deleted. Subdirectories and their contents are
                // left in place.
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    public void toast(android.content.Context ctx, int resId, int duration) {
        Toast.makeText(ctx, resId, duration).show();
    }

    public void toast(android.content.Context ctx, String toast, int duration) {
        Toast.makeText(ctx, toast, duration).show();
    }

    public void toast(android.content.Context ctx, int resId) {
        // Both short overloads default to Toast.LENGTH_LONG.
        toast(ctx, resId, Toast.LENGTH_LONG);
    }

    public void toast(android.content.Context ctx, String toast) {
        toast(ctx, toast, Toast.LENGTH_LONG);
    }

    protected void toastBg(final android.content.Context ctx, final String toast) {
        // uiHandler is created in onCreate on the main thread, so posting through it lets
        // background threads such as the exception handler show toasts.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                toast(ctx, toast);
            }
        });
    }

    protected void toastBg(final android.content.Context ctx, final int resId) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                toast(ctx, resId);
            }
        });
    }

    public Preferences getPrefs() {
        return prefs;
    }

    protected Preferences createPrefs() {
        // Passes this app as the change listener. Subclasses can override it to return a
        // Preferences subclass.
        return new Preferences(this, this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Only the two link-password keys trigger a server update. The task is registered with the
        // task manager before execution.
        if (key.equals(Preferences.PREF_ULINK_PASSWORD)
                || key.equals(Preferences.PREF_DLINK_PASSWORD)) {
            tasks.add(new UpdateSecuritySettingsTask()).execute();
        }
    }

    public String getClientId() {
        return getResources().getString(R.string.oauth_client_id);
    }

    public String getClientSecret() {
        return getResources().getString(R.string.oauth_client_secret);
    }

    /**
     * Installed on every OAuthStorageApi outside login. handle returns true when the error was
     * reported to the user and false otherwise.
     */
    private class ExceptionHandler implements StorageApiExceptionHandler {
        private boolean handleResourceException(ResourceException ex) {
            int code = ex.getStatus().getCode();
            boolean handled = false;
            if (code == 401) {
                Log.w(TAG, "Authentication failed.");
                toastBg(ABradalinApp.this,
                        R.string.error_authentication_failed);
                onUnauthorized();
                handled = true;
            } else if (code >= 1000) {
                Log.w(TAG, "Communication failed.", ex);
                Throwable cause = ex.getCause();
                // A handshake failure caused by a CertificateException gets the
                // invalid-certificate message. Other handshake failures get the connection
                // message. Non-TLS connector errors get the network message.
                if (cause instanceof SSLHandshakeException) {
                    cause = cause.getCause();
                    if (cause != null && cause instanceof CertificateException) {
                        toastBg(ABradalinApp.this,
                                R.string.error_invalid_certificate);
                    } else {
                        toastBg(ABradalinApp.this,
                                R.string.error_connection_failed);
                    }
                } else {
                    toastBg(ABradalinApp.this,
                            R.string.error_network_failed);
                }
                handled = true;
            }
            return handled;
        }

        @Override
        public boolean handle(Exception ex) throws StorageApiException {
            // Exceptions that are not ResourceException, and status codes between 402 and 999 or
            // below 401, return false and are left to the API's caller.
            if (ex != null && ex instanceof ResourceException) {
                return handleResourceException((ResourceException) ex);
            }
            return false;
        }
    }

    private class UpdateSecuritySettingsTask extends BradalinTask<Void, Boolean> {
        public UpdateSecuritySettingsTask() {
            super(tasks);
        }

        @Override
        protected Boolean doWork(Void... args) throws Exception {
            // securitySettings is null before fetchUserInfo succeeds and after logout. The task
            // then sends nothing and returns false.
            if (securitySettings != null) {
                // A clone carries the two flags, so the cached securitySettings object is not
                // modified by this update.
                SecuritySettings settings = (SecuritySettings) securitySettings
                        .clone();

                settings.setUploadLinkAutoPassword(prefs
                        .getUploadLinkPassword());
                settings.setDownloadLinkAutoPassword(prefs
                        .getDownloadLinkPassword());

                api.updateSecuritySettings(settings);

                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onSuccess(Boolean result) {
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Failed to update security settings.");
        }
    }
}
