/*
 * Reacts to writes on custom modules. Before a delete, it keeps the name of any module whose
 * custom entity type is not hidden in the request's transient value "module". It then bulk-deletes
 * the module's relationship records in batches of 100, stopping with an error if a batch fails.
 * After a delete, it removes audit history rows whose MODULE equals the module's name. Every event
 * is passed to the custom widget deletion handling, and an update that changes status is passed to
 * AssociationUtil. A private helper finds account, login and role ids for users matching a JSON
 * rule.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.UserHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;

public class CustomModuleListener implements EntityListener {
    private static final Logger LOGGER = Logger.getLogger(CustomModuleListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if(event.getType()==EventType.DELETE) {
			// The module name comes from the read-only bean taken before the delete.
			Criteria crit=new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), event.old_ro_beanobj.getString("name"), QueryConstants.EQUAL);
			DataAccessUtil.getInstance().delete(crit);
		}
		
		// Failures here are printed and swallowed, so the status handling below still runs and the
		// event does not fail.
		try {
			CustomWidgetUtil.getInstance().handleCustomModuleDeletion(event);
		}catch(Exception e) {	
			e.printStackTrace();
		}

		if(event.getType() == EventType.UPDATE && event.differingValues.containsKey("status")){
			AssociationUtil.getInstance().handleStatusUpdate(event.new_beanobj);
		}
	}


	/**
	 * Returns account, login and role ids for every account whose login's user matches critJSON.
	 * The user handler builds the user query, helpdesk criteria narrow it, and it is then used as
	 * an IN subquery on the login's user id.
	 */
	private DataObject getDataObject(JSONArray critJSON) throws Exception
	{

		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaAccount"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		Join join = new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		join = new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));

		UserHandler userHandler = (UserHandler) Entity.getByName("user").getHandlerInstance();
		SelectQuery query = userHandler.getSelectQueryWithoutSelectColumns();
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		Rule rule = RuleParser.getRule(critJSON);
		Criteria searchCriteria = userHandler.getCriteria(rule, query);
		query.setCriteria(searchCriteria);

		MDHSettings.getInstance().updateHelpdeskCriteria(query);

		DerivedColumn derivedCol = new DerivedColumn("USERID", query);
		Criteria tmpcrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), derivedCol, QueryConstants.IN);

		sql.setCriteria(tmpcrit);
		DataObject obj = DataAccessUtil.getInstance().get(sql);

		return obj;

	}
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if(event.request.operation.equals(EntityOperation.DELETE)){ 
			SDModuleDetail custom_module = CustomModuleUtil.getModuleDetails(event.request.entityId);
			if(!custom_module.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.HIDDEN)) { 
				event.request.setTransientValue("module",custom_module.getName());
			} 
		}
		
			
		if(event.getType().equals(EventType.DELETE)){

			List<Long> modRelIds = AssociationUtil.getInstance().getModRelIdForModule(event.old_ro_beanobj.optLong("id"));

			// Ids are removed in slices of at most 100: for 250 ids, the loop deletes indexes 0 to
			// 99, then 100 to 199, then 200 to 249, and stops when count reaches 250.
			int size = modRelIds.size();
			int limit = 100;
			int end ;
			int count = 0;
			while(count < size){
				end = count+limit;
				if(end>size)end=size;
				List<Long> subList = modRelIds.subList(count,end);
				APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("module_relationship", subList.toArray(new Long[0]), null, ServiceDeskUtil.getInstance().getUserId(), false, true, false, null, false);

				// A failed batch throws error 4004, and later batches are not attempted.
				if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
					throw new SDPAPIException(4004,"Exception while deleting Association");
				}
				count = end;
			}
		}
		

	}

}
