package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The personal data of users under a compliance rule (GDPR): deleted users are marked, with the
 * name each gets, for their data to be anonymized.
 */
public class PIIUtil {

	private static final Logger LOGGER = Logger.getLogger(PIIUtil.class.getName());
	private static final PIIUtil INSTANCE = new PIIUtil();

	public static PIIUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Marks the users for anonymization under the compliance rule, each with the anonymous name the
	 * map gives it (by id). A user who is not deleted is left alone, unless the thread skips the
	 * checks of users.
	 */
	public void markDeletedUsersForAnonymization(String compliance, String[] userIds, JSONObject anonymousUserMap) throws Exception {
		for (String userId : userIds == null ? new String[0] : userIds) {
			Long id = Long.valueOf(userId.trim());
			Object status = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), id, QueryConstants.EQUAL)).getFirstValue("SDUser", "STATUS");
			if (!"DELETED".equals(status) && !MDHThreadLocal.skipUserValidation()) {
				LOGGER.log(Level.INFO, "User {0} is not deleted; not marked", id);
				continue;
			}
			DataObject dobj = DataAccessUtil.getInstance().get("PIIAnonymization", new Criteria(Column.getColumn("PIIAnonymization", "USERID"), id, QueryConstants.EQUAL));
			Row row = dobj.getFirstRow("PIIAnonymization");
			if (row == null) {
				row = new Row("PIIAnonymization");
				row.set("USERID", id);
				dobj.addRow(row);
			}
			row.set("COMPLIANCE", compliance);
			row.set("ANONYMOUSNAME", anonymousUserMap.optString(userId.trim(), null));
			row.set("MARKEDTIME", System.currentTimeMillis());
			DataAccessUtil.getInstance().update(dobj);
		}
	}
}
