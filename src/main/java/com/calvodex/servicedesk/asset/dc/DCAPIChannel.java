package com.calvodex.servicedesk.asset.dc;

import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

/**
 * Calls of the endpoint-management (UEM/DC) server on behalf of a user.
 */
public class DCAPIChannel {

	/** Whether the administrators are synced with the server; cleared when its address changes. */
	public static boolean isAdminSynched = false;

	/** The API key that the server gives the signed-in user; throws where the user has none there. */
	public String getAPIKeyOfDCForUser() throws Exception {
		return DCBundlingUtil.getInstance().call("user/apikey?user_id=" + com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId(), null)
				.getString("api_key");
	}
}
