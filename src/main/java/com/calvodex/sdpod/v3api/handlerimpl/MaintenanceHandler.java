/*
 * Handles maintenance records. handleOperation routes the enable and suspend operations to
 * MaintenanceUtil and passes everything else to the default handler. On a client edit,
 * updateDOForEdit makes a scheduler mandatory in state 2, and when a scheduler is given on a
 * record that is not enabled it sets STATE to 1. State changes are then left out of the history
 * diffs. Any failure other than SDPAPIException reaches the caller as error 4004.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MaintenanceBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.MaintenanceConstants;
import com.calvodex.sdpod.v3api.utils.MaintenanceUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MaintenanceHandler extends DefaultEntityHandler {
	
	private static final Logger logger = Logger.getLogger(MaintenanceHandler.class.getName());
	
	public MaintenanceHandler(Entity entity) {
		super(entity);
	}
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject swoDO) throws Exception {	
		// super runs first, so swoDO already holds the edited values when STATE is read.
		super.updateDOForEdit(apiRequest, swoDO);
		
		// Applies only to plain edits coming from a client, not to convenience operations.
		if(apiRequest.convenienceOperationName == null && apiRequest.requestPolicy.fromClient)
		{
			Row srow = swoDO.getFirstRow("MaintenanceDetails");
			Integer maintenanceState = (Integer)srow.get("STATE");
			MaintenanceBean woBean = (MaintenanceBean)apiRequest.inputData.getCurrentBeanObject();
			
			// In state 2 an edit must carry a user-supplied scheduler, or it fails with error 4012
			// naming that field.
			if(maintenanceState == 2  && (woBean == null || ! woBean.isUserGivenField("scheduler")))
			{
				throw new SDPAPIException(4012, "scheduler");
			}
			// Supplying a scheduler while the record is not enabled switches it to state 1;
			// handleEnableStatus receives the state read before this change.
			if(!maintenanceState.equals(MaintenanceConstants.MAINTENANCE_STATE_ENABLE) && woBean != null && woBean.isUserGivenField("scheduler"))
			{
				srow.set("STATE", 1);
				swoDO.updateRow(srow);
				MaintenanceUtil.getInstance().handleEnableStatus(swoDO, apiRequest, maintenanceState);
			}
		}
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		try
		{
			if ("enable".equals(operationName)||"suspend".equals(operationName)) 
			{
					return MaintenanceUtil.getInstance().handlePMOperation(apiRequest);	
			} 
			else 
			{
				return super.handleOperation(apiRequest);
			}
		}
		catch(Exception e)
		{
			// Every failure is logged at SEVERE, including those from the parent handler.
			logger.log(Level.SEVERE,e.getMessage(),e);
			if(e instanceof SDPAPIException)
			{
				throw e;
			}
			// The original cause appears only in the log; the caller gets just code 4004.
			throw new SDPAPIException(4004);
		}
	}
	
	/**
	 * Diffs of the state (maintenancestate, column STATE) are removed from the returned list. All other diffs keep their
	 * order.
	 */
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo,DataObject newdo) throws Exception
	{
		List<FieldDiff> diffList=super.getDiff(olddo,newdo);
		List<FieldDiff> returnList=new ArrayList<>();
		for(FieldDiff diff:diffList)
		{
			String colName=diff.getFieldOrColName();
			// the state's column here, or the diff that enable and suspend write
			if("maintenancestate".equals(colName) || "STATE".equals(colName)){
				continue;
			}
			else
			{
				returnList.add(diff);
			}
		}
		return returnList;
	}
	
	/* Converts the maintenance state values into localized strings before building the diff row. */
	protected JSONObject getJSONForDiffRow(String fieldOrColName,Object curVal, Object prevVal) throws Exception
	{
			if ("maintenancestate".equals(fieldOrColName))
			{
				// Both values go through the same lookup as strings, so a null value is looked up
				// as "null".
				curVal = SDPAPIUtil.getI18NString(String.valueOf(curVal));
				prevVal = SDPAPIUtil.getI18NString(String.valueOf(prevVal));
			}
		return super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
	}
}
