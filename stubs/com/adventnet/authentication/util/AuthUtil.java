/* Stand-in for the maker's authentication framework: binds a user's credential to the thread. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public final class AuthUtil {

	private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

	private AuthUtil() {
	}

	public static void setUserCredential(Credential credential) {
		CREDENTIAL.set(credential);
	}
}
