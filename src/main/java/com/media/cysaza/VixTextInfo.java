package com.media.cysaza;

import org.json.JSONException;
import org.json.JSONObject;

/** One text box of the text layer. */
public class VixTextInfo {
	public String mText;
	public String mFont;		// font file or null
	public int mColor;
	public String mBgImage;		// bubble picture or null
	public int mRelativeLeft, mRelativeTop;
	public float mRotation;
	public int mPivotX, mPivotY;
	public float mTextSize;
	public int mTextWidth, mNewWidth, mNewHeight;

	void saveProject(JSONObject json) throws JSONException {
		json.put("text", mText);
		json.put("font", mFont);
		json.put("color", mColor);
		json.put("bg", mBgImage);
		json.put("left", mRelativeLeft);
		json.put("top", mRelativeTop);
		json.put("rotation", mRotation);
		json.put("pivot_x", mPivotX);
		json.put("pivot_y", mPivotY);
		json.put("text_size", mTextSize);
		json.put("text_width", mTextWidth);
		json.put("width", mNewWidth);
		json.put("height", mNewHeight);
	}

	void openProject(JSONObject json) throws JSONException {
		mText = json.isNull("text") ? null : json.getString("text");
		mFont = json.isNull("font") ? null : json.getString("font");
		mColor = json.getInt("color");
		mBgImage = json.isNull("bg") ? null : json.getString("bg");
		mRelativeLeft = json.getInt("left");
		mRelativeTop = json.getInt("top");
		mRotation = (float) json.getDouble("rotation");
		mPivotX = json.getInt("pivot_x");
		mPivotY = json.getInt("pivot_y");
		mTextSize = (float) json.getDouble("text_size");
		mTextWidth = json.getInt("text_width");
		mNewWidth = json.getInt("width");
		mNewHeight = json.getInt("height");
	}
}
