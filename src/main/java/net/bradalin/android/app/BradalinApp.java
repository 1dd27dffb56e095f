/*
 * Application class that owns the upload queue database and drives automatic media upload. When
 * the user logs in, or the enable preference is switched on, checkMediaUploadDestinationAsync runs
 * checkMediaUploadDestination in a background task. That method either verifies the stored mount
 * and path, or picks the primary mount and finds or creates the configured folder. A true result
 * starts the watch service and the uploader task. Queue reads and writes go through synchronized
 * methods on the database opened in onCreate. The class also builds per-location file comparators
 * from stored sort descriptions, and the intents and notification actions used after transfers.
 */
package net.bradalin.android.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Comparator;
import java.util.List;

import net.bradalin.android.app.files.BradalinFilesActivity;
import net.bradalin.android.app.media.MediaUploaderTask;
import net.bradalin.android.app.media.MediaWatchService;
import net.bradalin.android.app.share.BradalinShareFromActivity;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.api.v2.StorageApiException;
import net.bradalin.api.v2.resources.File;
import net.bradalin.api.v2.resources.Mount;
import net.bradalin.app.R;

public class BradalinApp extends ABradalinApp {

    private static final String TAG = BradalinApp.class.getName();

    /**
     * Opened once in onCreate; the queue methods further down rely on that having happened before
     * they are called.
     */
    protected BradalinDB bradalinDb;

    @Override
    protected net.bradalin.android.foundation.app.Preferences createPrefs() {
        // Passing this app as the change listener routes preference edits into
        // onSharedPreferenceChanged below.
        return new Preferences(this, this);
    }

    public Preferences prefs() {
        // The cast relies on prefs holding the object that createPrefs returns.
        return (Preferences) prefs;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        bradalinDb = new BradalinDB(this);
        bradalinDb.open();

        // With readAgain set to false, the XML defaults are applied only on first run, so values
        // the user has already changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
    }

    @Override
    protected void onUnauthorized() {
        Intent i = new Intent(this, LoginActivity.class);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The reauthorize action makes LoginActivity leave its follow-up intent null, so no extra
        // screen is set up to open after login.
        i.setAction(Constants.ACTION_REAUTHORIZE);
        startActivity(i);
    }
    
    @Override
    protected void onLoggedIn() {
        // Only the check is started here; the service and uploader start later, and only if the
        // destination turns out to be usable.
        if(prefs().isMediaUploadEnabled()) {
            checkMediaUploadDestinationAsync();
        }
    }
    
    protected void startMediaUploadService() {
        Intent i = new Intent(this, MediaWatchService.class);
        startService(i);
    }
    
    protected void stopMediaUploadService() {
        Intent i = new Intent(this, MediaWatchService.class);
        stopService(i);
    }
    
    protected void startMediaUploaderTask() {
        MediaUploaderTask.start(this);
    }
    
    /**
     * Returns the configured folder name, without a leading slash, if it exists as a directory at
     * the root of the mount. On a 404 it creates the folder and returns the name. Otherwise it
     * returns null, including when a plain file already has that name.
     */
    protected String getMediaUploadPathCandidate(String mount) {
        String rv = getResources().getString(R.string.media_upload_path);
        try {
            Log.d(TAG, "Looking for folder: " + mount + ":/" + rv);
            File dst = api.getFileInfo(mount, "/" + rv);
            Log.d(TAG, "Folder found, type " + dst.getType());
            // A non-directory at that path is not replaced; control falls through to the final
            // return null.
            if(dst.getType().equals(net.bradalin.api.v2.resources.File.Type.DIR.toString())) {
                Log.d(TAG, "Folder " + mount + ":/" + rv + " found.");
                return rv;
            }
        } catch (StorageApiException ex) {
            Log.d(TAG, "Failed to get info on " + mount + ":/" + rv, ex.getCause());
            if(ex.is404()) {
                Log.d(TAG, "Folder does not exist, creating ...");
                try {
                    // The folder is created under "/", which matches the "/" + rv path used in the
                    // lookup above.
                    api.createFolder(mount, "/", rv);
                    Log.d(TAG, "Folder created.");
                    return rv;
                } catch(StorageApiException exx) {
                    Log.w(TAG, "Failed to create folder " + rv, exx);
                }
            }
        }
        return null;
    }
    
    /**
     * Returns true when a usable destination is stored or has just been chosen. If a stored
     * destination gives a 404, both values are cleared and the method calls itself. Because both
     * values are now null, that call takes the discovery branch, so the recursion goes only one
     * level deep. Any other StorageApiException reaches the outer catch and yields false.
     */
    public boolean checkMediaUploadDestination() {
        try {
            Log.d(TAG, "Checking media upload destination.");

            // check if exists
            if(prefs().getMediaUploadMount() != null && prefs().getMediaUploadPath() != null) {
                final String mount = prefs().getMediaUploadMount();
                final String path = prefs().getMediaUploadPath();
                try {
                    Log.d(TAG, "Looking for folder: " + mount + ":" + path);
                    File dst = api.getFileInfo(mount, path);
                    // A null result or a non-directory type skips this block and ends at return
                    // false, and the stored destination is left unchanged.
                    if(dst != null) {
                        Log.d(TAG, "Folder found, type " + dst.getType());
                        if(dst.getType().equals(net.bradalin.api.v2.resources.File.Type.DIR.toString())) {
                            Log.d(TAG, "Folder " + mount + ":" + path + " found.");
                            return true;
                        }
                    }                    
                } catch (StorageApiException ex) {
                    Log.d(TAG, "Failed to get info on " + mount + ":" + path, ex.getCause());
                    if(ex.is404()) {
                        Log.d(TAG, "Folder does not exist, resetting media upload destination ...");
                        prefs().setMediaUploadDestination(null, null);
                        return checkMediaUploadDestination();
                    } else {
                        // Rethrown so that the outer catch logs it and the method returns false.
                        throw ex;
                    }
                }                
            } else {
                Log.d(TAG, "No media upload destination set. Looking for one ...");
                // find primary mount
                List<Mount> mounts = api.getMounts();
                Mount primary = null;
                // The first mount flagged as primary wins. If no mount is flagged, primary stays
                // null and the method returns false at the end.
                for(Mount m : mounts) {
                    if(m.getIsPrimary()) {
                        primary = m;
                        break;
                    }
                }
                Log.d(TAG, "Primary mount: " + (primary != null ? primary.getName() : null));
                if(primary != null) {
                    String uploadFolder = getMediaUploadPathCandidate(primary.getId());
                    Log.d(TAG, "Upload folder: " + uploadFolder);
                    if(uploadFolder != null) {
                        Log.d(TAG, "Setting media upload destination to " + primary.getId() + ":" + uploadFolder);
                        // The path is stored with a leading slash, which is the absolute form that
                        // getFileInfo(mount, path) receives above on later checks.
                        prefs().setMediaUploadDestination(primary.getId(), "/" + uploadFolder);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } catch (StorageApiException ex) {
            Log.w(TAG, "Failed to set media upload destination.", ex);
        }
        return false;
    }
    
    protected void checkMediaUploadDestinationAsync() {
        // The blocking check runs in doWork. A true result starts both the watch service and the
        // uploader. A false result or an exception both show the same bad-destination toast.
        tasks.add(new BradalinTask<Void, Boolean>(tasks) {
            @Override
            protected Boolean doWork(Void... params) throws Exception
            {
                return checkMediaUploadDestination();
            }
            @Override
            protected void onSuccess(Boolean result)
            {
                if(result) {
                    startMediaUploadService();
                    startMediaUploaderTask();
                } else {
                    Log.w(TAG, "Failed to access remote folder for automatic upload.");
                    toast(BradalinApp.this, R.string.error_media_upload_bad_destination);
                }
            }
            
            @Override
            protected void onError(Exception err)
            {
                Log.w(TAG, "Failed to access remote folder for automatic upload.", err);
                toast(BradalinApp.this, R.string.error_media_upload_bad_destination);                
            }
        }).execute();
    }    

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Turning upload off stops only the watch service. Turning it on re-runs the whole
        // destination check rather than starting the service directly.
        if(key.equals(Preferences.PREF_MEDIA_UPLOAD_ENABLED)) {
            if(prefs().isMediaUploadEnabled()) {
                checkMediaUploadDestinationAsync();
            } else {
                stopMediaUploadService();
            }
        } else if(key.equals(Preferences.PREF_MEDIA_UPLOAD_WIFI)) {
            // Clearing wifi-only starts the uploader so queued files can go over the current
            // network. Setting it needs no action here.
            if(!prefs().isMediaUploadWifiOnly()) {
                startMediaUploaderTask();
            }
        } else {
            super.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }
    
    /**
     * True only when upload is enabled, a network is connected, and either wifi-only is off or the
     * active network is wifi. For example, enabled plus wifi-only plus mobile data gives false.
     */
    public boolean isMediaUploadAllowed() {
        boolean allowed = false;
        if(prefs().isMediaUploadEnabled()) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo ni = connManager.getActiveNetworkInfo();
            if(ni != null && ni.isConnected()) {
                if(!prefs().isMediaUploadWifiOnly()) {
                    allowed = true;
                } else if(ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    allowed = true;
                }
            }
        }
        return allowed;
    }

    public boolean hasConnection() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = connManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Synchronized on the app so that it does not interleave with removeMediaUpload or
     * getNextMediaUpload. The uploader is started even when the insert is rejected, for example
     * for a duplicate path.
     */
    public synchronized void addMediaUpload(String path) {
        try {
            bradalinDb.addUpload(path);
            MediaUploaderTask.start(this);
        } catch (Exception e) {
            Log.w(TAG, "Adding media upload failed.", e);
        }
    }

    public synchronized void removeMediaUpload(String path) {
        bradalinDb.removeUploadEntry(path);
    }

    /**
     * Each returned entry is time-stamped by the database, so it is not returned again for the
     * next 300 seconds unless it has been removed.
     */
    public synchronized BradalinDB.UploadEntry getNextMediaUpload() {
        return bradalinDb.getNextUploadEntry();
    }
    
    /**
     * A description is a direction sign followed by the attribute name. A "-" prefix means
     * descending, and any other first character means ascending. A null description, or one of
     * length 1 or less, gives ascending by name. An unknown attribute falls back to name but keeps
     * the parsed direction.
     */
    public Comparator<net.bradalin.android.app.files.File> getFileComparator(String location) {
        int dir = 1;
        String attr = Preferences.SORT_ATTRIBUTE_NAME;
        
        // description is a direction sign followed by the attribute name
        String desc = prefs().getFileComparatorDescription(location);
        if(desc != null && desc.length() > 1) {
            if(desc.charAt(0) == Preferences.SORT_DIRECTION_DESCENDING.charAt(0)) {
                dir = -1;
            }
            attr = desc.substring(1);
        }
        
        return attr.equals(Preferences.SORT_ATTRIBUTE_NAME) ? new FileComparatorByName(dir) :
                        attr.equals(Preferences.SORT_ATTRIBUTE_SIZE) ? new FileComparatorBySize(dir) :
                            attr.equals(Preferences.SORT_ATTRIBUTE_TIME) ? new FileComparatorByTime(dir) :
                                new FileComparatorByName(dir);        
    }
    
    /**
     * Base ordering: entries are grouped by type first, and the type with the larger value comes
     * first. Within a type, directories are always compared by name, so size and time sorts only
     * reorder non-directories.
     */
    protected abstract class FileComparator implements Comparator<net.bradalin.android.app.files.File> {
        protected int dir;
        
        protected FileComparator(int dir) {
            this.dir = dir;
        }
        
        @Override
        public int compare(net.bradalin.android.app.files.File lhs, net.bradalin.android.app.files.File rhs) {
            int rv = rhs.type - lhs.type;
            if(rv == 0) {
                if(lhs.type == net.bradalin.android.app.files.File.DIR) {
                    rv = lhs.name.compareToIgnoreCase(rhs.name);
                } else {
                    rv = doCompare(lhs, rhs);
                }
                // dir is applied only after the types tie, so descending order never reverses the
                // grouping by type.
                rv *= dir;
            }
            return rv;
        }
        
        abstract int doCompare(net.bradalin.android.app.files.File lhs, net.bradalin.android.app.files.File rhs);
    };
    
    protected class FileComparatorByName extends FileComparator {
        
        public FileComparatorByName(int dir) {
            super(dir);
        }
        
        @Override
        int doCompare(net.bradalin.android.app.files.File lhs, net.bradalin.android.app.files.File rhs) {
            return lhs.name.compareToIgnoreCase(rhs.name);
        }
    }
    
    protected class FileComparatorBySize extends FileComparator {
        
        public FileComparatorBySize(int dir) {
            super(dir);
        }
        
        @Override
        int doCompare(net.bradalin.android.app.files.File lhs, net.bradalin.android.app.files.File rhs) {
            // Three-way comparison is used instead of subtraction, so a large size difference
            // cannot overflow the int result.
            return lhs.size < rhs.size ? -1 : lhs.size > rhs.size ? 1 : 0;
        }
    }
    
    protected class FileComparatorByTime extends FileComparator {
        
        public FileComparatorByTime(int dir) {
            super(dir);
        }
        
        @Override
        int doCompare(net.bradalin.android.app.files.File lhs, net.bradalin.android.app.files.File rhs) {
            // Compares the mtime milliseconds, so every file in the list must have a non-null
            // mtime.
            return lhs.mtime.getTime() < rhs.mtime.getTime() ? -1 : lhs.mtime.getTime() > rhs.mtime.getTime() ? 1 : 0;
        }
    }

    /**
     * After a download failure this opens the folder that contains the failed path.
     */
    @Override
    public Intent downloadFailIntent(String mount, String path) {
    	Intent targetIntent = new Intent(this, BradalinFilesActivity.class);
        targetIntent.putExtra(Constants.ARG_MOUNT, mount);
        targetIntent.putExtra(Constants.ARG_PATH, net.bradalin.android.foundation.util.PathUtils.parent(path));
        return targetIntent;
    }

	@Override
	public Intent uploadFailIntent(String mount, String dst_path) {
        Intent targetIntent = new Intent(this, BradalinFilesActivity.class);
        // The failure intent carries the destination path whole, whereas the success intent below
        // splits it into parent folder and file name.
        targetIntent.setAction(Constants.ACTION_UPLOAD_FAIL);
        targetIntent.putExtra(Constants.ARG_MOUNT, mount);
        targetIntent.putExtra(Constants.ARG_PATH, dst_path);
        return targetIntent;
	}

	@Override
	public Intent uploadOkIntent(String mount, String dst_path) {
        Intent targetIntent = new Intent(this, BradalinFilesActivity.class);
        targetIntent.setAction(Constants.ACTION_UPLOAD_OK);
        targetIntent.putExtra(Constants.ARG_MOUNT, mount);
        targetIntent.putExtra(Constants.ARG_PATH, net.bradalin.android.foundation.util.PathUtils.parent(dst_path));
        targetIntent.putExtra(Constants.ARG_FILE, net.bradalin.android.foundation.util.PathUtils.last(dst_path));
        return targetIntent;
	}

	@Override
	public NotificationCompat.Action[] uploadOkActions(String mount, String dst_path) {
		Intent shareTargetIntent = new Intent(this, BradalinShareFromActivity.class);
        shareTargetIntent.setAction(Constants.ACTION_UPLOAD_SHARE);
        shareTargetIntent.putExtra(Constants.ARG_MOUNT, mount);
        shareTargetIntent.putExtra(Constants.ARG_PATH, dst_path);
        // The request code comes from the hash of "mount:path", so notifications for different
        // files get separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when a code
        // is reused. The open intent uses the same code but targets a different component, so the
        // two stay distinct.
        PendingIntent shareIntent = PendingIntent.getActivity(this, (mount + ":" + dst_path).hashCode(), shareTargetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Intent targetIntent = new Intent(this, BradalinFilesActivity.class);
        targetIntent.setAction(Constants.ACTION_UPLOAD_OPEN);
        targetIntent.putExtra(Constants.ARG_MOUNT, mount);
        targetIntent.putExtra(Constants.ARG_PATH, net.bradalin.android.foundation.util.PathUtils.parent(dst_path));
        targetIntent.putExtra(Constants.ARG_FILE, net.bradalin.android.foundation.util.PathUtils.last(dst_path));
        PendingIntent openIntent = PendingIntent.getActivity(this, (mount + ":" + dst_path).hashCode(), targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Action[] {
				new NotificationCompat.Action(R.drawable.ic_menu_share, getResources().getString(R.string.notification_action_share), shareIntent),
				new NotificationCompat.Action(R.drawable.ic_menu_open_folder, getResources().getString(R.string.notification_action_open), openIntent)
		};
	}
}
