package com.cysaza.qditorvix.api;

/**
 * Why an {@link Api} request failed: no connection, or an answer other than HTTP 200.
 */
public enum ErrorCode {
	NETWORK, SERVER
}
