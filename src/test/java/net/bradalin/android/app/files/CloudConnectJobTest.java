/*
 * Checks that tapping a cloud place starts CloudConnectActivity with a server path in ARG_URL, and
 * that its web view completes the authorisation. clickPlace signs in, clicks the row with the
 * given name and returns the started intent. connect starts the activity with that intent and,
 * when no callback is given, takes one from the test server's redirect. It then checks how the
 * WebViewClient handles another URL and the callback, and waits for the activity to finish. The
 * seed adds an offline OneDrive mount named "Old drive", so both first connection and
 * reauthorisation are covered.
 */
package net.bradalin.android.app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;

import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CloudConnectJobTest extends AppTestBase {

    /**
     * Inserts the "od" mount as the first entry of the seed's mounts map by rewriting the JSON
     * text.
     */
    @Override
    protected String seed() {
        return SEED.replace("\"mounts\": {",
                "\"mounts\": {\"od\": {\"name\": \"Old drive\", \"origin\": \"onedrive\", \"online\": false},");
    }

    private Intent clickPlace(String name) throws Exception {
        signIn();
        BradalinFilesActivity a = Robolectric.buildActivity(BradalinFilesActivity.class).setup().get();
        ListView list = a.findViewById(R.id.placelist);
        // Waits until the adapter has more than one row before searching it by name.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object p = list.getAdapter().getItem(i);
            if (p instanceof Place && ((Place) p).name.equals(name)) {
                // There is no break here, so every row with a matching name is clicked; with
                // unique place names that is one click.
                list.performItemClick(null, i, 0);
            }
        }
        Intent rv = shadowOf(a).getNextStartedActivity();
        assertEquals(CloudConnectActivity.class.getName(), rv.getComponent().getClassName());
        return rv;
    }

    private String connect(Intent i, String callback) throws Exception {
        CloudConnectActivity c = Robolectric.buildActivity(CloudConnectActivity.class, i).setup().get();
        assertEquals(server.baseUrl() + i.getStringExtra(Constants.ARG_URL),
                shadowOf(c.webview).getLastLoadedUrl());
        if (callback == null) {
            // With no callback given, the loaded URL is requested by hand with redirects off and
            // with the web view's extra headers copied. The Location header of the server's reply
            // then becomes the callback.
            HttpURLConnection h = (HttpURLConnection) new URL(shadowOf(c.webview).getLastLoadedUrl()).openConnection();
            h.setInstanceFollowRedirects(false);
            shadowOf(c.webview).getLastAdditionalHttpHeaders().forEach(h::setRequestProperty);
            callback = h.getHeaderField("Location");
        }
        assertTrue(callback.startsWith(server.baseUrl()) && callback.contains("/auth?"));
        String foreign = server.baseUrl() + ".example/auth?state=1";
        // For this URL the client takes over the first load itself and loads it into the web view.
        // When the same URL comes back, it returns false and lets the web view load it normally.
        assertTrue(shadowOf(c.webview).getWebViewClient().shouldOverrideUrlLoading(c.webview, foreign));
        assertEquals(foreign, shadowOf(c.webview).getLastLoadedUrl());
        assertFalse(shadowOf(c.webview).getWebViewClient().shouldOverrideUrlLoading(c.webview, foreign));
        // The callback is intercepted, and intercepting it is what makes the activity finish.
        assertTrue(shadowOf(c.webview).getWebViewClient().shouldOverrideUrlLoading(c.webview, callback));
        await(c::isFinishing);
        return callback;
    }

    /** The connector place connects a cloud; a spent callback fails. */
    @Test
    public void connectorPlaceConnectsCloud() throws Exception {
        Intent i = clickPlace("Dropbox");
        assertEquals("/places/dropbox/connect", i.getStringExtra(Constants.ARG_URL));
        // The first connection follows the server's redirect. The callback it returns is replayed
        // below and this time yields the failure toast.
        String callback = connect(i, null);
        assertEquals(app.getString(R.string.external_cloud_connect_ok, "Dropbox"), ShadowToast.getTextOfLatestToast());
        // A successful connect leaves a directory named after the mount under the test data
        // folder, and a mount whose origin is "dropbox".
        assertTrue(new java.io.File(data, "dropbox").isDirectory());
        assertEquals("dropbox", app.api().getMount("dropbox").getOrigin());

        connect(i, callback);
        assertEquals(app.getString(R.string.external_cloud_connect_fail, "Dropbox"), ShadowToast.getTextOfLatestToast());
    }

    /** An offline third-party place is authorised again and comes back online. */
    @Test
    public void offlinePlaceIsReauthorised() throws Exception {
        Intent i = clickPlace("Old drive");
        // An offline mount is reauthorised through its own mount id, and not through the connector
        // path.
        assertEquals("/api/v2/mounts/od/reauth", i.getStringExtra(Constants.ARG_URL));
        connect(i, null);
        // The success toast names the provider, OneDrive, rather than the place name "Old drive".
        assertEquals(app.getString(R.string.external_cloud_connect_ok, "OneDrive"), ShadowToast.getTextOfLatestToast());
        assertTrue(app.api().getMount("od").getOnline());
    }
}
