package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J4: a Google link of the login page, with no Play services on the device. */
public class GoogleSignInJobTest extends AppTestBase {

    @Test
    public void missingPlayServicesFallsBackToWebLogin() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(() -> login.findViewById(R.id.login_buttons).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.login_button).performClick();
        WebView web = login.findViewById(R.id.login_web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String google = "https://accounts.google.com/o/oauth2/auth?client_id=g"
                + "&redirect_uri=https%3A%2F%2Fapp%2Fcb%3Fa%3D1%26state%3Dxy%252Fz%26b%3D2";

        assertTrue(client.shouldOverrideUrlLoading(web, google));
        idle();

        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "/oauth2/auth?"));
        assertEquals(View.GONE, login.findViewById(R.id.login_buttons).getVisibility());
        assertFalse(client.shouldOverrideUrlLoading(web, google));
    }
}
