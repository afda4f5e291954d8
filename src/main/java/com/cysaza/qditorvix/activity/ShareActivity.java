/*
 * Lets the user share an uploaded video's YouTube watch link to Facebook, Twitter, LinkedIn,
 * Google+ and KakaoTalk, and marks which networks have already received it. onCreate reads the
 * video id, file name and project name from the launching intent, builds the link, wires every
 * checkbox to onClick and restores the per-network success marks from the project's .info file. A
 * checkbox tap goes through setPlatformLogin. A network that is already marked asks for
 * confirmation first. An unauthorized one runs ShareSDK's showUser and shares once onComplete
 * reports the user info, and an authorized one shares silently through OnekeyShare. ShareSDK
 * callbacks are moved to the UI thread and end in OnPlatformShare, which shows a toast, records
 * analytics, appends the network's code to the .info file and dismisses the progress dialog.
 */
package com.cysaza.qditorvix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.linkedin.LinkedIn;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.twitter.Twitter;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.util.FileUtil;
import com.cysaza.qditorvix.util.NetworkUtil;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.File;
import java.util.HashMap;

public class ShareActivity extends Activity implements View.OnClickListener, PlatformActionListener{
	ImageButton  top_back, top_home;
	CheckBox facebook_checkbox, twitter_checkbox, linkedin_checkbox, kakao_checkbox, googleplus_checkbox;
	KakaoLink kakaoLink; 
	Platform facebookPlatform, twitterPlatform, linkedinPlatform, googlePlusPlatform;
	String videoPath,videoUrl, projectName;	
	/**
	 * The video id is appended directly, so an id of abc gives the link ending in watch?v=abc.
	 */
	public static final String baseUrl = "http://www.youtube.com/watch?v=";
	Tracker easyTracker = null;
	InterstitialAd interstitialAd;
	AdView adView;
	AdRequest adRequest;
	/**
	 * Read once in onCreate; when true, no interstitial ad request is made.
	 */
	boolean isPaid;
	private KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder;
	TextView href;
	private String encoding = "UTF-8";
	SharedPreferences sp;
	/**
	 * Shown before a silent share started from setPlatformLogin. Dismissed by OnPlatformShare, by
	 * shareToPlatform when offline, and in onDestroy.
	 */
	private ProgressDialog dialogProcess;
	String image;
    String videoId, fileName;
	ImageView ivFacebook, ivTwitter, ivLinkedin, ivKakao, ivGPlus;
	/**
	 * Codes stored in the project's youtubeShared entry and split on semicolons by initShareViews,
	 * so a value of 1;4 marks Facebook and Kakao as already shared.
	 */
	private static final String FACEBOOK = "1";
	private static final String TWITTER = "2";
	private static final String LINKEDIN = "3";
	private static final String KAKAO = "4";
	private static final String GPLUS = "5";
	RelativeLayout relativeAds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_share);			

		isPaid = ( (BanbanApp)getApplication() ).getUserPaid();
		easyTracker =  EasyTracker.getInstance(this);
		//show ads
		interstitialAd = new InterstitialAd(ShareActivity.this);
		interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		// The ad is shown as soon as it finishes loading. Loading is only requested for unpaid
		// users, so paid users never reach onAdLoaded.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				interstitialAd.show();
			}
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}
		});
		if(!isPaid){
			adRequest =new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		}
		
		href = (TextView)findViewById(R.id.href);
		sp = getSharedPreferences("VIX", MODE_PRIVATE);
		Intent intent = getIntent();
		videoId = intent.getStringExtra("videoId");
		fileName = intent.getStringExtra("fileName");
		projectName = intent.getStringExtra("projectName");
		videoUrl = baseUrl + videoId;
		
		// Each credential is written only when the intent carries it, so a launch without them
		// keeps whatever was stored earlier; commit writes synchronously.
		if(intent.getStringExtra("username") != null)
		sp.edit().putString("username", intent.getStringExtra("username")).commit();
		if(intent.getStringExtra("password") != null)
		sp.edit().putString("password", intent.getStringExtra("password")).commit();		
		
		facebook_checkbox = (CheckBox)findViewById(R.id.facebook_checkbox);
		twitter_checkbox = (CheckBox)findViewById(R.id.twitter_checkbox);
		linkedin_checkbox= (CheckBox)findViewById(R.id.linkedin_checkbox);
		kakao_checkbox= (CheckBox)findViewById(R.id.kakao_checkbox);
		googleplus_checkbox= (CheckBox)findViewById(R.id.gplus_checkbox);

		// The SDK must be initialized before getPlatform is called for each network below.
		ShareSDK.initSDK(this);
		facebookPlatform = ShareSDK.getPlatform(this,Facebook.NAME);
		twitterPlatform = ShareSDK.getPlatform(this,Twitter.NAME);
		linkedinPlatform = ShareSDK.getPlatform(this, LinkedIn.NAME);
		googlePlusPlatform =  ShareSDK.getPlatform(this, GooglePlus.NAME);
		
		// A KakaoParameterException is only printed, and onCreate carries on with the remaining
		// setup.
		try {
			kakaoLink =KakaoLink.getKakaoLink(getApplicationContext()); 
		} catch (KakaoParameterException e) {
			e.printStackTrace();
		}
		//Top
		top_back =(ImageButton)findViewById(R.id.top_back);
		top_home =(ImageButton)findViewById(R.id.top_home);
		//Share
		facebook_checkbox.setOnClickListener(this);
		twitter_checkbox.setOnClickListener(this);
		linkedin_checkbox.setOnClickListener(this);
		kakao_checkbox.setOnClickListener(this);
		googleplus_checkbox.setOnClickListener(this);
		top_back.setOnClickListener(this);
		top_home.setOnClickListener(this);
		
		//Check/uncheck socials
		if(facebookPlatform.isValid())
			facebook_checkbox.setBackgroundResource(R.drawable.facebook_share_check);
		if(twitterPlatform.isValid())
			twitter_checkbox.setBackgroundResource(R.drawable.twitter_share_check);
		if(linkedinPlatform.isValid())
			linkedin_checkbox.setBackgroundResource(R.drawable.linkediin_share_check);
		if(googlePlusPlatform.isValid())
			googleplus_checkbox.setBackgroundResource(R.drawable.googleplus_share_check);
		
		ivFacebook = (ImageView)findViewById(R.id.facebook_success);
		ivTwitter = (ImageView)findViewById(R.id.twitter_success);
		ivLinkedin = (ImageView)findViewById(R.id.linkedin_success);
		ivKakao= (ImageView)findViewById(R.id.kakao_success);
		ivGPlus = (ImageView)findViewById(R.id.gplus_success);
		
		// just video url
		href.setText(Html.fromHtml("<u>"+TextUtils.htmlEncode(videoUrl)+"</u>"));
		href.setOnClickListener(this);
		
		//saved socials 
		initShareViews();
		
		// Taps outside the dialog do not dismiss it, so it stays up until the share result
		// arrives.
		dialogProcess = new ProgressDialog(this);
		dialogProcess.setCanceledOnTouchOutside(false);
	}
	
	//count number video sharing by every socials
	private void faceBookCount(){
		if(easyTracker != null){
			easyTracker.send(MapBuilder.createSocial("Facebook", "Share",videoUrl).build());
		}
	}
	
	private void  twitterCount(){
		if(easyTracker != null){
			easyTracker.send(MapBuilder.createSocial("Twitter", "Share",videoUrl).build());
		}
	}
	
	private void linkedInCount(){
		if(easyTracker != null){
			easyTracker.send(MapBuilder.createSocial("LinkedIn", "Share",videoUrl).build());
		}
	}
	
	private void kakaoCount(){
		if(easyTracker != null){
			easyTracker.send(MapBuilder.createSocial("Kakao", "Share",videoUrl).build());
		}
	}
	
	private void gPlusCount(){
		if(easyTracker != null){
			easyTracker.send(MapBuilder.createSocial("Google+", "Share",videoUrl).build());
		}
	}
	
	/**
	 * Returns early when the project's .info file is missing, which leaves videoPath null and no
	 * marks shown. Otherwise it loads the local video path attached by showShare and turns each
	 * stored code into a visible success mark; unknown codes are ignored and repeated codes are
	 * harmless.
	 */
	private void initShareViews(){
		String projectStr = StorageUtil.PROJECT_PATH + File.separator + projectName + ".info";
		File projectFile = new File(projectStr);
		if (projectFile == null || !projectFile.exists()) return;
		videoPath = FileUtil.read(projectName + ".info", "video_path");
		String youtubeShared = FileUtil.read(projectName + ".info", "youtubeShared");
		if (!TextUtils.isEmpty(youtubeShared)) {
			String[] allSharedIds = youtubeShared.split(";");
			for (String s : allSharedIds) {
				if (s.equals(FACEBOOK)) {
					ivFacebook.setVisibility(View.VISIBLE);
				} else if (s.equals(TWITTER)) {
					ivTwitter.setVisibility(View.VISIBLE);
				} else if (s.equals(LINKEDIN)) {
					ivLinkedin.setVisibility(View.VISIBLE);
				} else if (s.equals(KAKAO)) {
					ivKakao.setVisibility(View.VISIBLE);
				} else if (s.equals(GPLUS)) {
					ivGPlus.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Checkbox ids route to the share flow; the link, back and home ids handle navigation.
		switch (v.getId()) {
		case  R.id.href:{
			Intent hrefIntent = new Intent();    
			hrefIntent.setAction("android.intent.action.VIEW");  
			Uri content_url = Uri.parse(videoUrl);   
			hrefIntent.setData(content_url);
			startActivity(hrefIntent); 
			break;
		}
			
		case R.id.top_back:
			finish();
			break;
		case R.id.top_home:
			// CLEAR_TOP returns to an existing MainActivity instance and finishes the activities
			// above it.
			startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.facebook_checkbox:
			setPlatformLogin(facebookPlatform, facebook_checkbox,ivFacebook);
			break;	
		case R.id.twitter_checkbox:
			setPlatformLogin(twitterPlatform, twitter_checkbox,ivTwitter);
			break;
		case R.id.linkedin_checkbox:
			setPlatformLogin(linkedinPlatform, linkedin_checkbox,ivLinkedin);
			break;
		// Kakao bypasses ShareSDK and uses KakaoLink directly, but it still asks for confirmation
		// when it is already marked as shared.
		case R.id.kakao_checkbox:
			if (ivKakao.getVisibility() == View.VISIBLE) {
				showDuplicateShareDialog(null, KAKAO);
			} else {
				shareToKakao();
			}
			break;
		case R.id.gplus_checkbox:
			// Unlike the other networks, an unauthorized Google+ gets a not-installed toast
			// instead of being sent to showUser for authorization.
			if (!googlePlusPlatform.isValid()) {
				Toast.makeText(ShareActivity.this, R.string.app_not_install, Toast.LENGTH_SHORT).show();
			} 
			else {
				setPlatformLogin(googlePlusPlatform, googleplus_checkbox,ivGPlus);
			}
			break;
		}
	}
	
	/**
	 * With a platform, the confirmed share goes straight to shareToPlatform without showing the
	 * progress dialog. With a null platform and the Kakao code, it goes to shareToKakao.
	 */
	private void showDuplicateShareDialog(final Platform platform, final String strPlatform) {
		new AlertDialog.Builder(ShareActivity.this).setMessage(R.string.duplicated_shared)
		.setPositiveButton(R.string.yes_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (platform != null) {
					shareToPlatform(platform);
				} else if (strPlatform.equals(KAKAO)) {
					shareToKakao();
				}
			}
		}).setNegativeButton(R.string.no_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Plain OK-only dialog titled with the app name.
	 */
	private void alert(String message) {
		new AlertDialog.Builder(ShareActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.app_name).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}

	/**
	 * The event is one of three resource ids used as result codes. Failure and cancel only show a
	 * toast. Success maps the platform name to its code, shows the mark, sends the analytics hit
	 * and appends the code to the project file. The progress dialog is dismissed in every case.
	 */
	public void OnPlatformShare(Platform platform, int event) {
		switch (event) {
		case R.id.SHARE_FAILED:
			// The platform name is the single format argument to the localized message.
			String textFailed = String.format(getString(R.string.sns_share_failed), platform.getName());
			Toast.makeText(this, textFailed, Toast.LENGTH_LONG).show();
			break;
		case R.id.SHARE_CANCEL:
			String textCancel = String.format(getString(R.string.sns_share_canceled), platform.getName());
			Toast.makeText(this, textCancel, Toast.LENGTH_LONG).show();
			break;
		case R.id.SHARE_SUCCESS:
			String textShare = String.format(getString(R.string.sns_share_success), platform.getName());
			String result = "";
			if (platform.getName().equalsIgnoreCase(Facebook.NAME)) {
				result = FACEBOOK;
				ivFacebook.setVisibility(View.VISIBLE);
				faceBookCount();
			} else if (platform.getName().equalsIgnoreCase(Twitter.NAME)) {
				result = TWITTER;
				ivTwitter.setVisibility(View.VISIBLE);
				twitterCount();
			} else if (platform.getName().equalsIgnoreCase(LinkedIn.NAME)) {
				result = LINKEDIN;
				ivLinkedin.setVisibility(View.VISIBLE);
				linkedInCount();
			} else if (platform.getName().equalsIgnoreCase(GooglePlus.NAME)) {
				result = GPLUS;
				ivGPlus.setVisibility(View.VISIBLE);
				gPlusCount();
			}
			
			saveSharedToFile(result);
			Toast.makeText(this, textShare, Toast.LENGTH_LONG).show();
			break;
		}
		dialogProcess.dismiss();
	}
	
	//share video to socials by SDK
	private void showShare(boolean silent ,String platform) {
		OnekeyShare oks = new OnekeyShare();
		oks.setComment(videoUrl);
		oks.setText(videoUrl);
		oks.setUrl(videoUrl);
		oks.setComment(videoUrl);
		oks.setImageUrl(videoUrl);
		oks.setSiteUrl(videoUrl);
		oks.setTitleUrl(videoUrl);
		oks.setFilePath(videoPath);
		oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setCallback(this);
		oks.show(this);

	}
	
	/**
	 * An unauthorized or null platform makes this return without sharing. Any exception from
	 * building or showing the share is only logged under the tag shareError.
	 */
	private void shareToPlatform(Platform platform) {
		if (NetworkUtil.isNetworkConnected(this)) {
			try {
				if (platform != null && platform.isValid()) {
					showShare(true, platform.getName());
				} 
			} catch (Exception e) {
				Log.v("shareError", e.toString());
			}
		} else {
			dialogProcess.dismiss();
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * There is no result callback here. The file entry, the mark and the analytics hit are written
	 * as soon as sendMessage returns or its exception is caught.
	 */
	private void shareToKakao() {
			if (NetworkUtil.isNetworkConnected(this)) {
				kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();

				try {
					kakaoTalkLinkMessageBuilder.addText(fileName);
					kakaoTalkLinkMessageBuilder.addWebLink(videoUrl, videoUrl);
					kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(),
							this);
				} catch (KakaoParameterException e) {
					e.printStackTrace();
				}
				saveSharedToFile(KAKAO);
				ivKakao.setVisibility(View.VISIBLE);
				kakaoCount();
			} else {
				Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
			}

	}
	
	/**
	 * Does nothing when the project file does not exist. Otherwise the code goes to
	 * FileUtil.append under the youtubeShared key, where initShareViews reads it back on the next
	 * launch.
	 */
	public void saveSharedToFile(String result) {
		String projectStr = StorageUtil.PROJECT_PATH + File.separator + projectName + ".info";
		File projectFile = new File(projectStr);
		if (projectFile == null || !projectFile.exists())
			return;
		FileUtil.append(projectStr, "youtubeShared", result);
	}
	
	/**
	 * A visible commitView means this network was already shared, which leads to the confirmation
	 * dialog.
	 */
	private void setPlatformLogin(
			final Platform platform, final CheckBox checkBox, final View commitView) {
		if (commitView.getVisibility() == View.VISIBLE) {
			showDuplicateShareDialog(platform, null);
		} else {
			if (NetworkUtil.isNetworkConnected(this)) {
				if (platform.isValid()) {
					dialogProcess.show();
					shareToPlatform(platform);
				} else {
					// showUser with null asks for the current user's info, which triggers
					// authorization. onComplete then receives ACTION_USER_INFOR and continues the
					// share.
					platform.setPlatformActionListener(this);
					platform.showUser(null);
				}
			} else {
				// The CheckBox has already toggled itself before onClick runs, so toggling it back
				// makes an offline tap leave its state unchanged.
				checkBox.setChecked(!checkBox.isChecked());
				Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			}			
		}
	}
	
	
	@Override
	public void onCancel(Platform platform, final int action) {
		final Platform temp = platform;
		runOnUiThread(new Runnable() {
			public void run() {
				if (action == Platform.ACTION_USER_INFOR) {
					Toast.makeText(ShareActivity.this, "canceled at " + temp.getName(), Toast.LENGTH_LONG).show();
				} else if (action == Platform.ACTION_SHARE) {
					OnPlatformShare(temp, R.id.SHARE_CANCEL);
				}
			}
		});
	}

	@Override
	public void onComplete(Platform platform, final int action, HashMap<String, Object> arg2) {
		final Platform temp = platform;
		runOnUiThread(new Runnable() {
			public void run() {
				if (action == Platform.ACTION_USER_INFOR) {
					if (temp.getName().equalsIgnoreCase(Facebook.NAME)) {
						facebook_checkbox.setBackgroundResource(R.drawable.facebook_share_check);
					} else if (temp.getName().equalsIgnoreCase(Twitter.NAME)) {
						twitter_checkbox.setBackgroundResource(R.drawable.twitter_share_check);
					} else if (temp.getName().equalsIgnoreCase(LinkedIn.NAME)) {
						linkedin_checkbox.setBackgroundResource(R.drawable.linkediin_share_check);
					} else if (temp.getName().equalsIgnoreCase(GooglePlus.NAME)) {
						googleplus_checkbox.setBackgroundResource(R.drawable.googleplus_share_check);
					}
					shareToPlatform(temp);
				} else if (action == Platform.ACTION_SHARE) {
					OnPlatformShare(temp, R.id.SHARE_SUCCESS);
				}
			}

		});
	}

	@Override
	public void onError(Platform platform, final int action, Throwable t) {
		final Platform temp = platform;
		final Activity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				if (action == Platform.ACTION_USER_INFOR) {
					Toast.makeText(ShareActivity.this, String.format(activity.getString(R.string.sns_share_failed), temp.getName()),
							Toast.LENGTH_LONG).show();
				} else if (action == Platform.ACTION_SHARE) {
					OnPlatformShare(temp, R.id.SHARE_FAILED);
				}
			}

		});
	}
	
	@Override
	protected void onDestroy() {
		// Dismissed before the activity is destroyed so the dialog's window is not left attached
		// to a finished activity.
		dialogProcess.dismiss();
		super.onDestroy();
		if (adView != null) adView.destroy();
	}
}
