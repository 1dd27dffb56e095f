// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only.
package net.bradalin.api.v2.transfer;

/** Told of a transfer's progress; the transfer stops once isCanceled() says so. */
public interface ProgressListener {
    /** Total bytes of the transfer, -1 when unknown; called before the first transferred(). */
    void setTotal(long bytes);

    /** Bytes transferred so far (a running total). */
    void transferred(long bytes);

    boolean isCanceled();
}
