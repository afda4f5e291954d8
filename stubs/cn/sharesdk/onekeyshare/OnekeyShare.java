// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare.OnekeyShare): shares the set content
// through the named platform; onComplete(ACTION_SHARE) when it is authorised, onError(ACTION_SHARE)
// when not. The callback comes on the main thread.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {
	private final HashMap<String, Object> params = new HashMap<String, Object>();
	private String platform;
	private PlatformActionListener callback;

	public void setComment(String comment) {
		params.put("comment", comment);
	}

	public void setText(String text) {
		params.put("text", text);
	}

	public void setUrl(String url) {
		params.put("url", url);
	}

	public void setImageUrl(String imageUrl) {
		params.put("imageUrl", imageUrl);
	}

	public void setSiteUrl(String siteUrl) {
		params.put("siteUrl", siteUrl);
	}

	public void setTitleUrl(String titleUrl) {
		params.put("titleUrl", titleUrl);
	}

	public void setFilePath(String filePath) {
		params.put("filePath", filePath);
	}

	public void setSilent(boolean silent) {
		params.put("silent", silent);
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	/**
	 * Unlike the real OnekeyShare, this shows no share page and sends nothing: it only reports
	 * onComplete with a copy of the set parameters when the platform is authorised, and onError
	 * otherwise.
	 */
	public void show(Context context) {
		final Platform target = ShareSDK.getPlatform(context, platform);
		final HashMap<String, Object> res = new HashMap<String, Object>(params);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback == null) {
					return;
				}
				if (target.isValid()) {
					callback.onComplete(target, Platform.ACTION_SHARE, res);
				} else {
					callback.onError(target, Platform.ACTION_SHARE,
							new IllegalStateException(target.getName() + " is not authorised"));
				}
			}
		});
	}
}
