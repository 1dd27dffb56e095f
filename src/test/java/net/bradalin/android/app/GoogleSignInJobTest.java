/*
 * Opens the web login of LoginActivity, then feeds a Google OAuth link straight to its
 * WebViewClient. With no Play services, the client intercepts the link the first time and loads
 * the sign-in under the test server's oauth2 path instead. From then on it lets such links through
 * to the web view. The second test checks that this state survives activity recreation.
 */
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
import org.robolectric.android.controller.ActivityController;

/** A Google link of the login page, with no Play services on the device. */
public class GoogleSignInJobTest extends AppTestBase {

    /**
     * The redirect_uri carries its own query, and the state value inside it is encoded twice, so
     * the rewritten link has nested escapes to carry.
     */
    private static final String GOOGLE = "https://accounts.google.com/o/oauth2/auth?client_id=g"
            + "&redirect_uri=https%3A%2F%2Fapp%2Fcb%3Fa%3D1%26state%3Dxy%252Fz%26b%3D2";

    /**
     * Waits for the login buttons, presses login and returns the web view it shows. It is called
     * again after recreation because the new activity has its own views.
     */
    private static WebView webLogin(final LoginActivity login) throws Exception {
        await(() -> login.findViewById(R.id.login_buttons).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.login_button).performClick();
        return login.findViewById(R.id.login_web);
    }

    @Test
    public void missingPlayServicesFallsBackToWebLogin() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView web = webLogin(login);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // True means the client handled the link itself instead of letting the web view load it.
        assertTrue(client.shouldOverrideUrlLoading(web, GOOGLE));
        // idle runs pending main-thread work so the fallback's effects are visible to the checks.
        idle();

        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "/oauth2/auth?"));
        assertEquals(View.GONE, login.findViewById(R.id.login_buttons).getVisibility());
        // The same link is now left to the web view, so native sign-in stays off.
        assertFalse(client.shouldOverrideUrlLoading(web, GOOGLE));
    }

    @Test
    public void nativeSignInStaysOffAfterRecreation() throws Exception {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        WebView web = webLogin(c.get());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, GOOGLE);
        idle();
        // recreate replaces the activity, and the new instance's client must still decline the
        // link.
        web = webLogin(c.recreate().get());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, GOOGLE));
    }
}
