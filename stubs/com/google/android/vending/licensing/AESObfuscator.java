// Stand-in for Play Licensing (com.google.android.vending.licensing.AESObfuscator):
// the obfuscator of the cached licence data, keyed by salt, package and device.
package com.google.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
