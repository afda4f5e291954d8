/*
 * Shows a confirm dialog naming the platform to unbind. OK hands the platform to
 * SettingActivity.unbindPlatform and closes; cancel or a tap outside only closes. Every dismissal,
 * whichever way it happens, then sets the matching settings check box to what platform.isValid()
 * reports at that moment.
 */
package com.cysaza.qditorvix.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.twitter.Twitter;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.SettingActivity;

/**
 * Asks before unbinding an account of the settings screen.
 */
public class UnbindDialog extends Dialog {

	/**
	 * The screen that performs the unbind and whose check boxes are reset on dismiss; the dialog
	 * never changes an account itself.
	 */
	SettingActivity settingActivity;
	Platform platform;

	public UnbindDialog(SettingActivity ctx, Platform platform) {
		super(ctx, R.style.DialogTheme);
		this.settingActivity = ctx;
		this.platform = platform;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_unbind);
		setCanceledOnTouchOutside(true);

		((TextView) findViewById(R.id.unbind_text)).setText(settingActivity.getString(
				R.string.unbind_message, platform.getName()));

		findViewById(R.id.unbind_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		findViewById(R.id.unbind_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unbinding before dismiss() means the dismiss listener reads isValid() after
				// unbindPlatform has returned.
				settingActivity.unbindPlatform(platform);
				dismiss();
			}
		});

		// the row's check box toggled itself when tapped: show again what the account says
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				int id;
				// The match ignores case; any name other than the Facebook or Twitter name falls
				// through to linkedin_checkbox.
				if (Facebook.NAME.equalsIgnoreCase(platform.getName()))
					id = R.id.facebook_checkbox;
				else if (Twitter.NAME.equalsIgnoreCase(platform.getName()))
					id = R.id.twitter_checkbox;
				else
					id = R.id.linkedin_checkbox;
				((CheckBox) settingActivity.findViewById(id)).setChecked(platform.isValid());
			}
		});
	}
}
