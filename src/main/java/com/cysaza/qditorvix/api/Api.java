/*
 * Each request runs on its own new thread and posts form-encoded JSON to USER_URL plus the action
 * name. The thread then hands either the trimmed body or an ErrorCode to the main thread. The
 * listener is read at delivery time, so one set before the answer arrives still receives it.
 */
package com.cysaza.qditorvix.api;

import android.os.Handler;
import android.os.Looper;

import com.cysaza.qditorvix.util.CustomerHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Reports the device's first start (register) and its daily start (login) to the app's server.
 * The JSON goes as the form field "data"; the answer reaches the listener on the main thread.
 */
public class Api {
	private static final String USER_URL = "http://www.res-host.example/banbanuser.php?act=";

	/**
	 * Bound to the main looper, so the listener runs on the UI thread whichever thread created
	 * this object.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private DataListener<String> mListener;

	public void setOnUploadListener(DataListener<String> l) {
		mListener = l;
	}

	public void uploadRegister(JSONObject json) {
		post("register", json);
	}

	public void uploadLogin(JSONObject json) {
		post("login", json);
	}

	private void post(final String act, final JSONObject json) {
		new Thread() {
			@Override
			public void run() {
				String body = null;
				// Stays NETWORK when execute or reading throws an IOException. Becomes SERVER for
				// any status other than 200, in which case body stays null.
				ErrorCode code = ErrorCode.NETWORK;
				try {
					HttpPost request = new HttpPost(USER_URL + act);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("data", json.toString()));
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					HttpResponse response = CustomerHttpClient.getHttpClient().execute(request);
					// The body is read before the status check, so the response entity is consumed
					// either way.
					String text = EntityUtils.toString(response.getEntity(), "UTF-8");
					if (response.getStatusLine().getStatusCode() == 200) {
						body = text.trim();
					} else {
						code = ErrorCode.SERVER;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				answer(body, code);
			}
		}.start();
	}

	private void answer(final String body, final ErrorCode code) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Without a listener, the answer is dropped.
				if (mListener == null) {
					return;
				}
				if (body != null) {
					mListener.onData(body);
				} else {
					mListener.onError(code);
				}
			}
		});
	}
}
