// Stand-in for ShareSDK (cn.sharesdk.google.GooglePlus): the GooglePlus platform.
package cn.sharesdk.google;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class GooglePlus extends Platform {
	public static final String NAME = "GooglePlus";

	public GooglePlus(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
