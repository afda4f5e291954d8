package com.cysaza.qditorvix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cysaza.qditorvix.R;

/**
 * Confirmations shared by the screens.
 */
public class DialogUtil {

	/**
	 * Asks whether to leave the editing; OK finishes the activity.
	 */
	public static void dialog(final Activity act) {
		new AlertDialog.Builder(act).setTitle(R.string.notication_title_toast)
				.setMessage(R.string.util_cancel_edit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						act.finish();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
