package net.bradalin.android.foundation.cache;

/**
 * Callback for async cache retrieval.
 */
public interface FetchCallback<T> {

	/**
	 * Receives the fetched result; onError receives the exception instead.
	 */
	public void onSuccess(T result);

	public void onError(Exception err);
}
