/*
 * A ProgressButton subclass with nothing of its own; fill and progress are inherited.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 全部节日素材的下载按钮
 */
public class FestivalAllProgressButton extends ProgressButton {

	public FestivalAllProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
