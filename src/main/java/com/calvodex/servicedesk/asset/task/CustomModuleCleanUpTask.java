/*
 * Deletes custom module instances whose DELETED_TIME is 30 or more days old, as a scheduled task.
 * It loads every matching CustomModuleInstance row and groups the instance ids by ENTITY_ID. For
 * each module it switches the thread's helpdesk to that module's helpdesk, then makes one bulk
 * delete API call, using the module name looked up from the id. The caller's helpdesk id is saved
 * first and put back in the finally block. Any exception ends the remaining modules and is only
 * printed, never rethrown.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomModuleCleanUpTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(CustomModuleCleanUpTask.class.getName());
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		LOGGER.log(Level.INFO,"CustomModuleCleanUpTask ---> executeTask() called ... ");
		
		// Saved before any per-module switch so the finally block can put the thread back on the
		// caller's helpdesk.
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			// Matches rows with DELETED_TIME at or before now minus 30 days, so an instance
			// deleted 29 days ago is kept and one deleted 30 days ago is purged.
			Criteria trashCriteria = new Criteria(Column.getColumn("CustomModuleInstance", "DELETED_TIME"),DateTime.getMillisBeforeDays(30), QueryConstants.LESS_EQUAL);
			
			DataObject trashObject = DataAccessUtil.getInstance().get("CustomModuleInstance", trashCriteria); 
			
			Map<Long,List<Long>> moduleVsInstanceIds = new HashMap<>();
			Map<Long,Long> moduleHelpdeskIds = new HashMap<>();
			Iterator trashRows;
			Row row;
			Long moduleId;
			if(trashObject.containsTable("CustomModuleInstance")) {
				// The update clause runs after the body, so the list for moduleId already exists
				// when its INSTANCE_ID is appended.
				for(trashRows = trashObject.getRows("CustomModuleInstance"); trashRows.hasNext();moduleVsInstanceIds.get(moduleId).add(row.getLong("INSTANCE_ID"))) {
					row = (Row)trashRows.next();
					moduleId = row.getLong("ENTITY_ID");
					if(!moduleVsInstanceIds.containsKey(moduleId)) {
						moduleVsInstanceIds.put(moduleId, new ArrayList<Long>());
					}
					// Only the first row seen for a module sets its helpdesk; later rows of the
					// same module do not change it.
					if(!moduleHelpdeskIds.containsKey(moduleId)) {
						moduleHelpdeskIds.put(moduleId, row.getLong("HELPDESKID"));
					}
				}
				
				if(moduleVsInstanceIds.size()>0) {
					Iterator<Long> iter = moduleVsInstanceIds.keySet().iterator();
					
					while(iter.hasNext()) {
						moduleId = iter.next();
						
						// The bulk delete below runs under this helpdesk, not the caller's.
						MDHThreadLocal.setHelpdeskId(moduleHelpdeskIds.get(moduleId));
						
						List<Long> instanceIds = (List)moduleVsInstanceIds.get(moduleId);
						
						String moduleName = CustomModuleUtil.getEntityName(moduleId);
						
						if(!instanceIds.isEmpty()) {
							SDPAPIUtil.invokeBulkDelete(moduleName, instanceIds.toArray(new Long[instanceIds.size()]), null, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE);
						}
					
					}
				}
			}
			
		} catch(Exception ex) {
			// Nothing is rethrown, so the task engine sees a normal finish even when a delete
			// failed.
			ex.printStackTrace();
		} finally {
			MDHThreadLocal.setHelpdeskId(helpdeskId);
			
		}
	
		LOGGER.log(Level.INFO,"CustomModuleCleanUpTask ---> finished ... ");
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		
	}

}
