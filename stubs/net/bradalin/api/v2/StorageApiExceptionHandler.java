// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only.
package net.bradalin.api.v2;

/**
 * Offered every failing call (a Restlet ResourceException carrying the status, connector errors
 * >= 1000 with their cause) before the call throws StorageApiException; returns whether it handled it.
 */
public interface StorageApiExceptionHandler {
    boolean handle(Exception ex) throws StorageApiException;
}
