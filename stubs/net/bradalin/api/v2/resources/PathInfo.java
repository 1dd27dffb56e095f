// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only. A plain Jackson bean: the JSON the client and the stand-in server exchange.
package net.bradalin.api.v2.resources;

import java.util.List;

public class PathInfo {
    private File file;
    private List<File> files;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }
}
