// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only.
package net.bradalin.api.v2.transfer.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/** What an upload sends; serializable, as the app queues it in Intents. */
public interface UploadData extends Serializable {
    /** Name of the file made on the server. */
    String getName();

    String getMimeType();

    long getSize();

    InputStream getInputStream() throws IOException;
}
