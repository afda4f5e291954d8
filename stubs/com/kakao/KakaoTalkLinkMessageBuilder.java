// Stand-in for KakaoLink (com.kakao.KakaoTalkLinkMessageBuilder): builds the KakaoTalk message text
// from the added text and web link.
package com.kakao;

import android.text.TextUtils;

public class KakaoTalkLinkMessageBuilder {
	private String text;
	private String linkText;
	private String linkUrl;

	KakaoTalkLinkMessageBuilder() {
	}

	public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
		if (TextUtils.isEmpty(text)) {
			throw new KakaoParameterException("text is empty");
		}
		this.text = text;
		return this;
	}

	public KakaoTalkLinkMessageBuilder addWebLink(String text, String url) throws KakaoParameterException {
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(url)) {
			throw new KakaoParameterException("web link text or url is empty");
		}
		this.linkText = text;
		this.linkUrl = url;
		return this;
	}

	public String build() throws KakaoParameterException {
		if (text == null && linkUrl == null) {
			throw new KakaoParameterException("message is empty");
		}
		StringBuilder message = new StringBuilder();
		if (text != null) {
			message.append(text);
		}
		if (linkUrl != null) {
			if (message.length() > 0) {
				message.append('\n');
			}
			if (!linkText.equals(linkUrl)) {
				message.append(linkText).append('\n');
			}
			message.append(linkUrl);
		}
		return message.toString();
	}
}
