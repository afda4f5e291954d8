// Stand-in for ShareSDK (cn.sharesdk.linkedin.LinkedIn): the LinkedIn platform.
package cn.sharesdk.linkedin;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class LinkedIn extends Platform {
	public static final String NAME = "LinkedIn";

	public LinkedIn(Context context) {
		super(context);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
