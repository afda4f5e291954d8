// Stand-in for Play Licensing (com.google.android.vending.licensing.ServerManagedPolicy):
// the policy that follows the licence server's answer.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
