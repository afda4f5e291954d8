package com.cysaza.qditorvix.api;

/**
 * Result of an {@link Api} request, called on the main thread.
 */
public interface DataListener<T> {
	void onError(ErrorCode code);

	void onData(T data);
}
