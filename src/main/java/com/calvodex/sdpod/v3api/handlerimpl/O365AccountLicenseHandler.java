/*
 * Lists the license details of Office 365 accounts. When the list is opened under an o365_account
 * parent, O365Util adds service data to the rows and adjusts the meta info. License detail rows
 * reach their parent account through ACCOUNTID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.setup.util.O365Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365AccountLicenseHandler extends DefaultEntityHandler {
	
	public O365AccountLicenseHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery sql, ListInfo listInfo) throws Exception{
		JSONArray accountLicenseArray = super.converToJSONArray(apiRequest, sql, listInfo);
		// Service data is added only for navigation from an o365_account parent; plain listings
		// return the parent's rows unchanged.
		if(apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null && "o365_account".equals(apiRequest.navigationInfo.getParentEntity().getName())){
			O365Util.getInstance().addServicesDataForAccountLicense(accountLicenseArray);
		}
		return accountLicenseArray;
	}
	
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		// O365AccountLicenseDetail rows reference their account through ACCOUNTID; other tables
		// use the parent's column choice.
		if("O365AccountLicenseDetail".equals(childTable)){
			return "ACCOUNTID";
		}
		return super.getParentColumnName(identifierField, parentTable, childTable);
	}
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		if(apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null && "o365_account".equals(apiRequest.navigationInfo.getParentEntity().getName())){
			O365Util.getInstance().modifyLicenseDetailsMetaInfo(apiRequest, metaInfo, entity);
		}
		return metaInfo;
	}
}
