/*
 * Home screen activity that sends users to the shooting, import, saved-work, help, settings and
 * festival screens. It also reports device details to the Api once on first run and at most once
 * per calendar day after that. For users not marked paid in BanbanApp, it binds the in-app billing
 * service, fetches the product's details and runs the purchase, whose result comes back through
 * onActivityResult. It loads banner and festival images on worker threads and hands them to the UI
 * thread. It drives a Google+ sign-in whose failure state, mStatus, is shared by
 * onConnectionFailed, loginGPlus and onActivityResult.
 */
package com.cysaza.qditorvix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.cysaza.paidinapp.utils.SkuDetails;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.api.Api;
import com.cysaza.qditorvix.api.DataListener;
import com.cysaza.qditorvix.api.ErrorCode;
import com.cysaza.qditorvix.api.ResAPI;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.bean.FestivalInfo;
import com.cysaza.qditorvix.util.BitmapUtil;
import com.cysaza.qditorvixww.ui.TrapezoidImageButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles clicks for every button, the banner flipper and the festival image, and
 * receives mPlusClient's connection callbacks; the lint suppression covers the locale-less
 * SimpleDateFormat in onCreate.
 */
@SuppressLint("SimpleDateFormat")
public class MainActivity extends Activity implements View.OnClickListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Request codes that onActivityResult uses to tell Google Play services resolutions apart; the
	 * purchase flow uses the literal 1001 instead.
	 */
	private static final int REQUEST_CODE_RESOLVE_FAILURE = 9000;
	private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;
	private static final int REQUEST_CODE_RESOLVE_MISSING_GP = 9001;

	/**
	 * Public key given to LicenseChecker for checking license responses.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	// Generate your own 20 random bytes, and put them here.
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	TrapezoidImageButton mTakeBtn;
	TrapezoidImageButton mImportBtn;
	TrapezoidImageButton mMyWorkBtn;

	ViewFlipper viewFlipper;
	ImageView ivFestival;

	/**
	 * Filled by the loadActivityInfo worker thread, one entry per activityInfo item in order, then
	 * read on the UI thread to build the flipper's children.
	 */
	ArrayList<Bitmap> activityBitmap;
	Bitmap imageFestival;

	private LicenseChecker mChecker;

	BanbanApp app;

	/**
	 * Stays null until onServiceConnected runs and becomes null again on disconnect; queryDetail
	 * and payProcess call it from worker threads.
	 */
	IInAppBillingService mService;
	/**
	 * Single product id, both queried by queryDetail and bought by payProcess.
	 */
	String sku = "qditor_vix_2200";
	/**
	 * Written by queryDetail on a worker thread; onActivityResult sends the analytics item only
	 * when it is non-null.
	 */
	SkuDetails skuDetail;

	ServiceConnection mServiceConn;

	SharedPreferences sp;

	FestivalInfo festival;
	// The festival of iv_festival, kept apart from the banners that loadActivityInfo puts in festival.
	FestivalInfo springFestival;

	private PlusClient mPlusClient;
	private ConnectionResult mStatus;
	private ProgressDialog mConnectionProgressDialog;

	private LicenseCheckerCallback mLicenseCheckerCallback;

	JSONObject loginJson, registerJson;
	/**
	 * Set by initPhoneState just before each JSON payload is built.
	 */
	String imei, brand, model, osv, sv, pv;

	/**
	 * Posted on mTakeBtn with a one second delay, so loginGPlus runs after onStart has already
	 * called mPlusClient.connect.
	 */
	Runnable action;

	/**
	 * Starts from the flag stored in BanbanApp and is set true by paySuccessAndContinueParseFile;
	 * while true, billing is not bound, banners are not loaded and showPayDialog does nothing.
	 */
	boolean isPaid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		app = (BanbanApp) getApplication();
		isPaid = ((BanbanApp) getApplication()).getUserPaid();
		if (!isPaid) {
			createBillingServiceConn();
		}

		sp = this.getSharedPreferences("banban", MODE_PRIVATE);
		mTakeBtn = (TrapezoidImageButton) findViewById(R.id.btnShoot);
		mTakeBtn.setText(getString(R.string.shoot));
		mTakeBtn.setOnClickListener(this);

		mImportBtn = (TrapezoidImageButton) findViewById(R.id.btnImport);
		mImportBtn.setText(getString(R.string.import_file));
		mImportBtn.setOnClickListener(this);

		mMyWorkBtn = (TrapezoidImageButton) findViewById(R.id.btnOpen);
		mMyWorkBtn.setText(getString(R.string.open_file));
		mMyWorkBtn.setOnClickListener(this);
		findViewById(R.id.btnHelp).setOnClickListener(this);
		findViewById(R.id.app_set).setOnClickListener(this);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		ivFestival = (ImageView) findViewById(R.id.iv_festival);

		Api api = new Api();
		// Defaults to true, so a device with no stored preferences counts as a first install.
		boolean isFirstInstall = sp.getBoolean("isFirstInstall", true);

		api.setOnUploadListener(new DataListener<String>() {
			@Override
			public void onError(ErrorCode code) {
			}

			@Override
			public void onData(String data) {
				boolean isSuccess = "0".equals(data);
			}
		});
		String currentDate = new SimpleDateFormat("yyyyMMdd")
				.format(new Date());
		// A first install uploads the register payload instead of the login payload and records
		// today's date, so the login upload waits until a later calendar day.
		if (isFirstInstall) {
			api.uploadRegister(getRegisterJson());
			sp.edit().putBoolean("isFirstInstall", false).commit();
			sp.edit().putString("uploadTime", currentDate).commit();
		} else {
			String lastDate = sp.getString("uploadTime", null);
			// Report the login at most once per day
			if (lastDate == null || !currentDate.equals(lastDate)) {
				api.uploadLogin(getLoginJson());
				sp.edit().putString("uploadTime", currentDate).commit();
			}
		}

		// The ANDROID_ID value becomes part of the key for the license policy's stored data, so
		// that data is tied to this device.
		String deviceId = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		// Construct the LicenseChecker with a policy.
		mChecker = new LicenseChecker(
				this,
				new ServerManagedPolicy(this, new AESObfuscator(SALT,
						getPackageName(), deviceId)), BASE64_PUBLIC_KEY);

		// loginGPlus shows this dialog while it waits for a connection result; onConnected,
		// onConnectionFailed and a failed or cancelled resolution dismiss it.
		mConnectionProgressDialog = new ProgressDialog(this);
		mConnectionProgressDialog.setMessage("Google+ signed in...");
		mConnectionProgressDialog.setOwnerActivity(this);
		// This activity is both the connection and the failure listener; onStart connects and
		// onStop disconnects.
		mPlusClient = new PlusClient.Builder(this, this, this)
				.setActions("http://schemas.google.com/AddActivity",
						"http://schemas.google.com/BuyActivity").build();

		action = new Runnable() {

			@Override
			public void run() {
				loginGPlus();
			}
		};
		mTakeBtn.postDelayed(action, 1000);

		int screenWidth = getResources().getDimensionPixelSize(R.dimen.screen_width);
		// Banners load only for unpaid users, but the festival image always loads.
		if (!isPaid) {
			loadActivityInfo(screenWidth);
		}
		loadFestivalInfo(screenWidth);
	}

	private void createBillingServiceConn() {
		// onServiceConnected runs on the main thread, so the binder query is moved to a new
		// thread; any exception there is only logged.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (!isPaid) {
					new Thread() {
						@Override
						public void run() {
							try {
								queryDetail();
							} catch (Exception e) {
								Log.e("query", "QueryPurchase exception err= "
										+ e.toString());
							}
						}

					}.start();
				}
			}
		};
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Limiting the bind intent to the Play Store package means only that app's billing service
		// can answer it.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
	}

	/**
	 * Asks billing API version 3 for the "inapp" details of sku; a RESPONSE_CODE of 0 means
	 * success, and each returned JSON entry replaces skuDetail, so the last one wins, which with
	 * one requested sku means at most one. Any other code leaves skuDetail unchanged.
	 */
	private void queryDetail() throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(sku);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = mService.getSkuDetails(3, getPackageName(),
				"inapp", querySkus);

		int response = skuDetails.getInt("RESPONSE_CODE");
		if (response == 0) {
			ArrayList<String> responseList = skuDetails
					.getStringArrayList("DETAILS_LIST");

			for (String thisResponse : responseList) {
				JSONObject object = new JSONObject(thisResponse);
				skuDetail = new SkuDetails(object.toString());
			}
		}
	}

	/**
	 * Returns true when the dialog was shown, which happens only for unpaid users; the positive
	 * button starts payProcess and the negative one just closes the dialog.
	 */
	public boolean showPayDialog() {
		boolean isShowDialog = false;
		if (!isPaid) {
			isShowDialog = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.update_title);
			builder.setMessage(R.string.pay_mesage);
			builder.setPositiveButton(R.string.determine,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							payProcess();
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		}
		return isShowDialog;
	}

	private void openUrl(String url) {
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(it);
	}

	/**
	 * Runs the binder call on a worker thread. The returned PendingIntent launches the Play
	 * purchase screen, and its result reaches onActivityResult under request code 1001. Any
	 * failure, including mService still being null, is only printed, and the user sees nothing.
	 */
	private void payProcess() {
		new Thread() {
			@Override
			public void run() {
				try {
					Log.i("service", "use " + mService);
					// Arguments: API version 3, this package, the product, item type "inapp" and
					// an empty developer payload.
					Bundle buyIntentBundle = mService.getBuyIntent(3,
							getPackageName(), sku, "inapp", "");
					PendingIntent pendingIntent = (PendingIntent) buyIntentBundle
							.getParcelable("BUY_INTENT");
					startIntentSenderForResult(pendingIntent.getIntentSender(),
							1001, new Intent(), Integer.valueOf(0),
							Integer.valueOf(0), Integer.valueOf(0));
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Marks the user paid both in this activity and in BanbanApp, so later launches skip billing
	 * and banners.
	 */
	private void paySuccessAndContinueParseFile() {
		isPaid = true;
		app.setUserPaid(isPaid);
		Toast.makeText(this, R.string.pay_success, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with activityStop in onStop so analytics can measure the activity's visible time.
		EasyTracker.getInstance(this).activityStart(this);
		try {
			// Exceptions from connect are ignored; connection failures arrive through
			// onConnectionFailed.
			mPlusClient.connect();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
		try {
			mPlusClient.disconnect();
		} catch (Exception e) {
		}

	}

	/**
	 * Fetches the banner list and downloads each image one at a time on a worker thread, then adds
	 * one stretched ImageView per bitmap on the UI thread. The flipper's click listener is set
	 * only after that, so taps before it does nothing. If the list is null, the flipper stays
	 * empty and never gets a listener.
	 */
	private void loadActivityInfo(final int screenWidth) {
		new Thread() {
			public void run() {
				festival = ResAPI.getActivityInfo(screenWidth);
				if (festival == null) {
					return;
				}

				activityBitmap = new ArrayList<Bitmap>();
				for (int i = 0; i < festival.activityInfo.size(); i++) {
					Log.i("festival", "bitmap url " + festival.activityInfo.get(i).img_url);
					Bitmap bitmap = BitmapUtil.getBitmapFromUrl(festival.activityInfo.get(i).img_url);
					activityBitmap.add(bitmap);
				}

				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < activityBitmap.size(); i++) {
							ImageView iv = new ImageView(MainActivity.this);
							iv.setScaleType(ImageView.ScaleType.FIT_XY);
							iv.setImageBitmap(activityBitmap.get(i));
							viewFlipper.addView(iv);
						}
						viewFlipper.setOnClickListener(MainActivity.this);
					}
				});
			}
		}.start();
	}

	/**
	 * Same pattern for the single festival image. The click listener is set even when the bitmap
	 * is null, so a tap still opens FestivalActivity with springFestival.
	 */
	private void loadFestivalInfo(final int screenWidth) {
		new Thread() {
			public void run() {
				springFestival = ResAPI.getFestivalInfo(screenWidth);
				if (springFestival == null) {
					return;
				}
				Log.i("festival", "bitmap url " + springFestival.img_url);
				imageFestival = BitmapUtil.getBitmapFromUrl(springFestival.img_url);

				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (imageFestival != null) {
							ivFestival.setImageBitmap(imageFestival);
						}
						ivFestival.setOnClickListener(MainActivity.this);
					}
				});
			}
		}.start();
	}

	private void initPhoneState() {
		imei = getImei();
		brand = getBrand();
		model = getModel();
		osv = getOsv();
		sv = getSv();
		pv = "android";
	}

	/**
	 * Fills all six device fields; a JSONException is swallowed, so the caller always gets an
	 * object, possibly missing some keys.
	 */
	public JSONObject getRegisterJson() {
		initPhoneState();

		JSONObject Json = new JSONObject();
		try {
			Json.put("imei", imei);
			Json.put("brand", brand);
			Json.put("model", model);
			Json.put("osv", osv);
			Json.put("sv", sv);
			Json.put("pv", pv);
		} catch (JSONException e) {
		}

		return Json;
	}

	/**
	 * Sends only imei and osv; it calls the getters again, so the fields initPhoneState sets are
	 * not what is read here.
	 */
	public JSONObject getLoginJson() {
		initPhoneState();

		JSONObject Json = new JSONObject();
		try {
			Json.put("imei", getImei());
			Json.put("osv", getOsv());
		} catch (JSONException e) {
		}

		return Json;
	}

	public String getImei() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getBrand() {
		return Build.BRAND;
	}

	/**
	 * Sends the SDK level number as text, for example level 19 becomes "19".
	 */
	public String getOsv() {
		return android.os.Build.VERSION.SDK_INT + "";
	}

	/**
	 * Falls back to "" when the package lookup fails.
	 */
	public String getSv() {
		String sv = "";
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			sv = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return sv;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.app_set) {
			startActivity(new Intent(MainActivity.this,SettingActivity.class));
		} else if (id == R.id.btnShoot) {
			Intent iTake = new Intent(this, TakePhoneActivity.class);
			startActivity(iTake);
		} else if (id == R.id.btnImport) {
			Intent iImport = new Intent(this, ImportFileActivity.class);
			startActivity(iImport);
		} else if (id == R.id.btnOpen) {
			Intent iMyWork = new Intent(this, MyWorkActivity.class);
			startActivity(iMyWork);
		} else if (id == R.id.btnHelp) {
			Intent helpIntent = new Intent();
			helpIntent.putExtra("isHelp", true);
			helpIntent.setClass(this, GuideActivity.class);
			startActivity(helpIntent);
		} else if (id == R.id.viewFlipper) {
			int index = viewFlipper.getDisplayedChild();
			if (index == 0) {
				showPayDialog();
			} else if (index == 1) {
				String url = festival.activityInfo.get(index).interface_url;
				if (url != null) {
					openUrl(url);
				}
			}
		} else if (id == R.id.iv_festival) {
			Intent festivalIntent = new Intent();
			// Putting springFestival into the intent requires FestivalInfo to be Serializable or
			// Parcelable.
			festivalIntent.putExtra("festival", springFestival);
			festivalIntent.setClass(this, FestivalActivity.class);
			startActivity(festivalIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A Play purchase result. Only purchaseState 0 marks the user paid; the analytics item
		// then uses orderId, sku and skuDetail's title, currency and price, which is parsed as a
		// double. Bad JSON or missing extras are only logged.
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				try {
					int response = data.getIntExtra("RESPONSE_CODE", 0);
					String purchaseData = data
							.getStringExtra("INAPP_PURCHASE_DATA");
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					String orderId = jo.getString("orderId");
					int state = jo.getInt("purchaseState");
					Log.i("response", sku + " " + state);
					if (state == 0) {
						paySuccessAndContinueParseFile();
						if (skuDetail != null) {
							EasyTracker easyTracker = EasyTracker
									.getInstance(this);
							easyTracker.send(MapBuilder
									.createItem(
											orderId,
											skuDetail.getTitle(),
											sku,
											"vix_app",
											Double.parseDouble(skuDetail
													.getPrice()), 1L,
											skuDetail.getPriceCurrency())
									.build());
						}
					}
				} catch (JSONException error) {
					Log.i("response", "Failed to parse purchase data.");
					error.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			}
		} else if (requestCode == REQUEST_CODE_RESOLVE_FAILURE
				|| requestCode == REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES) {
			// If the error resolution was successful we should continue
			// processing errors.
			if (resultCode == RESULT_OK) {
				// Mark the error as resolved before calling connect() so the
				// client can proceed.
				mStatus = null;
				mPlusClient.connect();
			} else {
				// If the error resolution was not successful or the user
				// canceled,
				// we should stop processing errors.
				if (mConnectionProgressDialog.isShowing()) {
					mConnectionProgressDialog.dismiss();
				}
			}
		} else if (requestCode == REQUEST_CODE_RESOLVE_MISSING_GP) {
			if (resultCode == RESULT_OK) {
				// If the error resolution was successful, try to connect again
				mPlusClient.connect();
			} else {
				// If the error resolution was not successful or the user
				// canceled,
				// we should stop processing errors.
				if (mConnectionProgressDialog.isShowing()) {
					mConnectionProgressDialog.dismiss();
				}
			}
		}

	}

	/**
	 * Releases the license checker and saves the current locale as the last language. It then
	 * kills the whole process, so closing the home screen ends the app and all its threads.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mChecker.onDestroy();

		 app.setLastLanguage(app.currentLocale);

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Each callback returns early once the activity is finishing; otherwise it only logs the
	 * policy reason or error code and changes no state.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		@Override
		public void allow(int policyReason) {
			if (MainActivity.this.isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			Log.i("licensecheck", "allow " + policyReason);
		}

		@Override
		public void dontAllow(int policyReason) {
			if (MainActivity.this.isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			Log.i("licensecheck", "dontallow " + policyReason);
		}

		@Override
		public void applicationError(int errorCode) {
			if (MainActivity.this.isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			Log.i("licensecheck", "applicationError  " + errorCode);
		}
	}

	/**
	 * Starts a license check whose result goes to mLicenseCheckerCallback.
	 */
	private void doCheck() {
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	/**
	 * Does nothing when already connected. With no stored failure it shows the progress dialog and
	 * waits for the pending connect. With a stored failure it starts that failure's resolution; if
	 * the intent can't be sent, it clears the failure and connects again.
	 */
	private void loginGPlus() {
		if (!mPlusClient.isConnected()) {
			if (mStatus == null) {
				mConnectionProgressDialog.show();
			} else {
				try {
					mStatus.startResolutionForResult(this,
							REQUEST_CODE_RESOLVE_FAILURE);
				} catch (IntentSender.SendIntentException e) {
					// Try connecting again.
					mStatus = null;
					mPlusClient.connect();
				}
			}

		}

	}

	/**
	 * A successful connection only closes the progress dialog.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		if (mConnectionProgressDialog.isShowing()) {
			mConnectionProgressDialog.dismiss();
		}

	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onConnectionFailed(ConnectionResult status) {
		if (mConnectionProgressDialog.isShowing()) {
			mConnectionProgressDialog.dismiss();
		}
		// Kept for loginGPlus; a resolution started below clears it again.
		mStatus = status;
		
		int serviceAvailable = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (serviceAvailable != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(serviceAvailable, this,
					REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES).show();
		} else if (status.hasResolution()) {
			try {
				status.startResolutionForResult(this,
						REQUEST_CODE_RESOLVE_FAILURE);
			} catch (IntentSender.SendIntentException e) {
				// If the resolution intent can't be sent, it reconnects at once, and that may
				// report a new failure here.
				mPlusClient.connect();
			}
			mStatus = null;
		}

	}

}
