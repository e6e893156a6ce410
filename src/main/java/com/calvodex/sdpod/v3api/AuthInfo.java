package com.calvodex.sdpod.v3api;

/**
 * What an authorization check is asked about: the operation of the request.
 */
public class AuthInfo {

	public final EntityOperation originalEntityOperation;

	public AuthInfo(EntityOperation originalEntityOperation) {
		this.originalEntityOperation = originalEntityOperation;
	}
}
