package com.cysaza.qditorvix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.cysaza.qditorvix.R;

/**
 * The FAQ screen: a page of questions and answers with a back button.
 */
public class FaqActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected int getLayout() {
		return R.layout.activity_faq;
	}
}
