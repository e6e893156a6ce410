/*
 * Validates Office 365 account beans on add and update. Own failures throw, and the result of base
 * validation is returned unchanged. The protocol must be "Office 365" for the o365_account entity
 * and cannot change on update. Passwords from the web client are RSA-decrypted in place before any
 * connection check reads them. On add, the credentials must connect and their tenant must not
 * already exist; on credential updates, they must still resolve to the stored tenant. Schedule
 * rules tie start_date to frequency, keep frequency within 1 to 365 days, and seed next_sync_time.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.O365AccountBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.O365Util;

import java.util.Map;

import org.json.JSONObject;

public class O365AccountEntityValidator extends DefaultEntityValidator{

	public O365AccountEntityValidator(Entity entity) {
		super(entity);
	}
	
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		
		
		// The base result is kept but not acted on here, so every check below still runs when it
		// is false.
		Boolean isValidated = super.validate(diff, currentBean, apiRequest);
		String protocolName = null;
		if(currentBean.has("protocol")){
			long protocolId = currentBean.getEntityBeanObject("protocol").getId();
			protocolName = O365Util.getInstance().getProtocolName(protocolId);
		}
		// The protocol check applies only to the o365_account entity; a bean without protocol
		// leaves the name null and fails here.
		if("o365_account".equals(entity.getName())){
			if (protocolName == null || protocolName.trim().equals("") || !protocolName.equals("Office 365")) {
				throw new SDPAPIException("ae.admin.o365.tenant.protocol.validation", 4001, "protocol");
			}
		}
		if (apiRequest.getTransientValue("fromWebClient") != null && ((Boolean) apiRequest.getTransientValue("fromWebClient"))) {
			// Only a non-blank password is decrypted, and the plain text replaces the encrypted
			// value the connection checks below read.
			if((currentBean.has("password") || diff.containsKey("password")) && !currentBean.optString("password").trim().isEmpty()) {
				String plainText = SecurityUtil.getInstance().decryptDataWithRSA(currentBean.optString("password"));
				currentBean.put("password", plainText);
			}
		}
		// The protocol is fixed once created, so any protocol entry in the diff fails with 4009.
		if (apiRequest.operation == EntityOperation.UPDATE && diff != null && diff.containsKey("protocol")) {
			throw new SDPAPIException("ae.admin.o365.tenant.protocol.validation", 4009, "protocol");
		}
		
		if (apiRequest.operation == EntityOperation.ADD) {
			String o365AccountName = currentBean.optString("username");
			String o365Password = currentBean.optString("password");
			JSONObject connectionJSON=O365Util.getInstance().getO365AccountDetails(o365AccountName, o365Password);
			String result = connectionJSON.optString("Result");
			// The connection counts as working only when Result is exactly "Success".
			if (!"Success".equals(result)) {
				throw new SDPAPIException("o365.connection.failure",4001, "Connection failure");
			}
			// Duplicates are detected by the tenant name the connection returns, not by the
			// username.
			Boolean isAccountExist = O365Util.getInstance().isAccountExist(connectionJSON.optString("TenantName"));
			if (isAccountExist) {
				throw new SDPAPIException("ae.admin.o365.duplicatetenant",4001, "Duplicate tenant");
			} else {
				currentBean.put("tenant_id", connectionJSON.optString("TenantId"));
				currentBean.put("tenant_name", connectionJSON.optString("TenantName"));
			}
		}
		// Credentials are re-verified only when username or password changed and the diff has no
		// next_sync_time, last_sync_time or status entry.
		if (apiRequest.operation == EntityOperation.UPDATE && (diff.containsKey("username") || diff.containsKey("password")) && !diff.containsKey("next_sync_time") && !diff.containsKey("last_sync_time") && !diff.containsKey("status")) {
			String o365AccountName = currentBean.optString("username");
			String o365Password = currentBean.optString("password");
			JSONObject connectionJSON=O365Util.getInstance().getO365AccountDetails(o365AccountName, o365Password);
			JSONObject object = O365Util.getInstance().getO365AccountCredential(currentBean.optLong("id"));
			String result = connectionJSON.optString("Result");
			// A successful connection to a different tenant than the stored one is rejected; a
			// failed connection gives the connection-failure error.
			if ("Success".equals(result) && !connectionJSON.optString("TenantName").equals(object.optJSONObject("o365_account").optString("tenant_name"))) {
				throw new SDPAPIException("ae.admin.o365tenant.editdifferentusername",4001, "Different Tenant name for same account.");
			} else if (!"Success".equals(result)){
				throw new SDPAPIException("o365.connection.failure",4001, "Connection failure");
			}
		}
		// Schedule rules run on add and on updates whose diff lacks the sync time and status keys.
		if(apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && !diff.containsKey("next_sync_time") && !diff.containsKey("last_sync_time")&& !diff.containsKey("status"))){
			// A start date value without a frequency is rejected, and the next check rejects a
			// frequency without a start date value.
			if(currentBean.has("start_date") && !currentBean.isNull("start_date") && currentBean.optJSONObject("start_date").has("value") && !currentBean.optJSONObject("start_date").isNull("value")){
				if((!currentBean.has("frequency") || currentBean.isNull("frequency"))){
				throw new SDPAPIException("ae.admin.o365.schedule.frequency.validation", 4001, "Repeat(No. of days)");
			}}
			if((!currentBean.has("start_date") || currentBean.isNull("start_date") || !currentBean.optJSONObject("start_date").has("value") || currentBean.optJSONObject("start_date").isNull("value")) && currentBean.has("frequency") && !currentBean.isNull("frequency")){
				throw new SDPAPIException("ae.admin.o365.schedule.startdate.validation", 4001,"Start Date");
			}
			// A new or changed start date value is in milliseconds and is compared with the current
			// time.
			if((apiRequest.operation == EntityOperation.ADD || diff.containsKey("start_date")) && currentBean.has("start_date") && !currentBean.isNull("start_date") && !currentBean.optJSONObject("start_date").optString("value").isEmpty() && currentBean.optJSONObject("start_date").optLong("value") <System.currentTimeMillis() ){
				throw new SDPAPIException("ae.admin.o365.schedule.startdate.currentdate.validation", 4001,"Start Date");
			}
			// The frequency range is 1 to 365 days inclusive, so 0 and 366 both fail.
			if(currentBean.has("frequency") && !currentBean.isNull("frequency") && (currentBean.optLong("frequency") >365 || currentBean.optLong("frequency") <1)){
				throw new SDPAPIException("ae.admin.o365.schedule.repeat.365days.warning",4001, "Repeat No. of Days");
			}
			// next_sync_time is reset from the start date on each qualifying save; start_date
			// {value: 5000} gives next_sync_time {value: 5000}.
			if(currentBean.has("start_date") && !currentBean.isNull("start_date") && !currentBean.optJSONObject("start_date").optString("value").isEmpty()){
				currentBean.put("next_sync_time", new JSONObject().put("value", currentBean.optJSONObject("start_date").optLong("value")));				
			}
		}
		// A changed start date or frequency flags the bean so a schedule change can be detected
		// after validation.
		if (apiRequest.operation == EntityOperation.UPDATE && ((diff.containsKey("start_date") || diff.containsKey("frequency")))){
			O365AccountBean bean=(O365AccountBean) currentBean;
			bean.setIsScheduleDataChange(true);
		}
		
		// Reaching here means no check of this class threw; the value is the base validation
		// result.
		return isValidated;
	}
	

}
