package com.media.cysaza;

import org.json.JSONException;
import org.json.JSONObject;

/** One sticker of the sticker layer (and the geometry of a text box, VixTextInfo). */
public class VixCardInfo {
	public String mBgImage;		// sticker or bubble picture (null for a text box without one)
	public int mRelativeLeft, mRelativeTop;
	public float mRotation;
	public int mPivotX, mPivotY, mNewWidth, mNewHeight;

	void saveProject(JSONObject json) throws JSONException {
		json.put("bg", mBgImage);
		json.put("left", mRelativeLeft);
		json.put("top", mRelativeTop);
		json.put("rotation", mRotation);
		json.put("pivot_x", mPivotX);
		json.put("pivot_y", mPivotY);
		json.put("width", mNewWidth);
		json.put("height", mNewHeight);
	}

	void openProject(JSONObject json) throws JSONException {
		mBgImage = json.isNull("bg") ? null : json.getString("bg");
		mRelativeLeft = json.getInt("left");
		mRelativeTop = json.getInt("top");
		mRotation = (float) json.getDouble("rotation");
		mPivotX = json.getInt("pivot_x");
		mPivotY = json.getInt("pivot_y");
		mNewWidth = json.getInt("width");
		mNewHeight = json.getInt("height");
	}
}
