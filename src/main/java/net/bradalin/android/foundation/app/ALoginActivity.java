/*
 * Runs the app's sign-in screen. It either logs in at once through a background task, or shows an
 * OAuth authorization page in a WebView and passes the code from the redirect URL to the app's
 * login. When native Google sign-in is on and the page navigates to Google accounts, it hides the
 * page and connects a GoogleApiClient. It then loads the server's Google callback in the WebView
 * with the server auth code it receives. A long press can read a JSON server profile and, once
 * confirmed, log out and switch the app's server, while the Google client flags are carried across
 * recreation in the saved instance bundle.
 */
package net.bradalin.android.foundation.app;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.ui.MinimalProgressDialog;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.api.v2.StorageApiException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses can set onLoginIntent to choose the activity started after a successful login; the
 * Google client callbacks are served by this activity itself.
 */
public abstract class ALoginActivity extends BradalinActivity<ABradalinApp>
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ServerAuthCodeCallbacks {

    private static final String TAG = ALoginActivity.class.getName();

    /**
     * Request code passed to startResolutionForResult; onActivityResult matches it to resume
     * connecting after the resolution screen returns.
     */
    private static final int GAC_RC_SIGN_IN = 42;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_GAC_IS_RESOLVING = "gac_is_resolving";
    private static final String KEY_GAC_SHOULD_RESOLVE = "gac_should_resolve";
    private static final String KEY_GAC_STATE = "gac_state";
    private static final String KEY_GAC_ENABLED = "gac_enabled";
    
    /**
     * Regular expression that String.matches tests against the whole finished-page URL, so a
     * partial match does not count.
     */
    String loginre;
    /**
     * URL prefix that restarts the login flow; an empty string turns the check off because both
     * routers test length() > 0 first.
     */
    String loginrestart;
    WebView web;
    View buttons;
    /**
     * Shown while pages load, hidden by showWebView and hideWebView, and dismissed in onPause.
     */
    MinimalProgressDialog progress;
    protected Intent onLoginIntent;
    String profileUri;
    boolean loginforce;
    boolean signupinternal;
    /**
     * Activation link from a view intent; loadLoginWebView uses it once and clears it, so a later
     * restart builds the normal authorization URL.
     */
    String startUrl;

    /**
     * Set to true in onCreate and cleared after a permanent connection error, which makes
     * isGoogleSignInEnabled return false for the rest of this activity and its recreations.
     */
    boolean gacEnabled;
    GoogleApiClient gac;
    /**
     * True while a resolution activity is open; onConnectionFailed then returns to the buttons
     * instead of resolving again.
     */
    boolean gacIsResolving;
    /**
     * Set only when the user picks Google in the web page, so connection failures outside that
     * choice are never resolved.
     */
    boolean gacShouldResolve;
    /**
     * Decoded state parameter from the Google URL; it is sent back to the server's Google callback
     * and cleared on connect.
     */
    String gacState;

    /**
     * Needs both the runtime flag and the resource switch; onCreate sets the flag first, so its
     * first check depends only on the resource.
     */
    protected boolean isGoogleSignInEnabled() {
        return gacEnabled
            && getResources().getBoolean(
                    R.bool.net_bradalin_app_config_googlesignin);
    }
    
    /**
     * Builds the OAuth authorization URL, for example
     * "<server>/oauth2/auth?redirect_uri=...&response_type=code&client_id=...&scope=...&platform=android",
     * and adds "&force=true" when forceLogin is set. The WebViewClient installed by
     * prepareLoginWebView handles what follows.
     */
    protected void loadLoginWebView(boolean forceLogin) {
        if (!progress.isShowing()) {
            progress.show();
        }
        buttons.setVisibility(View.GONE);

        String authUrl;

        // The activation link already has a query string, so "&platform=android" is appended with
        // an ampersand.
        if (startUrl != null) {
            authUrl = startUrl + "&platform=android";
            startUrl = null;
        } else {
            authUrl = app().getServer() + "/oauth2/auth?redirect_uri=" + Constants.OAUTH_REDIRECT_URI
                    + "&response_type=code&client_id=" + app().getClientId()
                    + "&scope=" + Constants.OAUTH_SCOPE_PRIVATE + "&platform=android";
        }

        String legacyToken = app.prefs.getLegacyToken();

        if (forceLogin) {
            authUrl += "&force=true";
        }

        // A stored legacy token goes out as an "Authorization: Token <token>" header on this load
        // only.
        if (legacyToken != null) {
            Map<String, String> auth = new HashMap<String, String>();
            auth.put("Authorization", "Token " + legacyToken);
            web.loadUrl(authUrl, auth);
        } else {
            web.loadUrl(authUrl);
        }

    }

    protected void loadSignupWebView() {
        if (!progress.isShowing()) {
            progress.show();
        }
        buttons.setVisibility(View.GONE);

        web.loadUrl(getResources().getString(R.string.get_account_url));
    }

    /**
     * Loads the server's Google callback with the native auth code. If encoding fails, the raw
     * code is used. The state is appended exactly as stored in gacState.
     */
    protected void loadGoogleWebView(String code, String state) {
        if (!progress.isShowing()) {
            progress.show();
        }

        try {
            code = URLEncoder.encode(code, "UTF-8");
        } catch (Exception ex) {
            Log.w(TAG, "GAC: auth code encoding failed.", ex);
        }

        String url = app().getServer() + "/login/google/callback?code=" + code + "&native=true";
        if (state != null) {
            url = url + "&state=" + state;
        }
        web.loadUrl(url);
    }

    /**
     * Returns false when the Google URL carries no encoded state, so the WebView loads the Google
     * page itself. Otherwise it starts the native client. The state sits URL-encoded inside
     * another parameter. For example, "...%26state%3Dab%252F%26scope..." takes "ab%252F", cut at
     * the next "%26", and decodes it once to "ab%2F".
     */
    protected boolean startNativeGoogleLogin(String url) {
        boolean handled = false;

        int statePos = url.indexOf("state%3D");

        if (statePos >= 0) {
            String state = url.substring(statePos + "state%3D"
                    .length());

            int ampPos = state.indexOf("%26");
            // When "%26" is found at position 0, the text is kept whole.
            if (ampPos > 0) {
                state = state.substring(0, ampPos);
            }

            try {
                gacState = URLDecoder.decode(state, "UTF-8");
            } catch (Exception ex) {
                Log.w(TAG, "GAC: state decoding failed.", ex);
                gacState = null;
            }

            if (!progress.isShowing()) {
                progress.show();
            }

            hideWebView();
            gacShouldResolve = true;
            // connect leads to onConnectionFailed, which can resolve because gacShouldResolve is
            // now true, or to onConnected. The auth code arrives later through
            // onUploadServerAuthCode.
            gac.connect();
            handled = true;
        }

        return handled;
    }

    /**
     * Called only for URLs that start with the redirect URI. It always returns true, so the caller
     * marks auth as complete and the WebView never loads the redirect, even when the URL holds
     * neither a code nor a denial.
     */
    protected boolean finishLogin(String url) {
        if (url.contains("?code=")) {
            String qs = "http://localhost/"
                + url.substring(Constants.OAUTH_REDIRECT_URI.length());
            
            String code = Uri.parse(qs).getQueryParameter("code");
            if (code != null) {
                buttons.setVisibility(View.GONE);
                tasks.add(new LoginAsync()).execute(code);
            }
            hideWebView();
        } else if (url.contains("error=access_denied")) {
            app.toastBg(ALoginActivity.this,
                    R.string.error_authentication_failed);
            hideWebView();
            // Cookies are cleared so the next attempt starts without the denied session.
            CookieManager.getInstance().removeAllCookie();
        }

        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void prepareLoginWebView() {
        web.setVerticalScrollBarEnabled(true);
        web.setHorizontalScrollBarEnabled(true);

        // Enable Local Storage
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setJavaScriptEnabled(true);

        // Each call installs a new client, which resets showOnNextPage and authComplete for a new
        // attempt.
        web.setWebViewClient(new WebViewClient() {
            boolean showOnNextPage = false;
            boolean authComplete = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once the redirect is handled, any later page finish is ignored and the view
                // stays hidden.
                if (authComplete)
                    return;
                if (showOnNextPage) {
                    showWebView();
                    showOnNextPage = false;
                } else if (url.matches(loginre)) {
                    // The login page is reloaded once with force=true, and the page that follows
                    // that reload is shown. Without loginforce, the page is shown as it is.
                    if (loginforce) {
                        loadLoginWebView(true);
                        showOnNextPage = true;
                    } else {
                        showWebView();
                    }
                } else {
                    showWebView();
                    if (url.matches(Constants.URL_LOGIN_ERROR_RE)) {
                        app.toastBg(
                                ALoginActivity.this,
                                R.string.error_authentication_failed);
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                Log.w(TAG, "LOGIN  SSL error: " + error.getPrimaryError());
                // Cancelling stops the load, and no page is shown for that certificate error.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                Log.w(TAG, "LOGIN  error: " + errorCode + ", " + description
                        + ", " + failingUrl);
                hideWebView();
                app.toastBg(ALoginActivity.this,
                        R.string.error_network_failed);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = true;

                // Order matters: the Google check runs first, then the restart prefix, then the
                // redirect. Returning false lets the WebView load the URL normally.
                if (isGoogleSignInEnabled() && url.contains("accounts.google.com")) {
                    handled = startNativeGoogleLogin(url);
                } else if (loginrestart.length() > 0 && url.startsWith(loginrestart)) {
                    loadLoginWebView(true);
                } else if (url
                        .startsWith(Constants.OAUTH_REDIRECT_URI)) {
                    authComplete = handled = finishLogin(url);
                } else {
                    handled = false;
                }

                return handled;
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void prepareSignupWebView() {
        web.setVerticalScrollBarEnabled(true);
        web.setHorizontalScrollBarEnabled(true);

        // Enable Local Storage
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setJavaScriptEnabled(true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                showWebView();
            }

            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                Log.w(TAG, "LOGIN  SSL error: " + error.getPrimaryError());
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                Log.w(TAG, "LOGIN  error: " + errorCode + ", " + description
                        + ", " + failingUrl);
                hideWebView();
                app.toastBg(ALoginActivity.this,
                        R.string.error_network_failed);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean handled = true;

                if (isGoogleSignInEnabled() && url.contains("accounts.google.com")) {
                    handled = startNativeGoogleLogin(url);
                } else if (loginrestart.length() > 0 && url.startsWith(loginrestart)) {
                    // The login client replaces the signup client first, so the redirect and
                    // login-page rules apply to the restarted flow.
                    prepareLoginWebView();
                    loadLoginWebView(true);
                } else {
                    handled = false;
                }

                return handled;
            }
        });
    }

    /**
     * Slides the view up from one view height below over 200 ms, only when it is not already
     * visible, so repeated page finishes do not restart the slide. Clearing the listener stops a
     * leftover hide listener from setting INVISIBLE when this slide ends.
     */
    protected void showWebView() {
        progress.hide();
        if (web.getVisibility() != View.VISIBLE) {
            web.setTranslationY(web.getHeight());
            web.setVisibility(View.VISIBLE);
            web.animate().setListener(null).translationY(0).setDuration(200)
                    .start();
        }
    }

    /**
     * Always animates, even when already hidden. Visibility becomes INVISIBLE only when the slide
     * ends, and onBackPressed checks that visibility.
     */
    protected void hideWebView() {
        progress.hide();
        web.animate().translationY(web.getHeight()).setDuration(200).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                web.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }
            
        }).start();
    }

    /**
     * Called from every onStart, so the layout, the web and buttons references and the click
     * listeners are rebuilt on each start.
     */
    protected void showLoginForm() {
        setContentView(R.layout.activity_login);
        web = (WebView) findViewById(R.id.login_web);
        buttons = findViewById(R.id.login_buttons);
        TextView loginButton = (TextView) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prepareLoginWebView();
                loadLoginWebView(false);
            }
        });

        TextView accountButton = (TextView) findViewById(R.id.create_account_button);
        accountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (signupinternal) {
                    prepareSignupWebView();
                    loadSignupWebView();
                } else {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.get_account_url)));
                    startActivity(intent);
                }
            }
        });

        ImageView v = (ImageView) findViewById(R.id.login_bg);
        // The long press that opens the profile server dialog exists only when profile switching
        // is configured.
        if (getResources().getBoolean(
                R.bool.net_bradalin_app_config_profileswitch)) {
            v.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    askProfileServer();
                    return true;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled resolution stops further resolving. Reconnecting either succeeds or, with
        // gacShouldResolve false, returns to the buttons through onConnectionFailed.
        if (isGoogleSignInEnabled() && requestCode == GAC_RC_SIGN_IN) {
            if (resultCode != RESULT_OK) {
                gacShouldResolve = false;
            }

            gacIsResolving = false;
            gac.connect();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Google fields are saved only while sign-in is enabled; a null state removes its key so
        // onCreate restores null.
        if (isGoogleSignInEnabled()) {
            outState.putBoolean(KEY_GAC_IS_RESOLVING, gacIsResolving);
            outState.putBoolean(KEY_GAC_SHOULD_RESOLVE, gacShouldResolve);
            if (gacState != null) {
                outState.putString(KEY_GAC_STATE, gacState);
            } else {
                outState.remove(KEY_GAC_STATE);
            }
        }
        // Saved also once a permanent error has turned it off, so a recreation keeps it off.
        outState.putBoolean(KEY_GAC_ENABLED, gacEnabled);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be true before the first isGoogleSignInEnabled call; a saved false below can then
        // turn it off, and in that case no client is built.
        gacEnabled = true;

        if (isGoogleSignInEnabled()) {
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GAC_IS_RESOLVING)) {
                gacIsResolving = savedInstanceState.getBoolean(KEY_GAC_IS_RESOLVING);
            } else {
                gacIsResolving = false;
            }

            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GAC_SHOULD_RESOLVE)) {
                gacShouldResolve = savedInstanceState.getBoolean(KEY_GAC_SHOULD_RESOLVE);
            } else {
                gacShouldResolve = false;
            }

            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GAC_STATE)) {
                gacState = savedInstanceState.getString(KEY_GAC_STATE);
            } else {
                gacState = null;
            }

            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GAC_ENABLED)) {
                gacEnabled = savedInstanceState.getBoolean(KEY_GAC_ENABLED);
            }
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Uri uri = intent.getData();
        // View intents choose the start path. A profile MIME type, with profile switching on,
        // queues a profile read. A signup activation link is loaded as the login start URL. Any
        // other view intent closes the activity.
        if (Intent.ACTION_VIEW.equals(action)) {
            if (type != null && Constants.MIME_BRADALIN_PROFILE.equals(type) && getResources().getBoolean(R.bool.net_bradalin_app_config_profileswitch)) {
                profileUri = intent.getData().toString();
            } else if (uri.getScheme().equals("https")
                    && uri.getHost().equals("app.bradalin.net")
                    && uri.getPath().startsWith("/signup/activate")) {
                startUrl = uri.toString();
            } else {
                finish();
            }
        }

        progress = new MinimalProgressDialog(this);
        loginre = getResources().getString(R.string.net_bradalin_app_config_loginregexp);
        loginrestart = getResources().getString(
                R.string.net_bradalin_app_config_loginrestart);
        loginforce = getResources().getBoolean(
                R.bool.net_bradalin_app_config_loginforce);
        signupinternal = getResources().getBoolean(
                R.bool.net_bradalin_app_config_signupinternal);

        // Requests profile and email scopes and a server auth code for the configured server
        // client id, which leads to onCheckServerAuthorization and onUploadServerAuthCode.
        if (isGoogleSignInEnabled()) {
            gac = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addScope(new Scope("profile"))
                .addScope(new Scope("email"))
                .addApi(Plus.API)
                .requestServerAuthCode(
                    getResources().getString(R.string.google_server_client_id), this)
                .build();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        showLoginForm();
        // Cookies are cleared on every start, so the web flow never reuses an earlier server
        // session.
        CookieManager.getInstance().removeAllCookie();
        // A pending profile read comes first, then an activation link, then the normal login.
        // profileUri is cleared so a later start does not read it again.
        if (profileUri != null) {
            tasks.add(new ReadProfileTask()).execute(profileUri);
            profileUri = null;
        } else if (startUrl != null) {
            prepareLoginWebView();
            loadLoginWebView(true);
        } else {
            login();
        }
    }

    @Override
    public void onBackPressed() {
        if (web.getVisibility() == View.VISIBLE) {
            hideWebView();
        } else {
            finish();
        }
    }

    /**
     * With one parameter, it passes the authorization code to app.login. With none, as login()
     * does when no legacy token is stored, it calls app.login() directly.
     */
    private class LoginAsync extends BradalinTask<String, Boolean> {

        public LoginAsync() {
            super(ALoginActivity.this);
        }

        @Override
        protected Boolean doWork(String... params)
                throws StorageApiException {
            if (params.length == 1) {
                app.login(params[0]);
            } else {
                app.login();
            }
            return true;
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Login failed.", err);
            // The buttons come back so the user can start the web login by hand.
            buttons.setVisibility(View.VISIBLE);
            hideWebView();
        }

        @Override
        protected void onSuccess(Boolean result) {
            Log.i(TAG, "Login succeeded.");
            // The follow-up activity starts before this one finishes. Clearing the legacy token
            // keeps later login attempts from sending it again.
            if (onLoginIntent != null) {
                ALoginActivity.this.startActivity(onLoginIntent);
            }
            app.prefs.clearLegacyToken();

            buttons.setVisibility(View.GONE);
            hideWebView();
            ALoginActivity.this.finish();
        }

    }

    /**
     * A stored legacy token means the web flow, which sends that token as a header. Otherwise a
     * direct login is tried first, and a failure shows the buttons.
     */
    private void login() {
        if (app.prefs.getLegacyToken() != null) {
            prepareLoginWebView();
            loadLoginWebView(false);
        } else {
            tasks.add(new LoginAsync()).execute();
        }
    }

    @Override
    public void onPause() {
        // The dialog is dismissed rather than hidden, so no dialog window stays attached to the
        // paused activity.
        if (progress.isShowing()) {
            progress.dismiss();
        }
        super.onPause();
    }

    private class ReadProfileTask extends
            BradalinTask<String, JSONObject> {

        public ReadProfileTask() {
            super(ALoginActivity.this);
        }

        @Override
        protected JSONObject doWork(String... params)
                throws IOException, JSONException {
            JSONObject ret;
            // File and content URIs are opened through the content resolver. Anything else,
            // including the https URL from getProfileUrl, goes through URL.openStream.
            if (params[0].startsWith("file://")
                    || params[0].startsWith("content://")) {
                Uri fileUri = Uri.parse(params[0]);
                ret = readProfileData(getContentResolver().openInputStream(
                        fileUri));
            } else {
                URL url = new URL(params[0]);
                ret = readProfileData(url.openStream());
            }

            return ret;
        }

        @Override
        protected void onError(Exception err) {
            // Only I/O and JSON failures show a message; any other exception is dropped without a
            // toast.
            if (err instanceof IOException) {
                Log.w(TAG, "Failed to read profile.", err);
                app().toast(ALoginActivity.this, R.string.profile_setup_io_error);
            } else if (err instanceof JSONException) {
                Log.w(TAG, "Failed to parse profile.", err);
                app().toast(ALoginActivity.this, R.string.profile_setup_bad_profile);
            }
        }

        @Override
        protected void onSuccess(JSONObject result) {
            if (result != null) {
                try {
                    // The profile must hold a string base URL and an integer version; a missing or
                    // mistyped value ends up in the catch below.
                    askProfileSetup(result.getString(Constants.PROFILE_ATTR_BASE),
                            result.getInt(Constants.PROFILE_ATTR_VERSION));
                } catch (JSONException ex) {
                    Log.w(TAG, "Failed to parse profile.", ex);
                    app().toast(ALoginActivity.this, R.string.profile_setup_bad_profile);
                }
            } else {
                Log.w(TAG, "Failed to read profile.");
                app().toast(ALoginActivity.this, R.string.profile_setup_bad_profile);
            }
        }

    }

    private String getProfileUrl(String host) {
        return "https://" + host + "/profile";
    }

    private JSONObject readProfileData(InputStream input)
            throws IOException, JSONException {
        // Line breaks are dropped while joining lines, and JSON text does not need them between
        // tokens.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input,
                "UTF-8"));

        StringBuilder output = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
        } finally {
            // The stream is closed even when reading fails; a failed close is ignored so parsing
            // still runs on what was read.
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        return new JSONObject(output.toString());
    }

    /**
     * On confirmation, the app logs out before the server changes, so no session from the old
     * server stays active. Declining or cancelling changes nothing.
     */
    private void askProfileSetup(final String baseUrl, final int version) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_setup_title)
                .setMessage(
                    getResources().getString(
                            R.string.profile_setup_message, baseUrl))
                .setPositiveButton(R.string.profile_setup_yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                app().logout();
                                app().setServer(baseUrl);
                            }
                        }).setNegativeButton(R.string.profile_setup_no, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void askProfileServer() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dlg_profile_server, null);
        final EditText profileServerText = (EditText) view
                .findViewById(R.id.profile_server);

        // The OK button reference comes from the dialog after show(), because dialog buttons exist
        // only once the dialog is shown.
        final Button okButton = new AlertDialog.Builder(this)
                .setTitle(R.string.profile_server_title).setView(view)
                .setPositiveButton(R.string.profile_server_ok_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        tasks.add(new ReadProfileTask())
                                .execute(
                                    getProfileUrl(profileServerText
                                            .getEditableText().toString()));
                    }
                }).setNegativeButton(R.string.profile_server_cancel_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).show().getButton(DialogInterface.BUTTON_POSITIVE);

        profileServerText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // After each edit, OK is enabled only while the host field is not empty.
                okButton.setEnabled(s.length() > 0);
            }
        });
    }

    // Error codes after which retrying the Google sign-in is pointless.
    private boolean isPermanentConnectionError(ConnectionResult result) {
        boolean permanent;

        // The listed codes count as permanent, and any other code counts as retryable.
        switch (result.getErrorCode()) {
        case 1:
        case 2:
        case 3:
        case 9:
        case 10:
        case 16:
        case 18:
        case 19:
            permanent = true;
            break;
        default:
            permanent = false;
        }

        return permanent;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The branches are: not user-initiated or already resolving, so return to the buttons;
        // resolvable, so open the resolution screen; permanent, so turn Google sign-in off and
        // fall back to the web login page; anything else, so report failure and stop resolving.
        if (gacIsResolving || !gacShouldResolve) {
            hideWebView();
            buttons.setVisibility(View.VISIBLE);
        } else if (connectionResult.hasResolution()) {
            try {
                // The flag is set only after the intent starts, and the outcome comes back through
                // onActivityResult with GAC_RC_SIGN_IN.
                connectionResult.startResolutionForResult(this, GAC_RC_SIGN_IN);
                gacIsResolving = true;
            } catch (IntentSender.SendIntentException ex) {
                Log.w(TAG, "GAC: Failed to resolve connection result.", ex);
            }
        } else if (isPermanentConnectionError(connectionResult)) {
            Log.w(TAG, "Permanent GAC connection error: " + connectionResult.getErrorCode());
            gacEnabled = false;
            // With gacEnabled now false, any later Google link in this page loads as a normal web
            // page.
            loadLoginWebView(false);
            showWebView();
        } else {
            app.toastBg(ALoginActivity.this,
                    R.string.error_authentication_failed);
            gacShouldResolve = false;
            hideWebView();
            buttons.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Resolving is over. The auth code arrives separately through onUploadServerAuthCode,
        // which reads gacState.
        gacShouldResolve = false;
        gacState = null;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public CheckResult onCheckServerAuthorization(String idToken, Set<Scope> oscopes) {
        // Always asks for server auth with email and profile scopes, whatever scopes were passed
        // in, so a server auth code is always requested.
        Set<Scope> scopes = new HashSet<Scope>();
        scopes.add(new Scope("email"));
        scopes.add(new Scope("profile"));

        return CheckResult.newAuthRequiredResult(scopes);
    }

    @Override
    public boolean onUploadServerAuthCode(String idToken, final String authCode) {
        // The load is posted to the WebView so it runs on the UI thread that WebView calls need.
        // gacState is read when the runnable runs, not when the code arrives.
        web.post(new Runnable() {
            @Override public void run() {
                loadGoogleWebView(authCode, gacState);
            }
        });
        // Returning true reports the code as handled.
        return true;
    }
}
