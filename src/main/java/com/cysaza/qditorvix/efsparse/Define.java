package com.cysaza.qditorvix.efsparse;

public class Define {
	public static final int EFFMAINTYPE_TRANS = 0;
	public static final int EFFMAINTYPE_IMAGE = 1;
	public static final int EFFMAINTYPE_TEXT = 2;
	public static final int EFFMAINTYPE_TITLE = 3;
	
	public static String m_strEfsPath = "";
	public static String g_eedPath = "";
	public static int type = -1;
  	
	/**
	 * encrypt buffer data
	 * @param pbyBuf, input & output buffer
	 * @param unSize, the size to encrypt.
	 */
	public static void EncryptBuf(byte[] pbyBuf, int unSize) {
		// The key byte starts at 0xFF and drops by one per byte, wrapping every 256 bytes. unSize
		// must not exceed the buffer length.
		byte by = (byte)0xFF;
		for(int i=0; i < unSize; i++) {
			pbyBuf[i] ^= by;
			by--;
		}
	}
	
	/**
	 * decrypt buffer data
	 * @param pbyBuf, input & output buffer
	 * @param unSize, the size to decrypt.
	 */
	public static void DecryptBuf(byte[] pbyBuf, int unSize) {
		// XOR with the same key sequence undoes EncryptBuf, so the two methods are
		// interchangeable.
		byte by = (byte)0xFF;
		for(int i=0; i < unSize; i++) {
			pbyBuf[i] ^= by;
			by--;
		}
	}
}
