// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only.
package net.bradalin.api.v2;

/** A failed call; status is the HTTP (or Restlet connector) status, 0 for local failures. */
public class StorageApiException extends Exception {
    private final int status;

    public StorageApiException(String message, int status, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public boolean is404() {
        return status == 404;
    }
}
