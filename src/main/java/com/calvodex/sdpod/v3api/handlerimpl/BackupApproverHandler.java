/*
 * Serves the backup approver entity of the v3 API. It checks whether a caller may act on a record,
 * limits list queries to the records the caller may see, and limits which users can be chosen as
 * user or backup user. It also runs two custom operations: an approver availability check and
 * cancel. For admins on add or update, isAuthorized clears the thread-local helpdesk and user
 * context and keeps the previous helpdesk id as a transient value on the request. The cancel
 * operation runs isAuthorized against the stored record, then issues a nested UPDATE that carries
 * that saved helpdesk id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupApproverHandler extends DefaultEntityHandler {
	
	/**
	 * Shared static helpers set once in the static block below. If either getInstance call throws,
	 * only the message is logged and the field stays null.
	 */
	private static ServiceDeskUtil sdUtil;
	private static BackupApproverUtil bkAppUtil;
	
	static {
		try {
			sdUtil = ServiceDeskUtil.getInstance();
			bkAppUtil = BackupApproverUtil.getInstance();
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while getting instance of utils: {0}", ex.getMessage());
		}
	}

	public BackupApproverHandler(Entity entity) {
	 	super(entity);
	}

	/**
	 * Refuses in order: base-class authorization, then missing backup-approval permission, then
	 * per-record user access, then records already cancelled, then deletes of records that have
	 * started. It returns true otherwise. Admin add and update also switch the thread context, as
	 * the last block shows.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(!isAuthorized) {
			return false;
		}
		Long loggedInUserId = apiRequest.userId;
		if(!bkAppUtil.hasBackupApprovalPermission()) {
			return false;
		}
		Long configId = apiRequest.entityId;
		EntityOperation operation = apiRequest.operation;
		String operationName = apiRequest.convenienceOperationName;
		// Per-record access applies only when an entity id is given and the caller lacks the org
		// admin and SD admin roles.
		if(configId != null && !bkAppUtil.hasOrgAdminAndSDAdminRoles()) {
			// Update and cancel are checked against the stored bean, so the user and backup user
			// come from the saved record and not from the request body.
			if((EntityOperation.UPDATE == operation) || (operationName != null && "_cancel".equals(operationName))){
				eob = apiRequest.authInfo.oldBean;
			}
			// Both "user" and "backup_user" must be present as objects carrying an id; org.json
			// getLong throws when "id" is absent.
			Long userId = ((JSONObject)eob.get("user")).getLong("id");
			Long backupUserId = ((JSONObject)eob.get("backup_user")).getLong("id");
			// A caller can always access their own user. For any other user, canAccessUser
			// decides, given the field name being checked.
			boolean isUserAccessible = !userId.equals(loggedInUserId) ? bkAppUtil.canAccessUser(loggedInUserId, "user", userId) : true;
			if(!isUserAccessible) {
				LOGGER.log(Level.WARNING, "No permission to access the user of id: {0}", userId);
				return false;
			}
			boolean isBackupUserAccessible = !backupUserId.equals(loggedInUserId) ? bkAppUtil.canAccessUser(loggedInUserId, "backup_user", backupUserId) : true;
			if(!isBackupUserAccessible) {
				LOGGER.log(Level.WARNING, "No permission to access the backup_user of id: {0}", backupUserId);
				return false;
			}
		}
		
		// For cancel, oldBean is the stored record loaded by handleOperation, so a record already
		// cancelled cannot be cancelled or updated again.
		EntityBeanObject oldBean = info.oldBean;
		if(oldBean != null && oldBean.has("is_cancelled") && Boolean.TRUE.equals(oldBean.getBoolean("is_cancelled"))) {
			LOGGER.log(Level.WARNING, "Already cancelled backup approver config records cannot be updated again");
			return false;
		}
		if(EntityOperation.ADD == operation && eob != null && eob.has("is_cancelled") && Boolean.TRUE.equals(eob.getBoolean("is_cancelled"))) {
			LOGGER.log(Level.WARNING, "Already cancelled backup approver config records cannot be added / updated again");
			return false;
		}
		// A delete is allowed only before the record's start time. For example, from=1000 and
		// now=2000 gives 1000 <= 2000, so it throws 4001 on "id". eob must be non-null here.
		if(EntityOperation.DELETE == operation) {
			Long fromTime = eob.getDateTimeValue("from");
			Long currentTime = System.currentTimeMillis();
			if(fromTime <= currentTime) {
				throw new SDPAPIException(4001, "id");
			}
		}
		// Org admins and SD admins work across helpdesks. The first pass stores the current
		// helpdesk and clears the thread context. A later pass that already has the transient
		// value, such as the nested cancel UPDATE, returns early so the stored id is not replaced
		// by the cleared null.
		if(EntityOperation.ADD == operation || EntityOperation.UPDATE == operation) {
			if(bkAppUtil.hasOrgAdminAndSDAdminRoles()) {
				Object thid = apiRequest.getTransientValue("current_helpdesk_id");
				if(thid != null) {
					return true;	
				}
				// Remember the current helpdesk and clear the thread-local helpdesk/user context
				Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
				apiRequest.setTransientValue("current_helpdesk_id", currentHelpdeskID);
				MDHThreadLocal.setHelpdeskId(null);
				MDHThreadLocal.setUserId(null);
				MDHThreadLocal.setUserSkipValidation(true);
			}
		}
		return true;
	}

	/**
	 * Runs the same scope as list queries, restricted to one config id. It returns true when at
	 * least one row survives.
	 */
	private boolean allowedToViewBackupApprovalConfig(Long entityId, Long userId) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));

		sql.setCriteria(new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_CONFIG_ID"), entityId, QueryConstants.EQUAL));
		applyScopeInQuery(sql,userId);
		sql.addSelectColumn(Column.getColumn("BackupApproverDetails","BACKUP_CONFIG_ID"));

		DataObject dob = DataAccessUtil.getInstance().get(sql);
		return !dob.isEmpty();
	}

	/**
	 * List queries are scoped by the requesting user through applyScopeInQuery.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Long userId = apiRequest.userId;
		applyScopeInQuery(query,userId);
	}

	/**
	 * Adds joins and row restrictions to a backup approver query. The system user and callers with
	 * both org admin and SD admin roles get no restriction. Existing criteria are kept and ANDed
	 * with the new ones.
	 */
	private void applyScopeInQuery(SelectQuery query, Long loggedInUserId) throws Exception {
		if(!sdUtil.isSystemUserInAPI() && !bkAppUtil.hasOrgAdminAndSDAdminRoles()) {
			Criteria restrictionCriteria = null;
			JSONObject listInfo = APIContext.getAPIRequest().inputData.getInputJSON().optJSONObject("list_info");
			// The filter name picks which side is restricted. "fetchMyRecords" restricts only the
			// backup approver side, "fetchMyBackupRecords" only the user side, and
			// "fetchAllRecords" restricts both.
			String filterViewType = "fetchAllRecords";
			if(listInfo != null && listInfo.has("filter_by")) {
				String filterBy = APIContext.getAPIRequest().inputData.getInputJSON().getJSONObject("list_info").getJSONObject("filter_by").getString("name");
				if(filterBy.equals("myactive_backup_approvers") || filterBy.equals("myexpired_backup_approvers") || filterBy.equals("mycanceled_backup_approvers")) {
					filterViewType = "fetchMyRecords";
				}
				else if(filterBy.equals("backup_approver_assignments")) {
					filterViewType = "fetchMyBackupRecords";
				}
			}
			// The listing setting is read only for requesters; it is compared with "Site" and
			// "Department" below.
			String requesterBackupConfig= null;
			if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()) { 
				requesterBackupConfig = ApprovalConfigUtil.getInstance().getApprovalConfigValue("Backup_User_Listing", "Backup_Approval_Config");
			}
			// Each side joins SDUser under its own alias, SDUSER_user or SDUSER_backup_approver.
			// The department joins below chain from these aliases, so these two joins must come
			// first.
			Join userAAAUser = new Join("BackupApproverDetails", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, "BackupApproverDetails", "SDUSER_user", Join.INNER_JOIN);
			Join backupUserAAAUser = new Join("BackupApproverDetails", "SDUser", new String[] { "BACKUP_APPROVERID" }, new String[] { "USERID" }, "BackupApproverDetails", "SDUSER_backup_approver", Join.INNER_JOIN);
			Criteria userCri = null,backupUserCri = null;
			query.addJoin(userAAAUser);
			query.addJoin(backupUserAAAUser);
			// The site rules apply to restricted technicians who are neither coordinator nor SD
			// admin, and to requesters whose listing setting is "Site".
			if((sdUtil.isSiteEnabled() && sdUtil.isRestrictedAccess() && ServiceDeskUtil.getInstance().isTechnician() && !sdUtil.isUserContainsRole("SDCo-ordinator") && !sdUtil.isUserContainsRole("SDAdmin")) || (ServiceDeskUtil.getInstance().isLoggedInUserRequester() && "Site".equalsIgnoreCase(requesterBackupConfig))) {
				Join userDept = new Join("SDUser", "UserDepartment", new String[] { "USERID" }, new String[] { "USERID" }, "SDUSER_user", "USERDEPARTMENT_user", Join.LEFT_JOIN);
				String[] userDeptId= new String[] { "DEPTID" };
				Join userDepDef = new Join("UserDepartment", "DepartmentDefinition", userDeptId, userDeptId, "USERDEPARTMENT_user", "DEPARTMENTDEFINITION_user", Join.LEFT_JOIN);

				Join backupUserDept = new Join("SDUser", "UserDepartment", new String[] { "USERID" }, new String[] { "USERID" }, "SDUSER_backup_approver", "USERDEPARTMENT_backup_approver", Join.LEFT_JOIN);
				Join backupUserDepDef = new Join("UserDepartment", "DepartmentDefinition", userDeptId, userDeptId, "USERDEPARTMENT_backup_approver", "DEPARTMENTDEFINITION_backup_approver", Join.LEFT_JOIN);

				// Matches records whose department has no site. These are used only when the
				// caller's site mapping includes a null entry.
				Criteria userDeptSiteNullCri=new Criteria(Column.getColumn("DEPARTMENTDEFINITION_user", "SITEID"), null, QueryConstants.EQUAL);
				Criteria backupUserDeptSiteNullCri=new Criteria(Column.getColumn("DEPARTMENTDEFINITION_backup_approver", "SITEID"), null, QueryConstants.EQUAL);
				Criteria userTechsCri = null,backupUserTechsCri = null;
				Criteria userDeptSiteCri=null;
				Criteria backupUserDeptSiteCri=null;
				Vector<Long> siteIds = new Vector();
				ArrayList list = new ArrayList();
				boolean hasNullSite = false;

				// A requester sees the site of their own department, plus that site's technicians.
				// If the department is null, the site is null and the criterion matches
				// departments with a null SITEID.
				if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
					Long deptID = ServiceDeskUtil.getInstance().getUserDeptID(APIContext.getLoggedInUserId());
					Long siteIdOfDept = deptID != null ? ServiceDeskUtil.getInstance().getSiteOfDepartment(deptID) : null;
					userDeptSiteCri=new Criteria(Column.getColumn("DEPARTMENTDEFINITION_user", "SITEID"), siteIdOfDept, QueryConstants.EQUAL);
					backupUserDeptSiteCri=new Criteria(Column.getColumn("DEPARTMENTDEFINITION_backup_approver", "SITEID"),siteIdOfDept, QueryConstants.EQUAL);
					siteIds.add(siteIdOfDept);
					Map techsForSite =  ServiceDeskUtil.getInstance().getTechniciansForSite(siteIdOfDept);
					if(!techsForSite.isEmpty()){
						list = new ArrayList(techsForSite.keySet());
					}
				} else {
					// A null entry in the technician's site mapping marks access to resources
					// outside any site. It is removed so the IN list holds only real ids. For
					// example, {5, null} gives hasNullSite=true and siteIds={5}.
					siteIds = sdUtil.getUserSiteMappingCache(APIContext.getLoggedInUserId());
					hasNullSite = !siteIds.isEmpty() && siteIds.contains(null);
					siteIds.remove(null);
					userDeptSiteCri=new Criteria(Column.getColumn("DEPARTMENTDEFINITION_user", "SITEID"),siteIds.toArray(), QueryConstants.IN);
					backupUserDeptSiteCri=new Criteria(Column.getColumn("DEPARTMENTDEFINITION_backup_approver", "SITEID"), siteIds.toArray(),QueryConstants.IN);
					list = UserAPIUtil.getInstance().getLogicalTechForLoggedInTech(APIContext.getLoggedInUserId());
				}
				// These criteria let a record through when its user or backup approver is in the
				// technician list, whatever the department's site.
				userTechsCri=new Criteria(Column.getColumn("BackupApproverDetails","USER_ID"),list.toArray(),QueryConstants.IN);
				backupUserTechsCri=new Criteria(Column.getColumn("BackupApproverDetails","BACKUP_APPROVERID"),list.toArray(),QueryConstants.IN);

				// Department joins are added only for the sides that will be filtered, matching
				// the criteria chosen below.
				switch(filterViewType) {
					case "fetchAllRecords":
						query.addJoin(userDept);
						query.addJoin(userDepDef);
						query.addJoin(backupUserDept);
						query.addJoin(backupUserDepDef);
						break;
					case "fetchMyRecords":
						query.addJoin(backupUserDept);
						query.addJoin(backupUserDepDef);
						break;
					case "fetchMyBackupRecords":
						query.addJoin(userDept);
						query.addJoin(userDepDef); 
				}

				// Three cases: mapped sites plus a null site, only a null site, or only mapped
				// sites. For example, with siteIds={5} and hasNullSite=true, the user side becomes
				// site IN (5) OR site null OR user IN technicians. A requester always has one
				// entry in siteIds, so the requester falls into the third case.
				if(hasNullSite && siteIds.size() >= 1) { 
					switch(filterViewType) {
						case "fetchAllRecords":
							userCri = userDeptSiteCri.or(userDeptSiteNullCri).or(userTechsCri);
							backupUserCri=backupUserDeptSiteCri.or(backupUserDeptSiteNullCri).or(backupUserTechsCri);
							break;
						case "fetchMyRecords":
							backupUserCri=backupUserDeptSiteCri.or(backupUserDeptSiteNullCri).or(backupUserTechsCri);
							break;
						case "fetchMyBackupRecords":
							userCri = userDeptSiteCri.or(userDeptSiteNullCri).or(userTechsCri);
					}	 
				} else if(hasNullSite && siteIds.isEmpty()) {
					switch(filterViewType) {
						case "fetchAllRecords":
							userCri = userDeptSiteNullCri.or(userTechsCri);
							backupUserCri=backupUserDeptSiteNullCri.or(backupUserTechsCri);
							break;
						case "fetchMyRecords":
							backupUserCri=backupUserDeptSiteNullCri.or(backupUserTechsCri);
							break;
						case "fetchMyBackupRecords":
							userCri = userDeptSiteNullCri.or(userTechsCri);
					}
				} else if(!siteIds.isEmpty()) {
					switch(filterViewType) {
						case "fetchAllRecords":
							userCri = userDeptSiteCri.or(userTechsCri);
							backupUserCri=backupUserDeptSiteCri.or(backupUserTechsCri);
							break;
						case "fetchMyRecords":
							backupUserCri=backupUserDeptSiteCri.or(backupUserTechsCri);
							break;
						case "fetchMyBackupRecords":
							userCri = userDeptSiteCri.or(userTechsCri);
					}
				}
			 }else if(ServiceDeskUtil.getInstance().isLoggedInUserRequester() && "Department".equalsIgnoreCase(requesterBackupConfig)) {
					Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedInUserId);
					Criteria deptCri=new Criteria(Column.getColumn("department_DepartmentDefinition", "DEPTID"),deptId,QueryConstants.EQUAL);
					switch(filterViewType) {
						case "fetchAllRecords":
							joinDepartment(query, "user");
							joinDepartment(query, "backup_approver");
							userCri=new Criteria(Column.getColumn("DEPARTMENTDEFINITION_user", "DEPTID"),deptId,QueryConstants.EQUAL);
							backupUserCri=new Criteria(Column.getColumn("DEPARTMENTDEFINITION_backup_approver", "DEPTID"),deptId,QueryConstants.EQUAL);
							break;
						case "fetchMyRecords":
							userCri = new Criteria(Column.getColumn("BackupApproverDetails","USER_ID"),loggedInUserId,QueryConstants.EQUAL);
							Join backupUserDept = new Join("PortalUsers", "UserDepartment", new String[] { "USERID" }, new String[] { "USERID" }, "SDUSER_backup_approver", "USERDEPARTMENT_backup_approver", Join.LEFT_JOIN);
							query.addJoin(backupUserDept);
							String[] userDeptId={ "DEPTID"};
							Join backupUserDepDef = new Join("UserDepartment", "DepartmentDefinition", userDeptId, userDeptId, "USERDEPARTMENT_backup_approver", "DEPARTMENTDEFINITION_backup_approver", Join.LEFT_JOIN);
							query.addJoin(backupUserDepDef);
							backupUserCri=new Criteria(Column.getColumn("DEPARTMENTDEFINITION_backup_approver", "DEPTID"),deptId,QueryConstants.EQUAL);
							break;
						case "fetchMyBackupRecords":
							String[] userDeptId2={ "DEPTID"};
							Join userDept = new Join("PortalUsers", "UserDepartment", new String[] { "USERID" }, new String[] { "USERID" }, "SDUSER_user", "USERDEPARTMENT_user", Join.LEFT_JOIN);
							query.addJoin(userDept);
							Join userDepDef = new Join("UserDepartment", "DepartmentDefinition", userDeptId2, userDeptId2, "USERDEPARTMENT_user", "DEPARTMENTDEFINITION_user", Join.LEFT_JOIN);
							query.addJoin(userDepDef);
							userCri=new Criteria(Column.getColumn("DEPARTMENTDEFINITION_user", "DEPTID"),deptId,QueryConstants.EQUAL); 
							backupUserCri=new Criteria(Column.getColumn("BackupApproverDetails","BACKUP_APPROVERID"),loggedInUserId,QueryConstants.EQUAL);
							break;
					}
					
				}
			// When both sides are restricted they are ANDed. When only one side is set, that side
			// alone is used. When neither is set, no restriction is added.
			if(userCri != null && backupUserCri != null) {
				restrictionCriteria = userCri.and(backupUserCri);
			} else {
				restrictionCriteria = userCri != null ? userCri : backupUserCri != null ? backupUserCri : null;
				}
			// The restriction is ANDed onto any criteria the query already has, so scoping narrows
			// the result and never widens it.
			Criteria baseCrit = query.getCriteria();
			if(restrictionCriteria != null) {
			
				if(baseCrit != null) {
					query.setCriteria(baseCrit.and(restrictionCriteria));
				}
				else {
					query.setCriteria(restrictionCriteria);
				}
			}
		}
	}

	/** Joins the department of one side of the record ("user" or "backup_approver"), as DEPARTMENTDEFINITION_<side>. */
	private static void joinDepartment(SelectQuery query, String side) {
		String[] deptIdCols = { "DEPTID" };
		// The join starts from the SDUSER_<side> alias, so that alias must already be in the
		// query.
		query.addJoin(new Join("PortalUsers", "UserDepartment", new String[] { "USERID" }, new String[] { "USERID" }, "SDUSER_" + side, "USERDEPARTMENT_" + side, Join.LEFT_JOIN));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", deptIdCols, deptIdCols, "USERDEPARTMENT_" + side, "DEPARTMENTDEFINITION_" + side, Join.LEFT_JOIN));
	}

	/**
	 * Builds the set of users a requester or technician may pick by site: users in allowed,
	 * non-deleted departments, ORed with the logical technician list.
	 */
	private Criteria getSiteCriteriaForUser(Long userId) throws Exception{
		Criteria restrictionCriteria=null;
		ArrayList list = new ArrayList();
		if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
			Long deptID = ServiceDeskUtil.getInstance().getUserDeptID(userId);
			Long siteIdOfDept = deptID != null ? ServiceDeskUtil.getInstance().getSiteOfDepartment(deptID) : null;
			restrictionCriteria=new Criteria(Column.getColumn("department_DepartmentDefinition","SITEID"),siteIdOfDept,QueryConstants.EQUAL);
			Map techsForSite =  ServiceDeskUtil.getInstance().getTechniciansForSite(siteIdOfDept);
			if(!techsForSite.isEmpty()){
				list = new ArrayList(techsForSite.keySet());
			}
		} else {
			// A technician's allowed sites come from a subquery of their UserSiteMapping rows,
			// limited to the current helpdesk, and used as an IN list.
			SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("UserSiteMapping"));

			sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), APIContext.getLoggedInUserId(), QueryConstants.EQUAL));
			sq.addSelectColumn(Column.getColumn("UserSiteMapping","SITEID"));
			MDHSettings.getInstance().updateHelpdeskCriteria(sq);

			Column dc = new DerivedColumn("SITEID",sq);
			restrictionCriteria = new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), dc, QueryConstants.IN);
			// Holders of the "Resources not in any site" role also match departments with no site.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
				restrictionCriteria = restrictionCriteria.or(new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL));
			}
			list = UserAPIUtil.getInstance().getLogicalTechForLoggedInTech(userId);
		}
		// Departments with ISDELETED false or null count as not deleted; this is ANDed onto the
		// site rule.
		Criteria delCri = new Criteria(Column.getColumn("department_DepartmentDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
		delCri = delCri.or(new Criteria(Column.getColumn("department_DepartmentDefinition", "ISDELETED"), null, QueryConstants.EQUAL));
		restrictionCriteria = restrictionCriteria.and(delCri);
		if(restrictionCriteria==null){
			restrictionCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), list.toArray(), QueryConstants.IN);
		}else{
			// The result reads (site rule AND not deleted) OR user in technician list, so listed
			// technicians pass whatever their department.
			restrictionCriteria = restrictionCriteria.or(new Criteria(Column.getColumn("SDUser", "USERID"), list.toArray(), QueryConstants.IN));
		}
		return restrictionCriteria;
	}

	/**
	 * Limits the users that can be chosen for the "user" and "backup_user" fields. Org admin plus
	 * SD admin callers keep the base criteria unless they are site admins under restricted site
	 * access.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt,Long referringEntityId,Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		if(bkAppUtil.hasOrgAdminAndSDAdminRoles()){
			if(!sdUtil.isSiteEnabled() || !sdUtil.isRestrictedAccess() || !sdUtil.isUserContainsRole("SDSiteAdmin")){
				return baseCrit;
			}
		}
		Long loggedInUserId = apiRequest.userId;
		Criteria userCriteria = null;
		// Site admins under restricted access who are coordinators or org admins have the base
		// replaced by "active users". When referEntJSON carries an id, the base is narrowed to
		// that one user.
		if(bkAppUtil.hasAdminRole()){
			if(sdUtil.isSiteEnabled() && sdUtil.isRestrictedAccess() && sdUtil.isUserContainsRole("SDSiteAdmin") && (sdUtil.isUserContainsRole("SDCo-ordinator") || bkAppUtil.hasOrgAdminAndSDAdminRoles())){
				if (referEntJSON == null) {
					baseCrit = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
				}
				else if(referEntJSON.opt("id") != null) {
					baseCrit = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
					Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), referEntJSON.get("id"), QueryConstants.EQUAL);
					baseCrit = baseCrit.and(userCrit);
				}
			}
			if(bkAppUtil.hasOrgAdminAndSDAdminRoles()){
				return baseCrit;
			}
		} else if("user".equals(referringField.getName())) {
			userCriteria = new Criteria(Column.getColumn("SDUser","USERID"), loggedInUserId, QueryConstants.EQUAL);

		} else if("backup_user".equals(referringField.getName()) && ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
			String config=ApprovalConfigUtil.getInstance().getApprovalConfigValue("Backup_User_Listing", "Backup_Approval_Config");
			Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedInUserId);
			Criteria backupUserCrit=new Criteria(Column.getColumn("department_DepartmentDefinition","DEPTID"),deptId,QueryConstants.EQUAL);
			if("Site".equalsIgnoreCase(config)){
				backupUserCrit=getSiteCriteriaForUser(loggedInUserId);
			}
			userCriteria = backupUserCrit;
		}

		// With multiple helpdesks, choices are limited to active portal users of the current
		// helpdesk through a subquery.
		if(MDHSettings.getInstance().isMDHSetup()) {
			SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("PortalUsers"));
			sq.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
			sq.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
			MDHSettings.getInstance().updateHelpdeskCriteria(sq);

			Column dc = new DerivedColumn("USERID",sq);
			Criteria portalCrit = new Criteria(Column.getColumn("SDUser", "USERID"), dc, QueryConstants.IN);
			userCriteria = userCriteria == null ? portalCrit : userCriteria.and(portalCrit);
		}

		if(userCriteria != null) { 
			baseCrit = baseCrit == null ? userCriteria : baseCrit.and(userCriteria);
			}
		return baseCrit;
	}

	/**
	 * Handles the two custom operations, "check_availability" and "_cancel". Any other name
	 * returns an empty result. convenienceOperationName must be non-null because equals is called
	 * on it.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		APIResult result=new APIResult(apiRequest.er);
		String convenienceOperation = apiRequest.convenienceOperationName;
		// For example, approvers [{id:1},{id:2}] where only 2 has a map entry gives
		// is_approver_available=false and lists the name of 2. If that entry's email is blank, the
		// no-email flag and the backup's name are added too.
		if(convenienceOperation.equals("check_availability")) {
			JSONObject availabiltyDetails = new JSONObject();
			JSONArray approversJSON = apiRequest.inputData.getInputJSON().getJSONArray("approvers");
			int approversCount = approversJSON.length();
			// An empty approvers array is rejected with 4001.
			if(approversCount <= 0) {
				throw new SDPAPIException(4001, "approvers");
			}
			Long[] approverIds = new Long[approversCount];
			for(int i = 0 ; i < approversCount ; i++) {
				// optLong yields 0 for an approver without an id.
				approverIds[i] = ((JSONObject)approversJSON.get(i)).optLong("id");
			}
			ArrayList<String> unavailableApproversNames = new ArrayList<String>();
			ArrayList<String> backupApproversNoEmail = new ArrayList<String>();
			HashMap<Long,JSONObject> approverToBackupApproverMap = bkAppUtil.getApproverToBackupApproverMapAPI(apiRequest, approverIds);
			for(int i = 0 ; i < approverIds.length ; i++) {
				// Any approver with an entry in the map is reported as unavailable, and the email
				// of the mapped backup is checked.
				if(approverToBackupApproverMap.containsKey(approverIds[i])) {
					JSONObject backupApproverJSON = approverToBackupApproverMap.get(approverIds[i]);
					String email = backupApproverJSON.optString("email_id");
					if(email == null || "".equals(email.trim())) {
						String backupApproverName = backupApproverJSON.optString("name");
						backupApproversNoEmail.add(backupApproverName);
					}
					String approverName = sdUtil.getUserName((Long.valueOf(approverIds[i])));
					unavailableApproversNames.add(approverName);
				}
			}
			if(unavailableApproversNames.isEmpty()) {
				availabiltyDetails.put("is_approver_available", Boolean.TRUE);
			}
			else {
				availabiltyDetails.put("is_approver_available", Boolean.FALSE);
				availabiltyDetails.put("unavailable_approvers_info", unavailableApproversNames);
			}
			if(!backupApproversNoEmail.isEmpty()) {
				availabiltyDetails.put("no_email_for_backup_approver", true);
				availabiltyDetails.put("backup_approvers_no_email_info", backupApproversNoEmail);
			}
			result.er.setData(availabiltyDetails);
		} else if(convenienceOperation.equals("_cancel")) {
			AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo,
					apiRequest.convenienceOperationName, false);
			if(apiRequest.entityId != null) {
				authInfo.oldBean = SDPAPIUtil.getEntityBeanObject("backup_approver", apiRequest.entityId);
			}
			authInfo.parentOpertionToCheck = EntityOperation.GET;
			apiRequest.authInfo = authInfo;
			if(!isAuthorized(authInfo, null, authInfo.oldBean,apiRequest)) {
				throw new SDPAPIException(4002);
			}
			// The incoming backup_approver object is changed in place: it is flagged cancelled,
			// stamped with the caller as cancelled_by, and given the current time.
			JSONObject input_data = apiRequest.inputData.getInputJSON();
			JSONObject backupApproverObj = input_data.getJSONObject("backup_approver");
			backupApproverObj.put("is_cancelled",true);
			JSONObject cancelledByObj=new JSONObject();
			cancelledByObj.put("id",apiRequest.userId);
			backupApproverObj.put("cancelled_by",cancelledByObj);
			backupApproverObj.put("cancelled_time",new Long(System.currentTimeMillis()));
			APIRequest cancelApiRequest =null;
			HashMap transMap = null;
			// The saved helpdesk id is passed on so the nested UPDATE's isAuthorized takes its
			// early return and does not store the cleared context again.
			if(apiRequest.getTransientValue("current_helpdesk_id") !=null){
				transMap = new HashMap();
				transMap.put("current_helpdesk_id", apiRequest.getTransientValue("current_helpdesk_id"));
			}
			cancelApiRequest = SDPAPIUtil.invokeAPICall("backup_approver", apiRequest.entityId, EntityOperation.UPDATE, backupApproverObj, 
					apiRequest.navigationInfo, null, null, false, false, true, apiRequest.userId, false,transMap,false);
			// When the nested UPDATE reports status "failed", its messages are copied into this
			// operation's result.
			JSONObject responseObj = cancelApiRequest.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status");
			if(cancelApiRequest != null && ((responseObj.optString("status")).equals("failed"))) {
				result.er.addMessages(cancelApiRequest.er.getMessages());
			}
			else if(cancelApiRequest == null) {
				LOGGER.log(Level.SEVERE, "Cancelling approver failed!");
			}
		} 
		return result;
	}

}
