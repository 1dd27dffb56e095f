/*
 * Runs the server login against the test server. showLoginButtons starts LoginActivity and opens
 * its web login page. Each test then turns the page's URL into a redirect and hands it to the
 * WebViewClient as a navigation. An approved login must finish the activity, start the files
 * screen and store the user. A denied one must only show the authentication-failed toast.
 */
package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import net.bradalin.android.app.files.BradalinFilesActivity;
import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Sign in through the login page of the server. */
public class LoginJobTest extends AppTestBase {

    private LoginActivity showLoginButtons() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No stored refresh token: the silent login fails and the buttons show.
        await(() -> login.findViewById(R.id.login_buttons).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void codeFromLoginPageSignsInAndOpensFiles() throws Exception {
        final LoginActivity login = showLoginButtons();
        WebView web = login.findViewById(R.id.login_web);
        // The redirect built from the page just loaded is given to the client as if the web view
        // were navigating there.
        String redirect = redirectOf(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);

        // The login completes asynchronously, so the test polls until the activity closes.
        await(login::isFinishing);
        assertEquals(BradalinFilesActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The stored user is the one the test server signs in.
        assertEquals("ana@example.com", app.getUserInfo().getEmail());
    }

    @Test
    public void deniedLoginToastsAndOpensNothing() throws Exception {
        final LoginActivity login = showLoginButtons();
        WebView web = login.findViewById(R.id.login_web);
        // The same page URL with approve=false appended yields the refused redirect.
        String redirect = redirectOf(shadowOf(web).getLastLoadedUrl() + "&approve=false");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        // Nothing finishes on a refusal, so idle drains pending work instead of awaiting a finish.
        idle();

        assertEquals(app.getString(R.string.error_authentication_failed),
                ShadowToast.getTextOfLatestToast());
        // A refusal must start no screen and leave no user stored.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(app.getUserInfo());
    }
}
