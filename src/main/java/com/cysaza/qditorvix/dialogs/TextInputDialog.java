/*
 * Lets the user edit the text held by a WenziManager from inside a FiveEditActivity. onCreate
 * fills the field from the manager when one was set, puts the cursor at the end and asks for the
 * soft keyboard. OK writes non-empty input back to the manager and closes the dialog, an empty
 * field only shows a toast, and cancel closes without writing. Call setWm before the dialog is
 * first shown, because the field is filled only in onCreate.
 */
package com.cysaza.qditorvix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.editeffect.WenziManager;

public class TextInputDialog extends Dialog {

	EditText edit;
	FiveEditActivity fiveEditActitity;
	WenziManager wm;

	public TextInputDialog(FiveEditActivity fiveEditActitity) {
		super(fiveEditActitity,R.style.DialogTheme);
		this.fiveEditActitity = fiveEditActitity;
	}

	/**
	 * Without a manager the dialog still opens with an empty field, and OK just closes it.
	 */
	public void setWm(WenziManager wm) {
		this.wm = wm;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_input);
		setCanceledOnTouchOutside(true);
		edit = (EditText) findViewById(R.id.edittext);
		if(wm != null){
			edit.setText(wm.getText());
			edit.setSelection(wm.getText().length());
		}
		showSoftKeyboard();
		findViewById(R.id.input_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String temp_text = edit.getText().toString();
						// An empty field keeps the dialog open, so the manager never receives an
						// empty string.
						if (!"".equals(temp_text)) {
							if(wm != null){
								wm.setText(temp_text);
							}
							hideSoftKeyboard();
							dismiss();
						} else {
							Toast.makeText(fiveEditActitity,
									R.string.no_input, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
		findViewById(R.id.input_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						hideSoftKeyboard();
						dismiss();
					}
				});
	}

	/** 显示输入法: the window is not shown yet, so the keyboard is asked for when it is */
	private void showSoftKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/** 隐藏输入法 */
	private void hideSoftKeyboard() {
		// The edit field's window token is only valid while the dialog is attached, which is why
		// every caller hides the keyboard before dismiss.
		InputMethodManager inputMethodManager = (InputMethodManager) fiveEditActitity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}
}
