/*
 * A ProgressButton subclass with nothing of its own; fill and progress are inherited.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 单个节日素材的下载按钮
 */
public class FestivalItemProgressButton extends ProgressButton {

	public FestivalItemProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
