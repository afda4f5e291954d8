/*
 * Builds the filter picker strip: a row of name labels in fx_linear above a row of radio buttons
 * in fx_group, with one column per entry of CommonData.fxs. Tapping a button calls addFxFilter
 * with that entry's index. Unlike the frame strip, every field belongs to the instance.
 */
package com.cysaza.qditorvix.editeffect;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.util.CommonData;

/**
 * 滤镜
 * 
 */
public class FxManager {
	/**
	 * Resolved in init, while fx_linear is resolved only in setFxBottom.
	 */
	private RadioGroup fx_group;
	private LinearLayout fx_linear;
	private FiveEditActivity fiveEditActivity;
	private float screenDensity;

	public FxManager(FiveEditActivity activity, float density) {
		fiveEditActivity = activity;
		screenDensity = density;
		init();
	}

	/**
	 * Afterwards setFxBottom resolves fx_linear again, but fx_group stays null until a new
	 * instance is made.
	 */
	public void releaseRes() {
		if (fx_group != null) {
			fx_group.removeAllViews();
			fx_group = null;
		}
		if (fx_linear != null) {
			fx_linear.removeAllViews();
			fx_linear = null;
		}
	}

	private void init() {
		fx_group = (RadioGroup) fiveEditActivity.findViewById(R.id.fx_group);
	}

	public void clear() {
		if (fx_group != null) {
			fx_group.clearCheck();
		}
	}

	public void setFxBottom() {
		// Labels are 75dp wide and 15dp high and buttons 75x50dp, all with 5dp margins and scaled
		// by density.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				(int) (75 * screenDensity), (int) (15 * screenDensity));
		ll.setMargins((int) (5 * screenDensity), 0, (int) (5 * screenDensity),
				0);
		RadioGroup.LayoutParams rl = new RadioGroup.LayoutParams(
				(int) (75 * screenDensity), (int) (50 * screenDensity));
		rl.setMargins((int) (5 * screenDensity), (int) (5 * screenDensity),
				(int) (5 * screenDensity), (int) (5 * screenDensity));
		fx_linear = (LinearLayout) fiveEditActivity.findViewById(R.id.fx_linear);
		for (int i = 0; i < CommonData.fxs.length; i++) {
			TextView fx_name = new TextView(fiveEditActivity);
			fx_name.setLayoutParams(ll);
			fx_name.setGravity(Gravity.CENTER);
			// Labels come from fx_names at the same index, so that array needs at least as many
			// entries as CommonData.fxs.
			fx_name.setText(fiveEditActivity.getResources().getStringArray(
					R.array.fx_names)[i]);
			fx_name.setTextColor(Color.BLACK);
			fx_name.setTextSize(12);
			fx_linear.addView(fx_name);
			RadioButton rb = new RadioButton(fiveEditActivity);
			rb.setLayoutParams(rl);
			rb.setBackgroundResource(CommonData.fxs[i]);
			rb.setButtonDrawable(R.drawable.radio_btn_bg);
			// The index is copied into a final local so each listener keeps its own filter index.
			final int temp = i;
			rb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					fiveEditActivity.addFxFilter(temp);
				}
			});
			fx_group.addView(rb);
		}
	}

}
