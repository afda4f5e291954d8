// Stand-in for Google Mobile Ads (com.google.android.gms.ads.InterstitialAd): an ad loads at once
// (onAdLoaded), and show() displays nothing and reports onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
	private final Context context;
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "interstitial " + adUnitId + " loaded for " + context.getPackageName());
		loaded = true;
		if (listener != null) {
			listener.onAdLoaded();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		if (listener != null) {
			listener.onAdClosed();
		}
	}
}
