// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdView): a banner view that shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public void destroy() {
		removeAllViews();
	}
}
