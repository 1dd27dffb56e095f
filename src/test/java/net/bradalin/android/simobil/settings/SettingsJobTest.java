/*
 * Drives the settings screen from end to end under Robolectric. It signs in and opens
 * SettingsActivity from row 0 of the places list, then checks the profile name. It flips the two
 * link-password switches until the server API reports the new values, follows the about entry, and
 * takes the upgrade entry through the SEND_SMS permission to a sent text. It then picks a
 * language. The second test builds the upgrade dialog directly for two quotas and checks which
 * plan row is checked and disabled.
 */
package net.bradalin.android.simobil.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.telephony.SmsManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import net.bradalin.android.app.files.BradalinFilesActivity;
import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.api.v2.resources.SecuritySettings;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** Settings opened from the profile row of places. */
public class SettingsJobTest extends AppTestBase {

    @Override
    protected String seed() {
        // String.replace changes nothing when its exact substring is missing, so if SEED's spacing
        // or key order changes, the quota stays 1000 and the auto-password flag stays on upload
        // links, and the later asserts that expect the seeded values fail.
        return SEED.replace("\"quota\": 1000}", "\"quota\": 32768}").replace(
                "{\"uploadLinkAutoPassword\": true}", "{\"downloadLinkAutoPassword\": true}");
    }

    private AlertDialog upgradeDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The title check returns the dialog only once the upgrade dialog itself is showing, so
        // polling this skips any earlier dialog and yields null until then.
        return d != null && d.isShowing() && app.getString(R.string.dlg_upgrade_title).equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
    }

    @Test
    public void profileRowOpensSettingsThatReachTheServer() throws Exception {
        signIn();
        BradalinFilesActivity files = Robolectric.buildActivity(BradalinFilesActivity.class).setup().get();
        ListView places = files.findViewById(R.id.placelist);
        // Row 0 is only clicked once the adapter is set and holds at least two rows.
        await(() -> places.getAdapter() != null && places.getCount() > 1);
        places.performItemClick(null, 0, 0);
        Intent open = shadowOf(files).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());

        // The captured intent is passed on so the activity is built with the same extras the list
        // row put in it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = f.getPreferenceScreen();
        // Preference.getView inflates the row against a parent, so a throwaway FrameLayout stands
        // in for the list.
        FrameLayout parent = new FrameLayout(settings);
        // The user id belongs to the foundation module's R, not the app's.
        TextView user = f.findPreference("profile").getView(null, parent)
                .findViewById(net.bradalin.android.foundation.R.id.user);
        assertEquals("Ana", user.getText().toString());

        SwitchPreference dlink = (SwitchPreference) f.findPreference("security.password.dlink");
        SwitchPreference ulink = (SwitchPreference) f.findPreference("security.password.ulink");
        assertTrue(dlink.isChecked());
        assertFalse(ulink.isChecked());
        dlink.performClick(screen);
        ulink.performClick(screen);
        // The toggles reach the server asynchronously, so this polls the API until download links
        // are no longer password-protected and upload links are.
        await(() -> {
            SecuritySettings s = app.api().getSecuritySettings();
            return !s.getDownloadLinkAutoPassword() && s.getUploadLinkAutoPassword();
        });

        TextView about = (TextView) f.findPreference("info.about").getView(null, parent);
        assertEquals(app.getString(R.string.pref_info_about), about.getText().toString());
        f.findPreference("info.about").performClick(screen);
        assertEquals(server.baseUrl(), shadowOf(settings).getNextStartedActivity().getDataString());

        f.findPreference("info.upgrade").getView(null, parent).performClick();
        // Request code 8 is the one the settings screen used for SEND_SMS.
        assertEquals(8, shadowOf(settings).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Robolectric does not answer permission requests itself, so the test grants SEND_SMS and
        // delivers the result by hand with the same code.
        settings.onRequestPermissionsResult(8, new String[] { Manifest.permission.SEND_SMS },
                new int[] { PackageManager.PERMISSION_GRANTED });
        await(() -> upgradeDialog() != null);
        ListView plans = upgradeDialog().findViewById(R.id.upgrade_list);
        // With the seeded quota of 32768, row 1 is the current plan.
        assertTrue(plans.isItemChecked(1));
        plans.performItemClick(null, 0, 0);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("4040", sms.getDestinationAddress());
        assertEquals("Hangar Mapa 16", sms.getText());

        f.findPreference("language").performClick(screen);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(languages).clickOnItem(2);
        languages.dismiss();
        // Waits for the pending main-looper work, so the locale switch has run before both the
        // default Locale and the app configuration are checked.
        idle();
        assertEquals("sl", Locale.getDefault().getLanguage());
        assertEquals("sl", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void upgradeDialogChecksAndDisablesOnlyTheCurrentPlan() throws Exception {
        signIn();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each case pairs a quota with the row expected to be checked. 102400 checks and disables
        // row 2 and leaves rows 0 and 1 enabled. 32767 sits one below the 32768 that checks row 1
        // in the first test and matches no row, so the -1 leaves all three rows unchecked and
        // enabled.
        long[][] cases = { { 102400, 2 }, { 32767, -1 } };
        for (long[] c : cases) {
            Dialog d = UpgradeStorageDialog.newInstance(a, c[0]);
            d.show();
            ListView list = d.findViewById(R.id.upgrade_list);
            for (int i = 0; i < 3; i++) {
                assertEquals(i == c[1], list.isItemChecked(i));
                assertEquals(i != c[1], list.getAdapter().isEnabled(i));
            }
            // Each case's dialog is dismissed so the next one starts from a fresh dialog.
            d.dismiss();
        }
    }
}
