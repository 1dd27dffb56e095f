/*
 * Builds and runs a dialog that shows who a mount is shared with and lets the user add users or
 * groups, remove them, and change their permissions. newInstance creates the AlertDialog, but the
 * views are looked up only in its show listener, which then starts loading the mount's
 * participants and the user's connections for autocomplete. Every server call runs as a task added
 * to the parent's task list; add and remove tasks reload the whole participant list on success,
 * while a permission update patches only its own row. The parent must also be an Activity, since
 * it is cast to one for inflating layouts, reading resources and showing toasts.
 */
package net.bradalin.android.app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.foundation.ui.Expander;
import net.bradalin.android.foundation.util.Either;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.ProfilePicture;
import net.bradalin.api.v2.StorageApiException;
import net.bradalin.api.v2.resources.ConnectionList;
import net.bradalin.api.v2.resources.Group;
import net.bradalin.api.v2.resources.Mount;
import net.bradalin.api.v2.resources.Permissions;
import net.bradalin.api.v2.resources.User;

public class ShareInternalDialog implements TextWatcher {
	private static final String TAG = ShareInternalDialog.class.getName();
	
	private static final int ICON_SIZE = 32;
	private static final int SLIDE_DURATION = 256;
	
	/**
	 * Keys for the two view tags set on each permission checkbox, so one shared click listener can
	 * find the row holder and the permission name it belongs to.
	 */
	private static final int TAG_ITEM = net.bradalin.app.R.id.tag_participants;
	private static final int TAG_PERM = net.bradalin.app.R.id.tag_permissions;

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	};

	private DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	
	/**
	 * Shared by the write, download-link and upload-link checkboxes of every row. It copies the
	 * row's permissions, sets only the tagged key to the box's new checked state and sends the
	 * copy to the server. The holder's own permissions are replaced only when the update succeeds,
	 * so a failed call can restore the checkboxes from the unchanged values.
	 */
	View.OnClickListener onPermissionToggle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean state = ((CheckBox) v).isChecked();
			String permKey = (String) v.getTag(TAG_PERM);
			final ParticipantHolder item = (ParticipantHolder) v.getTag(TAG_ITEM);
			final Permissions np = (Permissions) item.permissions.clone();
			np.put(permKey, state);
			parent.tasks().add(new UpdateParticipantAsync(item)).execute(np);
		}
	};
	
	/**
	 * The row whose permission panel was opened last; togglePermissionsMenu uses it to collapse
	 * that panel when another row's panel is opened.
	 */
	private ParticipantHolder openHolder = null;
	
	private View.OnClickListener onAddClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The typed text goes in as is, so a group chosen from the suggestions arrives as its
			// name and a user as their email.
			addUserOrGroup(newParticipant.getEditableText().toString());
		}
	};
	
	IBradalinActivity parent;
	private ListView participantList;
	private ImageButton addParticipant;
	AutoCompleteTextView newParticipant;
	/**
	 * Null until ConnectionListAsync succeeds, and set back to null if it fails; addUserOrGroup
	 * reads it to tell group names from user entries.
	 */
	private ConnectionList connectionList;

	/**
	 * Granted to every newly added user or group: READ and COMMENT set to true, nothing else.
	 */
	final private Permissions defaultPermissions;
	
	String mount;
	
	/**
	 * Returns the dialog without showing it; the input, add button and participant list fields
	 * stay null until the dialog is shown.
	 */
	public static Dialog newInstance(IBradalinActivity parent, String mount) {
		return new ShareInternalDialog(parent, mount).dialog();
	}

	private ShareInternalDialog(final IBradalinActivity parent, String mount) {
		this.parent = parent;
		this.mount = mount;
		this.defaultPermissions = new Permissions();
		this.defaultPermissions.put(Permissions.P.READ.toString(), true);
		this.defaultPermissions.put(Permissions.P.COMMENT.toString(), true);
	}
	
	private Dialog dialog()	{
		AlertDialog.Builder bb = new AlertDialog.Builder((Activity) parent);
		bb.setTitle(net.bradalin.app.R.string.dlg_export_title)
        	.setNeutralButton(net.bradalin.app.R.string.dlg_export_done, doneListener)
        	.setOnCancelListener(cancelListener)
        	.setView(((Activity) parent).getLayoutInflater().inflate(net.bradalin.app.R.layout.dlg_export, null));
		final Dialog dialog = bb.create();
		// Views exist only once the dialog is shown, so they are bound here, and the loading tasks
		// start only after participantList and newParticipant are set, because the task callbacks
		// write into them. validate runs last so the add button starts disabled while the field is
		// empty.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlgi) {
				newParticipant = (AutoCompleteTextView) dialog.findViewById(net.bradalin.app.R.id.user);
				newParticipant.addTextChangedListener(ShareInternalDialog.this);
				newParticipant.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
						// A picked user fills the field with their email, a picked group with its
						// name, matching what addUserOrGroup expects.
						Either<User, Group> e = (Either<User, Group>) newParticipant.getAdapter().getItem(position);
						newParticipant.setText(e.either(new Either.Map<User, String>() {
							@Override
							public String apply(User s) {
								return s.getEmail();
							}
						},
						new Either.Map<Group, String>() {
							@Override
							public String apply(Group s) {
								return s.getName();
							}
						}));
					}
				});
				addParticipant = (ImageButton) dialog.findViewById(net.bradalin.app.R.id.add);
				addParticipant.setOnClickListener(onAddClick);
				participantList = (ListView) dialog.findViewById(net.bradalin.app.R.id.participants);
				setupShareInfo();
				setupSuggestions();
				validate();
			}
		});
		return dialog;
	}
	
	private void setupSuggestions() {
		parent.tasks().add(new ConnectionListAsync()).execute();
	}

	private void setupShareInfo() {
		parent.tasks().add(new ShareInfoAsync()).execute(mount);
	}
	
	private void refresh() {
		setupShareInfo();
	}

	/**
	 * Picks one summary by precedence: extended if either link permission is true, else write,
	 * else read, else none. A key that is absent counts as false. For example, the default READ
	 * and COMMENT gives the read text, while READ plus WRITE plus CREATE_RECEIVER gives the
	 * extended text.
	 */
	private String getPermissionsDescription(final Permissions p) {
		return
			(
				(p.containsKey(Permissions.P.CREATE_LINK.toString()) &&
				 p.get(Permissions.P.CREATE_LINK.toString())) ||
				(p.containsKey(Permissions.P.CREATE_RECEIVER.toString()) &&
				 p.get(Permissions.P.CREATE_RECEIVER.toString()))
			) ?
				((Activity) parent).getResources().getString(net.bradalin.app.R.string.perm_extended_text) :
			(p.containsKey(Permissions.P.WRITE.toString()) &&
			 p.get(Permissions.P.WRITE.toString())) ?
				((Activity) parent).getResources().getString(net.bradalin.app.R.string.perm_write_text) :
			(
				(p.containsKey(Permissions.P.READ.toString()) &&
				 p.get(Permissions.P.READ.toString()))
			) ?
				((Activity) parent).getResources().getString(net.bradalin.app.R.string.perm_read_text) :
				((Activity) parent).getResources().getString(net.bradalin.app.R.string.perm_none_text);
	}

	/**
	 * The match is exact and case sensitive, so "Team" does not match a group named "team" and is
	 * sent as a user. If the connection list has not loaded or failed to load, every entry is
	 * added as a user.
	 */
	private void addUserOrGroup(final String participant) {
		// a known group name is added as a group, anything else as a user
		if (connectionList != null) {
			for (Group g : connectionList.getGroups()) {
				if (g.getName().equals(participant)) {
					parent.tasks().add(new AddGroupAsync()).execute(g);
					return;
				}
			}
		}
		parent.tasks().add(new AddUserAsync()).execute(participant);
	}
	
	/**
	 * Switching to a different row first collapses the previously open panel, then toggles the new
	 * row on its own visibility. Clicking the same row again just flips its panel.
	 */
	private void togglePermissionsMenu(final ParticipantHolder holder) {
		if (openHolder != holder) {
			if (openHolder != null) {
				Expander.collapse(openHolder.expansion, SLIDE_DURATION);
			}
			openHolder = holder;
		}
		if (holder.expansion.getVisibility() == View.VISIBLE) {
			Expander.collapse(holder.expansion, SLIDE_DURATION);
		}
		else {
			Expander.expand(holder.expansion, SLIDE_DURATION);
		}
	}
	
	/**
	 * Builds a row with its panel hidden and its buttons wired. Each checkbox carries the holder
	 * and its permission key as tags for onPermissionToggle. The comment checkbox is disabled and
	 * has no listener, so it only displays the permission.
	 */
	private ParticipantHolder getParticipantHolder(final ViewGroup parent) {
		final ParticipantHolder holder = new ParticipantHolder();
		holder.v = ((Activity) this.parent).getLayoutInflater().inflate(net.bradalin.app.R.layout.frag_share_participant_item, parent, false);
		holder.v.setTag(holder);
		holder.expansion = (LinearLayout) holder.v.findViewById(net.bradalin.app.R.id.expansion);
		holder.expansion.setVisibility(View.GONE);
		holder.icon = (ImageView) holder.v.findViewById(net.bradalin.app.R.id.icon);
		holder.name = (TextView) holder.v.findViewById(net.bradalin.app.R.id.name);
		holder.extra = (TextView) holder.v.findViewById(net.bradalin.app.R.id.extra);
		ImageButton permissionsButton = (ImageButton) holder.v.findViewById(net.bradalin.app.R.id.permissions);
		permissionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePermissionsMenu(holder);
			}
		});
		ImageButton deleteButton = (ImageButton) holder.v.findViewById(net.bradalin.app.R.id.delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the holder's participant at click time, so the row must have been filled by
				// setupParticipant before it is clicked.
				ShareInternalDialog.this.parent.tasks().add(new RemoveParticipantAsync()).execute(holder.participant);
			}
		});
		holder.c = (CheckBox) holder.expansion.findViewById(net.bradalin.app.R.id.perm_comment);
		holder.c.setTag(TAG_PERM, Permissions.P.COMMENT.toString());
		holder.c.setTag(TAG_ITEM, holder);
		holder.c.setEnabled(false);
		holder.w = (CheckBox) holder.expansion.findViewById(net.bradalin.app.R.id.perm_write);
		holder.w.setTag(TAG_PERM, Permissions.P.WRITE.toString());
		holder.w.setTag(TAG_ITEM, holder);
		holder.w.setOnClickListener(onPermissionToggle);
		holder.d = (CheckBox) holder.expansion.findViewById(net.bradalin.app.R.id.perm_dl_link);
		holder.d.setTag(TAG_PERM, Permissions.P.CREATE_LINK.toString());
		holder.d.setTag(TAG_ITEM, holder);
		holder.d.setOnClickListener(onPermissionToggle);
		holder.u = (CheckBox) holder.expansion.findViewById(net.bradalin.app.R.id.perm_ul_link);
		holder.u.setTag(TAG_PERM, Permissions.P.CREATE_RECEIVER.toString());
		holder.u.setTag(TAG_ITEM, holder);
		holder.u.setOnClickListener(onPermissionToggle);
		return holder;
	}

	private void validate() {
		if (isValid()) {
			addParticipant.setEnabled(true);
		}
		else {
			addParticipant.setEnabled(false);
		}
	}
	
	/**
	 * Any non-empty text passes, whitespace included; whether the user or group exists is left to
	 * the add task's result.
	 */
	private boolean isValid() {
		return newParticipant.getText().toString().length() > 0;
	}
	
	/**
	 * Called on every edit, keeping the add button enabled only while the field has text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		validate();
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// we don't care.
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// we don't care.
	}

	/**
	 * Loads the user's connections into the autocomplete. Users are listed before groups.
	 */
	private class ConnectionListAsync extends BradalinTask<Void, ConnectionList> {
		public ConnectionListAsync() {
			super(ShareInternalDialog.this.parent.tasks());
		}
		@Override
		protected ConnectionList doWork(Void... params)
				throws StorageApiException {
			return parent.app().api().getUserConnections();
		}
		@Override
		protected void onError(Exception err) {
			Log.w(TAG, "Failed to fetch connection list.", err);
			// On failure the suggestions are empty and connectionList is cleared, so later
			// additions are all treated as users.
			connectionList = null;
			List<Either<User, Group>> suggestions = new ArrayList<Either<User, Group>>();
			newParticipant.setAdapter(new SuggestionAdapter(suggestions));
		}
		@Override
		protected void onSuccess(ConnectionList result) {
			connectionList = result;
			List<Either<User, Group>> suggestions = new ArrayList<Either<User, Group>>();
			for (User u : result.getUsers()) {
				suggestions.add(new Either.Left<User, Group>(u));
			}
			for (Group g : result.getGroups()) {
				suggestions.add(new Either.Right<User, Group>(g));
			}
			newParticipant.setAdapter(new SuggestionAdapter(suggestions));
		}
	}

	/**
	 * Fetches the mount by the id in params[0] and rebuilds the participant list from it; refresh
	 * runs this again after each add or remove.
	 */
	private class ShareInfoAsync extends BradalinTask<String, Mount> {
		public ShareInfoAsync() {
			super(ShareInternalDialog.this.parent);
		}
		@Override
		protected Mount doWork(String... params) throws StorageApiException {
			return parent.app().api().getMount(params[0]);
		}
		@Override
		protected void onError(Exception err) {
			Log.w(TAG, "Failed to fetch share info.", err);
			// An empty list replaces the old rows, so a failed reload shows no participants rather
			// than stale ones.
			List<Either<User, Group>> participants = new ArrayList<Either<User, Group>>();
			participantList.setAdapter(new ParticipantAdapter(participants));
		}
		@Override
		protected void onSuccess(Mount result) {
			List<Either<User, Group>> participants = new ArrayList<Either<User, Group>>();
			for (User u : result.getUsers()) {
				// omit the current user
				if (!u.getId().equals(parent.app().getUserInfo().getId())) {
					participants.add(new Either.Left<User, Group>(u));
				}
			}
			for (Group g : result.getGroups()) {
				participants.add(new Either.Right<User, Group>(g));
			}
			participantList.setAdapter(new ParticipantAdapter(participants));
		}
	}

	/**
	 * Deletes the given user or group from the mount, picking the API call by which side the
	 * participant is on.
	 */
	private class RemoveParticipantAsync extends BradalinTask<Either<User, Group>, Boolean> {
		public RemoveParticipantAsync() {
			super(ShareInternalDialog.this.parent);
		}
		@Override
		protected Boolean doWork(Either<User, Group>... params) throws StorageApiException {
			return params[0].either(new Either.Map<User, Boolean>() {
				@Override
				public Boolean apply(User s) {
					try {
						parent.app().api().deleteMountUser(mount, s.getId());
						return true;
					} catch (StorageApiException e) {
						// The exception is stored in err and false is returned, rather than thrown
						// out of the mapping function.
						err = e;
						return false;
					}
				}
			},
			new Either.Map<Group, Boolean>() {
				@Override
				public Boolean apply(Group s) {
					try {
						parent.app().api().deleteMountGroup(mount, s.getId());
						return true;
					} catch (StorageApiException e) {
						err = e;
						return false;
					}
				}
			});
		}
		@Override
		protected void onError(Exception err) {
			Log.w(TAG, "Removing participant failed.", err);
			parent.app().toast((Activity) ShareInternalDialog.this.parent, net.bradalin.app.R.string.error_share_remove_user);
		}
		@Override
		protected void onSuccess(Boolean result) {
			// Reloads the list whatever the returned flag is.
			refresh();
		}
	}

	private class AddGroupAsync extends BradalinTask<Group, Boolean> {
		public AddGroupAsync() {
			super(ShareInternalDialog.this.parent);
		}
		@Override
		protected Boolean doWork(final Group... params) throws StorageApiException {
			// Adds the group by setting its mount permissions to the defaults.
			parent.app().api().updateMountGroup(mount, params[0].getId(), defaultPermissions);
			return true;
		}
		@Override
		protected void onError(Exception err) {
			Log.w(TAG, "Adding group failed.", err);
			parent.app().toast((Activity) ShareInternalDialog.this.parent, net.bradalin.app.R.string.error_share_add_group);
		}
		@Override
		protected void onSuccess(Boolean result) {
			refresh();
		}
	}

	private class AddUserAsync extends BradalinTask<String, Boolean> {
		public AddUserAsync() {
			super(ShareInternalDialog.this.parent);
		}
		@Override
		protected Boolean doWork(final String... params) throws StorageApiException {
			// True only if the API returns a non-null result; onSuccess reloads the list either
			// way.
			return parent.app().api().addUserToMount(mount, params[0], defaultPermissions) != null;
		}
		@Override
		protected void onError(Exception err) {
			Log.w(TAG, "Adding user failed.", err);
			parent.app().toast((Activity) ShareInternalDialog.this.parent, net.bradalin.app.R.string.error_share_add_user);
		}
		@Override
		protected void onSuccess(Boolean result) {
			refresh();
		}
	}

	/**
	 * Sends a new permission set for one row's participant and applies it to that row only.
	 */
	private class UpdateParticipantAsync extends BradalinTask<Permissions, Boolean> {
		private ParticipantHolder item;
		private Permissions np;
		public UpdateParticipantAsync(final ParticipantHolder item) {
			super(ShareInternalDialog.this.parent);
			this.item = item;
		}
		@Override
		protected Boolean doWork(final Permissions... params) throws StorageApiException {
			// Kept so onSuccess can make it the row's permissions once the server has accepted it.
			np = params[0];
			return item.participant.either(new Either.Map<User, Boolean>() {
				@Override
				public Boolean apply(User s) {
					try {
						parent.app().api().updateMountUser(mount, s.getId(), params[0]);
						return true;
					} catch (StorageApiException e) {
						err = e;
						return false;
					}
				}
			},
			new Either.Map<Group, Boolean>() {
				@Override
				public Boolean apply(Group s) {
					try {
						parent.app().api().updateMountGroup(mount, s.getId(), params[0]);
						return true;
					} catch (StorageApiException e) {
						err = e;
						return false;
					}
				}
			});
		}
		@Override
		protected void onError(Exception err) {
			Log.w(TAG, "Updating permissions failed.", err);
			parent.app().toast((Activity) ShareInternalDialog.this.parent, net.bradalin.app.R.string.error_share_permissions);
			// The holder still has its old permissions, so this puts the checkboxes and summary
			// back to their state before the click.
			item.setupPermissions();
		}
		@Override
		protected void onSuccess(Boolean result) {
			// The accepted set becomes the row's permissions before the row is redrawn from it.
			item.permissions = np;
			item.setupPermissions();
		}
	}
	
	/**
	 * Ties a participant row's views to the participant it shows and to that participant's
	 * permissions, which the permission checkboxes and update tasks read and replace.
	 */
	private class ParticipantHolder {
		View v;
		Either<User, Group> participant;
		Permissions permissions;
		LinearLayout expansion;
		ImageView icon;
		TextView name;
		TextView extra;
		CheckBox c, w, d, u;
		
		/**
		 * Stores the participant and copies its permissions into the holder; setupPermissions
		 * relies on that copy, so it must run after this.
		 */
		public void setupParticipant(Either<User, Group> participant) {
			this.participant = participant;
			participant.either(new Either.Map<User, Void>() {
				@Override
				public Void apply(User s) {
					// Users get their profile picture by id; groups get the fixed group icon.
					ProfilePicture.getInstance().setImageViewBitmap(ShareInternalDialog.this.parent, icon, s.getId(), ICON_SIZE);
					name.setText(s.getName());
					permissions = s.getPermissions();
					return null;
				}
				
			},
			new Either.Map<Group, Void>() {
				@Override
				public Void apply(Group g) {
					icon.setImageResource(net.bradalin.app.R.drawable.ic_list_group);
					name.setText(g.getName());
					permissions = g.getPermissions();
					return null;
				}
			});
		}
		
		/**
		 * Redraws the summary text and checkboxes from the holder's permissions. The upload-link
		 * box is enabled only while write is granted; for example, with WRITE false it shows its
		 * state but cannot be changed.
		 */
		public void setupPermissions() {
			extra.setText(ShareInternalDialog.this.getPermissionsDescription(permissions));
			c.setChecked(permissions.get(Permissions.P.COMMENT.toString()));
			w.setChecked(permissions.get(Permissions.P.WRITE.toString()));
			d.setChecked(permissions.get(Permissions.P.CREATE_LINK.toString()));
			u.setChecked(permissions.get(Permissions.P.CREATE_RECEIVER.toString()));
			u.setEnabled(permissions.get(Permissions.P.WRITE.toString()));
		}
	}

	private class ParticipantAdapter extends ArrayAdapter<Either<User, Group>> {
		public ParticipantAdapter(List<Either<User, Group>> participants) {
			super((Activity) ShareInternalDialog.this.parent, 0, participants);
		}
		/**
		 * Fills the row with setupParticipant and then setupPermissions, in that order, because
		 * the second reads the permissions the first copies in.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Either<User, Group> participant = getItem(position);
			View view = null;
			ParticipantHolder holder;
			if (view == null) {
				holder = getParticipantHolder(parent);
			}
			else {
				holder = (ParticipantHolder) view.getTag();
			}
			if (holder.participant != participant) {
				holder.setupParticipant(participant);
				holder.setupPermissions();
			}
			return holder.v;
		}
	}
	
	/**
	 * Suggestion list for the autocomplete field that filters users and groups as the user types;
	 * its rows show only an icon and a name.
	 */
	private class SuggestionAdapter extends ParticipantAdapter implements Filterable {
		private Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(final CharSequence constraint) {
				final FilterResults filterResults = new FilterResults();
				final String needle = constraint == null ? null : constraint.toString().toLowerCase();
		        List<Either<User, Group>> results = new ArrayList<Either<User, Group>>();
		        for (Either<User, Group> e : all) {
		        	Either<User, Group> mapped = e.either(new Either.Map<User, Either<User, Group>>() {
		    			@Override
		    			public Either<User, Group> apply(User s) {
		                    if(constraint == null || constraint.length() == 0 ||
		                       s.getName().toLowerCase().contains(needle) ||
		                       s.getEmail().toLowerCase().contains(needle)) {
		                        return new Either.Left<User, Group>(s);
		                    }
		                    else {
		                    	return null;
		                    }
		    			}
		    		},
		    		new Either.Map<Group, Either<User, Group>>() {
		    			@Override
		    			public Either<User, Group> apply(Group s) {
		                    if(constraint == null || constraint.length() == 0 ||
		                       s.getName().toLowerCase().contains(needle)) {
		                        return new Either.Right<User, Group>(s);
		                    }
		                    else {
		                    	return null;
		                    }
		    			}
		    		});
		            if (mapped != null) {
		            	results.add(mapped);
		            }
		        }
		        filterResults.count = results.size();
		        filterResults.values = results;
		        return filterResults;
			}
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,FilterResults results) {
				// The adapter's own items are cleared and replaced by the filtered set, which is
				// why the complete list is kept apart in all.
				List<Either<User, Group>> items = (List<Either<User, Group>>) results.values;
				clear();
				for (Either<User, Group> e : items) {
					add(e);
				}
				notifyDataSetChanged();
			}
		};
		
		/**
		 * Full copy of the suggestions taken at construction. Filtering always starts from it, so
		 * a broader query can bring back items that an earlier, narrower query removed.
		 */
		List<Either<User, Group>> all = new ArrayList<Either<User, Group>>();

		public SuggestionAdapter(List<Either<User, Group>> participants) {
			super(participants);
			for (Either<User, Group> e : participants) {
				all.add(e);
			}
		}

		private View getParticipantView(final ViewGroup parent) {
			return ((Activity) ShareInternalDialog.this.parent).getLayoutInflater().inflate(net.bradalin.app.R.layout.frag_share_suggestion_item, parent, false);
		}

		@Override
		public View getView(int position, final View convertView, final ViewGroup parent) {
			final Either<User, Group> item = getItem(position);
			return item.either(new Either.Map<User, View>() {
				@Override
				public View apply(final User s) {
					View v = convertView;
					if (v == null) {
						v = getParticipantView(parent);
					}
					ProfilePicture.getInstance().setImageViewBitmap(ShareInternalDialog.this.parent, (ImageView) v.findViewById(net.bradalin.app.R.id.icon), s.getId(), ICON_SIZE);
					((TextView) v.findViewById(net.bradalin.app.R.id.name)).setText(s.getName());
					return v;
				}
			},
			new Either.Map<Group, View>() {
				@Override
				public View apply(final Group g) {
					View v = convertView;
					if (v == null) {
						v = getParticipantView(parent);
					}
					((ImageView) v.findViewById(net.bradalin.app.R.id.icon)).setImageResource(net.bradalin.app.R.drawable.ic_list_group);
					((TextView) v.findViewById(net.bradalin.app.R.id.name)).setText(g.getName());
					return v;
				}
			});
		}

		@Override
		public Filter getFilter() {
			return filter;
		}
	}
}
