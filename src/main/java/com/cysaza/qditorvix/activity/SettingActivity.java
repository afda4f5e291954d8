/*
 * Settings screen where the user shows or hides two collapsible sections, picks a video save
 * folder, and binds or unbinds Facebook, Twitter and LinkedIn accounts through ShareSDK. onCreate
 * initializes the SDK, fetches the three platforms and mirrors each one's isValid state into its
 * checkbox and icon, then routes every registered click to onClick, which dispatches by view id. A
 * login goes through setPlatformLogin to platform.showUser with this activity as listener, and the
 * result comes back through onComplete, onCancel or onError, which post checkbox and icon updates
 * to the UI thread. The folder choice returns from FolderSelectActivity into onActivityResult and
 * is saved under "savePath".
 */
package com.cysaza.qditorvix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.linkedin.LinkedIn;
import cn.sharesdk.twitter.Twitter;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.dialogs.UnbindDialog;
import com.cysaza.qditorvix.util.NetworkUtil;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.File;
import java.util.HashMap;

/**
 * 设置界面
 */
public class SettingActivity extends Activity implements View.OnClickListener, PlatformActionListener{
	TextView shangchuan_set;
	TextView shejiao_set;
	TextView save_path_set;
	LinearLayout shangchuan_body;
	LinearLayout shejiao_body;
	/**
	 * Request code for the folder picker; onActivityResult matches on it to read the chosen
	 * folder.
	 */
	public static final int FILE_RESULT_CODE=1;
	
	/**
	 * Preferences file "banban"; only the "savePath" key is read and written here.
	 */
	SharedPreferences sp;

	CheckBox facebook_checkbox,twitter_checkbox,linkedin_checkbox,update_checkbox;
	ImageView linkedInImage,twitterImage,facebookImage;
	/**
	 * Obtained from ShareSDK in onCreate and reused by every click and callback, so the three
	 * listener callbacks tell them apart by getName().
	 */
	Platform facebookPlatform, twitterPlatform, linkedinPlatform;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting);
		sp = this.getSharedPreferences("banban", Context.MODE_PRIVATE);
		
		facebook_checkbox=(CheckBox)findViewById(R.id.facebook_checkbox);
		twitter_checkbox=(CheckBox)findViewById(R.id.twitter_checkbox);
		linkedin_checkbox=(CheckBox)findViewById(R.id.linkedin_checkbox);
		linkedInImage = (ImageView) findViewById(R.id.linkedin_image);
		twitterImage = (ImageView) findViewById(R.id.twitter_image);
		facebookImage = (ImageView) findViewById(R.id.facebook_image);
		save_path_set = (TextView) findViewById(R.id.save_path_set);
		
		// Must run before the getPlatform calls below, which read from the initialized SDK.
		ShareSDK.initSDK(this);
		facebookPlatform = ShareSDK.getPlatform(this, Facebook.NAME);
		twitterPlatform = ShareSDK.getPlatform(this, Twitter.NAME);
		linkedinPlatform = ShareSDK.getPlatform(this, LinkedIn.NAME);

		// A valid platform already holds an authorized account, so it starts checked and its icon
		// enabled; otherwise both show as unbound.
		facebook_checkbox.setChecked(facebookPlatform.isValid());
		facebookImage.setEnabled(facebookPlatform.isValid());
		twitter_checkbox.setChecked(twitterPlatform.isValid());
		twitterImage.setEnabled(twitterPlatform.isValid());
		linkedin_checkbox.setChecked(linkedinPlatform.isValid());
		linkedInImage.setEnabled(linkedinPlatform.isValid());
		
		// Creates the default folder, including any missing parents, so the default path shown
		// below exists on disk.
		String videoPath = StorageUtil.SAVE_VIDEO_PATH;
    	File rootProject = new File(videoPath);
    	if(!rootProject.exists()){
    		rootProject.mkdirs();
    	}
    	
		// Falls back to the default folder when no path has been chosen yet or the key was
		// cleared.
		String savePth = sp.getString("savePath", StorageUtil.SAVE_VIDEO_PATH);
		save_path_set.setText(savePth);
		
		shangchuan_set = (TextView) findViewById(R.id.shangchuan_set);
		shejiao_set = (TextView) findViewById(R.id.shejiao_set);
		shangchuan_body = (LinearLayout) findViewById(R.id.shangchuan_body);
		shejiao_body = (LinearLayout) findViewById(R.id.shejiao_body);
		
		shangchuan_set.setOnClickListener(this);
		shejiao_set.setOnClickListener(this);
		
		findViewById(R.id.facebook_relative).setOnClickListener(this);
		findViewById(R.id.twitter_relative).setOnClickListener(this);
		findViewById(R.id.linkedin_relative).setOnClickListener(this);
		findViewById(R.id.setting_faq).setOnClickListener(this);
		
		findViewById(R.id.gplus_relative).setOnClickListener(this);
		
		facebook_checkbox.setOnClickListener(this);
		twitter_checkbox.setOnClickListener(this);
		linkedin_checkbox.setOnClickListener(this);
		
		findViewById(R.id.save_path_set).setOnClickListener(this);
		findViewById(R.id.save_path_img).setOnClickListener(this);
		save_path_set.setOnClickListener(this);
		
		findViewById(R.id.setting_help).setOnClickListener(this);
		findViewById(R.id.setting_about).setOnClickListener(this);
		
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each platform's row and its checkbox lead to the same login handler, so tapping either
		// one behaves the same.
		int id=v.getId();
		if(id==R.id.setting_faq)
		{
			Intent intent=new Intent(SettingActivity.this,FaqActivity.class);
			startActivity(intent);
		}else if(id==R.id.setting_about)
		{
			Intent intent=new Intent(this,AboutActivity.class);
			startActivity(intent);
		}else if(id==R.id.back)
		{
			finish();
		}else if(id==R.id.shangchuan_set)
		{
			setShangChuanImg();
		}else if(id==R.id.shejiao_set)
		{
			setShejiaoImg();
		}else if(id==R.id.save_path_img)
		{
			// The icon and the path text both start the same picker with FILE_RESULT_CODE, so
			// either result lands in the same branch of onActivityResult.
			Intent intent = new Intent(this,FolderSelectActivity.class);
			startActivityForResult(intent, FILE_RESULT_CODE);
		}else if(id==R.id.save_path_set)
		{
			Intent intent = new Intent(this,FolderSelectActivity.class);
			startActivityForResult(intent, FILE_RESULT_CODE);
		}else if(id==R.id.setting_help)
		{
			Intent helpIntent = new Intent(this,GuideActivity.class);
			helpIntent.putExtra("isHelp", true);
			startActivity(helpIntent);
		}else if(id==R.id.facebook_relative||id==R.id.facebook_checkbox)
		{
			setPlatformLogin(facebookPlatform ,facebook_checkbox,facebookImage);
		}else if(id==R.id.twitter_relative||id==R.id.twitter_checkbox)
		{
			setPlatformLogin(twitterPlatform ,twitter_checkbox,twitterImage);
		}else if(id==R.id.linkedin_relative||id==R.id.linkedin_checkbox)
		{
			setPlatformLogin(linkedinPlatform ,linkedin_checkbox,linkedInImage);
		}
		
	}
	
	private void setPlatformLogin(Platform platform ,CheckBox checkbox,ImageView image)
	{
		// The tap may have toggled the checkbox: it shows the platform's state until a result
		// changes it.
		checkbox.setChecked(platform.isValid());
		// The network check comes before both the unbind and the login branches, so offline taps
		// do nothing except show a toast.
		if(!NetworkUtil.isNetworkConnected(this)){
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		if(platform.isValid()){
			//double confirm to see if the user wants to unbind the platform
			new UnbindDialog(this, platform).show();
		} else if(!platform.isValid()) {
			platform.setPlatformActionListener(this); // set the listener
			// Requests the current user's profile, which makes ShareSDK authorize the account
			// first if needed; the outcome reaches onComplete, onError or onCancel on this
			// activity.
			platform.showUser(null);
		}
	}
	
	// called when unbinding a platform
	public void unbindPlatform(Platform platform) {
		// Names match case-insensitively; an unknown name leaves every checkbox unchanged but
		// still reaches the account removal below.
		if (platform.getName().equalsIgnoreCase(Facebook.NAME)) {
			facebook_checkbox.setChecked(false);
			facebookImage.setEnabled(false);
		} else if (platform.getName().equalsIgnoreCase(Twitter.NAME)) {
			twitter_checkbox.setChecked(false);
			twitterImage.setEnabled(false);
		} else if (platform.getName().equalsIgnoreCase(LinkedIn.NAME)) {
			linkedin_checkbox.setChecked(false);
			linkedInImage.setEnabled(false);
		}
		// The UI is cleared whether or not an account exists, but removeAccount runs only while
		// the platform still holds one.
		if (platform.isValid())
			platform.removeAccount();
	}
	
	/**
	 * Flips the upload section between GONE and VISIBLE. A section in any state other than GONE,
	 * including INVISIBLE, is treated as open and gets collapsed.
	 */
	private void setShangChuanImg(){
		Drawable shangchuan;
		if(shangchuan_body.getVisibility()==View.GONE)
		{
			shangchuan_body.setVisibility(View.VISIBLE);
			shangchuan=getResources().getDrawable(R.drawable.set_item_down_arrow);
		}else
		{
			shangchuan_body.setVisibility(View.GONE);
			shangchuan=getResources().getDrawable(R.drawable.show_more);
		}
		// The arrow goes on the right side at its own size: the down arrow while the section is
		// open, show_more while it is closed.
		shangchuan_set.setCompoundDrawablesWithIntrinsicBounds(null, null, shangchuan, null);
		
	}
	/**
	 * Same toggle as setShangChuanImg, applied to the social section and its header arrow.
	 */
	private void setShejiaoImg(){
		Drawable shejiao;
		if(shejiao_body.getVisibility()==View.GONE)
		{
			shejiao_body.setVisibility(View.VISIBLE);
			shejiao=getResources().getDrawable(R.drawable.set_item_down_arrow);
		}else
		{
			shejiao_body.setVisibility(View.GONE);
			shejiao=getResources().getDrawable(R.drawable.show_more);
		}
		shejiao_set.setCompoundDrawablesWithIntrinsicBounds(null, null, shejiao, null);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 is accepted and ignored.
		if(requestCode == 2){
		}else if(requestCode == FILE_RESULT_CODE){
			// Null data or missing extras keep the old path; resultCode is not checked in this
			// branch.
			if (null != data) {
				Bundle bundle = data.getExtras();
				if (bundle == null) {
					return;
				}
				save_path_set.setText(bundle.getString("file"));
				// commit writes synchronously. If the "file" extra is absent, putString stores
				// null, which Android treats as removing the key, so the next onCreate shows the
				// default folder again.
				sp.edit().putString("savePath", bundle.getString("file")).commit();
			}
		}else{
			if(resultCode == RESULT_OK){
				try{
					data.getExtras().getString("key_response");
				}catch(Exception e){e.printStackTrace();}
			}
		}
	}
	
	@Override
	public void onCancel(Platform platform, int action) {
	   // ShareSDK callbacks can arrive off the UI thread, so widget changes are posted with
	   // runOnUiThread. A cancelled login leaves the platform shown as unbound.
	   Platform temp = platform;  
	   runOnUiThread(new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(SettingActivity.this, "canceled at " + temp.getName(),Toast.LENGTH_LONG).show(); 
			if(temp.getName().equalsIgnoreCase(Facebook.NAME)){
				facebook_checkbox.setChecked(false);
				facebookImage.setEnabled(false);
			}else if (temp.getName().equalsIgnoreCase(Twitter.NAME)) {
				twitter_checkbox.setChecked(false);
				twitterImage.setEnabled(false);
			}else if (temp.getName().equalsIgnoreCase(LinkedIn.NAME)) {
				linkedin_checkbox.setChecked(false);
				linkedInImage.setEnabled(false);
			}
		}
	});
	   
	}

	@Override
	public void onComplete(Platform platform, int action,HashMap<String, Object> result) {
		// Any completed action on a platform marks it bound; the action code and the result map
		// are not examined.
		Platform temp = platform;  
	    runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(SettingActivity.this, "completed at " + temp.getName(), Toast.LENGTH_LONG).show();     
				if(temp.getName().equalsIgnoreCase(Facebook.NAME)){
					facebook_checkbox.setChecked(true);
					facebookImage.setEnabled(true);
				}else if (temp.getName().equalsIgnoreCase(Twitter.NAME)) {
					twitter_checkbox.setChecked(true);
					twitterImage.setEnabled(true);
					
				}else if (temp.getName().equalsIgnoreCase(LinkedIn.NAME)) {
					linkedin_checkbox.setChecked(true);
					linkedInImage.setEnabled(true);
				}
			}
		});
	}

	@Override
	public void onError(Platform platform, int action,final Throwable error) {
		// Failure resets the platform to unbound, and the Throwable is not shown to the user.
		Platform temp = platform;  
	    runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(SettingActivity.this, "error at " + temp.getName(),Toast.LENGTH_LONG).show();
				if(temp.getName().equalsIgnoreCase(Facebook.NAME)){
					facebook_checkbox.setChecked(false);
					facebookImage.setEnabled(false);
				}else if (temp.getName().equalsIgnoreCase(Twitter.NAME)) {
					twitter_checkbox.setChecked(false);
					twitterImage.setEnabled(false);
				}else if (temp.getName().equalsIgnoreCase(LinkedIn.NAME)) {
					linkedin_checkbox.setChecked(false);
					linkedInImage.setEnabled(false);
				}
			}
		});
	}


	/**
	 * Only the default teardown runs; the SDK and the platform listeners are left as they are.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
