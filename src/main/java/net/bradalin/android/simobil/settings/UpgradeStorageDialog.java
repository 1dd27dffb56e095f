/*
 * Builds a single-choice list of storage quota steps, checking the step that equals the current
 * quota and disabling it so it cannot be picked again. Picking another step sends a text message
 * naming that quota and dismisses the dialog. newInstance is the only way in, and the caller shows
 * the returned Dialog.
 */
package net.bradalin.android.simobil.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.app.R;

public class UpgradeStorageDialog {

    private static final String TAG = UpgradeStorageDialog.class.getName();

    IBradalinActivity parent;
    Dialog dialog;
    long currentQuota = 0;
    /**
     * Indexed in step with the rows of prefs_upgrade_items, so position n in the list means
     * quotas[n].
     */
    long[] quotas = {16, 32, 100};

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }
    };

    private UpgradeStorageDialog(IBradalinActivity parent, long quota) {
        this.parent = parent;
        // The incoming total is divided by 1024 before it is compared with quotas; for example
        // 32768 becomes 32 and matches the second step, while 0 from a failed fetch matches none.
        currentQuota = quota / 1024;
    }

    public static Dialog newInstance(IBradalinActivity parent, long quota) {
        return new UpgradeStorageDialog(parent, quota).dialog();
    }

    private Dialog dialog() {
        View view = ((Activity) this.parent).getLayoutInflater().inflate(R.layout.dlg_upgrade_list, null);

        ListView list = (ListView) view.findViewById(R.id.upgrade_list);

        TextView info = (TextView) view.findViewById(R.id.upgrade_info_bottom);

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mobile-operator.example/storageplan"));
                ((Activity) parent).startActivity(i);
            }
        });

        // Html.fromHtml renders the markup in the string resource, so styling or links inside it
        // display formatted.
        info.setText(Html.fromHtml(((Activity) this.parent).getResources().getString(R.string.dlg_upgrade_info_bottom)));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            ((Activity) this.parent),
            R.layout.dlg_upgrade_item,
            ((Activity) this.parent).getResources().getStringArray(R.array.prefs_upgrade_items)
        ) {
            public boolean isEnabled(int position) {
                if (currentQuota != quotas[position]) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long quota = quotas[position];
                SmsManager sms = SmsManager.getDefault();
                // The message body is the fixed prefix plus the chosen quota, so position 2 sends
                // the prefix followed by 100; sending needs SEND_SMS, which the activity requests
                // before opening the dialog.
                sms.sendTextMessage("4040", null, "Hangar Mapa " + quota, null, null);
                dialog.dismiss();
            }
        });

        list.setAdapter(adapter);

        // Checks the row for the current quota; when nothing matches, no row is checked.
        for (int i = 0; i < quotas.length; i++) {
            if (currentQuota == quotas[i]) {
                list.setItemChecked(i, true);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(((Activity) this.parent));
        builder.setTitle(R.string.dlg_upgrade_title)
            .setNegativeButton(R.string.dlg_upgrade_cancel, doneListener)
            .setOnCancelListener(cancelListener)
            .setView(view);

        // The field must be assigned before the dialog is shown, because the item click listener
        // dismisses the dialog through it.
        dialog = builder.create();
        return dialog;
    }
}
