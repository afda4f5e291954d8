// Stand-in for KakaoLink (com.kakao.KakaoLink): sends a link message to KakaoTalk
// (ACTION_SEND text/plain to the com.kakao.talk package).
package com.kakao;

import android.content.Context;
import android.content.Intent;

public class KakaoLink {
	private static final String KAKAO_TALK_PACKAGE = "com.kakao.talk";

	private KakaoLink() {
	}

	public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
		if (context == null) {
			throw new KakaoParameterException("context is null");
		}
		return new KakaoLink();
	}

	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
		return new KakaoTalkLinkMessageBuilder();
	}

	public void sendMessage(String linkMessage, Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(KAKAO_TALK_PACKAGE);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, linkMessage);
		context.startActivity(intent);
	}
}
