/*
 * Serves Office 365 users as an API entity. The custom GET `fetch_user_licenses_services_data`
 * goes to O365Util, and any failure there becomes SDPAPIException 4004. List queries are joined to
 * the service desk user, portal user and department tables, then narrowed by list criteria and,
 * for users with restricted asset access, by their mapped sites. O365Users rows reach their parent
 * account through ACCOUNTID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.setup.util.O365Util;

import java.util.Vector;

public class O365UserEntityHandler extends DefaultEntityHandler {
	
	public O365UserEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception{
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		try{
			if(operation == EntityOperation.GET){
				if("fetch_user_licenses_services_data".equals(operationName)){
					return O365Util.getInstance().fetchUserLicensesServicesDetails(apiRequest.entityId, operationName);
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
		// All joins are LEFT joins, so Office 365 users with no linked service desk user still
		// appear, with null user and department columns.
		Join sdUserJoin = new Join("O365Users","SDUser",  
				new String[] {"USERID"},new String[] {"USERID"},
				Join.LEFT_JOIN);
		query.addJoin ( sdUserJoin );
		Join portalUserJoin = new Join("SDUser","PortalUsers",  
				new String[] {"USERID"},new String[] {"USERID"},
				Join.LEFT_JOIN);
		query.addJoin (portalUserJoin);
		Join userDeptJoin = new Join("SDUser","UserDepartment",  
				new String[] {"USERID"},new String[] {"USERID"},
				Join.LEFT_JOIN);
		query.addJoin (userDeptJoin);
		Join deptDefJoin = new Join("UserDepartment","DepartmentDefinition",  
				new String[] {"DEPTID"},new String[] {"DEPTID"},
				Join.LEFT_JOIN);
		query.addJoin (deptDefJoin);
		
		query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		query.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME"));
		query.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME"));
		query.addSelectColumn(Column.getColumn("SDUser", "LASTNAME"));
		query.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
		query.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		query.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		// Every UserDepartment column is selected, plus the DepartmentDefinition columns needed
		// for site filtering.
		query.addSelectColumn(Column.getColumn("UserDepartment", "*"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "ISDELETED"));
		
		Criteria restrictionCriteria=null ;
        
        // List criteria from UserAPIUtil apply only when a request is given; without one, only
        // site restriction can apply.
        if(apiRequest != null){
        	restrictionCriteria = UserAPIUtil.getInstance().getCriteriaForGetList(query,apiRequest.inputData.listInfoObj, apiRequest.navigationInfo, null, entity);
        }
        
        // With no request, the user whose access is checked comes from ServiceDeskUtil instead of
        // the request.
        long userId	= (apiRequest != null ) ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId();
		boolean restrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId);
		// Restricted Assets access limits rows to departments whose SITEID is in the user's mapped
		// sites. For example, sites {3, 7} give SITEID IN (3, 7). Users with no department have a
		// null SITEID, which SQL IN does not match, so they drop out.
		if(restrictedAccess){
			Vector associatedSiteIds=ServiceDeskUtil.getInstance().getUserSiteMappingCache(userId);
			if(restrictionCriteria != null){
				restrictionCriteria = restrictionCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),associatedSiteIds.toArray(),QueryConstants.IN));
			}else{
				restrictionCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),associatedSiteIds.toArray(),QueryConstants.IN);
			}
		}
		// The combined restriction is ANDed onto any criteria already on the query rather than
		// replacing it.
		if(restrictionCriteria!=null)
		{
			Criteria cri = query.getCriteria();
			if(cri!=null)
			{
				query.setCriteria(cri.and(restrictionCriteria));
			}
			else
			{
				query.setCriteria(restrictionCriteria);
			}
		}
	}
	
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		// O365Users rows reference their account through ACCOUNTID; other tables defer to the
		// parent.
		if("O365Users".equals(childTable)){
			return "ACCOUNTID";
		}
		return super.getParentColumnName(identifierField, parentTable, childTable);
	}

}
