// Stand-in for Google Play services sign-in (com.google.android.gms.auth.GoogleAuthUtil):
// issues a token for a Google account of the device; any other account name is refused.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				return "token-" + accountName;
			}
		}
		throw new GoogleAuthException("BadUsername");
	}
}
