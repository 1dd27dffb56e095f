/*
 * Switches the app's server by opening LoginActivity with a profile. The profile comes either from
 * a VIEW intent on a file of the profile MIME type or from a host typed into the dialog that a
 * long press on the login background opens. A readable profile with a base shows a confirmation
 * naming that base, and accepting it sets the server and leaves no user signed in. A profile
 * without a base, a non-JSON one and an unreadable file each show a toast and leave the server
 * unchanged.
 */
package net.bradalin.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Switch the server by a profile file or a typed host. */
public class ProfileSwitchJobTest extends AppTestBase {

    /**
     * Writes the text to a temporary file and returns its file: URI for the VIEW intent.
     */
    private String profile(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(f).toString();
    }

    private void open(String uri) {
        // The profile MIME type is set together with the data URI.
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri),
                Constants.MIME_BRADALIN_PROFILE);
        Robolectric.buildActivity(LoginActivity.class, i).setup();
    }

    private void confirm(String base) throws Exception {
        // Waits until the confirmation names this base, so an older dialog cannot satisfy the
        // wait.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(base));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(base, app.getServer());
        // Accepting a switch signs the user out, so no user info is left.
        assertNull(app.getUserInfo());
    }

    private void expectToast(String uri, int text) throws Exception {
        // Counting toasts from this point lets the wait see only the toast this open causes.
        final int shown = ShadowToast.shownToastCount();
        open(uri);
        await(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileFileSwitchesServerAfterLogout() throws Exception {
        signIn();
        open(profile("{\"base\": \"https://files.example.org\",\n \"version\": 2}"));
        confirm("https://files.example.org");
    }

    @Test
    public void badOrUnreadableProfileToasts() throws Exception {
        expectToast(profile("{\"version\": 2}"), R.string.profile_setup_bad_profile);
        expectToast(profile("base: nowhere"), R.string.profile_setup_bad_profile);
        // A missing file gives the read-error toast rather than the bad-profile one.
        expectToast("file:///no/such/profile.json", R.string.profile_setup_io_error);
        // None of the failures moved the server away from the test server's.
        assertEquals(server.baseUrl(), app.getServer());
    }

    @Test
    public void typedHostReadsItsProfile() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_bg).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText host = dialog.findViewById(R.id.profile_server);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Typing then clearing checks that the OK button follows the current text, so empty text
        // disables it.
        host.setText("x");
        host.setText("");
        assertFalse(ok.isEnabled());
        host.setText(server.baseUrl().substring("https://".length()));
        assertTrue(ok.isEnabled());
        ok.performClick();
        confirm(server.baseUrl());
    }
}
