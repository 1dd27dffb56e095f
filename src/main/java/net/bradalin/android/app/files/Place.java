/*
 * Serializable description of one entry in a list of places. Its type field holds one of the int
 * constants below. Factories turn API Bookmark and Mount resources into places: mount space
 * figures are multiplied by 1024*1024, and device mounts also copy their origin and online status.
 * The origin string drives the helpers that report whether a place is third-party and give its
 * config id and display name.
 */
package net.bradalin.android.app.files;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.api.v2.resources.Bookmark;
import net.bradalin.api.v2.resources.Mount;

public class Place implements Serializable {
    public static final String ORIGIN_HOSTED = "hosted";
    public static final String ORIGIN_DESKTOP = "desktop";
    public static final String ORIGIN_CLOUDDRIVE = "clouddrive";
    public static final String ORIGIN_DROPBOX = "dropbox";
    public static final String ORIGIN_DRIVE = "googledrive";
    public static final String ORIGIN_ONEDRIVE = "onedrive";

    public static final int BOOKMARK = 0;
    public static final int PLACE = 1;
    public static final int IMPORT = 2;
    public static final int CONNECT = 42;
    public static final int DIVIDER = 181;
    public static final int PROFILE = 1001;

    public String name;
    public String mount;
    public String path;
    public int type;
    /**
     * These defaults remain for places built with the six-argument constructor, such as bookmarks
     * and import mounts.
     */
    public String origin = ORIGIN_HOSTED;
    public boolean online = true;
    /**
     * Holds the value after fromBradalinMount's scaling by 1024*1024. Bookmarks always get 0.
     */
    public long spaceTotal = 0;
    public long spaceUsed = 0;

    public Place(String name, String mount, String path, int type, long spaceTotal, long spaceUsed) {
        this.name = name;
        this.mount = mount;
        this.path = path;
        this.type = type;
        this.spaceTotal = spaceTotal;
        this.spaceUsed = spaceUsed;
    }

    public Place(String name, String mount, String path, int type, String origin, boolean online, long spaceTotal, long spaceUsed) {
        this(name, mount, path, type, spaceTotal, spaceUsed);
        this.origin = origin;
        this.online = online;
    }

    /**
     * Copies field by field; the strings are shared, not duplicated.
     */
    public Place(Place place) {
        this(place.name, place.mount, place.path, place.type, place.origin, place.online, place.spaceTotal, place.spaceUsed);
    }

    public static Place fromBradalinBookmark(Bookmark bookmark) {
        return new Place(
                bookmark.getName(),
                bookmark.getMountId(),
                bookmark.getPath(),
                Place.BOOKMARK,
                0,
                0
        );
    }

    public static List<Place> fromBradalinBookmarks(List<Bookmark> bookmarks) {
        // Sized to the input, and keeps the bookmarks' order.
        List<Place> places = new ArrayList(bookmarks.size());
        for (Bookmark bookmark : bookmarks) {
            places.add(fromBradalinBookmark(bookmark));
        }
        return places;
    }

    public static Place fromBradalinMount(Mount mount) {
        Place place;
        // A null total counts as 0. Example: a total of 5 gives 5*1024*1024 = 5242880.
        long spaceTotal = (((mount.getSpaceTotal() != null) ? mount.getSpaceTotal() : 0) * 1024 * 1024);
        long spaceUsed = (((mount.getSpaceUsed() != null) ? mount.getSpaceUsed() : 0) * 1024 * 1024);

        // Only DEVICE and IMPORT mounts are accepted. Any other type throws, which also aborts
        // fromBradalinMounts for the whole list.
        if (mount.getType().equals(Mount.Type.DEVICE.toString())) {
            place = new Place(
                    mount.getName(),
                    mount.getId(),
                    "/",
                    Place.PLACE,
                    mount.getOrigin(),
                    mount.getOnline(),
                    spaceTotal,
                    spaceUsed
            );
        }
        else if (mount.getType().equals(Mount.Type.IMPORT.toString())) {
            // Import mounts keep the default origin and online values, because the six-argument
            // constructor is used.
            place = new Place(
                    mount.getName(),
                    mount.getId(),
                    "/",
                    Place.IMPORT,
                    spaceTotal,
                    spaceUsed
            );
        }
        else {
            throw new IllegalStateException("Invalid mount type: " + mount.getType());
        }

        return place;
    }

    public static List<Place> fromBradalinMounts(List<Mount> mounts) {
        List<Place> places = new ArrayList(mounts.size());
        for (Mount mount : mounts) {
            places.add(fromBradalinMount(mount));
        }
        return places;
    }

    /**
     * Any unmatched origin gives "?", and that includes the default hosted and desktop origins.
     */
    public String get3rdPartyPlaceAppConfigId() {
        return (origin.equals(ORIGIN_DRIVE))?"googleDrive":((origin.equals(ORIGIN_DROPBOX))?"dropbox":((origin.equals(ORIGIN_ONEDRIVE))?"oneDrive":((origin.equals(ORIGIN_CLOUDDRIVE))?"cloudDrive":"?")));
    }

    public String get3rdPartyPlaceName() {
        return (origin.equals(ORIGIN_DRIVE))?"Google Drive":((origin.equals(ORIGIN_DROPBOX))?"Dropbox":((origin.equals(ORIGIN_ONEDRIVE))?"OneDrive":((origin.equals(ORIGIN_CLOUDDRIVE))?"Amazon Cloud Drive":"?")));
    }

    /**
     * True only for the four origins that the two helpers above map to names.
     */
    public boolean is3rdPartyPlace() {
        return (origin.equals(ORIGIN_DRIVE)||origin.equals(ORIGIN_DROPBOX)||origin.equals(ORIGIN_ONEDRIVE)||origin.equals(ORIGIN_CLOUDDRIVE));
    }
}
