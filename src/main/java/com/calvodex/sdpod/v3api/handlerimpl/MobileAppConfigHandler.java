/*
 * Serves the mobile app security settings through two convenience operations, which read and write
 * the SECURITY_SETTINGS category of MOBILEAPPCONFIG. The save operation loads the stored values as
 * JSON first, then updates the matching rows and stores them. It then reloads the JSON, records
 * the changed keys as admin audit history, and returns the new values. Other operations go to the
 * parent handler, and transformHistoryDiffJson shows the recorded enable/disable flags as
 * localized text.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.utils.MobileAppConfigUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MobileAppConfigHandler extends CachedEntityHandler {
	
	private static final Logger LOGGER = Logger.getLogger(MobileAppConfigHandler.class.getName());
	
	public MobileAppConfigHandler(Entity entity) {
		super(entity);
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		LOGGER.log(Level.INFO, "Inside handleOperation for MobileAppConfigHandler");

		EntityMessages entityMessage = new EntityMessages();

		String convenienceOperationName = apiRequest.convenienceOperationName;
		// Used only when saving fails; the response then carries a FAILED message instead of data.
		String errorMsgKey = "sdp.api.internalerror";

		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("mobile_app_config");

		if ("save_security_configuration".equalsIgnoreCase(convenienceOperationName)) {
			// If the request has no mobile_app_security_config object, inputJson is null and the
			// keys() call inside the try fails, so the caller gets the failure message rather than
			// an exception.
			JSONObject inputJson = apiRequest.inputData.getInputJSON().optJSONObject("mobile_app_security_config"),
					oldJson = MobileAppConfigUtil.getMobileAppConfigurationsAsJson("SECURITY_SETTINGS");
			try {
				DataObject securitySettingsDO = (DataObject)MobileAppConfigUtil.getMobileAppConfigurationsAsDO("SECURITY_SETTINGS").clone();
				for (Iterator<String> inputKeys = inputJson.keys(); inputKeys.hasNext();) {
					// Each input key maps to a PARAMETER by upper-casing, for example "pin_lock"
					// to "PIN_LOCK"; every value is stored as a string through optString.
					String field = inputKeys.next(), value = inputJson.optString(field), parameter = field.toUpperCase();
					Criteria configCriteria = new Criteria(Column.getColumn("MOBILEAPPCONFIG", "CATEGORY"),"SECURITY_SETTINGS", QueryConstants.EQUAL, false);
					
					configCriteria = configCriteria.and(new Criteria(Column.getColumn("MOBILEAPPCONFIG", "PARAMETER"),parameter, QueryConstants.EQUAL));
					
					Row configRow = securitySettingsDO.getRow("MOBILEAPPCONFIG", configCriteria);
					// Input keys with no matching row are skipped silently, so unknown settings
					// never create new rows.
					if(configRow != null) {
						configRow.set("PARAMVALUE", value);
						securitySettingsDO.updateRow(configRow);
					}
				}
				// The update runs only when at least one row was changed, which avoids a write for
				// an input that matched nothing.
				if (!securitySettingsDO.getOperations().isEmpty()) {
					LOGGER.log(Level.FINE, "Going to update DO :: {0}", securitySettingsDO);
					ResourcesUtil.getInstance().update(securitySettingsDO);
				} else {
					LOGGER.log(Level.INFO, "No fields to update");
				}
				// Reloaded after the write, so both the response and the history reflect what is
				// stored.
				JSONObject newJson = MobileAppConfigUtil.getMobileAppConfigurationsAsJson("SECURITY_SETTINGS");
				populateHistory(oldJson,newJson);
				response.setData(newJson);
				response.addMessages(entityMessage); 
			} catch (Exception ex) {
				// Errors are not thrown: the caller still gets an APIResult, with the failure
				// message and without data.
				entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
				ex.printStackTrace();
				response.addMessages(entityMessage);
			}
		} else if ("get_security_configuration".equalsIgnoreCase(convenienceOperationName)) {
			JSONObject data = MobileAppConfigUtil.getMobileAppConfigurationsAsJson("SECURITY_SETTINGS");
			response.setData(data); 
			response.addMessages(entityMessage);
		} else {
			return super.handleOperation(apiRequest);
		}
		return new APIResult(response);
	}
	
	/**
	 * Only keys in the old JSON are compared, so a key present only after the save is not
	 * recorded. A key missing from the new JSON compares as an empty string.
	 */
	private void populateHistory(JSONObject oldJson,JSONObject newJson){
		try{
			Iterator<String> oldJsonIterator = oldJson.keys();
			Map<String,Object> paramMap = new HashMap<>();
			List<FieldDiff> fieldDiffList = new ArrayList<>();
			paramMap.put("module","mobile_app_config");
			// All changes are filed under one fixed entity id 1 as an edit of common data, since
			// these settings form a single record.
			paramMap.put("entityId",1l);
			paramMap.put("operation","edit");
			paramMap.put("isCommonData",true);
			while(oldJsonIterator.hasNext()){
				String field = oldJsonIterator.next();
				String oldValue = oldJson.optString(field);
				String newValue = newJson.optString(field);
				// The comparison ignores letter case, so "TRUE" becoming "true" records no change.
				if(!oldValue.equalsIgnoreCase(newValue)){
					FieldDiff fieldDiff = new FieldDiff(field,oldValue,newValue);
					fieldDiffList.add(fieldDiff);
				}
			}
			// History is written only when something changed. Any failure is printed and swallowed
			// so it cannot undo a save that already succeeded.
			if(!fieldDiffList.isEmpty()){
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList,null,paramMap);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	 protected boolean isHistoryToBeCapturedForDelete(){
		return false;
	 }
	
	@Override
	 protected JSONObject transformHistoryDiffJson(JSONObject histDiff) {
		JSONObject fieldObj = new JSONObject();
		String fieldName   = histDiff.getString("field");
		fieldObj.put("name", fieldName);
		Field field = EntityFields.getFieldByName(entity,fieldName);
		if(field != null) {
			fieldObj.put("display_name", field.getDisplayValue());
			// Only boolean fields listed in ENABLEDISABLE_PARAMS_LIST are rewritten: "false" in
			// any case shows as disabled, and every other value, including a missing one, shows as
			// enabled.
			if(FieldType.BOOLEAN == field.getFieldType() && MobileAppConfigUtil.ENABLEDISABLE_PARAMS_LIST.contains(fieldName)) {
				histDiff.put("current_value", "false".equalsIgnoreCase(histDiff.optString("current_value"))? SDResourceBundle.getI18nMsg("common.disabled"):SDResourceBundle.getI18nMsg("common.enabled"));
				histDiff.remove("previous_value");
			}
		}
		histDiff.put("field", fieldObj);
		return histDiff; 
	 }
}
