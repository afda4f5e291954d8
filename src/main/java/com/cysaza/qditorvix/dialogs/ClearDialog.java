/*
 * Confirmation dialog for cutting or cropping a selected range in EditProjectActivity, chosen by
 * the flag string. While it is open the activity's seek bar mode is set to 2 for cut or 1 for
 * crop. OK runs startCut or startCrop, cancel resets the mode to 0, and both then dismiss.
 */
package com.cysaza.qditorvix.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.EditProjectActivity;

/**
 * 删除或保留选中片段的确认对话框
 */
public class ClearDialog extends Dialog {

	TextView text_title;
	EditProjectActivity editProjectActivity;
	String flag;

	public ClearDialog(EditProjectActivity editProjectActivity, String flag) {
		super(editProjectActivity, R.style.DialogTheme);
		this.editProjectActivity = editProjectActivity;
		this.flag = flag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog);
		setCanceledOnTouchOutside(true);

		text_title = (TextView) findViewById(R.id.text_title);

		if ("cut".equals(flag)) {
			editProjectActivity.updateSeekBar(2);
			text_title.setText(editProjectActivity.getString(R.string.delete_select));
		} else if ("crop".equals(flag)) {
			editProjectActivity.updateSeekBar(1);
			text_title.setText(editProjectActivity.getString(R.string.get_select));
		} else {
			// Any other flag returns before the buttons get listeners, leaving the title from the
			// layout and buttons that do nothing.
			return;
		}

		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only cancel resets the seek bar to 0; OK and touching outside the dialog do not.
				editProjectActivity.updateSeekBar(0);
				dismiss();
			}

		});

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("cut".equals(flag)) {
					editProjectActivity.startCut();
				} else if ("crop".equals(flag)) {
					editProjectActivity.startCrop();
				}

				dismiss();
			}

		});
	}

}
