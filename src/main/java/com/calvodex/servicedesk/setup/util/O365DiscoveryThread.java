/*
 * Syncs one Office 365 account and records the outcome. The helpdesk and user are set on the
 * running thread, and the sync's result gives the account's status and last sync time. On any
 * exception the status is set to Failed.
 */
package com.calvodex.servicedesk.setup.util;

import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The discovery of an Office 365 tenant, in a thread of its own: the account's sync
 * (O365Util.syncNowOperation), then its status and last sync time; Failed where the sync broke.
 */
public class O365DiscoveryThread extends Thread {

	private static final Logger LOGGER = Logger.getLogger(O365DiscoveryThread.class.getName());
	private final Long accountId;
	private final String operation;
	private final Long helpdeskId;
	private final Long userId;

	public O365DiscoveryThread(Long accountId, String operation, Long helpdeskId, Long userId) {
		this.accountId = accountId;
		this.operation = operation;
		this.helpdeskId = helpdeskId;
		this.userId = userId;
	}

	@Override
	public void run() {
		// These are set before any O365Util call, so the calls below run with this helpdesk and
		// user on the thread.
		MDHThreadLocal.setHelpdeskId(helpdeskId);
		MDHThreadLocal.setUserId(userId);
		try {
			JSONObject result = O365Util.getInstance().syncNowOperation(accountId);
			// last_sync_time is optional in the result; without it, null is passed.
			O365Util.getInstance().updateO365AccountStatus(accountId, result.getJSONObject("status").getString("name"), result.has("last_sync_time") ? result.getLong("last_sync_time") : null);
			LOGGER.log(Level.INFO, "Office 365 {0} of account {1}: {2}", new Object[] { operation, accountId, result.optString("scan_comments") });
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The Office 365 " + operation + " of account " + accountId + " failed", e);
			// This has its own try, so a failure to record Failed is logged rather than thrown
			// from run.
			try {
				O365Util.getInstance().updateO365AccountStatus(accountId, "Failed", null);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "The account's status could not be set", ex);
			}
		}
	}
}
