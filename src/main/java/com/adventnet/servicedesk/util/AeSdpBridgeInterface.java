package com.adventnet.servicedesk.util;

import java.util.Collection;

import org.json.JSONObject;

/**
 * What the asset side asks of the service desk side, which the service desk build implements
 * (com.adventnet.servicedesk.utils.AeSdpBridgeImpl, loaded by name).
 */
public interface AeSdpBridgeInterface {

	/** The notification types of the rules whose mails may carry inline images. */
	Collection<String> getImageSupportedNotifyTypeFromRules() throws Exception;

	/** Deletes the approvals still waiting on the org role. */
	void deleteUnresolvedOrgRoleApprovals(Long orgRoleId) throws Exception;

	/** A release role (by the key field's value) from the cache. */
	JSONObject getReleaseRoleBeanFromCache(String value, String keyField) throws Exception;
}
