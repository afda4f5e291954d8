package com.cysaza.qditorvix.activity;

import com.cysaza.qditorvix.R;

/**
 * The About screen: the app's name and a short text, with the FAQ screen's back button.
 */
public class AboutActivity extends FaqActivity {

	@Override
	protected int getLayout() {
		return R.layout.activity_about;
	}
}
