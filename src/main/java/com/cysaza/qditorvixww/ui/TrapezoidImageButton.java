/*
 * A Button subclass with no added behaviour; layouts refer to it by its own name.
 */
package com.cysaza.qditorvixww.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 首页大按钮，文字由代码设置（setText）
 */
public class TrapezoidImageButton extends Button {

	public TrapezoidImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
