package com.cysaza.qditorvix.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Blocking HTTP requests; call off the main thread.
 */
public class SyncHttp {

	/**
	 * Body of the answer to a "get" or "post" request on url, or "" when it fails.
	 */
	public static String getJson(String url, String method) {
		try {
			HttpUriRequest request = "post".equalsIgnoreCase(method) ? new HttpPost(url) : new HttpGet(url);
			HttpResponse response = CustomerHttpClient.getHttpClient().execute(request);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == 200) {
				return body;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
