package com.adventnet.servicedesk.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The service desk side of the bridge.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

	/** The types of the built-in (not custom) templates of the request, notes and approval mails. */
	@Override
	public Collection<String> getImageSupportedNotifyTypeFromRules() throws Exception {
		Collection<String> types = new LinkedHashSet<>();
		Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "MODULE"), new String[] { "Request", "Notes", "Approval" }, QueryConstants.IN, false);
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("NotificationContent", criteria).getRows("NotificationContent"); it.hasNext();) {
			String type = it.next().getString("TYPE");
			if (type != null && !type.startsWith("custom_template")) {
				types.add(type);
			}
		}
		return types;
	}

	/** The approvals of this install name users, never an org role, so none waits on one. */
	@Override
	public void deleteUnresolvedOrgRoleApprovals(Long orgRoleId) {
	}

	/** Releases are not a module of this install, so it has no release roles. */
	@Override
	public JSONObject getReleaseRoleBeanFromCache(String value, String keyField) {
		throw new IllegalStateException("This install has no release module, so no release role " + value);
	}
}
