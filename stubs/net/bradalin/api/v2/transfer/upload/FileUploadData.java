// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only.
package net.bradalin.api.v2.transfer.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Uploads a local file under its own name. */
public class FileUploadData implements UploadData {
    private final String path;
    private final String mimeType;

    public FileUploadData(String path, String mimeType) {
        this.path = path;
        this.mimeType = mimeType;
    }

    @Override
    public String getName() {
        return new File(path).getName();
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public long getSize() {
        return new File(path).length();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(path);
    }
}
