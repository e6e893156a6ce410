/*
 * Scheduled job that retires IT assets whose audits are stale, but only when the
 * AUTO_ASSIGN_TO_STATE setting is on. executeTask binds the default helpdesk to the thread, checks
 * the flag, calls handleAssetStateMovement and then clears the thread state. That method runs two
 * queries over IT assets whose audits fall at or before a cutoff set a configured number of days
 * back. The first finds assets whose last successful audit is that old; the second finds assets
 * with failed audits that old and no successful one. Each asset found is either moved to Disposed
 * or, in delete mode, has its configuration item deleted and its associated resources moved to In
 * Store.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoAssignScheduleTask implements Task
{
	
	Logger logger = Logger.getLogger(AutoAssignScheduleTask.class.getName());
	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException 
	{
		try
		{
			// The job has no request context, so the default helpdesk is loaded before any setting
			// or data is read; the finally block removes it again.
			MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId()); 
			String isAutoAssign = GlobalConfigUtil.getInstance().getGlobalConfigValue("AUTO_ASSIGN_TO_STATE", "AUTO_ASSIGN_TO_STATE");
			// Only the exact string true enables the job; a missing or different value skips all
			// work.
			if("true".equals(isAutoAssign)){
				logger.log(Level.INFO,"Auto asset state is enabled");
				this.handleAssetStateMovement();
			}
			else{
				logger.log(Level.INFO,"Auto asset state is disabled");
			}
		}
		catch(Exception e){
			e.printStackTrace();	
		}
		finally{
			MDHThreadLocal.remove();
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException 
	{
	
	}

	private void handleAssetStateMovement() throws Exception
	{
		boolean isDeleteEnabled = false;
		// Delete mode changes both queries and the action taken on each asset: configuration items
		// are deleted instead of being moved to Disposed, and already disposed assets are no
		// longer excluded.
		String isDeleteStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_DELETE_ENABLED", "AUTO_ASSIGN_TO_STATE");
		if("true".equals(isDeleteStr))
		{
			isDeleteEnabled = true;
		}
		// Defaults to 90 days; an unset or non-numeric NUMBER_OF_DAYS fails to parse below and
		// leaves this value in place.
		Long configuredDay = 90l;
		String configureStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("NUMBER_OF_DAYS", "AUTO_ASSIGN_TO_STATE");
		try {
			configuredDay = Long.parseLong(configureStr);
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to convert configureStr to long {0}", configureStr);
		}
		// Cutoff in epoch milliseconds, one day being 86,400,000 ms; with 90 days it is now minus
		// 7,776,000,000 ms, and audits at or before it count as stale.
		Long timeCri = System.currentTimeMillis()-(86400000l*configuredDay);
		Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
		Long disposedStateId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
		Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
		DataObject auditDO =null;
		
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("LastAuditInfo"));
		String[] auditId = {"AUDITID"};
		String[] lastAuditId = {"LAST_SUCCESS_AUDITID"};
		// Chain from each workstation's last successful audit to the audited resource, then
		// through its component definition and type to the resource type and category that the IT
		// asset filter tests.
		Join join1 = new Join("LastAuditInfo", "AuditHistory", lastAuditId, auditId, Join.LEFT_JOIN);
		
		String[] workstationId = {"WORKSTATIONID"};
		String[] resourceId = {"RESOURCEID"};
		Join join2 = new Join("AuditHistory", "Resources", workstationId, resourceId, Join.LEFT_JOIN);
		
		String[] componentId = {"COMPONENTID"};
		Join compDefJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
		String[] componentTypeId = {"COMPONENTTYPEID"};
		Join compTypeJoin = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
		String[] resourceTypeId = {"RESOURCETYPEID"};
		Join resTypeJoin = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
		String[] resourceCategoryId = {"RESOURCECATEGORYID"};
		Join resCategoryJoin = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, Join.LEFT_JOIN);

		sqImpl.addJoin(join1);
		sqImpl.addJoin(join2);
		sqImpl.addJoin(compDefJoin);
		sqImpl.addJoin(compTypeJoin);
		sqImpl.addJoin(resTypeJoin);
		sqImpl.addJoin(resCategoryJoin);
		
		
		Criteria cri = new Criteria(Column.getColumn("AuditHistory", "AUDITTIME"), timeCri, QueryConstants.LESS_EQUAL);
		// Limits the first pass to workstations that have a successful audit on record.
		cri = cri.and(new Criteria(Column.getColumn("LastAuditInfo", "LAST_SUCCESS_AUDITID"), null, QueryConstants.NOT_EQUAL));
		
		if(!isDeleteEnabled)
		{
			// Without delete mode, assets already in Disposed are skipped so they are not moved
			// again.
			cri = cri.and(new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), disposedStateId, QueryConstants.NOT_EQUAL));
		}
		// Shared by both passes: only resources of type Asset in category IT are picked.
		Criteria itAssetCri = new Criteria(Column.getColumn("ResourceType", "TYPE"),"Asset",QueryConstants.EQUAL);
		itAssetCri = itAssetCri.and(new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"),"IT",QueryConstants.EQUAL));
		cri = cri.and(itAssetCri);
		
		sqImpl.setCriteria(cri);
		
		sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		sqImpl.addSelectColumn(Column.getColumn("Resources", "CIID"));
		auditDO = DataAccessUtil.getInstance().get(sqImpl);
		// Marks the start of the run in the system log; the matching end entry is written after
		// both passes.
		ServiceDeskUtil.getInstance().populateSystemLog("Scan", "", "Auto Assign Schedule starts", "", 2, 1);
	    Iterator itr = auditDO.getRows("Resources");
		while(itr.hasNext())
		{
			Row resourceRow = (Row)itr.next();
			Long resId = (Long)resourceRow.get("RESOURCEID");
			String resName = (String)resourceRow.get("RESOURCENAME");
			if(isDeleteEnabled){
				ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto_Assign", "resourcesID : "+resId+" and ResourceName : "+resName+" for delete", "", 2, 3);
				// Associated resources are read before the CI is deleted; each is then moved to In
				// Store under ServiceDeskUtil's current user id, not the system user used for
				// disposal.
				ArrayList<Long> associatedResourcesIds =  (ArrayList<Long>)AssetUtil.getInstance().getAssociatedResources(resId);
				Long ciId = (Long)resourceRow.get("CIID");
				try{
					// A failed delete does not stop the loop; the associated resources below are
					// still moved to In Store.
					CMDBUtil.getInstance().deleteCI(new Long[] {ciId});
					}
				catch(Exception e){}
				for (int i = 0; i < associatedResourcesIds.size(); i++) 
				{
		            Long rId = associatedResourcesIds.get(i);
		            AssetUtil.getInstance().handleState(rId, inStoreStateId, ServiceDeskUtil.getInstance().getUserId(),true,"After deleting main asset the associated resources are moved to In Store state.");
				}
			}
			else{
				ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto_Assign", "resourcesID : "+resId+" and ResourceName : "+resName+" for move to disposed", "", 2, 2);
				// Moves the asset to Disposed as the system user.
				AssetUtil.getInstance().handleState(resId, disposedStateId, systemUserId,true);
			}
		}
		
		
		// The second pass starts from every audit row instead of the last successful one, and
		// reuses the resource, component and category joins from the first query.
		sqImpl = new SelectQueryImpl(Table.getTable("AuditHistory"));
		sqImpl.addJoin(join2);
		String[] auditWsId = {"WORKSTATIONID"};
		String[] laWsId = {"WORKSTATIONID"};
		Join join3 = new Join("AuditHistory", "LastAuditInfo", auditWsId, laWsId, Join.LEFT_JOIN);

		sqImpl.addJoin(join3);
		sqImpl.addJoin(compDefJoin);
		sqImpl.addJoin(compTypeJoin);
		sqImpl.addJoin(resTypeJoin);
		sqImpl.addJoin(resCategoryJoin);
		cri = new Criteria(Column.getColumn("AuditHistory", "AUDITTIME"), timeCri, QueryConstants.LESS_EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("AuditHistory", "AUDITSTATUS"), "FAILED", QueryConstants.EQUAL));
		// This is the reverse of the first pass's check on the same column, so it keeps
		// workstations with no successful audit recorded.
		cri = cri.and(new Criteria(Column.getColumn("LastAuditInfo", "LAST_SUCCESS_AUDITID"), null, QueryConstants.EQUAL));
		
		if(!isDeleteEnabled)
		{
			cri = cri.and(new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), disposedStateId, QueryConstants.NOT_EQUAL));
		}
		cri = cri.and(itAssetCri);
		sqImpl.setCriteria(cri);
		sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));

		// One resource can match several failed audits, so rows are grouped by id and name; CIID
		// is taken as the maximum and renamed CIID so the loop reads it under the same name as in
		// the first pass.
		Column col = Column.getColumn("Resources", "CIID").maximum();
		col.setColumnName("CIID");
		sqImpl.addSelectColumn(col);

		sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		List list = new ArrayList(1);
		list.add(Column.getColumn("Resources", "RESOURCEID"));
		list.add(Column.getColumn("Resources", "RESOURCENAME"));
		GroupByClause gbc = new GroupByClause(list);
		sqImpl.setGroupByClause(gbc);
		auditDO = DataAccessUtil.getInstance().get(sqImpl);
		itr  = auditDO.getRows("Resources");
		while(itr.hasNext())
		{
			Row resourceRow = (Row)itr.next();
			Long resId = (Long)resourceRow.get("RESOURCEID");
			String resName = (String)resourceRow.get("RESOURCENAME");
			if(isDeleteEnabled){
				ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto_Assign", "resourcesID : "+resId+" and ResourceName : "+resName+" for delete", "", 2, 3);
				ArrayList<Long> associatedResourcesIds =  (ArrayList<Long>)AssetUtil.getInstance().getAssociatedResources(resId);
				Long ciId = (Long)resourceRow.get("CIID");
				try{
				CMDBUtil.getInstance().deleteCI(new Long[] {ciId});
				}
				catch(Exception e){
					logger.log(Level.INFO,"Unable to delete resource", e.getMessage());
				}
				for (int i = 0; i < associatedResourcesIds.size(); i++) 
				{
		            Long rId = associatedResourcesIds.get(i);
		            AssetUtil.getInstance().handleState(rId, inStoreStateId, ServiceDeskUtil.getInstance().getUserId(),true,"After deleting main asset the associated resources are moved to In Store state.");
				}
			}
			else{
				ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto_Assign", "resourcesID : "+resId+" and ResourceName : "+resName+" for move to disposed", "", 2, 2);
				AssetUtil.getInstance().handleState(resId, disposedStateId, systemUserId,true);
			}
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Scan", "", "Auto Assign Schedule ends", "", 2, 1);

	}
}
