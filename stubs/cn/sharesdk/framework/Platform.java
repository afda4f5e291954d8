// Stand-in for ShareSDK (cn.sharesdk.framework.Platform): a social platform whose authorisation is
// kept in the app's "ShareSDK" preferences (key = platform name). Callbacks come on the main thread.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PlatformActionListener listener;

	protected Platform(Context context) {
		this.context = context;
	}

	public abstract String getName();

	private SharedPreferences prefs() {
		return context.getSharedPreferences("ShareSDK", Context.MODE_PRIVATE);
	}

	public boolean isValid() {
		return prefs().contains(getName());
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	// Authorises the platform and reports the user's info (account null = the authorised user).
	public void showUser(String account) {
		final HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("platform", getName());
		prefs().edit().putLong(getName(), System.currentTimeMillis()).commit();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
				}
			}
		});
	}

	public void removeAccount() {
		prefs().edit().remove(getName()).commit();
	}
}
