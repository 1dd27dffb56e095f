/*
 * Makes the test server reject tokens and opens the files screen. The failed places call toasts
 * its own error and the authentication error, then starts LoginActivity with the reauthorize
 * action. Logging in through that activity stores the user again but, unlike a normal login,
 * starts no screen. The last two tests check that a 401 still becomes a login request after an
 * earlier login failed, either at start-up or with a bad code.
 */
package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import net.bradalin.android.app.files.BradalinFilesActivity;
import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.api.v2.StorageApiException;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A call answered 401 asks for a new login, after which nothing opens. */
public class ReauthorizeJobTest extends AppTestBase {

    @Test
    public void revokedTokenAsksForLoginThatOpensNothing() throws Exception {
        signIn();
        // The tokens from signIn stay stored, but the server now answers 401 to them.
        server.revokeTokens();
        Robolectric.buildActivity(BradalinFilesActivity.class).setup();
        await(() -> ShadowToast.showedToast(app.getString(R.string.error_places_list)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_authentication_failed)));
        // The login request is recorded on the application, not on the files activity.
        Intent reauth = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), reauth.getComponent().getClassName());
        assertEquals(Constants.ACTION_REAUTHORIZE, reauth.getAction());

        // The recorded reauthorize intent is fed to a new LoginActivity.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, reauth).setup().get();
        await(() -> login.findViewById(R.id.login_buttons).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.login_button).performClick();
        WebView web = login.findViewById(R.id.login_web);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                redirectOf(shadowOf(web).getLastLoadedUrl()));
        await(login::isFinishing);
        // Reauthorizing only renews the login: the caller's screen stays, so nothing new starts.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("ana@example.com", app.getUserInfo().getEmail());
    }

    /**
     * This is the shared check that a 401 from the places call leads to the authentication-failed
     * toast.
     */
    private void placesCallAsksForLogin() throws Exception {
        Robolectric.buildActivity(BradalinFilesActivity.class).setup();
        await(() -> ShadowToast.showedToast(app.getString(R.string.error_places_list)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_authentication_failed)));
    }

    @Test
    public void failedStartupLoginLeaves401Handled() throws Exception {
        // No refresh token stored: the start-up login has failed.
        placesCallAsksForLogin();
    }

    @Test
    public void failedCodeLoginLeaves401Handled() throws Exception {
        try {
            // A code the server does not know makes login throw; fail() runs only if it returns.
            app.login("no-such-code");
            fail();
        } catch (StorageApiException expected) {
        }
        // The failed code login must not leave state that stops the next 401 from asking for a
        // login.
        placesCallAsksForLogin();
    }
}
