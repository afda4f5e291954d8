package com.cysaza.paidinapp.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the "DETAILS_LIST" that the billing service returns for a product.
 */
public class SkuDetails {
	private final String mTitle;
	private final long mPriceAmountMicros;
	private final String mPriceCurrency;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mTitle = o.optString("title");
		mPriceAmountMicros = o.getLong("price_amount_micros");
		mPriceCurrency = o.optString("price_currency_code");
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * The price as a plain number ("0.99"), from price_amount_micros.
	 */
	public String getPrice() {
		return String.valueOf(mPriceAmountMicros / 1000000d);
	}

	public String getPriceCurrency() {
		return mPriceCurrency;
	}
}
