// Stand-in for KakaoLink (com.kakao.KakaoParameterException): a missing or empty message part.
package com.kakao;

public class KakaoParameterException extends Exception {

	public KakaoParameterException(String message) {
		super(message);
	}
}
