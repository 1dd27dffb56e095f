/*
 * Shows the signed-in user's places as a pull-to-refresh list. The groups are a profile row,
 * device mounts sorted by origin, then bookmarks, imports and cloud connectors, each of the last
 * three after a divider. load() starts an AsyncPlaceList task whose doWork calls places(). On
 * success it installs a fresh PlaceListAdapter, stops the refresh indicator, runs the quota checks
 * and sets loaded. A click on the profile row opens a settings activity named by a string
 * resource; other clicks go to the OnPlaceClicked listener taken from the attached context. The
 * options menu's SearchView sends queries to BradalinSearchActivity.
 */
package net.bradalin.android.app.files;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.ui.RefreshingListView;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.ProfilePicture;
import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.api.v2.resources.Bookmark;
import net.bradalin.api.v2.resources.Mount;

public class BradalinPlacesFragment extends BradalinFragment<ABradalinApp> {
    private static final String TAG = BradalinPlacesFragment.class.getName();
    /**
     * Assigned in onCreateView and used by load() and the task callbacks, so load() must not run
     * before the view has been created.
     */
    protected RefreshingListView list;
    /**
     * Set in onAttachDo only when the context implements OnPlaceClicked, and cleared in onDetach.
     * While it is null, clicks on non-profile rows do nothing.
     */
    protected OnPlaceClicked onPlaceClicked;

    /**
     * Becomes true only after a successful load; onResume reads it but reloads either way.
     */
    protected boolean loaded = false;

    public interface OnPlaceClicked {
        public void onPlaceClicked(Place place);
    }

    /**
     * Templates for the connector rows, with no space figures. Callers get a new Place built from
     * each template, so list entries are separate objects from these shared ones.
     */
    static private Place[] connectors = {
        new Place("Google Drive", "", "", Place.CONNECT, Place.ORIGIN_DRIVE, true, 0, 0),
        new Place("Dropbox", "", "", Place.CONNECT, Place.ORIGIN_DROPBOX, true, 0, 0),
        new Place("OneDrive", "", "", Place.CONNECT, Place.ORIGIN_ONEDRIVE, true, 0, 0),
        new Place("Amazon Cloud Drive", "", "", Place.CONNECT, Place.ORIGIN_CLOUDDRIVE, true, 0, 0),
    };

    /**
     * Only PLACE entries with origin "hosted" can warn. The over-quota check runs first, so only
     * one warning fires. With a total of 100, a used value of 95 gives the almost-over warning and
     * 101 gives the over-quota warning.
     */
    protected void showQuotaMessage(Place p) {
        // getActivity() is null while detached. The warning methods exist only on
        // BradalinFilesActivity, so any other host gets no warning.
        Activity activity = getActivity();

        if (activity != null && activity instanceof BradalinFilesActivity) {

            // Origin must be non-null for PLACE entries, since equals is called on it.
            if (p.type == Place.PLACE && p.origin.equals(Place.ORIGIN_HOSTED)) {
                if (p.spaceUsed > p.spaceTotal) {
                    ((BradalinFilesActivity)activity).warnOverQuota();
                } else if (p.spaceUsed >= 0.9*p.spaceTotal) {
                    ((BradalinFilesActivity)activity).warnAlmostOverQuota();
                }
            }
        }
    }

    /**
     * Receives the whole loaded list, so every hosted place is checked and each one may raise its
     * own warning.
     */
    protected void onPlacesLoaded(List<Place> places) {
        for (Place p : places) {
            showQuotaMessage(p);
        }
    }

    /**
     * Only BOOKMARK, PLACE, IMPORT and CONNECT have icons. Any other type throws, so dividers and the
     * profile must be routed to their own views, as getView does.
     */
    protected Drawable placeTypeIcon(Place p) {
        Drawable drawable;

        if (p.type == Place.BOOKMARK) {
            drawable = getResources().getDrawable(net.bradalin.app.R.drawable.ic_list_bookmark);
        } else if (p.type == Place.IMPORT) {
            drawable = getResources().getDrawable(net.bradalin.app.R.drawable.ic_list_import);
        } else if (p.type == Place.PLACE || p.type == Place.CONNECT) {
            // Hosted and desktop share this branch with the cloud connectors. Desktop entries also
            // switch icon on the online flag.
            if (p.origin.equals(Place.ORIGIN_HOSTED)) {
                drawable = getResources().getDrawable(net.bradalin.app.R.drawable.ic_list_place);
            } else if(p.origin.equals(Place.ORIGIN_DESKTOP)) {
                if (p.online) {
                    drawable = getResources().getDrawable(net.bradalin.app.R.drawable.ic_list_desktop);
                } else {
                    drawable = getResources().getDrawable(net.bradalin.app.R.drawable.ic_list_desktop_offline);
                }
            } else if(p.origin.equals(Place.ORIGIN_DRIVE)) {
                drawable = getResources().getDrawable(net.bradalin.app.R.drawable.ic_list_drive);
            } else if(p.origin.equals(Place.ORIGIN_ONEDRIVE)) {
                drawable = getResources().getDrawable(net.bradalin.app.R.drawable.ic_list_1drive);
            } else if(p.origin.equals(Place.ORIGIN_DROPBOX)) {
                drawable = getResources().getDrawable(net.bradalin.app.R.drawable.ic_list_dropbox);
            } else {
                // ORIGIN_CLOUDDRIVE and any unlisted origin land here and get the generic place
                // icon.
                drawable = getResources().getDrawable(net.bradalin.app.R.drawable.ic_list_place);
            }
        } else {
            throw new IllegalStateException("Unknown place type: "+p.type);
        }

        return drawable;
    }

    /**
     * Reads appConfig.external.<connector id>.enabled. With no app config or no external section,
     * every connector counts as enabled. With an external section but no entry for this connector,
     * it counts as disabled.
     */
    private boolean is3rdPartyPlaceEnabled(Place p) {
        HashMap appConfig = this.app().getAppConfig();

        if (appConfig != null) {
            HashMap external = (HashMap)appConfig.get("external");

            if (external != null) {
                HashMap config = (HashMap)external.get(p.get3rdPartyPlaceAppConfigId());

                // The entry's enabled value is cast to Boolean and unboxed, so only an explicit
                // false hides a configured connector.
                return config != null && (Boolean)config.get("enabled");
            }
        }

        return true;
    }

    /**
     * Offers connectors whose origin has no third-party PLACE entry yet. Only the presence of an
     * origin matters, so duplicate origins just overwrite each other in the map.
     */
    protected List<Place> getConnectorsForUnconnected(List<Place> places) {
        List<Place> rv = new ArrayList<Place>();

        HashMap<String,Place> connected = new HashMap<String,Place>();

        for (Place p : places) {
            if (p.type == Place.PLACE && p.is3rdPartyPlace()) {
                connected.put(p.origin, p);
            }
        }

        for (Place p : connectors) {
            if (is3rdPartyPlaceEnabled(p) && !connected.containsKey(p.origin)) {
                rv.add(new Place(p));
            }
        }

        return rv;
    }

    /**
     * The places argument is not read. Every enabled connector is returned, even when that origin
     * already has a connected place.
     */
    protected List<Place> getConnectorsAll(List<Place> places) {
        List<Place> rv = new ArrayList<Place>();

        for (Place p : connectors) {
            if (is3rdPartyPlaceEnabled(p)) {
                rv.add(new Place(p));
            }
        }

        return rv;
    }

    /**
     * Dividers carry only a title. The adapter reports them as disabled and renders them with the
     * divider layout.
     */
    protected Place getDividerPlace(String title) {
        return new Place(title, "", "", Place.DIVIDER, "", false, 0, 0);
    }

    /**
     * Sorting key for device mounts: hosted 0, desktop 1, Dropbox 2, Drive 3, OneDrive 4, Amazon
     * Cloud Drive 5, "share" 6. A null or unknown origin gets 7, the last position. For example, a
     * desktop mount (1) sorts before a Dropbox mount (2).
     */
    private int originToRank(String origin) {
        int rank = 7;

        if (origin != null) {
            if (origin.equals(Place.ORIGIN_HOSTED)) {
                rank = 0;
            } else if(origin.equals(Place.ORIGIN_DESKTOP)) {
                rank = 1;
            } else if(origin.equals(Place.ORIGIN_DROPBOX)) {
                rank = 2;
            } else if(origin.equals(Place.ORIGIN_DRIVE)) {
                rank = 3;
            } else if(origin.equals(Place.ORIGIN_ONEDRIVE)) {
                rank = 4;
            } else if(origin.equals(Place.ORIGIN_CLOUDDRIVE)) {
                rank = 5;
            } else if(origin.equals("share")) {
                rank = 6;
            }
        }

        return rank;
    }

    /**
     * Runs both API calls and returns the rows in display order: profile, sorted device mounts,
     * bookmarks, imports, then connectors. Mounts whose type is neither DEVICE nor IMPORT are
     * dropped.
     */
    protected List<Place> places() throws Exception {
        List<Bookmark> bookmarks = app.api().getBookmarks();
        List<Mount> mounts = app.api().getMounts();

        List<Mount> places = new ArrayList<Mount>();
        List<Mount> imports = new ArrayList<Mount>();

        for (Mount m: mounts) {
            // Mount types come back as strings and are compared with the enum's toString form.
            if (m.getType().equals(Mount.Type.DEVICE.toString())) {
                places.add(m);
            } else if (m.getType().equals(Mount.Type.IMPORT.toString())) {
                imports.add(m);
            }
        }

        // Collections.sort is stable, so mounts with the same rank keep the order the API
        // returned. Subtraction cannot overflow because ranks are 0 to 7.
        Collections.sort(places, new Comparator<Mount>() {
            @Override
            public int compare(Mount lhs, Mount rhs) {
                return originToRank(lhs.getOrigin()) - originToRank(rhs.getOrigin());
            }
        });

        List<Place> rv = new ArrayList<Place>();

        // The profile row is always first and holds the user's formatted name. Clicking it opens
        // settings instead of notifying the listener.
        rv.add(new Place(app().getUserInfo().getFormattedName(), "", "", Place.PROFILE, "", false, 0, 0));

        rv.addAll(Place.fromBradalinMounts(places));

        // A group's divider is added only when the group has entries, so an empty group leaves no
        // stray header.
        if (bookmarks.size() > 0) {
            rv.add(getDividerPlace(getResources().getString(net.bradalin.app.R.string.place_divider_bookmarks)));
            rv.addAll(Place.fromBradalinBookmarks(bookmarks));
        }

        if (imports.size() > 0) {
            rv.add(getDividerPlace(getResources().getString(net.bradalin.app.R.string.place_divider_imports)));
            rv.addAll(Place.fromBradalinMounts(imports));
        }

        List<Place> connectors;

        // Uses getConnectorsAll rather than getConnectorsForUnconnected, so connector rows appear
        // for every enabled service.
        connectors = getConnectorsAll(rv);

        if (connectors.size() > 0) {
            rv.add(getDividerPlace(getResources().getString(net.bradalin.app.R.string.place_divider_connectors)));
            rv.addAll(connectors);
        }

        return rv;
    }

    /**
     * Read-only adapter over a fixed list. It accepts no observers, so the list is refreshed by
     * installing a new adapter rather than by changing this one.
     */
    protected class PlaceListAdapter implements ListAdapter {
        private List<Place> places;

        public PlaceListAdapter(List<Place> places) {
            super();
            this.places = places;
        }

        public boolean areAllItemsEnabled() {
            // Returns false because divider rows are not selectable, which makes ListView consult
            // isEnabled per row.
            return false;
        }

        public boolean isEnabled(int position) {
            Place p = places.get(position);

            return p.type != Place.DIVIDER;
        }

        /**
         * Observers are ignored, so changing the backing list later would not update the view.
         */
        public void registerDataSetObserver(DataSetObserver observer) {
            // Unsupported
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Unsupported
        }

        public int getCount() {
            return places.size();
        }

        public Object getItem(int position) {
            return places.get(position);
        }

        /**
         * The row id is the Place's hashCode, and hasStableIds reports true on that basis.
         */
        public long getItemId(int position) {
            return places.get(position).hashCode();
        }

        public boolean hasStableIds() {
            return true;
        }

        /**
         * Reusing convertView is sound here because getItemViewType keeps recycled views within
         * the same layout kind.
         */
        private View getPlaceView(Place p, View convertView, ViewGroup parent) {
            View rv = convertView;

            if(rv == null){
                rv = getActivity().getLayoutInflater().inflate(net.bradalin.app.R.layout.frag_place_item, parent, false);
            }

            ImageView icon = (ImageView) rv.findViewById(net.bradalin.app.R.id.place_item_icon);
            TextView name = (TextView) rv.findViewById(net.bradalin.app.R.id.place_item_name);
            TextView extra = (TextView) rv.findViewById(net.bradalin.app.R.id.place_item_extra);

            // Connectors, dividers and the profile are built with a total of 0, so their usage
            // line is hidden. Only places with a positive total show "used of total".
            if (p.spaceTotal > 0) {
                String info = getResources().getString(net.bradalin.app.R.string.list_places_extra_info_place, SizeFormatter.format(p.spaceUsed), SizeFormatter.format(p.spaceTotal));
                extra.setText(info);
                extra.setVisibility(View.VISIBLE);
            } else {
                extra.setVisibility(View.GONE);
            }

            // placeTypeIcon throws for dividers and the profile, which getView routes elsewhere
            // before reaching here.
            icon.setImageDrawable(placeTypeIcon(p));

            name.setText(p.name);

            return rv;
        }

        private View getDividerView(Place p, View convertView, ViewGroup parent) {
            View rv = convertView;

            if(rv == null){
                rv = getActivity().getLayoutInflater().inflate(net.bradalin.app.R.layout.frag_place_divider, parent, false);
            }

            TextView name = (TextView) rv.findViewById(net.bradalin.app.R.id.place_divider_name);

            name.setText(p.name);

            return rv;
        }

        private View getProfileView(Place p, View convertView, ViewGroup parent) {
            View rv = convertView;

            if(rv == null){
                rv = getActivity().getLayoutInflater().inflate(net.bradalin.app.R.layout.frag_place_profile, parent, false);

                // The background level is set only when the view is first inflated; a recycled
                // profile view keeps the level it already has.
                rv.getBackground().setLevel(3000);

            }

            ImageView icon = (ImageView) rv.findViewById(net.bradalin.app.R.id.place_profile_icon);

            // The picture is looked up by the current user's id rather than from the row, since
            // the profile row always stands for the signed-in user.
            ProfilePicture.getInstance().setImageViewBitmap(
                (IBradalinActivity) getActivity(),
                icon,
                app.getUserInfo().getId(),
                128
            );

            TextView name = (TextView) rv.findViewById(net.bradalin.app.R.id.place_profile_name);

            name.setText(p.name);

            return rv;
        }

        /**
         * Dispatch must agree with getItemViewType (divider 0, profile 1, other 2), or a recycled
         * view of the wrong layout would be handed back.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Place p = places.get(position);

            return p.type == Place.DIVIDER ? getDividerView(p, convertView, parent)
                : p.type == Place.PROFILE ? getProfileView(p, convertView, parent)
                : getPlaceView(p, convertView, parent);
        }

        public int getItemViewType(int position) {
            Place p = places.get(position);

            return p.type == Place.DIVIDER ? 0
                : p.type == Place.PROFILE ? 1 : 2;
        }

        /**
         * Must be greater than the largest value getItemViewType returns (2).
         */
        public int getViewTypeCount() {
            return 3;
        }

        public boolean isEmpty() {
            return places.isEmpty();
        }
    }

    /**
     * The constructor casts the current activity, so the task must be created while the fragment
     * is attached.
     */
    protected class AsyncPlaceList extends BradalinTask<Void, List<Place>> {
        public AsyncPlaceList() {
            super((IBradalinActivity)getActivity());
        }

        @Override
        protected List<Place> doWork(Void... params) throws Exception {
            return places();
        }

        @Override
        protected void onSuccess(List<Place> result) {
            // Each successful load replaces the adapter, since this adapter cannot notify the list
            // of changes.
            list.setAdapter(new PlaceListAdapter(result));
            list.setRefreshing(false);
            BradalinPlacesFragment.this.onPlacesLoaded(result);
            loaded = true;
        }

        @Override
        protected void onError(Exception err) {
            // On failure the previous adapter and rows stay in place; only the spinner stops and a
            // toast is shown.
            list.setRefreshing(false);
            Log.w(TAG, "Failed to load places.", err);
            app().toast(getActivity(), net.bradalin.app.R.string.error_places_list);
        }
    }

    /**
     * Shows the spinner before starting; the task's callbacks hide it again. The task is
     * registered in tasks, and add returns it so it can be executed.
     */
    protected void load() {
        list.setRefreshing(true);
        tasks.add(new AsyncPlaceList()).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be called so the fragment's onCreateOptionsMenu is invoked for the search item.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(net.bradalin.app.R.menu.bradalin_places_option_menu, menu);

        // Associate searchable configuration with the SearchView
        final MenuItem searchItem = menu.findItem(net.bradalin.app.R.id.menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Search intents are aimed at BradalinSearchActivity in this package, so submitted queries
        // open that activity.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getActivity().getPackageName(), BradalinSearchActivity.class.getName())));
        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Collapses the search field once it loses focus, returning the action bar to its
                // icon state.
                if (!hasFocus) {
                    searchItem.collapseActionView();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The search item is expanded by hand, and the event is reported handled so it goes no
        // further.
        if (item.getItemId() == net.bradalin.app.R.id.menu_search) {
            MenuItemCompat.expandActionView(item);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rv = inflater.inflate(net.bradalin.app.R.layout.frag_places, container, false);

        list = (RefreshingListView) rv.findViewById(net.bradalin.app.R.id.placelist);

        list.setChoiceMode(ListView.CHOICE_MODE_NONE);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is read back from the adapter currently installed, so it always matches
                // what is on screen.
                Place p = (Place)parent.getAdapter().getItem(position);

                if (p.type == Place.PROFILE) {
                    // The settings activity's class name comes from a string resource and is
                    // loaded by reflection. Any failure is only logged and the click does nothing.
                    String clsName = BradalinPlacesFragment.this.getResources().getString(net.bradalin.app.R.string.net_bradalin_app_config_prefs_activity);

                    try {
                        Class cls = Class.forName(clsName);

                        Intent intent = new Intent(BradalinPlacesFragment.this.getActivity(), cls);

                        startActivity(intent);
                    } catch (Exception ex) {
                        Log.e(TAG, "BUG: unknown settings activity: "+clsName, ex);
                    }
                } else if (onPlaceClicked != null) {
                    onPlaceClicked.onPlaceClicked(p);
                }
            }
        });

        list.setOnRefreshListener(new RefreshingListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh runs the same full reload as onResume.
                load();
            }
        });

        return rv;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        if (loaded) {
        }

        // Places are reloaded on every resume, whether or not an earlier load succeeded.
        load();

        super.onResume();
    }

    @Override
    protected void onAttachDo(Context activity) {
        // A context that does not implement OnPlaceClicked leaves the field unchanged, so place
        // clicks are ignored.
        if (activity instanceof OnPlaceClicked) {
            onPlaceClicked = (OnPlaceClicked)activity;
        }
    }

    @Override
    public void onDetach() {
        onPlaceClicked = null;

        super.onDetach();
    }
}
