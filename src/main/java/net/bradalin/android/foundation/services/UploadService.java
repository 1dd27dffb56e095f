/*
 * Runs queued file uploads one at a time on a background thread, with an ongoing queue
 * notification and a separate notification for each result. onStartCommand turns
 * ACTION_UPLOAD_FILE intents into enqueue calls. It turns ACTION_UPLOAD_CANCEL into clearing the
 * queue and flagging the running upload's listener. The Uploader thread, started in onCreate,
 * takes items from ulQueue and passes each to upload, which calls filesUpload with a listener that
 * refreshes the notification on each whole percent; status 200 leads to success, and any other
 * status or an exception leads to failure. ulQueue's monitor guards the queue and wakes the
 * thread, and onDestroy clearing live ends its loop.
 */
package net.bradalin.android.foundation.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.util.IdGenerator;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.v2.StorageApiException;
import net.bradalin.api.v2.transfer.ProgressListener;
import net.bradalin.api.v2.transfer.upload.UploadData;

public class UploadService extends Service {
  private static final String TAG = UploadService.class.getName();
  /**
   * Longest single wait, in milliseconds, of the idle uploader, so it rechecks live at least this
   * often even if nothing calls notify.
   */
  private static final long WAIT_PERIOD = 5000;
  /**
   * Fixed id of the ongoing queue notification; result notifications take ids from IdGenerator, so
   * they never replace it or each other.
   */
  private static final int NOTIFICATION_ID = 42;
  /**
   * Pending items only, excluding current; its monitor guards both the queue and the uploader's
   * wait/notify handshake.
   */
  private final Queue<Item> ulQueue = new LinkedList<Item>();
  /**
   * Item now being uploaded; enqueue compares against it to reject duplicates, and a cancel
   * reaches its listener through it.
   */
  private Item current;

  private Thread uploader;
  private boolean live;

  private NotificationManager mNotifMan;
  private ABradalinApp app;

  /**
   * Given to filesUpload for one item; it turns transferred byte counts into a percentage for the
   * ongoing notification and carries the cancel flag that isCanceled reports.
   */
  private class UploadProgressListener implements ProgressListener {
    private long total = 0;
    private int progress = 0;
    private boolean canceled = false;
    private String name;
    private String mount;
    private String path;


    public UploadProgressListener(String name, String mount, String path) {
      this.name = name;
      this.mount = mount;
      this.path = path;

    }

    public void transferred(long num) {
      // Example: total 2000 and num 1010 give round(50.5) = 51, so a notification showing 50% is
      // rebuilt at 51%.
      int currentProgress = (int) Math.round(num * 100.0 / total);
      // Only a rise of at least one whole percent refreshes, which limits an upload to about a
      // hundred notification updates.
      if (currentProgress - progress >= 1) {
        progress = currentProgress;
        UploadService.this.notify(name, mount, path, currentProgress);
      }
    }
    
    public void setTotal(long num) {
      total = num;
    }    

    public boolean isCanceled() {
      return canceled;
    }
    
    public void cancel() {
      canceled = true;
    }
  }

  private class Uploader implements Runnable {
    public void run() {
      current = null;
      while (live) {
        synchronized (ulQueue) {
          try {
            // Polls, and while the queue is empty and the service lives waits on its monitor in
            // steps of WAIT_PERIOD. The wait releases the lock, so enqueue can add meanwhile.
            while (live && current == null) {
              current = ulQueue.poll();
              if (current != null) {
                break;
              } else {
                ulQueue.wait(WAIT_PERIOD);
              }
            }
          } catch (Exception ex) {
            Log.w(TAG, "Unexpected exception.", ex);
            continue;
          }
        }

        // Still null here when the wait loop ended because live became false.
        if (current != null) {
          try {
            Log.d(TAG, "Uploading " + current.source.getName() + " to " + current.mount + ":" + current.path);
            // The queue lock is not held during the transfer, so enqueue and cancel can run while
            // it blocks this thread.
            upload(current);
          } catch (Exception ex) {
            Log.w(TAG, "Failed to upload " + current.mount + ":" + current.path, ex);
            failure(current);
          }

          // current is cleared before notify so the notification disappears when nothing is
          // pending; otherwise it shows the waiting text without a progress bar.
          current = null;
          UploadService.this.notify(null, null, null, 0);
        }
      }
    }
  }

  /**
   * A queue entry: target mount, target folder and data; listener stays null until upload starts
   * the transfer.
   */
  private class Item {
    public String mount;
    public String path;
    public UploadData source;
    public UploadProgressListener listener;
    
    public Item(String mount, String path, UploadData source) {
      this.mount = mount;
      this.path = path;
      this.source = source;
      this.listener = null;
    }
    
    /**
     * The same file name sent to the same mount and path counts as a duplicate, even when the
     * UploadData objects differ.
     */
    public boolean equals(Object other) {
      return other instanceof Item && 
          ((Item) other).source.getName().equals(this.source.getName()) &&
          ((Item) other).path.equals(this.path) &&
          ((Item) other).mount.equals(this.mount);
    }
    
    /**
     * Agrees with equals and also serves as the PendingIntent request code, so result
     * notifications for different targets keep separate intents.
     */
    public int hashCode() {
      return (mount + ":" + PathUtils.join(path, source.getName())).hashCode();
    }

    public String toString() {
      return "Upload: " + source.getName() + "->(" + mount + ":" + path + ")";
    }
  }

  /**
   * Null means the service can only be started, not bound.
   */
  public IBinder onBind(Intent intent) {
    return null;
  }

  public int onStartCommand(Intent intent, int flag, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals(Constants.ACTION_UPLOAD_CANCEL)) {
          synchronized (ulQueue) {
            // Drops pending items and flags the running transfer; whether it actually stops
            // depends on filesUpload checking isCanceled.
            ulQueue.clear();
            if (current != null && current.listener != null) {
              current.listener.cancel();
            }
          }              
        } else if(action.equals(Constants.ACTION_UPLOAD_FILE)) {
          UploadData source = (UploadData) intent.getSerializableExtra(Constants.ARG_SOURCE);
          String mount = intent.getStringExtra(Constants.ARG_MOUNT);
          String path = intent.getStringExtra(Constants.ARG_PATH);
          // All three extras are required; an incomplete request is only logged.
          if (source != null && mount != null && path != null) {
            enqueue(mount, path, source);
          } else {
            Log.w(TAG, "Bad upload request: " + source + "," + mount + "," + path);
          }
        } else {
          Log.w(TAG, "Unknown action: " + action);
        }
      } else {
        Log.w(TAG, "No intent or no action.");
      }
    } else {
      Log.w(TAG, "No intent or no action.");
    }
    // After a kill the system may restart the service with a null intent, handled by the outer
    // else; the in-memory queue starts empty again.
    return START_STICKY;
  }

  public void onCreate() {
    super.onCreate();
    // live and mNotifMan must be set before the thread starts, because the thread reads both.
    this.app = (ABradalinApp) this.getApplication();
    live = true;
    mNotifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    uploader = new Thread(new Uploader());
    uploader.start();
  }

  public void onDestroy() {
    live = false;
    // notify wakes a waiting uploader so it sees live is false without waiting out WAIT_PERIOD; an
    // upload already running carries on until upload returns.
    mNotifMan.cancel(NOTIFICATION_ID);
    synchronized (ulQueue) {
      ulQueue.notify();
    }
    uploader = null;
    super.onDestroy();
  }

  /**
   * Removes pending items only; current keeps uploading, and notify then shows just that item, or
   * removes the notification if none runs.
   */
  public void clear() {
    synchronized (ulQueue) {
      ulQueue.clear();
      ulQueue.notify();
    }
    notify(null, null, null, 0);
  }

  public void enqueue(String mount, String path, UploadData source) {
    synchronized (ulQueue) {
      Item i = new Item(mount, path, source);
      // && binds tighter than ||, so this means a duplicate of current or of any queued item.
      if (current != null && i.equals(current) || ulQueue.contains(i)) {
        Log.d(TAG, "Already enqueued: " + i);
      } else {
        ulQueue.add(i);
        ulQueue.notify();
      }      
    }
  }
  
  protected void failure(Item item) {
    // Tapping opens app.uploadFailIntent for the target folder; the item's hash as request code
    // keeps intents for different targets apart.
    PendingIntent contentIntent = PendingIntent.getActivity(this, item.hashCode(), app.uploadFailIntent(item.mount, item.path), PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
    
    mBuilder.setContentTitle(getResources().getString(R.string.upload_note_failure_title)).
        setSmallIcon(R.drawable.ic_notification_upload).
        setPriority(NotificationCompat.PRIORITY_LOW).
        setOngoing(false).
        setWhen(new Date().getTime()).
        setContentText(getResources().getString(R.string.upload_note_failure, item.source.getName())).
        setContentIntent(contentIntent).
        setCategory(NotificationCompat.CATEGORY_ERROR).
        setAutoCancel(true);
    
    mNotifMan.notify(IdGenerator.getInstance().generate(), mBuilder.build());
  }
  
  protected void success(Item item) {
    // The success notification points at the uploaded file's full path, the folder joined with the
    // source name, and carries any actions the app supplies.
    PendingIntent contentIntent = PendingIntent.getActivity(this, item.hashCode(), app.uploadOkIntent(item.mount, PathUtils.join(item.path, item.source.getName())), PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
    
    mBuilder.setContentTitle(getResources().getString(R.string.upload_note_success_title)).
        setSmallIcon(R.drawable.ic_notification_upload).
        setPriority(NotificationCompat.PRIORITY_LOW).
        setOngoing(false).
        setWhen(new Date().getTime()).
        setContentText(getResources().getString(R.string.upload_note_success, item.source.getName())).
        setContentIntent(contentIntent).
        setCategory(NotificationCompat.CATEGORY_PROGRESS).
        setAutoCancel(true);
    
    for (NotificationCompat.Action a: app.uploadOkActions(item.mount, PathUtils.join(item.path, item.source.getName())))
      mBuilder.addAction(a);
    
    // A local broadcast of the changed path lets in-process listeners refresh that folder; a
    // local-file source also sends its local path.
    final Intent intent = new Intent(Constants.ACTION_PATH_CHANGED);
    intent.putExtra(Constants.ARG_MOUNT, item.mount);
    intent.putExtra(Constants.ARG_PATH, PathUtils.join(item.path, item.source.getName()));
    if (item.source instanceof LocalFileUploadData)
      intent.putExtra(Constants.ARG_LOCAL_PATH, ((LocalFileUploadData) item.source).getLocalPath());
    
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    
    mNotifMan.notify(IdGenerator.getInstance().generate(), mBuilder.build());
  }
  
  protected void notify(String name, String mount, String path, int progress) {
    // Nothing pending and nothing running removes the ongoing notification instead of updating it.
    if (ulQueue.size() <= 0 && current == null) {
      mNotifMan.cancel(NOTIFICATION_ID);
    } else {
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
      Intent intent = new Intent(this, UploadService.class);
      intent.setAction(Constants.ACTION_UPLOAD_CANCEL);
      
      // The cancel action sends ACTION_UPLOAD_CANCEL back to onStartCommand; request code 0 and
      // flags 0 reuse one PendingIntent.
      PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);  
      // Count includes the running item: two queued plus one uploading gives 3.
      String title = getResources().getString(R.string.upload_note_title, ulQueue.size() + (current != null ? 1 : 0));
      String message;
      if (name != null) 
        message = getResources().getString(R.string.upload_note_current, name);
      else
        message = getResources().getString(R.string.upload_note_waiting);      
      
      mBuilder.setContentTitle(title).
          setContentText(message).
          setSmallIcon(R.drawable.ic_notification_upload).
          setPriority(NotificationCompat.PRIORITY_LOW).
          setOngoing(true).
          setCategory(NotificationCompat.CATEGORY_PROGRESS).
          setWhen(new Date().getTime()).
          addAction(android.R.drawable.ic_menu_close_clear_cancel, getResources().getString(R.string.notification_action_cancel), pintent);
      
      if (name != null) {
        mBuilder.setProgress(100, progress, false);
      } else {
        // A maximum of 0 removes the progress bar while the item waits.
        mBuilder.setProgress(0, 0, false);
      }      
      
      mNotifMan.notify(NOTIFICATION_ID, mBuilder.build());
    }
  }

  protected void upload(Item item) throws StorageApiException {
    String name = item.source.getName();
    // The listener is stored in the item before the transfer starts, so a cancel arriving during
    // filesUpload can reach it; exceptions propagate to Uploader, which calls failure.
    int status = app.api().filesUpload(item.mount, item.path, item.source, item.listener = new UploadProgressListener(name, item.mount, item.path));
    if (status == 200)
      success(item);
    else
      failure(item);
  }

}
