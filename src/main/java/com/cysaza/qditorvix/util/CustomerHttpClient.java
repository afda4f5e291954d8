package com.cysaza.qditorvix.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * One HttpClient shared by all threads, over a pooled connection manager.
 */
public class CustomerHttpClient {
	private static HttpClient sClient;

	public static synchronized HttpClient getHttpClient() {
		if (sClient == null) {
			sClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
		return sClient;
	}
}
