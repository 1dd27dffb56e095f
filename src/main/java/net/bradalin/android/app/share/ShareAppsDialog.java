/*
 * Builds a share chooser dialog for a stored file or folder. It lists the activities that accept
 * plain-text sends, plus built-in entries for copying to the clipboard and, for a downloadable
 * folder, sharing it internally. Picking an entry starts a background task through the parent's
 * task list. Most entries first create a link, or a receiver when uploading, and then hand it to
 * the chosen app or the clipboard. The internal-share entry instead finds or creates a mount for
 * the folder. Results and cancellation are reported to the optional OnShareListener.
 */
package net.bradalin.android.app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.v2.StorageApi;
import net.bradalin.api.v2.StorageApiException;
import net.bradalin.api.v2.resources.File;
import net.bradalin.api.v2.resources.Link;
import net.bradalin.api.v2.resources.Mount;
import net.bradalin.api.v2.resources.PathInfo;
import net.bradalin.app.R;

/**
 * Instances are created only through the static factories, each of which returns a ready Dialog.
 */
public class ShareAppsDialog {
	private static final String TAG = ShareAppsDialog.class.getName();

	IBradalinActivity parent;
	ShareAppsAdapter adapter;
	String mount;
	String path;
	/**
	 * When true, tasks create an upload receiver instead of a download link.
	 */
	boolean upload = false;
	/**
	 * Only a non-upload directory gets the internal folder-share entry in the list.
	 */
	boolean isDir = false;

	OnShareListener onShareListener;

	/**
	 * Taken from the parent activity in the constructor, and used by the adapter to query, label
	 * and sort activities and load their icons.
	 */
	PackageManager pm;

	/**
	 * Built-in entries have no DisplayResolveInfo, so their handler receives a null intent and
	 * ignores it. The dialog is dismissed right after the task is queued, without waiting for it
	 * to finish.
	 */
	private DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ShareAppsAdapter.Item i = (ShareAppsAdapter.Item) adapter.getItem(which);
			
			Intent intent = null;
			
			if (i.dri != null) {
				intent = i.dri.intent();
			}
			i.handler.share(dialog, intent);
		
			dialog.dismiss();
		}
	};

	/**
	 * Cancelling counts as a failed share with a null exception.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (onShareListener != null)
				onShareListener.onShareFailed(null);

			dialog.dismiss();
		}
	};

	private ShareHandler externalAppShare = new ShareHandler() {
		@Override
		public void share(DialogInterface dlg, final Intent intent) {
			parent.tasks().add(new ShareLinkTask(dlg, new ShareLinkHandler() {

				@Override
				public void share(Link link) {
					String msg = ShareAppsDialog.this.formatShareText(link);
					String sub = ShareAppsDialog.this.formatShareSubject(link);
					intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, sub);
					
					((Activity) parent).startActivity(intent);
				}
			})).execute();
		}
	};

	private ShareHandler internalFolderShare = new ShareHandler() {
		@Override
		public void share(DialogInterface dlg, Intent intent) {
			parent.tasks().add(new ShareExportTask(dlg)).execute();
		}
	};

	private ShareHandler clipboardShare = new ShareHandler() {
		@Override
		public void share(DialogInterface dlg, Intent intent) {
			parent.tasks().add(new ShareLinkTask(dlg, new ShareLinkHandler() {
				@Override
				public void share(Link link) {
					ClipboardManager clipboard = (ClipboardManager) ((Activity) parent).getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("Bradalin link", link.getShortUrl());
					
					clipboard.setPrimaryClip(clip);
				}
			})).execute();
		}
	};

	private ShareAppsDialog(IBradalinActivity parent, String mount, String path, OnShareListener onShareListener, boolean upload, boolean isDir) {
		this.parent = parent;
		this.mount = mount;
		this.path = path;
		this.pm = ((Activity) parent).getPackageManager();
		this.onShareListener = onShareListener;
		this.upload = upload;
		this.isDir = isDir;
	}
	
	public static Dialog newForDownload(IBradalinActivity parent, String mount, String path, OnShareListener onShareListener) {
		return new ShareAppsDialog(parent, mount, path, onShareListener, false, false).dialog();
	}
	
	public static Dialog newForDownloadDir(IBradalinActivity parent, String mount, String path, OnShareListener onShareListener) {
		return new ShareAppsDialog(parent, mount, path, onShareListener, false, true).dialog();
	}
	
	/**
	 * Upload sharing always passes isDir true, but because upload is also true, the internal
	 * folder entry is still left out.
	 */
	public static Dialog newForUpload(IBradalinActivity parent, String mount, String path, OnShareListener onShareListener) {
		return new ShareAppsDialog(parent, mount, path, onShareListener, true, true).dialog();
	}
	
	private Dialog dialog() {
		// This ACTION_SEND text/plain intent is the template the adapter uses to find matching
		// activities.
		Intent target = new Intent();
		target.setAction(android.content.Intent.ACTION_SEND);
		target.setType("text/plain");

		adapter = new ShareAppsAdapter((Activity) parent, target);
		
		AlertDialog.Builder builder = new AlertDialog.Builder((Activity) parent);
		builder
			.setTitle(R.string.dlg_share_title)
			.setAdapter(adapter, itemClickListener)
			.setOnCancelListener(cancelListener);

		return builder.create();
	}
	
	private String formatShareText(Link link) {
		// A password-protected link is sent as "url | password", for example "short-url | secret".
		// Otherwise only the short URL is sent.
		return link.getHasPassword() ? link.getShortUrl() + " | " + link.getPassword() : link.getShortUrl();
	}

	private String formatShareSubject(Link link) {
		return link.getName();
	}

	protected class ShareAppsAdapter extends BaseAdapter {
		private final Intent mIntent;
		private final LayoutInflater mInflater;

		private List<Item> mList;

		/**
		 * Activities whose class name starts with this prefix are left out of the list.
		 */
		private static final String IGNORE_PREFIX = "net.bradalin";
		
		public class Item {
			/**
			 * Set only for external-app entries. Built-in entries use icon and label instead.
			 */
			DisplayResolveInfo dri;
			ShareHandler handler;
			Drawable icon;
			CharSequence label;

			public Item(ShareAppsAdapter.DisplayResolveInfo dri, ShareHandler handler) {
				this.dri = dri;
				this.handler = handler;
			}
			
			public Item(Drawable icon, String label, ShareHandler handler) {
				this.icon = icon;
				this.label = label;
				this.handler = handler;
			}
		}

		public class DisplayResolveInfo {
			Drawable displayIcon;
			CharSequence displayLabel;
			ResolveInfo ri;

			CharSequence extendedInfo;
			Intent origIntent;

			DisplayResolveInfo(ResolveInfo pri, CharSequence pLabel, CharSequence pInfo, Intent pOrigIntent) {
				ri = pri;
				displayLabel = pLabel;
				extendedInfo = pInfo;
				origIntent = pOrigIntent;
			}

			/**
			 * Copies origIntent, or the adapter's template, and sets an explicit component, so
			 * only the chosen activity receives it.
			 */
			public Intent intent() {
				if (ri == null) {
					return null;
				}
				
				Intent intent = new Intent(origIntent != null ? origIntent : mIntent);
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				ActivityInfo ai = ri.activityInfo;
				intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));

				return intent;
			}
		}
		
		public ShareAppsAdapter(Context context, Intent intent) {
			// A copy of the template with its component cleared, so intent() can set a different
			// component on each copy.
			mIntent = new Intent(intent);
			mIntent.setComponent(null);
			
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// If no activity resolves, mList stays null and getCount returns 0. In that case even
			// the clipboard entry is missing.
			List<ResolveInfo> rList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (rList != null) {
				int N = rList.size();
				if (N > 0) {
					// drop entries whose priority or default flag differs from the first one
					ResolveInfo r0 = rList.get(0);
					// Once an entry differs from the first one, everything from there to the end
					// is removed. For example, priorities 5,5,0,0 give a mismatch at index 2,
					// indices 2 and 3 are removed, and N becomes 2.
					for (int i = 1; i < N; i++) {
						ResolveInfo ri = rList.get(i);
						if (r0.priority != ri.priority || r0.isDefault != ri.isDefault) {
							while (i < N) {
								rList.remove(i);
								N--;
							}
						}
					}

					// Sorting by display name places entries with equal labels next to each other,
					// which the grouping pass below relies on.
					if (N > 1) {
						ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(pm);
						Collections.sort(rList, rComparator);
					}

					mList = new ArrayList<Item>();
										
					Activity a = (Activity) ShareAppsDialog.this.parent;
					
					// List order is: the internal folder entry if present, then clipboard, then
					// the external apps.
					if (!ShareAppsDialog.this.upload && ShareAppsDialog.this.isDir) {
						mList.add(
								new Item(
										a.getResources().getDrawable(R.drawable.ic_list_share_internal),
										a.getResources().getString(R.string.dlg_share_internal),
										internalFolderShare
								)
						);
					}
					
					mList.add(
							new Item(
									a.getResources().getDrawable(R.drawable.ic_list_share_clipboard),
									a.getResources().getString(R.string.dlg_share_clipboard),
									clipboardShare
							)
					);
					
					// group consecutive entries that share the same label
					r0 = rList.get(0);
					// Each run of equal labels is passed to processGroup as an inclusive range.
					// For example, labels Mail, Mail, Notes give the ranges 0..1 and 2..2. The
					// last run is flushed after the loop.
					int start = 0;
					CharSequence r0Label = r0.loadLabel(pm);
					for (int i = 1; i < N; i++) {
						if (r0Label == null) {
							r0Label = r0.activityInfo.packageName;
						}
						ResolveInfo ri = rList.get(i);
						CharSequence riLabel = ri.loadLabel(pm);
						if (riLabel == null) {
							riLabel = ri.activityInfo.packageName;
						}
						if (!riLabel.equals(r0Label)) {
							processGroup(rList, start, (i - 1), r0, r0Label);
							r0 = ri;
							r0Label = riLabel;
							start = i;
						}
					}
					
					processGroup(rList, start, (N - 1), r0, r0Label);
				}
			}
		}

		/**
		 * Appends one external-app Item for each non-ignored ResolveInfo in the range start..end.
		 * Every item in a group shares the group's label, and application or package names are
		 * stored as extendedInfo.
		 */
		private void processGroup(List<ResolveInfo> rList, int start, int end, ResolveInfo ro, CharSequence roLabel) {
			final int num = end - start + 1;
			if (num == 1) {
				// nothing to group here
				if (!ro.activityInfo.name.startsWith(IGNORE_PREFIX)) {
					mList.add(
							new Item(
									new DisplayResolveInfo(ro, roLabel, null, null),
									externalAppShare
							)
					);
				}
			} else {
				// Package names are used if any application label in the group is null or
				// repeated. For example, two "Send" activities from apps A and B get the app
				// names, but two from app A get package names.
				boolean usePkg = false;
				CharSequence startApp = ro.activityInfo.applicationInfo.loadLabel(pm);
				if (startApp == null) {
					usePkg = true;
				}
				if (!usePkg) {
					// Use app name for all entries from start to end
					HashSet<CharSequence> duplicates = new HashSet<CharSequence>();
					duplicates.add(startApp);
					for (int j = start + 1; j <= end; j++) {
						ResolveInfo jRi = rList.get(j);
						CharSequence jApp = jRi.activityInfo.applicationInfo.loadLabel(pm);
						if (jApp == null || duplicates.contains(jApp)) {
							usePkg = true;
							break;
						} else {
							duplicates.add(jApp);
						}
					}
					// Clear HashSet
					duplicates.clear();
				}
				// Ignored activities are still counted when the group is checked for duplicates.
				for (int k = start; k <= end; k++) {
					ResolveInfo add = rList.get(k);
					if (!add.activityInfo.name.startsWith(IGNORE_PREFIX)) {
						if (usePkg) {
							// use package names
							mList.add(
									new Item(
											new DisplayResolveInfo(add, roLabel, add.activityInfo.packageName, null),
											externalAppShare
									)
							);
						} else {
							// use application names
							mList.add(
									new Item(
											new DisplayResolveInfo(add, roLabel, add.activityInfo.applicationInfo.loadLabel(pm), null),
											externalAppShare
									)
							);
						}
					}
				}
			}
		}

		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is supplied, and inflates the row layout only when it is
		 * not.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.frag_share_apps_item, parent, false);
			} else {
				view = convertView;
			}
			bindView(view, mList.get(position));
			return view;
		}

		private void bindView(View view, Item item) {
			TextView text = (TextView) view.findViewById(R.id.app_name);
			ImageView icon = (ImageView) view.findViewById(R.id.app_icon);
			
			if (item.dri != null) {
				text.setText(item.dri.displayLabel);
				if (item.dri.displayIcon == null) {
					// The icon is loaded on first display and cached in the DisplayResolveInfo for
					// later rebinds.
					item.dri.displayIcon = item.dri.ri.loadIcon(pm);
				}
				icon.setImageDrawable(item.dri.displayIcon);
			} else {
				text.setText(item.label);
				icon.setImageDrawable(item.icon);
			}
		}
	}
	
	/**
	 * Creates a link, or a receiver when uploading, for the dialog's mount and path. On success it
	 * passes the result to the ShareLinkHandler and then notifies the listener.
	 */
	private class ShareLinkTask extends BradalinTask<Void, Link> {
		Link link;
		
		DialogInterface dlg;
		ShareLinkHandler share;
		
		public ShareLinkTask(DialogInterface dlg, ShareLinkHandler share) {
			super(ShareAppsDialog.this.parent);
			
			this.dlg = dlg;
			this.share = share;
		}

		@Override
		protected Link doWork(Void... params) throws StorageApiException {
			link = null;
			
			StorageApi api = parent.app().api();
			
			try {
				if (ShareAppsDialog.this.upload) {
					link = api.createReceiver(mount, path);
				} else {
					link = api.createLink(mount, path);
				}
			} catch (StorageApiException ex) {
				if (link != null) {
					try {
						if (ShareAppsDialog.this.upload) {
							api.deleteReceiver(ShareAppsDialog.this.mount, link.getId());
						} else {
							api.deleteLink(ShareAppsDialog.this.mount, link.getId());
						}
					} catch (StorageApiException exx) {
						// ignore
					}
				}
				
				throw ex;
			}
			
			return link;
		}

		@Override
		protected void onError(Exception err) {
			Log.w(ShareAppsDialog.TAG, "Sharing failed.", err);
			
			parent.app().toast((Activity) parent, R.string.error_share);
			
			if (onShareListener != null)
				onShareListener.onShareFailed(err);
		}

		@Override
		protected void onSuccess(Link result) {
			share.share(result);
			
			if (onShareListener != null)
				onShareListener.onShareSuccessful(result);
		}
	}
	
	private class ShareExportTask extends BradalinTask<Void, Mount> {

		DialogInterface dlg;
		
		public ShareExportTask(DialogInterface dlg) {
			super(ShareAppsDialog.this.parent);
			
			this.dlg = dlg;
		}

		@Override
		protected Mount doWork(Void... params) throws Exception {
			StorageApi api = parent.app().api();
			PathInfo pi = api.getPathInfo(mount, PathUtils.parent(path));
			
			String name = PathUtils.last(path);
			
			Mount rv = null;
			
			for (File f : pi.getFiles()) {
				if (f.getName().equals(name)) {
					rv = f.getMount();
					
					if (rv == null) {
						rv = api.createMount(mount, path, name);
					}
				}
			}
			
			return rv;
		}

		@Override
		protected void onError(Exception err) {
			dlg.dismiss();
			
			Log.w(ShareAppsDialog.TAG, "Sharing failed.", err);
			
			parent.app().toast((Activity) parent, R.string.error_share);
		}

		@Override
		protected void onSuccess(Mount result) {
			dlg.dismiss();
			
			// A missing mount is handled like an error: a warning is logged and a toast is shown.
			if (result == null) {
				Log.w(ShareAppsDialog.TAG, "Sharing failed.");
				parent.app().toast((Activity) parent, R.string.error_share);
				return;
			}
			
			// The found or newly created mount's id opens the internal share dialog.
			ShareInternalDialog.newInstance(parent, result.getId()).show();
		}
		
	}
	
	/**
	 * For built-in entries the intent argument is null.
	 */
	private interface ShareHandler {
		void share(DialogInterface dlg, Intent intent);
	}
	
	private interface ShareLinkHandler {
		void share(Link link);
	}
	
	/**
	 * onShareFailed receives null when the dialog was cancelled rather than failing.
	 */
	public interface OnShareListener {
		void onShareFailed(Exception err);
		void onShareSuccessful(Link link);
	}
}
