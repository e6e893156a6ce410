package com.calvodex.sdpod.v3api.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The roles that users hold in a site or group (role associations).
 */
public class RoleAssociationUtil {

	private static final RoleAssociationUtil INSTANCE = new RoleAssociationUtil();

	public static RoleAssociationUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The role associations an edit gives: an edit of several records at once adds those given
	 * to each record's own (keeping the others); an edit of one replaces them.
	 */
	public void handleRoleAssociationInput(JSONArray oldAssociations, JSONArray inputAssociations, boolean isBulkOperation) {
		if (!isBulkOperation || oldAssociations == null) {
			return;
		}
		for (int i = 0; i < oldAssociations.length(); i++) {
			JSONObject old = oldAssociations.getJSONObject(i);
			boolean given = false;
			for (int j = 0; j < inputAssociations.length(); j++) {
				given |= old.similar(inputAssociations.getJSONObject(j));
			}
			if (!given) {
				inputAssociations.put(old);
			}
		}
	}
}
