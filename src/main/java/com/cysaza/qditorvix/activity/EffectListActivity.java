/*
 * Shows a paged grid of effect resources in two tabs, hottest and newest. Each tab has its own
 * list, adapter and page counter. onCreate starts a ResInfoFetch for page 1 of the hottest tab.
 * Results arrive through initGridView, which appends them and records the total page count, and
 * scrolling to the last cell calls loadMoreData for the next page of the tab named by currentTab.
 * For users not yet marked paid, the activity binds the in-app billing service, checks owned items
 * and price details on background threads, and records a completed purchase in BanbanApp from
 * onActivityResult.
 */
package com.cysaza.qditorvix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.cysaza.paidinapp.utils.SkuDetails;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.adapter.EffectListGridViewAdapter;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.asynctask.ResInfoFetch;
import com.cysaza.qditorvix.bean.ResInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EffectListActivity extends Activity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, AbsListView.OnScrollListener {
	public final static int HOTEST = 1;
	public final static int NEWEST = 2;
	public final static int PAGE_SIZE = 18;
	/**
	 * Static, so these totals are shared by every instance of the activity. They stay at -1 until
	 * a non-empty page arrives, which keeps loadMoreData from paging before any total is known.
	 */
	public static int totalPageNum_hotest = -1;
	public static int totalPageNum_newest = -1;
	GridView gridview_hotest;
	GridView gridview_newest;
	RadioGroup tab_group;
	RadioButton tab_hotest, tab_newest;
	TextView effect_title;// 特效的标题
	/**
	 * initGridView clears this after a non-empty page, and onClick relies on that when deciding
	 * whether refresh may retry.
	 */
	ResInfoFetch resInfoTask;
	EffectListGridViewAdapter hotestAdapter, newestAdapter;
	List<ResInfo> hotestList = new ArrayList<ResInfo>();
	List<ResInfo> newestList = new ArrayList<ResInfo>();
	/**
	 * Page numbers start at 1 and only grow, by one for each loadMoreData call that passes the
	 * total check.
	 */
	private int hotest_page = 1;
	String savePath;
	String fileName;
	private int newest_page = 1;
	private int flag;// 用于标记这层级是第几级
	private String url;// 用于存储网络
	private String title;
	int type;
	int currentTab = HOTEST;// 当前所在tab
	BanbanApp app;
	/**
	 * Read from BanbanApp at creation; the billing code sets it to true on other threads and
	 * writes it back to the app.
	 */
	boolean isPaid;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	String sku = "qditor_vix_2200";
	/**
	 * Filled by queryDetail on a background thread. It stays null until that finishes, or for good
	 * if the query fails, and then no purchase analytics are sent.
	 */
	SkuDetails skuDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_moreeffect);
		app = (BanbanApp) getApplication();
		isPaid = app.getUserPaid();
		gridview_hotest = (GridView) findViewById(R.id.gridview_hotest);
		gridview_newest = (GridView) findViewById(R.id.gridview_newest);
		tab_group = (RadioGroup) findViewById(R.id.tab_group);
		tab_hotest = (RadioButton) findViewById(R.id.tab_hotest);
		tab_newest = (RadioButton) findViewById(R.id.tab_newest);
		title = getIntent().getStringExtra("effectTitle");// 获取标题
		type = getIntent().getIntExtra("type", 0);// 获取传过来的第几个效果

		// 设置按钮监听
		effect_title = (TextView) findViewById(R.id.effect_title);
		effect_title.setText(title);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.iv_refresh).setOnClickListener(this);
		findViewById(R.id.iv_type).setOnClickListener(this);
		tab_group.setOnCheckedChangeListener(this);
		gridview_hotest.setOnScrollListener(this);
		gridview_newest.setOnScrollListener(this);

		// Paid users never bind the billing service, so mServiceConn stays null and onDestroy
		// skips unbinding.
		if(!isPaid) {
			createBillingServiceConn();
		}

		// 以上的监听和控件的初始化
		flag = getIntent().getIntExtra("flag", 1);
		url = getIntent().getStringExtra("url");
		// The first request is always the hottest tab at page 1; the newest tab loads only when it
		// is first selected in onCheckedChanged.
		resInfoTask = new ResInfoFetch(this, type, HOTEST, hotest_page,
				url, flag, type);
		resInfoTask.execute();
	}

	private void createBillingServiceConn() {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name,
										   IBinder service) {
				// Both queries need mService, so they start only here, once the binding is live.
				mService = IInAppBillingService.Stub.asInterface(service);
				if(!isPaid){
					try{
						// queryPurchase starts its own thread and returns at once, so the detail
						// query below runs alongside it.
						queryPurchase();
					}catch(Exception e){
						Log.e("query", "QueryPurchase exception err= " + e.toString());
					}
					//询问详细
					Thread tquery = new Thread(){
						public void run() {
							try {
								queryDetail();
							} catch (Exception e) {
								Log.e("query", "QueryPurchase exception err= " + e.toString());
							} 
						}
					};
					tquery.start();
				}
			}
		};
		// The intent is pinned to the billing package so the bind reaches that service;
		// BIND_AUTO_CREATE starts the service if it is not running.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, BIND_AUTO_CREATE);
	}
	

	
	private void queryDetail() throws RemoteException, JSONException{
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(sku);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		// Uses billing API version 3 and asks only about the single sku; a RESPONSE_CODE of 0
		// means success.
		Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
		int response = skuDetails.getInt("RESPONSE_CODE");
    	if (response == 0) {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            String thisResponse;
            // Each entry is a JSON string, and when several come back the last one parsed is the
            // one kept in skuDetail.
            for (String sresponse : responseList) {
            	thisResponse = sresponse;
            	JSONObject object = new JSONObject(thisResponse);
            	skuDetail = new SkuDetails(object.toString());
            }
    	}		
	}
	
	/**
	 * 询问用户的付款信息
	 */

	private void queryPurchase() {
		Thread t_query = new Thread() {
			public void run() {
				try {
					Bundle ownedItems;
					// A null continuation token asks for the first batch of owned items.
					ownedItems = mService.getPurchases(3, getPackageName(),
														"inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					if(response == 0){
						ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						if (ownedSkus == null) {
							Log.e("query","QueryPurchase ownedSkus=null");
							return;
						} 
						for (int i = 0; i < ownedSkus.size(); ++i) {
							String purchaseData = ownedSkus.get(i);
							// A match marks the user paid both here and in BanbanApp.
							if(purchaseData.equals(sku)) {
								isPaid = true;
								app.setUserPaid(isPaid);
							}
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		t_query.start();
	}
	
	/**
	 * Returns true only when the dialog was shown, which happens only while isPaid is false.
	 */
	public boolean showPayDialog() {
		boolean isShow = false;
		if(!isPaid) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.update_title);
			builder.setMessage(R.string.pay_mesage);
			builder.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Dismisses the dialog first, then starts the purchase flow on a background
					// thread.
					payProcess();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
			isShow = true;
		}
		return isShow;
	}

	private void payProcess() {
		Thread t_pay = new Thread() {
			public void run() {
				try {
					Log.i("service","use " + mService);
					// If the service has not connected yet, or was never bound, mService is null
					// and the NullPointerException catch below ends the attempt with only a stack
					// trace.
					Bundle buyIntentBundle = mService.getBuyIntent(3,
							getPackageName(), sku, "inapp", "");
					PendingIntent pendingIntent = buyIntentBundle
							.getParcelable("BUY_INTENT");
					// onActivityResult checks for request code 1001 to recognize this purchase
					// result.
					startIntentSenderForResult(pendingIntent.getIntentSender(),
							1001,
							new Intent(),
							Integer.valueOf(0),
							Integer.valueOf(0),
							Integer.valueOf(0));
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		};
		t_pay.start();
	}
	
	/**
	 * Sets the paid flag locally and in BanbanApp, then confirms with a toast; it runs after a
	 * purchase reports state 0.
	 */
	private void paySuccessAndContinueParseFile() {
		isPaid = true;
		app.setUserPaid(isPaid);
		Toast.makeText(this, R.string.pay_success, Toast.LENGTH_SHORT).show();
	}

	// 初始化GridView显示
	public void initGridView(List<ResInfo> list) {
		switch (currentTab) {
		case HOTEST:
			// Every item carries the total page count, so it is read from the first one, which
			// needs a non-empty list. An empty page leaves both the total and resInfoTask
			// untouched, so refresh can retry it.
			if (list.size() != 0) {
				totalPageNum_hotest = (list.get(0)).totalPageNum;
				resInfoTask = null;
			}
			// The adapter is built once over this list; later pages are appended and announced
			// with notifyDataSetChanged.
			hotestList.addAll(list);
			if (hotestAdapter == null) {
				hotestAdapter = new EffectListGridViewAdapter(this, hotestList);
				gridview_hotest.setAdapter(hotestAdapter);
			} else {
				hotestAdapter.notifyDataSetChanged();
			}

			break;
		case NEWEST:
			if (list.size() != 0) {
				totalPageNum_newest = (list.get(0)).totalPageNum;
				resInfoTask = null;
			}
			newestList.addAll(list);
			if (newestAdapter == null) {
				newestAdapter = new EffectListGridViewAdapter(this, newestList);
				gridview_newest.setAdapter(newestAdapter);
			} else {
				newestAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	private void loadMoreData() {
		// Pages only the visible tab. For example, with totalPageNum_hotest at 3, successive calls
		// fetch pages 2 and 3, then stop because 3 < 3 fails.
		switch (currentTab) {
		case HOTEST:
			if (hotest_page < totalPageNum_hotest) {
				hotest_page++;
				resInfoTask = new ResInfoFetch(this, type, HOTEST, hotest_page,
						url, flag, type);
				resInfoTask.execute();
			}
			break;
		case NEWEST:
			if (newest_page < totalPageNum_newest) {
				newest_page++;
				resInfoTask = new ResInfoFetch(this, type, NEWEST, newest_page,
						url, flag, type);
				resInfoTask.execute();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.iv_refresh:
			if (resInfoTask != null && resInfoTask.getStatus() == AsyncTask.Status.FINISHED) { // retries only a load that ended with no results
				resInfoTask = null;
				// Fetches the current page number of the visible tab again, not the next one,
				// because the page counter only advances in loadMoreData.
				switch (currentTab) {
				case HOTEST:
					resInfoTask = new ResInfoFetch(this, type, HOTEST,
							hotest_page, url, flag, type);
					resInfoTask.execute();
					break;

				case NEWEST:
					resInfoTask = new ResInfoFetch(this, type, NEWEST,
							newest_page, url, flag, type);
					resInfoTask.execute();
					break;

				default:
					break;
				}
			}
			break;
		case R.id.iv_type:
			// Opens the category list for the same effect type; that screen launches this activity
			// again with a filtered URL.
			Intent typeEffectlist = new Intent(this,
					EfferListTypeActivity.class);
			typeEffectlist.putExtra("type", type);
			typeEffectlist.putExtra("title", title);
			startActivity(typeEffectlist);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.tab_hotest) {
			currentTab = HOTEST;
			findViewById(R.id.gridview_newest).setVisibility(View.GONE);
			findViewById(R.id.gridview_hotest).setVisibility(View.VISIBLE);
		} else if (checkedId == R.id.tab_newest) {
			currentTab = NEWEST;
			findViewById(R.id.gridview_hotest).setVisibility(View.GONE);
			findViewById(R.id.gridview_newest).setVisibility(View.VISIBLE);
			// The newest tab fetches only on its first visit; switching back later reuses the
			// loaded list.
			if (newestList.size() == 0) {
				resInfoTask = new ResInfoFetch(this, type, NEWEST, newest_page,
						url, flag, type);
				resInfoTask.execute();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image work in both adapters pauses while a fling is in progress and resumes once
		// scrolling stops.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			if (hotestAdapter != null) {
				hotestAdapter.setPauseWork(true);
			}
			if (newestAdapter != null) {
				newestAdapter.setPauseWork(true);
			}
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (hotestAdapter != null) {
				hotestAdapter.setPauseWork(false);
			}
			if (newestAdapter != null) {
				newestAdapter.setPauseWork(false);
			}
			// 如果拉动到了最后一个item则加载下一页数据
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				// loadMoreData picks the tab from currentTab, not from the view that stopped
				// scrolling; only the visible grid can be scrolled.
				loadMoreData();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				try {
					int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
					String purchaseData = data
							.getStringExtra("INAPP_PURCHASE_DATA");
					// A missing extra or key ends in the catches below, without marking the user
					// paid.
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					String orderId = jo.getString("orderId");
					int purchaseState  = jo.getInt("purchaseState");
					
					Log.i("response",
							sku + " " + purchaseState);
					if (purchaseState == 0) {
						// purchased!
						paySuccessAndContinueParseFile();
						if(skuDetail != null){
							EasyTracker easyTracker = EasyTracker.getInstance(this);
							// If the price string does not parse as a plain number, the default of
							// 1.0 is reported instead.
							double price = 1.0;
							try {
								price = Double.parseDouble(skuDetail.getPrice());
							}catch(NumberFormatException e) {
								
							}
							easyTracker.send(MapBuilder.createItem(orderId,skuDetail.getTitle(),sku,"vix_app",
								 price, 1L,	skuDetail.getPriceCurrency())
								.build());
						}

					}

				} catch (JSONException e) {
					Log.i("response", "Failed to parse purchase data.");
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only unpaid sessions created the connection, so this check avoids unbinding a connection
		// that never existed.
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}

}
