package net.bradalin.android.foundation.util;

import net.bradalin.android.foundation.app.ABradalinApp;

/**
 * What tasks, dialogs and fragments need from their activity: the app and the activity's tasks,
 * which are cancelled when it pauses. Implemented by BradalinActivity and
 * BradalinActionBarActivity.
 */
public interface IBradalinActivity {

	ABradalinApp app();

	TaskManager tasks();

}
