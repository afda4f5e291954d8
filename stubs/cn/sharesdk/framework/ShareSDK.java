// Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK): registers the platforms the app shares to.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.linkedin.LinkedIn;
import cn.sharesdk.twitter.Twitter;

public class ShareSDK {
	private static final Map<String, Platform> platforms = new HashMap<String, Platform>();

	public static synchronized void initSDK(Context context) {
		Context app = context.getApplicationContext();
		platforms.clear();
		platforms.put(Facebook.NAME, new Facebook(app));
		platforms.put(Twitter.NAME, new Twitter(app));
		platforms.put(LinkedIn.NAME, new LinkedIn(app));
		platforms.put(GooglePlus.NAME, new GooglePlus(app));
	}

	public static synchronized Platform getPlatform(Context context, String name) {
		return platforms.get(name);
	}
}
