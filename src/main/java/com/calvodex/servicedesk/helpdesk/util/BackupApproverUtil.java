package com.calvodex.servicedesk.helpdesk.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

/**
 * Backup approvers (BackupApproverDetails): who may set them up and for whom, the backups of
 * approvers away now, the configurations that clash with a new one, and the move of an away
 * approver's pending approvals to the backup.
 */
public class BackupApproverUtil {

	private static final Logger LOGGER = Logger.getLogger(BackupApproverUtil.class.getName());
	private static final BackupApproverUtil INSTANCE = new BackupApproverUtil();
	private static final String TABLE = "BackupApproverDetails";

	public static BackupApproverUtil getInstance() {
		return INSTANCE;
	}

	private static Column column(String name) {
		return Column.getColumn(TABLE, name);
	}

	/** Whether the signed-in user may set up backup approvers: an active user of the help desk. */
	public boolean hasBackupApprovalPermission() throws Exception {
		return "ACTIVE".equals(DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"),
				ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL)).getFirstValue("SDUser", "STATUS"));
	}

	/** Whether the signed-in user is an organization administrator with the SDAdmin role. */
	public boolean hasOrgAdminAndSDAdminRoles() throws Exception {
		return MDHSettings.getInstance().getAllOrganizationAdmins().contains(ServiceDeskUtil.getInstance().getUserId())
				&& ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}

	public boolean hasAdminRole() {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
	}

	/**
	 * Whether the signed-in user may name the user (as user or backup_user): any user for a
	 * technician not restricted to his sites; else one of his sites' users or technicians; for a
	 * requester, one of his department or site, as the Backup_User_Listing setting says.
	 */
	public boolean canAccessUser(Long loggedInUserId, String field, Long userId) throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		if (util.isLoggedInUserRequester()) {
			if ("Site".equalsIgnoreCase(ApprovalConfigUtil.getInstance().getApprovalConfigValue("Backup_User_Listing", "Backup_Approval_Config"))) {
				return util.getUserSite(loggedInUserId).equals(util.getUserSite(userId));
			}
			Long dept = util.getUserDeptID(loggedInUserId);
			return dept != null && dept.equals(util.getUserDeptID(userId));
		}
		return !util.isRestrictedAccess() || util.getUserSites(loggedInUserId).containsKey(util.getUserSite(userId))
				|| UserAPIUtil.getInstance().getLogicalTechForLoggedInTech(loggedInUserId).contains(userId);
	}

	/** The configurations, not cancelled, running now. */
	private static Criteria active() {
		long now = System.currentTimeMillis();
		return new Criteria(column("ISCANCELLED"), false, QueryConstants.EQUAL).and(new Criteria(column("FROMDATE"), now, QueryConstants.LESS_EQUAL)).and(new Criteria(column("TODATE"), now, QueryConstants.GREATER_EQUAL));
	}

	/** The backups ({id, name, email_id}) of the approvers given who are away now, by approver. */
	public HashMap<Long, JSONObject> getApproverToBackupApproverMapAPI(APIRequest apiRequest, Long[] approverIds) throws Exception {
		HashMap<Long, JSONObject> backups = new HashMap<>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(TABLE, active().and(new Criteria(column("USER_ID"), approverIds, QueryConstants.IN))).getRows(TABLE); it
				.hasNext();) {
			Row row = it.next();
			Long backup = row.getLong("BACKUP_APPROVERID");
			Object mail = ServiceDeskUtil.getInstance().getUserEmail(backup);
			backups.put(row.getLong("USER_ID"), new JSONObject().put("id", backup).put("name", ServiceDeskUtil.getInstance().getUserName(backup))
					.put("email_id", mail == null ? "" : mail));
		}
		return backups;
	}

	/**
	 * The configurations (cancelled or not, as given; other than the one of the id) whose time
	 * meets the one given and where the user or the backup is away, or the user stands in for
	 * someone.
	 */
	public DataObject getBackupApproverDO(Long from, Long to, Long userId, Long backupId, Long id, Boolean isCancelled) throws Exception {
		Criteria criteria = new Criteria(column("ISCANCELLED"), isCancelled, QueryConstants.EQUAL).and(new Criteria(column("FROMDATE"), to, QueryConstants.LESS_EQUAL))
				.and(new Criteria(column("TODATE"), from, QueryConstants.GREATER_EQUAL))
				.and(new Criteria(column("USER_ID"), new Long[] { userId, backupId }, QueryConstants.IN).or(new Criteria(column("BACKUP_APPROVERID"), userId, QueryConstants.EQUAL)));
		if (id != null) {
			criteria = criteria.and(new Criteria(column("BACKUP_CONFIG_ID"), id, QueryConstants.NOT_EQUAL));
		}
		return DataAccessUtil.getInstance().get(TABLE, criteria);
	}

	/** Gives the pending approvals of each approver away now to his backup. */
	public void movePendingApprovals() throws Exception {
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(TABLE, active()).getRows(TABLE); it.hasNext();) {
			Row config = it.next();
			DataObject approvals = DataAccessUtil.getInstance().get("PurchaseApproval", new Criteria(Column.getColumn("PurchaseApproval", "APPROVERID"),
					config.get("USER_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("PurchaseApproval", "STATUSID"), MultiLevelApprovalUtil.pending, QueryConstants.EQUAL)));
			List<Row> rows = new java.util.ArrayList<>();
			approvals.getRows("PurchaseApproval").forEachRemaining(rows::add);
			for (Row approval : rows) {
				approval.set("APPROVERID", config.get("BACKUP_APPROVERID"));
				approvals.updateRow(approval);
			}
			DataAccessUtil.getInstance().update(approvals);
			if (!rows.isEmpty()) {
				LOGGER.log(Level.INFO, "{0} pending approvals of user {1} moved to the backup {2}",
						new Object[] { rows.size(), String.valueOf(config.get("USER_ID")), String.valueOf(config.get("BACKUP_APPROVERID")) });
			}
		}
	}
}
