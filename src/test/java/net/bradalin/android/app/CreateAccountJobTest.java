/*
 * Drives LoginActivity under Robolectric in two ways. First its create-account button must hand
 * the account page to an outside VIEW activity. Then fresh activities are started by VIEW intents,
 * as an opened link would start them. An activation link is loaded into the login WebView with a
 * platform parameter appended, and any other link of that host makes the activity finish.
 */
package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Create an account outside, then open the emailed activation link with the app. */
public class CreateAccountJobTest extends AppTestBase {

    /**
     * Builds a fresh LoginActivity as if a link with this URL had been opened with the app.
     */
    private LoginActivity view(String url) {
        return Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    @Test
    public void signupOpensAccountPageAndActivationLinkLoadsInLogin() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The buttons appear only once the start-up login has settled.
        await(() -> login.findViewById(R.id.login_buttons).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.create_account_button).performClick();
        // The click starts an outside VIEW activity rather than loading the page inside the app.
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(app.getString(R.string.get_account_url), page.getDataString());

        LoginActivity activate = view("https://app.bradalin.net/signup/activate?key=k1");
        WebView web = activate.findViewById(R.id.login_web);
        // startsWith leaves room for further parameters after the platform one.
        assertTrue(shadowOf(web).getLastLoadedUrl()
                .startsWith("https://app.bradalin.net/signup/activate?key=k1&platform=android"));
        // A link of the same host that is not an activation link closes the activity at once.
        assertTrue(view("https://app.bradalin.net/pricing").isFinishing());
    }
}
