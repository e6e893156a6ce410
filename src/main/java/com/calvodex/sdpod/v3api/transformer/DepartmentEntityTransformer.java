/*
 * Adds role assignments and site details to department records. After the base transform, a GET
 * request either strips org_roles in an asset build or, when the request carries an entity id,
 * fills org_roles by running an internal GET on department_role_association filtered to that
 * department. In list views, a site reference held as a Long id is replaced by that site's partial
 * data after the base handler has written it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepartmentEntityTransformer extends EntityTransformer{

	public DepartmentEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception  {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest req = APIContext.getAPIRequest();
		if(req.operation == EntityOperation.GET) {
			if(ServiceDeskUtil.getInstance().isAssetBuild()){
				entityJSON.remove("org_roles");
			} else {
				// Without a request entity id no org_roles are added; the id used comes from the
				// request, not from this record.
				if(req.entityId!= null) {
					entityJSON.put("org_roles", getRoleUserObject(req.entityId));	
				}
			}
		}
	}

	private JSONArray getRoleUserObject(Long entityId) throws Exception{

		// Asks for the first 100 associations of the department, starting at index 1, with the id
		// concatenated into the criteria text.
		JSONObject listInfo = new JSONObject("    {" + 
				"        search_criteria: {" + 
				"                field: department.id," + 
				"                condition: eq," + 
				"                value: "+entityId+ 
				"        },row_count: 100," + 
				"\t\t\tstart_index: 1" + 
				"    }");
		Entity entity  = Entity.getByName("department_role_association");
		EntityHandler eHandler = (EntityHandler) EntityLocator.getEntityHandler(entity);
		APIRequest apiRequest = APIRequest.getInstance(new InputData(entity, listInfo), null, true, EntityOperation.GET,false, null);
		// Authorization checks are skipped for this nested call through its request policy.
		apiRequest.requestPolicy.skipAuthorization = true;
		eHandler.handleAPICall(apiRequest);
		apiRequest.er.getResultJSON(EntityOperation.GET);
		// A failed nested call yields an empty array instead of an exception, so the department
		// still renders; on success the array is read under the association entity's plural name.
		if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
			return apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
		}else {
			return new JSONArray();
		}
	}
	@Override
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity,
			Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
		super.putRefObjectForListView(entityJSON,currentField,refEntity, fieldInRefEntity, value, listInfo);
		
		// Runs after the base handler, so the site partial data overwrites what the base handler
		// put for this field; site values of other types keep the base output.
		if( currentField != null && "site".equals(currentField.getName()) && value instanceof Long) {
			JSONObject sitePartialData = getRefEntityPartialData(Entity.getByName("site"), (Long)value);
				entityJSON.put(currentField, sitePartialData);
		}
	}	
}
