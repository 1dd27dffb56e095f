// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only.
package net.bradalin.api.v2.transfer.upload;

/** Options of an upload. */
public class UploadOptions {
    /** Replace a file of the same name instead of failing (409). */
    public boolean overwrite = false;
}
