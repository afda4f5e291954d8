// Stand-in for the Play Store's billing service (bound with the action
// "com.android.vending.billing.InAppBillingService.BIND"). Not in the app's manifest: the host hands
// its binder to that intent, as the store would. The user owns nothing: every answer is "unpaid".
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class BillingServiceStandIn extends Service {
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			return result;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
