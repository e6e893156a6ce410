/*
 * Serves the Office 365 account API entity on top of the admin handler. On add and edit, it points
 * the Credentials row at the PasswordInfo row that the parent built, and creates or clears a
 * tenant scan schedule from the account's start date and frequency. The custom GET
 * `fetch_graphdata` and UPDATE `sync_now` operations go to O365Util, and every other operation
 * goes to the parent. URL access is gated by build type and by helpdesk portal, and history is
 * limited to Office 365 credentials with password diffs removed.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.O365AccountBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.setup.util.O365Util;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365AccountEntityHandler extends AdminEntityHandler {

	public O365AccountEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// A null DataObject, or one without a Credentials table, is returned exactly as the parent
		// built it.
		DataObject dobj = super.convertToDO(apiRequest);
		if(dobj!=null && dobj.containsTable("Credentials")){
			Row credRow = dobj.getFirstRow("Credentials");
			Row pwdRow = dobj.getFirstRow("PasswordInfo");
			Row o365Row = dobj.getFirstRow("O365Account");
			// Links the credential to the password record held in the same DataObject. This relies
			// on PasswordInfo and O365Account rows existing whenever Credentials does.
			credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
			dobj.updateRow(credRow);
			// A schedule is created only when both STARTDATE and FREQUENCY are non-null and
			// non-empty; otherwise SCHEDULE_ID keeps whatever value the parent set.
			if(o365Row.get("STARTDATE")!=null && !"".equals(o365Row.get("STARTDATE")) && o365Row.get("FREQUENCY")!=null && !"".equals(o365Row.get("FREQUENCY"))){
				String startDate = o365Row.get("STARTDATE").toString();
				String frequency = o365Row.get("FREQUENCY").toString();
				String tenantId = (String)o365Row.get("TENANTID");
				DataObject scheduleDO = O365Util.getInstance().addO365ScanSchedule(tenantId, startDate, frequency);
				if(scheduleDO!=null && scheduleDO.containsTable("Task_Input")){
					// SCHEDULE_ID is read from the Task_Input table of the returned schedule. If
					// there is no such table, the account row is left untouched.
					o365Row.set("SCHEDULE_ID", scheduleDO.getFirstValue("Task_Input", "SCHEDULE_ID"));
					dobj.updateRow(o365Row);
				}
			}
		}
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		if(dobj!=null && dobj.containsTable("Credentials")){
			Row credRow = dobj.getFirstRow("Credentials");
			Row pwdRow = dobj.getFirstRow("PasswordInfo");
			Row o365Row = dobj.getFirstRow("O365Account");
			credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
			// The bean's schedule-change flag decides whether the schedule is touched at all on
			// edit.
			O365AccountBean o365AccountBean = (O365AccountBean) apiRequest.inputData.getCurrentBeanObject();
			Boolean isScheduleDataChange = o365AccountBean.getIsScheduleDataChange();
			// When the flag is false, SCHEDULE_ID, NEXTSYNCTIME and the stored schedule all stay
			// as they were.
			if(isScheduleDataChange){
				if(o365Row.get("STARTDATE")!=null && !"".equals(o365Row.get("STARTDATE")) && o365Row.get("FREQUENCY")!=null && !"".equals(o365Row.get("FREQUENCY"))){
					String startDate = o365Row.get("STARTDATE").toString();
					String frequency = o365Row.get("FREQUENCY").toString();
					String tenantId = (String)o365Row.get("TENANTID");
					DataObject scheduleDO = O365Util.getInstance().addO365ScanSchedule(tenantId, startDate, frequency);
					if(scheduleDO!=null && scheduleDO.containsTable("Task_Input")){
						o365Row.set("SCHEDULE_ID", scheduleDO.getFirstValue("Task_Input", "SCHEDULE_ID"));
						dobj.updateRow(o365Row);
					}
				}else{
					o365Row.set("SCHEDULE_ID", null);
					o365Row.set("NEXTSYNCTIME", null);
					dobj.updateRow(o365Row);
					O365Util.getInstance().deleteO365ScanSchedule("O365_Tenant_"+(String)o365Row.get("TENANTID"));
				}
			}
		}
	}
	
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception{
		// Only the two custom operations run inside the try. Any failure there prints its trace
		// and surfaces as SDPAPIException 4004. Parent handling runs outside the try, so its
		// exceptions propagate unchanged.
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		try{
			if(operation == EntityOperation.GET){
				if("fetch_graphdata".equals(operationName)){
					return O365Util.getInstance().fetchGraphData(apiRequest.entityId, operationName);
				}
			}else if(operation == EntityOperation.UPDATE){
				if("sync_now".equals(operationName)){
					return O365Util.getInstance().syncNow(apiRequest.entityId, operationName);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new SDPAPIException(4004);
		}
		return super.handleOperation(apiRequest);
	}

	
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		// List scoping comes wholly from O365Util; the parent's scoping is not called.
		O365Util.getInstance().applyScopingRulesForSelectQuery(query);
	}
	
	public String getReferringColumnName(Field refField) throws Exception{
		// ACCOUNTID is used for the "domains" reference only when the parent yields no column.
		String toReturn = super.getReferringColumnName(refField);
		if(toReturn == null ){
			if("domains".equals(refField.getName())){
				toReturn = "ACCOUNTID";
			}
		}	
		return toReturn;
	}
	
	@Override
	protected void validateURL (APIRequest request) throws Exception{
		// In MSP/SCP builds, a disabled Office 365 feature rejects the URL with 4002 before the
		// parent's validation runs.
		if(ServiceDeskUtil.isMSPOrSCP()){
			if(!FeatureConfigurator.IS_OFFICE_365_ENABLED){
				throw new SDPAPIException(4002);
			}
		}
		super.validateURL(request);
		// After parent validation, an MDH setup admits only the helpdesk portal whose short name
		// is "it", ignoring case.
		if(MDHSettings.getInstance().isMDHSetup()){
			String portalShortname = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
			if(!"it".equalsIgnoreCase(portalShortname)){
				throw new SDPAPIException("sdp.api.exception.unauthorized.for.entity", 4002);
			}
		}
	}

	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		// The parent's return value is ignored and historyJson is changed in place. The account's
		// "name" receives tenant_name, or an empty string when tenant_name is absent.
		super.transformHistoryJson(historyJson, historyRowData);
		if(historyJson.has("o365_account")) {
			String tenantName = historyJson.getJSONObject("o365_account").optString("tenant_name");
			historyJson.getJSONObject("o365_account").put("name" , tenantName);
		}
		if(historyJson.has("diff")) {
			// Rebuilds "diff" without password entries, so a diff over [name, password] becomes
			// [name].
			JSONArray newArray = new JSONArray();
			JSONArray diffJSONArray = historyJson.getJSONArray("diff");
			int diffJSONArrayLength = diffJSONArray.length();
			for(int i=0;i<diffJSONArrayLength;i++) {
				JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
				String field = unitJSONObject.getJSONObject("field").optString("name");
				if(!"password".equals(field)) {
					newArray.put(unitJSONObject);
				}
			}
			historyJson.put("diff" , newArray);
		}
		return historyJson;
	}

	@Override
	protected Criteria getCriteriaForHistoryRecords() {
		Criteria criteria = null;
		try {
			// History is restricted to Credentials rows using the Office 365 protocol. If the
			// protocol lookup fails, the trace is printed and null is returned.
			Long o365ProtocolId = O365Util.getInstance().getProtocolId("Office 365");
			criteria = new Criteria(Column.getColumn("Credentials", "PROTOCOLID"), o365ProtocolId, QueryConstants.EQUAL);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return  criteria;
	}
}
