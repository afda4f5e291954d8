/*
 * Turns color choices from three rows of preset swatches and a ColorPickerView into paint or text
 * colors for the edit screen. A checked swatch at index i maps to entry i of its row's color table
 * in CommonData and is parsed with Color.parseColor. The color goes to setPaintColor when type is
 * the SHOUHUI id or to setTextColor when it is the WENZI id; any other type only records it. A
 * pick in one row unchecks the other two, so at most one swatch stays checked.
 */
package com.cysaza.qditorvix.editeffect;

import android.graphics.Color;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.editeffect.ColorPickerView.OnColorChangedListener;
import com.cysaza.qditorvix.util.CommonData;

public class ColorManager implements OnCheckedChangeListener,
		OnColorChangedListener {
	private FiveEditActivity fiveEditActivity;
	RadioGroup color_top_group;
	RadioGroup color_middle_group;
	RadioGroup color_bottom_group;
	ColorPickerView cp;
	/**
	 * Resource id of the edit mode; it is compared with SHOUHUI and WENZI to choose between paint
	 * and text color.
	 */
	private int type;
	int temp_color;
	/**
	 * Hex string of the last preset swatch chosen. Picker changes update only temp_color.
	 */
	String currentColor;

	public ColorManager(FiveEditActivity act,int type) {
		this.fiveEditActivity = act;
		this.type = type;
		init();
	}

	private void init() {
		cp = (ColorPickerView) fiveEditActivity.findViewById(R.id.colorpicker);
		color_top_group = (RadioGroup) fiveEditActivity
				.findViewById(R.id.color_top_group);
		color_middle_group = (RadioGroup) fiveEditActivity
				.findViewById(R.id.color_middle_group);
		color_bottom_group = (RadioGroup) fiveEditActivity
				.findViewById(R.id.color_bottom_group);
		cp.setOnColorChangedListenner(this);
		color_top_group.setOnCheckedChangeListener(this);
		color_middle_group.setOnCheckedChangeListener(this);
		color_bottom_group.setOnCheckedChangeListener(this);
		clearCheck();
	}

	public void clearCheck() {
		color_top_group.clearCheck();
		color_middle_group.clearCheck();
		color_bottom_group.clearCheck();
	}

	private void setColorTopGroup() {
		// The clearCheck calls in the other setters fire this listener while nothing is checked.
		// The loop then finds no checked button and changes nothing.
		for (int i = 0; i < color_top_group.getChildCount(); i++) {
			RadioButton radio = (RadioButton) color_top_group.getChildAt(i);
			if (radio.isChecked()) {
				color_middle_group.clearCheck();
				color_bottom_group.clearCheck();
				currentColor = CommonData.top_colors[i];
				temp_color = Color.parseColor(currentColor);
				if(type == R.id.SHOUHUI){
					fiveEditActivity.setPaintColor(temp_color);
				}else if(type == R.id.WENZI){
					fiveEditActivity.setTextColor(temp_color);
				}
				break;
			}
		}
	}

	private void setColorMiddleGroup() {
		for (int i = 0; i < color_middle_group.getChildCount(); i++) {
			RadioButton radio = (RadioButton) color_middle_group.getChildAt(i);
			if (radio.isChecked()) {
				color_top_group.clearCheck();
				color_bottom_group.clearCheck();
				currentColor = CommonData.middle_colors[i];
				temp_color = Color.parseColor(currentColor);
				if(type == R.id.SHOUHUI){
					fiveEditActivity.setPaintColor(temp_color);
				}else if(type == R.id.WENZI){
					fiveEditActivity.setTextColor(temp_color);
				}
				break;
			}
		}
	}

	private void setColorBottomGroup() {
		for (int i = 0; i < color_bottom_group.getChildCount(); i++) {
			RadioButton radio = (RadioButton) color_bottom_group.getChildAt(i);
			if (radio.isChecked()) {
				// The last bottom swatch maps to no color. It opens the color chooser and leaves
				// the other rows' checks as they are.
				if (i != color_bottom_group.getChildCount() - 1) {
					color_top_group.clearCheck();
					color_middle_group.clearCheck();
					currentColor = CommonData.bottom_colors[i];
					temp_color = Color.parseColor(currentColor);
					if(type == R.id.SHOUHUI){
						fiveEditActivity.setPaintColor(temp_color);
					}else if(type == R.id.WENZI){
						fiveEditActivity.setTextColor(temp_color);
					}
				} else {
					fiveEditActivity.setColorChooseShow();
				}
				break;
			}
		}
	}

	/**
	 * Dispatches on the group's own id, not on checkedId, and each setter works out the checked
	 * child again.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int id = group.getId();
		if (id == R.id.color_top_group) {
			setColorTopGroup();
		} else if (id == R.id.color_middle_group) {
			setColorMiddleGroup();
		} else if (id == R.id.color_bottom_group) {
			setColorBottomGroup();
		}
	}

	/**
	 * The picker color is applied as given, and mColorIndex and mSV are ignored. In both modes the
	 * color image background is updated as well.
	 */
	@Override
	public void onColorChanged(int color, int mColorIndex, float mSV) {
		temp_color = color;
		if(type == R.id.SHOUHUI){
			fiveEditActivity.setColorImageBg(temp_color);
			fiveEditActivity.setPaintColor(temp_color);
		}else if(type == R.id.WENZI){
			fiveEditActivity.setColorImageBg(color);
			fiveEditActivity.setTextColor(temp_color);
		}
	}

}
