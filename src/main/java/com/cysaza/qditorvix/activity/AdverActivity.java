/*
 * Shows a splash screen that fades in one view and, once it is tapped, swaps it for a second view,
 * while it loads an interstitial ad and, when online, binds to the Play billing service to check
 * whether one in-app item is owned. A Handler runs the steps on the UI thread: LISTENER, RESULT
 * and the failure paths decide when the second view becomes clickable, ADVER shows the ad, and
 * MAIN goes straight on. An owner of the item skips the ad entirely. Otherwise, tapping the second
 * view shows the ad if it has loaded, and closing the ad also moves on. toMain unbinds the
 * service, drops queued messages, opens GuideActivity and finishes.
 */
package com.cysaza.qditorvix.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.util.NetworkUtil;

import java.util.ArrayList;

public class AdverActivity extends Activity implements View.OnClickListener{  
	static final String TAG = "AdRequest";
    RelativeLayout ivLogo;
    RelativeLayout ivLuno;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    AdRequest adRequest;
    boolean isPaid;
    boolean isBind;
	InterstitialAd interstitialAd;	
    final int LISTENER = 1;
    final int MAIN = 2;
    final int ADVER = 3;
    final int RESULT = 4;
	/**
	 * Created during field initialisation on the UI thread, so messages sent from the billing
	 * worker thread are handled on the UI thread.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			// Sent after the second view fades in; it only enables the click when offline, because
			// online the billing callbacks enable it instead.
			case LISTENER:
				if(!NetworkUtil.isNetworkConnected(AdverActivity.this))
					mHandler.postDelayed(new Runnable() {				
						@Override
						public void run() {
							ivLuno.setOnClickListener(AdverActivity.this);
						}
					}, 1500);
				break;
			case MAIN:
				toMain();
				break;
			case ADVER:
				if (interstitialAd != null) {
					interstitialAd.show();
					overridePendingTransition(R.anim.admob_push_up_in,	R.anim.admob_push_down_out);
				}
				break;
			// The billing query sends this whether or not a match was found; isPaid decides
			// between skipping ahead and enabling the click.
			case RESULT:// query结果
				if (isPaid) {
					toMain();
				} else {
					ivLuno.setOnClickListener(AdverActivity.this);
				}
				break;
			}
		}
	};

    
    /**
     * The value measured in onCreate covers only setContentView, and is sent as an analytics
     * timing under the category "resources".
     */
    public void onLoad(long loadTime) {	
    	Tracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder
			      .createTiming("resources", loadTime, "use time", null)
			      .build()
			  );

	}
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		long start = System.currentTimeMillis();
		setContentView(R.layout.activity_logo);
		onLoad(System.currentTimeMillis() - start);
		// Create the interstitial.
	    interstitialAd = new InterstitialAd(this);
	    interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    interstitialAd.setAdListener(new AdListener() {

	        @Override
	        public void onAdLoaded() {
	            super.onAdLoaded();
	        }

	        @Override
	        public void onAdClosed() {
	                   super.onAdClosed();
	                   toMain();
	               }
	               @Override
	           	public void onAdFailedToLoad(int errorCode) {
	           		String errorStr = "";
	           	       switch (errorCode) {
	           	       case AdRequest.ERROR_CODE_INTERNAL_ERROR:
	           	              errorStr = "服务内部错误";
	           	              break;
	           	       case AdRequest.ERROR_CODE_INVALID_REQUEST:
	           	              errorStr = "无效请求";
	           	              break;
	           	       case AdRequest.ERROR_CODE_NETWORK_ERROR:
	           	              errorStr = "网络错误";
	           	              break;
	           	       case AdRequest.ERROR_CODE_NO_FILL:
	           	              errorStr = "无内容";
	           	              break;
	           	      }
	           	       Log.i("erroradmob", errorStr);
	           	}
	    });  

	    // Create ad request.	    
	   
	    if (NetworkUtil.isNetworkConnected(this)) {	 
	    	adRequest = new AdRequest.Builder().build();
	  	  
	    	interstitialAd.loadAd(adRequest);	
		    createBillingServiceConn();
	    }		    	    
	    
		ivLogo = (RelativeLayout)findViewById(R.id.iv_logo);
		ivLuno = (RelativeLayout)findViewById(R.id.iv_icon);	
		// The view starts transparent and fades in over 500 ms; 1.5 s after the fade ends it
		// accepts taps, which lead to the iv_logo case in onClick.
		ivLogo.setAlpha(0.0f);
		ivLogo.setVisibility(View.VISIBLE);
		ivLogo.animate()
			.alpha(1.0f)
			.setDuration(500)
			.setListener(new AnimatorListenerAdapter() {	
				@Override
				public void onAnimationEnd(Animator animation) {	
					mHandler.postDelayed(new Runnable() {						
						@Override
						public void run() {
							ivLogo.setOnClickListener(AdverActivity.this);
						}
					}, 1500);
				}
			});			
					
	}
	
	/**
	 * Compared for exact equality against each entry of the owned-item list returned by
	 * getPurchases.
	 */
	String sku = "qditor_vix_2200";
	private void createBillingServiceConn() {

		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				// This callback runs on the UI thread, so queryPurchase moves the blocking IPC
				// call onto its own thread.
				mService = IInAppBillingService.Stub.asInterface(service);
				if (!isPaid) {
					try {
						queryPurchase();
					} catch (Exception e) {
						Log.e("query",
								"QueryPurchase exception err= " + e.toString());
					}
				}

			}
		};
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		isBind = bindService(serviceIntent,
				mServiceConn, Context.BIND_AUTO_CREATE);
		// When bindService returns false no connection callback will arrive, so this is the only
		// place the second view is made clickable.
		if (!isBind)
			mHandler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					ivLuno.setOnClickListener(AdverActivity.this);
				}
			}, 1500);
	}

	private void queryPurchase() {
		new Thread() {
			public void run() {
				Bundle ownedItems = null;
				try {
					// Uses billing API version 3, item type "inapp" and a null continuation token,
					// so only the first page of owned items is examined.
					ownedItems = mService.getPurchases(3, getPackageName(),
							"inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					// A response code of 0 means success; any other code only enables the click
					// after 1.5 s.
					if (response == 0) {
						ArrayList<String> ownedSkus = ownedItems
								.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

						if (ownedSkus != null) {
							for (int i = 0; i < ownedSkus.size(); ++i) {
								String purchaseData = ownedSkus.get(i);
								if (purchaseData.equals(sku)) {
									// Sets both the activity flag that RESULT reads and the
									// app-wide paid flag.
									isPaid = true;
									((BanbanApp) getApplication()).setUserPaid(true);
								}
							}
							mHandler.sendEmptyMessage(RESULT);

						} else {
							// service error
							Log.e("query", "QueryPurchase ownedSkus=null");
							mHandler.postDelayed(new Runnable() {								
								@Override
								public void run() {
									ivLuno.setOnClickListener(AdverActivity.this);									
								}
							}, 1500);
						}

					} else {
						// response not ok;
						mHandler.postDelayed(new Runnable() {							
							@Override
							public void run() {
								ivLuno.setOnClickListener(AdverActivity.this);
							}
						}, 1500);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
		}.start();

	}
	/**
	 * Chosen by tapping the second view. A loaded ad sends ADVER, and closing it reaches toMain.
	 * Otherwise MAIN goes to toMain directly.
	 */
	public void showInterstitial() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			mHandler.sendEmptyMessage(ADVER);
		} else {
			mHandler.sendEmptyMessage(MAIN);
		}
	}
	
	private void toMain() {
		// Same conditions under which createBillingServiceConn ran. Clearing mServiceConn and
		// isBind afterwards stops a second unbind.
		if (NetworkUtil.isNetworkConnected(this) && mServiceConn != null && isBind) {
			unbindService(mServiceConn);
			mServiceConn = null;
			isBind = false;
		}
		removeMessages();
		// Cleared so that an ADVER message handled later finds null and shows nothing.
		interstitialAd = null;
		Intent mainIntent = new Intent(AdverActivity.this, GuideActivity.class);		
		startActivity(mainIntent);
		finish();
			
	}
	
	/**
	 * Drops queued MAIN and LISTENER messages so they do not fire after the screen is left.
	 */
	private void removeMessages() {
		if (mHandler.hasMessages(MAIN))
			mHandler.removeMessages(MAIN);
		if (mHandler.hasMessages(LISTENER))
			mHandler.removeMessages(LISTENER);		
	}
	@Override
	public void onBackPressed() {
		removeMessages();
		super.onBackPressed();	
		if (NetworkUtil.isNetworkConnected(this) && mServiceConn != null && isBind) {
			unbindService(mServiceConn);
			mServiceConn = null;
			isBind = false;
		}
	    // After the back press the whole process is ended, not just this activity.
	    int pid = android.os.Process.myPid();  
	    android.os.Process.killProcess(pid); 
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_icon:
			showInterstitial();
			break;
		case R.id.iv_logo:
			// Fades the first view out in 250 ms, hides it, fades the second view in over 500 ms,
			// then sends LISTENER.
			ivLogo.animate()
			.alpha(0.0f)
			.setDuration(250)
			.setListener(new AnimatorListenerAdapter() {
				
				@Override
				public void onAnimationEnd(Animator animation) {
					ivLogo.setVisibility(View.GONE);
					ivLuno.setAlpha(0.0f);
					ivLuno.setVisibility(View.VISIBLE);
					ivLuno.animate()
						.alpha(1.0f)
						.setDuration(500)
						.setListener(new AnimatorListenerAdapter() {				
							@Override
							public void onAnimationEnd(Animator animation) {
								mHandler.sendEmptyMessage(LISTENER);
							}
						});
				}
			});
			break;

		default:
			break;
		}
	}
}
