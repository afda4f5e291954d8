/*
 * A ProgressButton subclass adding no behaviour; the fill and progress handling are all inherited.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 节日分类的下载按钮
 */
public class FestivalCategoryProgressButton extends ProgressButton {

	public FestivalCategoryProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
