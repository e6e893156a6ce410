/*
 * Adapts the admin audit history of mail settings for display and limits which history rows are
 * shown. transformHistoryDiffJson rewrites each diff entry: it turns the "field" string into an
 * object with name and display name, and replaces raw values with localized messages chosen by
 * field type or name. transformHistoryJson copies the entity's display name into the single-entry
 * diff of add and delete records. getHistoryDiffSortColumn orders diff rows by their id.
 * getHistoryScopeCriteria filters incoming, outgoing and common mail history on HELPDESKID
 * according to the ESM directory flag.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailHandler extends AdminEntityHandler{

	private static final String MAILSCHEDULEFIELD = "mail_schedule";
	private static final String SPAMRULEFIELD = "spam_rule";
	private static final String MOVEMAILS_OPTION_FIELD = "move_mails";
	private static final String MOVEMAILS_RESULT_FIELD = "move_mails_result";
	private static final String MAIL_SCHEDULE_REASON = "reason";
	private static final String MAIL_CUSTOM_TRUSTSTORE = "is_custom_truststore_enabled";
	
	public MailHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Deletes of these settings are not recorded in history.
	 */
	@Override
	protected boolean isHistoryToBeCapturedForDelete() {
		return false;
	}
	
	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff){
		// Replaces histDiff's "field" string at the end; name is always set, display_name only
		// when the field is found on the entity.
		JSONObject fieldObject = new JSONObject();
		String fieldName = histDiff.getString("field");
		Field field = EntityFields.getFieldByName(entity,fieldName);
		if(field != null) {
			fieldObject.put("display_name", field.getDisplayValue());
			// Type checks come before the name checks, so a BOOLEAN or PASSWORD field never
			// reaches the move_mails_result, reason or truststore branches below.
			if(FieldType.BOOLEAN == field.getFieldType()) {
				histDiff.remove("previous_value");
				// Boolean.parseBoolean yields true only for "true" in any letter case; "yes", "1"
				// or an empty string all count as false.
				boolean currentValue = Boolean.parseBoolean(histDiff.getString("current_value"));
				if(MAILSCHEDULEFIELD.equals(field.getName())) {
					if(currentValue){
						histDiff.put("current_value",SDResourceBundle.getI18nMsg("common.started"));
					}
					else{
						histDiff.put("current_value", SDResourceBundle.getI18nMsg("common.stopped"));
					}
				} else if(SPAMRULEFIELD.equals(field.getName())){
					// Spam rule and move mails entries show a fixed message whatever the boolean
					// value was.
					histDiff.put("current_value", SDResourceBundle.getI18nMsg("sdp.requests.history.updated"));
				} else if(MOVEMAILS_OPTION_FIELD.equals(field.getName())) {
					histDiff.put("current_value", SDResourceBundle.getI18nMsg("common.invoked"));
				} else {
					if(currentValue){
						histDiff.put("current_value", SDResourceBundle.getI18nMsg("sdp.common.enabled"));
					}
					else{
						histDiff.put("current_value", SDResourceBundle.getI18nMsg("common.disabled"));
					}
				}
			} else if(FieldType.PASSWORD == field.getFieldType()) {
				histDiff.remove("previous_value");
				histDiff.put("current_value", SDResourceBundle.getI18nMsg("sdp.requests.history.updated"));
			} else if(MOVEMAILS_RESULT_FIELD.equals(field.getName())){
				try{
					// getInt throws when current_value is missing or not numeric; the catch then
					// returns null instead of a partial entry.
					int movemails_result = histDiff.getInt("current_value");
					String resultString = null;
					if(1==movemails_result){
						resultString = SDResourceBundle.getI18nMsg("mail.error.folder.move.success");
					} else if (2==movemails_result){
						resultString = SDResourceBundle.getI18nMsg("mail.error.folder.move.failure");
					} else if(3==movemails_result){
						resultString = SDResourceBundle.getI18nMsg("mail.error.folder.move.failure.1");
					} else if (4==movemails_result){
						resultString= SDResourceBundle.getI18nMsg("mail.error.folder.move.info.1");
					}
					// A code outside 1 to 4 also returns null, for example 5 or 0.
					if(resultString == null){
						return null;
					}
					histDiff.put("current_value", resultString);
				} catch(Exception ex){
					ex.printStackTrace();
					return null;
				}
			} else if(MAIL_SCHEDULE_REASON.equals(field.getName())) {
				try{
					// Uses the same 1 to 4 lookup as the move result, with the stop-reason message
					// keys; other codes and unreadable values return null.
					int currentValue = histDiff.getInt("current_value");
					String resultString = null;
					if(1==currentValue){
						resultString = SDResourceBundle.getI18nMsg("mail.schedule.stop.user");
					} else if (2==currentValue){
						resultString = SDResourceBundle.getI18nMsg("mail.schedule.stop.changes");
					} else if(3==currentValue){
						resultString = SDResourceBundle.getI18nMsg("mail.schedule.stop.error");
					} else if (4==currentValue){
						resultString= SDResourceBundle.getI18nMsg("mail.schedule.stop.invalid.portal");
					}
					if(resultString == null){
						return null;
					}
					histDiff.put("current_value", resultString);
				} catch(Exception ex){
					ex.printStackTrace();
					return null;
				}
			} else if(MAIL_CUSTOM_TRUSTSTORE.equals(field.getName())) {
				// A JSON null current value reads as disabled, any other value as enabled, even
				// the string "false".
				histDiff.put("current_value",histDiff.isNull("current_value")? SDResourceBundle.getI18nMsg("common.disabled"):SDResourceBundle.getI18nMsg("common.enabled"));
				histDiff.remove("previous_value");
			}
		}
		fieldObject.put("name", fieldName);
		histDiff.put("field", fieldObject);
		return histDiff;
	}
	
	protected List<SortColumn> getHistoryDiffSortColumn(ListInfo listInfo,SelectQuery selectQuery,List<SortColumn> sortColumns) throws Exception{
		// Appended after the caller's columns, so it only orders diff rows that the earlier sort
		// columns leave tied; the passed list is changed in place and returned.
		sortColumns.add(new SortColumn("AdminAuditHistoryDiff", "HISTORYDIFFID", true));
		return sortColumns;
	}
	
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception{
		// OPERATION must be non-null, because equals is called on it.
		String operation = historyRowData.getString("OPERATION");
		if(operation.equals("delete") || operation.equals("add")){
			// The diff array is read before super runs and put back afterward, so the returned
			// record carries this array with the entity's display name set on its first entry.
			JSONArray diff = historyJson.getJSONArray("diff");
			if(diff != null && diff.length() > 0) {
				historyJson = super.transformHistoryJson(historyJson, historyRowData);
				diff.getJSONObject(0).getJSONObject("field").put("display_name",historyJson.getJSONObject("entity").getString("display_name"));
				historyJson.put("diff", diff);
				return historyJson;
			}
		}
		return super.transformHistoryJson(historyJson, historyRowData);
	}
	
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		if(MailUtilities.getInstance().isOutgoingMailEntity(entity) || MailUtilities.getInstance().isIncomingMailEntity(entity) || "common_mail_property".equals(entity.getName())){
			// Compares HELPDESKID with null, using EQUAL when the request is in the ESM directory
			// and NOT_EQUAL otherwise; other mail entities use the parent's scope.
			return new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null, MDHThreadLocal.isESMDirectory() ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL);
		}
		else{
			return super.getHistoryScopeCriteria(navigationInfo);
		}
	}
	
}
