/*
 * Runs a web flow that connects an external cloud to the server. onCreate builds the start URL
 * from the server address and the passed path, clears WebView cookies and installs a client that
 * watches each navigation. onResume loads the URL with an OAuth bearer header. When the page moves
 * to a server URL containing "/auth?", ConnectCloudTask replays that URL outside the WebView with
 * the token and the WebView's server cookies, and the status code picks the success or failure
 * toast before the activity closes.
 */
package net.bradalin.android.app.files;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.app.R;

public class CloudConnectActivity extends BradalinActivity<BradalinApp> {

    private static final String TAG = CloudConnectActivity.class.getName();

    /**
     * Full start URL: the server address followed by the ARG_URL path, such as
     * "/places/<origin>/connect" or a mount's "/reauth" path.
     */
    protected String connectUrl;
    protected String cloudName;

    protected WebView webview;

    /**
     * Sends the final auth URL off the UI thread. Every outcome, including an exception, shows a
     * toast naming cloudName and closes the activity.
     */
    protected class ConnectCloudTask extends BradalinTask<String, Boolean> {
        public ConnectCloudTask() {
            super(CloudConnectActivity.this);
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {
            return finishConnection(params[0]);
        }

        @Override
        protected void onSuccess(Boolean result) {
            if (result) {
                app().toast(
                    CloudConnectActivity.this,
                    getResources().getString(R.string.external_cloud_connect_ok, cloudName));
            } else {
                app().toast(
                    CloudConnectActivity.this,
                    getResources().getString(R.string.external_cloud_connect_fail, cloudName));
            }

            CloudConnectActivity.this.finish();
        }

        @Override
        protected void onError(Exception err) {
            Log.w(TAG, "Connecting external cloud failed.", err);

            app().toast(
                CloudConnectActivity.this,
                getResources().getString(R.string.external_cloud_connect_fail, cloudName));

            CloudConnectActivity.this.finish();
        }
    }

    /**
     * Requests the URL once, sending the bearer token and the cookies the WebView holds for the
     * server. Any 2xx or 3xx status counts as connected, so 302 gives true and 404 gives false.
     * The cast requires an https URL, and the connection is disconnected on every path.
     */
    protected boolean finishConnection(String url) throws Exception {
        Log.d(TAG, "Connecting external cloud at: " + url);

        HttpsURLConnection cnx = null;

        try {
            cnx = (HttpsURLConnection) new URL(url).openConnection();

            // Redirects are not followed, so a 3xx answer is judged by itself rather than by
            // wherever it points.
            cnx.setInstanceFollowRedirects(false);
            cnx.setRequestProperty("Authorization",
                "Bearer " + app.api().getOAuthAccessToken());
            cnx.setUseCaches(false);

            String cookie = CookieManager.getInstance().getCookie(app.getServer());

            cnx.setRequestProperty("Cookie", cookie);

            int code = cnx.getResponseCode();

            if (code / 100 == 2 || code / 100 == 3) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (cnx != null) {
                cnx.disconnect();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        connectUrl = app().getServer() + i.getStringExtra(Constants.ARG_URL);
        cloudName = i.getStringExtra(Constants.ARG_CLOUD_NAME);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        webview = new WebView(this);
        // Cookies are cleared before the flow starts, so the cookie read in finishConnection comes
        // only from pages loaded in this activity.
        CookieManager.getInstance().removeAllCookie();

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);

        webview.setWebViewClient(new WebViewClient() {
            // Per-client flag: only the first navigation to a URL off the server is reloaded
            // explicitly, and later ones load normally.
            boolean isFirstOutboundRequest = true;

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.w(TAG, "Cloud Connect SSL error: " + error.getPrimaryError());

                // Cancelling refuses the page, so an SSL error stops the load.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w(TAG, "Cloud Connect error: " + errorCode + ", " + description + ", " + failingUrl);

                super.onReceivedError(view, errorCode, description, failingUrl);

                app().toast(
                    CloudConnectActivity.this,
                    getResources().getString(R.string.external_cloud_connect_fail, cloudName));

                CloudConnectActivity.this.finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "Loading: " + url);

                boolean stopLoading;
                boolean connect;

                // Returning true stops the WebView from loading the URL itself. The first
                // off-server URL is instead loaded explicitly through loadUrl, and a server auth
                // URL is not loaded at all but handed to ConnectCloudTask.
                if (isFirstOutboundRequest && !url.startsWith(app.getServer() + "/")) {
                    isFirstOutboundRequest = false;

                    webview.loadUrl(url);

                    stopLoading = true;
                } else {
                    if (url.indexOf("/auth?") != -1 && url.startsWith(app.getServer() + "/")) {
                        connect = true;
                    } else {
                        connect = false;
                    }

                    if (connect) {
                        tasks().add(new ConnectCloudTask()).execute(url);

                        stopLoading = true;
                    } else {
                        stopLoading = false;
                    }
                }

                return stopLoading;
            }
        });

        setContentView(webview);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The start page is loaded again with the bearer header on every resume, not only the
        // first.
        Map<String, String> auth = new HashMap<String, String>();

        auth.put("Authorization", "Bearer " + app.api().getOAuthAccessToken());

        webview.loadUrl(connectUrl, auth);
    }
}
