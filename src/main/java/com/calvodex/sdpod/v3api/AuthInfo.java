package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * What an authorization check is asked about: the operation of the request, and the record as
 * stored where there is one.
 */
public class AuthInfo {

	public final EntityOperation originalEntityOperation;
	public EntityBeanObject oldBean;
	/** The operation whose rights a convenience operation needs; null for the request's own. */
	public EntityOperation parentOpertionToCheck;

	public AuthInfo(EntityOperation originalEntityOperation) {
		this(originalEntityOperation, null);
	}

	public AuthInfo(EntityOperation originalEntityOperation, EntityBeanObject oldBean) {
		this.originalEntityOperation = originalEntityOperation;
		this.oldBean = oldBean;
	}
}
