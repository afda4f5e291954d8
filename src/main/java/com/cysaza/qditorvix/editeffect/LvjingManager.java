/*
 * Builds the filter strip of the edit screen: a row of name labels over a radio group of thumbnail
 * buttons, one pair per entry in the lvjing_names array, each button passing its index to
 * addLvjingFilter on the activity. The radio group is looked up at construction, setFxBottom fills
 * both rows, clear only unchecks, and releaseRes empties and drops both views, after which
 * setFxBottom would fail on the missing group.
 */
package com.cysaza.qditorvix.editeffect;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.util.CommonData;

public class LvjingManager {

	private FiveEditActivity fiveEditActivity;
	private RadioGroup lvjing_group;
	private LinearLayout fx_linear;
	private float screenDensity;

	public LvjingManager(FiveEditActivity fiveEditActivity, float screenDensity) {
		this.fiveEditActivity = fiveEditActivity;
		this.screenDensity = screenDensity;
		init();
	}

	private void init() {
		lvjing_group = (RadioGroup) fiveEditActivity.findViewById(R.id.lvjing_group);
	}

	public void clear() {
		if (lvjing_group != null) {
			lvjing_group.clearCheck();
		}
	}

	/**
	 * Release resources
	 */
	public void releaseRes() {
		if (lvjing_group != null) {
			lvjing_group.removeAllViews();
			lvjing_group = null;
		}
		if (fx_linear != null) {
			fx_linear.removeAllViews();
			fx_linear = null;
		}
	}

	public void setFxBottom() {
		// Sizes are in dp scaled by density; at density 2.0 a label is 150 by 30 px and a button
		// 150 by 100 px, each with 10 px side margins.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams((int) (75 * screenDensity), (int) (15 * screenDensity));
		ll.setMargins((int) (5 * screenDensity), 0, (int) (5 * screenDensity), 0);

		RadioGroup.LayoutParams rl = new RadioGroup.LayoutParams((int) (75 * screenDensity), (int) (50 * screenDensity));
		rl.setMargins((int) (5 * screenDensity), (int) (5 * screenDensity), (int) (5 * screenDensity), (int) (5 * screenDensity));

		fx_linear = (LinearLayout) fiveEditActivity.findViewById(R.id.lvjing_linear);
		for (int i = 0; i < fiveEditActivity.getResources().getStringArray(R.array.lvjing_names).length; i++) {
			TextView fx_name = new TextView(fiveEditActivity);
			fx_name.setLayoutParams(ll);
			fx_name.setGravity(Gravity.CENTER);
			fx_name.setText(fiveEditActivity.getResources().getStringArray(R.array.lvjing_names)[i]);
			fx_name.setTextColor(Color.BLACK);
			fx_name.setTextSize(12);
			fx_linear.addView(fx_name);

			RadioButton rb = new RadioButton(fiveEditActivity);
			rb.setLayoutParams(rl);
			// CommonData.lvjings must have at least as many entries as the name array, since both
			// are read with the same index.
			rb.setBackgroundResource(CommonData.lvjings[i]);
			rb.setButtonDrawable(R.drawable.radio_btn_bg);

			final int temp = i;
			rb.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					fiveEditActivity.addLvjingFilter(temp);
				}
			});
			lvjing_group.addView(rb);
		}
	}
}
