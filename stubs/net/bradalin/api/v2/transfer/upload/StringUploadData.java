// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only.
package net.bradalin.api.v2.transfer.upload;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Uploads a string (UTF-8) as a file of the given name. */
public class StringUploadData implements UploadData {
    private final String content;
    private final String mimeType;
    private final String name;

    public StringUploadData(String content, String mimeType, String name) {
        this.content = content;
        this.mimeType = mimeType;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public long getSize() {
        return content.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }
}
