/*
 * Confirm dialog on TakeVideoActivity: OK asks the activity to lengthen the recording, then
 * closes; cancel just closes.
 */
package com.cysaza.qditorvix.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.TakeVideoActivity;

/**
 * Offered near the end of a recording: OK records 15 seconds more.
 */
public class VideoDelayDialog extends Dialog {

	TakeVideoActivity takeVideoActivity;

	public VideoDelayDialog(TakeVideoActivity act) {
		super(act, R.style.DialogTheme);
		this.takeVideoActivity = act;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_video_delay);

		// Cancel leaves the recording time as it was.
		findViewById(R.id.video_delay_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		findViewById(R.id.video_delay_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity decides how much time is added; the dialog only triggers it.
				takeVideoActivity.increaseVideoTime();
				dismiss();
			}
		});
	}
}
