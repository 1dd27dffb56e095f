// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only. Protocol: /work/notes/PROTOCOL.md (a plain Jackson bean on the wire).
package net.bradalin.api.v2.resources;

public class Bookmark {
    private String mountId;
    private String path;
    private String name;

    public String getMountId() {
        return mountId;
    }

    public void setMountId(String mountId) {
        this.mountId = mountId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
