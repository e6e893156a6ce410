/* Stand-in for the maker's input-security framework: the failure of an input that its rules refuse. */
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {

	private final String errorCode;

	public IAMSecurityException(String errorCode) {
		super(errorCode);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
