/*
 * Serves organisational roles as partial-data API entities. The two ORGROLEID values below are
 * hidden from list, single get and history queries, and every request is refused in asset builds.
 * Deleting a GROUP role first clears it as a backup group in TechUnavailability, then removes its
 * unresolved approvals before the parent deletes it. On create, RoleDefinition is keyed by the
 * same id as OrgRoles.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgRolesHandler extends PartialDataHandler{
	/**
	 * The two ORGROLEID values excluded through NOT_IN in list and get queries.
	 */
	private static final long DEPT_HEAD = 1L;
	private static final long REPORTING_TO = 2L;

	public OrgRolesHandler(Entity entity){
		super(entity);
	}

	@Override
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
		// For filters named "change" or "release", the result joins an associated_entity condition
		// on DEPARTMENT and one on USER with AND, in place of the parent's filter.
		if (filterBy != null && ("change".equals(filterBy.optString("name")) || "release".equals(filterBy.optString("name")))) {
			JSONObject crit1 = RuleParser.getCriteriaObject("associated_entity","DEPARTMENT",1);
			JSONObject crit2 = RuleParser.getCriteriaObject("associated_entity","USER",1);
			
			return RuleParser.combine(crit1,crit2," AND ");
		}else{
			return super.getCriteriaForFilter(filterBy,module);
		}
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Asset builds refuse every request, whatever the defined roles.
		if (ServiceDeskUtil.getInstance().isAssetBuild()) {
			return false;
		} else {
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
		Criteria cri = query.getCriteria();
		Long[] orgRoleID = {DEPT_HEAD,REPORTING_TO};
		// Caller criteria are kept and ANDed with the exclusion; with none, the exclusion alone is
		// set.
		if(cri!=null){
			cri = cri.and(new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),orgRoleID,QueryConstants.NOT_IN));
		}
		else{
			cri = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),orgRoleID,QueryConstants.NOT_IN);
		}
		query.setCriteria(cri);
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception{
		// Applies the same exclusion to single gets, so asking for id 1 or 2 returns no row.
		SelectQuery sql = super.getSelectQueryForEntityGet(id);
		Criteria cri = sql.getCriteria();
		Long[] orgRoleID = {DEPT_HEAD,REPORTING_TO};
		if(cri!=null){
			cri = cri.and(new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),orgRoleID,QueryConstants.NOT_IN));
		}
		else{
			cri = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),orgRoleID,QueryConstants.NOT_IN);
		}
		sql.setCriteria(cri);
		return sql;
	}	
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest,EntityBeanObject entityJSON) throws DataAccessException,Exception {
		// Only GROUP roles are checked. TechUnavailability rows naming this role as
		// BACKUPGROUPROLEID get that column nulled and are saved before the role is deleted.
		if("GROUP".equals(entityJSON.getString("associated_entity"))){
			DataObject dataObject = DataAccessUtil.getInstance().get("TechUnavailability", new Criteria(Column.getColumn("TechUnavailability", "BACKUPGROUPROLEID"),entityJSON.getId(),QueryConstants.EQUAL));
			if(dataObject.containsTable("TechUnavailability")){
				Iterator itr = dataObject.getRows("TechUnavailability");
				while(itr.hasNext()){
					Row row = (Row) itr.next();
					row.set("BACKUPGROUPROLEID", null);
					dataObject.updateRow(row);
				}
				ResourcesUtil.getInstance().update(dataObject);	
			}
		}
		// The bridge is created by class name through reflection. Unresolved approvals for this
		// role are removed before the parent deletes it.
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		sdpBridge.deleteUnresolvedOrgRoleApprovals(entityJSON.getId());
		super.handleDelete(entityDO, apiRequest,entityJSON);
	}
	
	@Override
	public JSONArray getPartialData(Long[] ids) throws Exception {
		ArrayList<Long> list = new ArrayList<Long>();
		// Null ids are dropped, so {5, null, 9} becomes {5, 9}. Empty or all-null input returns an
		// empty array without calling the parent.
		for(int i=0,count=ids.length;i<count;i++){
			if(ids[i]!=null) list.add(ids[i]);
		}
		Long[] myArray = new Long[list.size()];
		list.toArray(myArray);	
		if(list.size()==0){
			return new JSONArray();
		}
		return super.getPartialData(myArray);
	}
	
	protected Criteria getCriteriaForHistoryRecords(){
		// History hides the same two roles, matched here by their placeholder names instead of by
		// id.
		return new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"),new String[]{"$DEPT_HEAD$","$REPORTING_TO$"},QueryConstants.NOT_IN);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dataObject = super.convertToDO(apiRequest);
		// RoleDefinition's ROLEID is set to the ORGROLEID in the same DataObject, so both rows
		// share one id.
		Row row = dataObject.getRow("RoleDefinition");
		row.set("ROLEID",dataObject.getFirstValue("OrgRoles", "ORGROLEID"));
		return dataObject;
	}
}
