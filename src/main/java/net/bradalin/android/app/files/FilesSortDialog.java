/*
 * Builds a one-shot list dialog for choosing how a location's files are sorted. The constructor
 * reads the stored comparator description into attr and dir, and SortAdapter draws one row per
 * choice with an arrow on the current attribute. A tap computes the new attribute and direction,
 * saves them with setFileComparatorDescription and dismisses the dialog. The parent must be an
 * Activity, because it is cast to one for the builder and for inflating rows.
 */
package net.bradalin.android.app.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.app.R;

public class FilesSortDialog {
    private static final String TAG = FilesSortDialog.class.getName();

    /**
     * Parallel arrays: index i pairs a stored attribute value with its label, and both the
     * dialog's which and the adapter position use that index.
     */
    String[] choiceValues = {Preferences.SORT_ATTRIBUTE_NAME, Preferences.SORT_ATTRIBUTE_SIZE,
        Preferences.SORT_ATTRIBUTE_TIME};
    int[] choiceNames = {R.string.sort_name, R.string.sort_size,
        R.string.sort_time};

    String location;
    String attr;
    /**
     * Either 1 or -1; the row for attr shows the up arrow when it is positive.
     */
    int dir;

    IBradalinActivity parent;
    SortAdapter adapter;

    private FilesSortDialog(IBradalinActivity parent, String location) {
        this.parent = parent;
        this.location = location;

        // The description is one sign character followed by the attribute: '+' gives dir 1 and any
        // other first character gives -1. Null, or anything shorter than two characters, keeps
        // name with dir 1.
        String desc = app().prefs().getFileComparatorDescription(location);
        this.attr = Preferences.SORT_ATTRIBUTE_NAME;
        this.dir = 1;
        if (desc != null && desc.length() > 1) {
            this.attr = desc.substring(1);
            this.dir = desc.charAt(0) == '+' ? 1 : -1;
        }
    }

    public static Dialog newInstance(IBradalinActivity parent, String location) {
        return new FilesSortDialog(parent, location).dialog();
    }

    private BradalinApp app() {
        return (BradalinApp)parent.app();
    }

    private DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Tapping the current attribute flips the direction, e.g. dir 1 becomes -1. A newly
            // chosen attribute starts at -1 for time and at 1 for the others.
            if (attr.equals(choiceValues[which])) {
                if (dir > 0) {
                    dir = -1;
                } else {
                    dir = 1;
                }
            } else {
                attr = choiceValues[which];
                if (choiceValues[which].equals(Preferences.SORT_ATTRIBUTE_TIME)) {
                    dir = -1;
                } else {
                    dir = 1;
                }
            }

            app().prefs().setFileComparatorDescription(location, attr, dir);

            dialog.dismiss();
        }
    };

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    };

    /**
     * Wires the adapter and listeners into an AlertDialog; choosing an item both saves and
     * dismisses, while cancel only dismisses and saves nothing.
     */
    private Dialog dialog() {
        adapter = new SortAdapter();

        AlertDialog.Builder builder = new AlertDialog.Builder(
            (Activity)parent);
        builder
            .setTitle(R.string.sort_title)
            .setAdapter(adapter, itemClickListener)
            .setOnCancelListener(cancelListener);
        return builder.create();
    }

    protected class SortAdapter extends BaseAdapter {
        public SortAdapter() {
        }

        @Override
        public int getCount() {
            return choiceValues.length;
        }

        @Override
        public Object getItem(int i) {
            return choiceValues[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View view;

            if (convertView == null) {
                view = ((Activity)FilesSortDialog.this.parent)
                    .getLayoutInflater().inflate(R.layout.frag_sort_item,
                        parent, false);
            } else {
                view = convertView;
            }

            bindView(view, i);

            return view;
        }

        private void bindView(View view, int i) {
            TextView text = (TextView)view.findViewById(R.id.sort_attribute);
            ImageView icon = (ImageView)view.findViewById(R.id.sort_dir);

            text.setText(((Activity)FilesSortDialog.this.parent).getResources()
                .getString(choiceNames[i]));

            // Only the active attribute shows an arrow; the others use INVISIBLE rather than GONE,
            // so every row keeps the same layout.
            if (attr.equals(choiceValues[i])) {
                if (dir > 0) {
                    icon.setImageResource(R.drawable.ic_list_sort_up);
                } else {
                    icon.setImageResource(R.drawable.ic_list_sort_down);
                }
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
        }
    }
}
