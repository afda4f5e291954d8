package com.media.cysaza;

import org.json.JSONException;
import org.json.JSONObject;

/** One text box of the text layer: a sticker's geometry and bubble picture, plus its text. */
public class VixTextInfo extends VixCardInfo {
	public String mText;
	public String mFont;		// font file or null
	public int mColor;
	public float mTextSize;
	public int mTextWidth;

	@Override
	void saveProject(JSONObject json) throws JSONException {
		super.saveProject(json);
		json.put("text", mText);
		json.put("font", mFont);
		json.put("color", mColor);
		json.put("text_size", mTextSize);
		json.put("text_width", mTextWidth);
	}

	@Override
	void openProject(JSONObject json) throws JSONException {
		super.openProject(json);
		mText = json.isNull("text") ? null : json.getString("text");
		mFont = json.isNull("font") ? null : json.getString("font");
		mColor = json.getInt("color");
		mTextSize = (float) json.getDouble("text_size");
		mTextWidth = json.getInt("text_width");
	}
}
