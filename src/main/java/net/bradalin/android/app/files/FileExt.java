/*
 * Extends a listing entry with the mount id, path and mount name that a Hit carries, so the entry
 * can be located outside the directory being browsed. fromBradalinHit maps each Hit field, turning
 * the DIR type text into DIR and anything else into REGULAR. fromBradalinHits does this for a
 * list, in order.
 */
package net.bradalin.android.app.files;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.bradalin.api.v2.resources.Hit;

public class FileExt extends File implements Serializable {
    /**
     * equals and hashCode come from File, so mountId, path and mountName play no part in them.
     */
    public String mountId;
    public String path;
    public String mountName;

    public FileExt(
            String name,
            long size,
            Date mtime,
            String mime,
            int type,
            String mountId,
            String path,
            String mountName) {
        super(name, size, mtime, mime, type);

        this.mountId = mountId;
        this.path = path;
        this.mountName = mountName;
    }

    public FileExt(
            String name,
            long size,
            long mtime,
            String mime,
            int type,
            String mountId,
            String path,
            String mountName) {
        this(name, size, new Date(mtime), mime, type, mountId, path, mountName);
    }

    /**
     * The mount name is read from the hit's nested mount, which must be non-null.
     */
    public static FileExt fromBradalinHit(Hit hit) {
        return new FileExt(
            hit.getName(),
            hit.getSize(),
            hit.getModified(),
            hit.getContentType(),
            hit.getType().equals(net.bradalin.api.v2.resources.File.Type.DIR.toString()) ? File.DIR : File.REGULAR,
            hit.getMountId(),
            hit.getPath(),
            hit.getMount().getName());
    }

    public static List<FileExt> fromBradalinHits(List<Hit> files) {
        List<FileExt> rv = new ArrayList<FileExt>(files.size());

        for (Hit h : files) {
            rv.add(fromBradalinHit(h));
        }

        return rv;
    }
}
