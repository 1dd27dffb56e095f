/*
 * Holds one listing entry, built either from an API file resource or from a local java.io.File,
 * with a type of REGULAR or DIR and an optional bookmark. Equality and hash use only name, size
 * and mtime. As a result, mime, type and bookmark never make two entries differ.
 */
package net.bradalin.android.app.files;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class File implements Serializable {
    public static int REGULAR = 0;
    public static int DIR = REGULAR + 1;

    public String name;
    public long size;
    public Date mtime;
    public String mime;
    public int type;
    public Bookmark bookmark;

    public File(String name, long size, Date mtime, String mime, int type) {
        this.name = name;
        this.size = size;
        this.mtime = mtime;
        this.mime = mime;
        this.type = type;
    }

    /**
     * Takes mtime as milliseconds, which are wrapped in a Date.
     */
    public File(String name, long size, long mtime, String mime, int type) {
        this(name, size, new Date(mtime), mime, type);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares. A null mtime joins the string as the
        // text "null", so equal entries still hash alike.
        return (name + ":" + size + ":" + mtime).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof File
            && name.equals(((File) o).name)
            && size == ((File) o).size
            && (mtime == null ? ((File) o).mtime == null : mtime.equals(((File) o).mtime));
    }

    /**
     * An API type string other than the DIR type's text maps to REGULAR. The bookmark is copied
     * only when the resource has one.
     */
    public static File fromBradalinFile(net.bradalin.api.v2.resources.File file) {
        File rv = new File(
                file.getName(),
                file.getSize(),
                file.getModified(),
                file.getContentType(),
                file.getType().equals(net.bradalin.api.v2.resources.File.Type.DIR.toString()) ? File.DIR : File.REGULAR);

        if (file.getBookmark() != null) {
            rv.bookmark = new Bookmark(
                file.getBookmark().getPath(),
                file.getBookmark().getName());
        }

        return rv;
    }

    /**
     * Local files carry no content type, so the generic octet-stream type is stored. Size and
     * mtime come from length() and lastModified().
     */
    public static File fromJavaFile(java.io.File file) {
        return new File(
            file.getName(),
            file.length(),
            file.lastModified(),
            "application/octet-stream",
            file.isDirectory() ? File.DIR : File.REGULAR);
    }

    /**
     * Produces one entry per element, in input order.
     */
    public static List<File> fromBradalinFiles(List<net.bradalin.api.v2.resources.File> files) {
        List<File> rv = new ArrayList<File>(files.size());

        for (net.bradalin.api.v2.resources.File f : files) {
            rv.add(fromBradalinFile(f));
        }

        return rv;
    }

    public static List<File> fromJavaFiles(List<java.io.File> files) {
        List<File> rv = new ArrayList<File>(files.size());

        for (java.io.File f : files) {
            rv.add(fromJavaFile(f));
        }

        return rv;
    }

    public static class Bookmark implements Serializable {
        public String path;
        public String name;

        public Bookmark(String path, String name) {
            this.path = path;
            this.name = name;
        }

        @Override
        public String toString() {
            return "Bookmark(" + path + ")";
        }
    }
}
