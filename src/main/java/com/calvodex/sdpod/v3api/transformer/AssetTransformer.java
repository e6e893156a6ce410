/*
 * Post-processes asset records after the base transformer has run, steered by the current
 * request's operation and whether one entity id was requested. It skips enrichment for
 * allowed-values, availability and id-only requests. Otherwise it sets association and loan flags,
 * strips discovery and agent fields from non-IT resources, and chooses a combined depreciation
 * object. It also limits is_personal to phone and tablet CI types, fills in last_audit and
 * contract vendor details, and trims to required fields. Finally it merges CMDB CI attributes. The
 * resource id and CI type id found early are reused by the later lookups.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetTransformer extends DefaultEntityTransformer {

	public AssetTransformer(Entity entity){
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest req = APIContext.getAPIRequest();
		
		// Allowed-values requests return right after the base transformation, before any database
		// lookups.
		if(req != null && req.convenienceOperationName != null && ( req.convenienceOperationName.equals("allowed_values_for_fields") || req.convenienceOperationName.equals("allowed_values")) ) {
			return;
		}
		
		String entityName = entity.getName();
		
		if(req!=null && req.convenienceOperationName!=null && "get_asset_availability".equals(req.convenienceOperationName)){
			return;
		}if(req!=null && listInfo !=null && listInfo.getRequiredFields()!=null && !listInfo.getRequiredFields().isEmpty() && listInfo.getRequiredFields().size() ==1 && listInfo.getRequiredFields().get(0).equals("id")){
			return;
		}
		Long resourceId = entityJSON.getId();
		Boolean isITResource = true;
		
		// For these CI entities the record id is the CI's, so the asset id is read from
		// "asset_id"; optLong gives 0 when it is absent.
		if(entityName.equals("workstationci") || entityName.equals("assetci")){
			resourceId = entityJSON.optLong("asset_id"); 
		}
		//is_asset_association_possible
		if(req!=null && req.operation == EntityOperation.GET && req.entityId != null ){
			// The flag is true only when the resource has no immediately associated resources.
			// Here it is computed only for a single-entity GET.
			List<Long> associatedResources = AssetApiUtil.getImmediateAssociatedResources(resourceId, true);
			entityJSON.put("is_asset_association_possible",(associatedResources.size()==0));
		}
		
		if(req!=null && ( req.operation==EntityOperation.GET || req.operation == EntityOperation.ADD) ){
			
			Long componentTypeId = null;
            // The component type comes from product_type, or else from the product's nested
            // product_type. If neither exists it is resolved later from the resource id through
            // DepreciationUtil.
            if(entityJSON.has("product_type") && entityJSON.get("product_type") != JSONObject.NULL) {
                componentTypeId = entityJSON.getJSONObject("product_type").getLong("id");
            }
            else if(entityJSON.has("product") && entityJSON.get("product") != JSONObject.NULL) {
                componentTypeId = entityJSON.getJSONObject("product").getJSONObject("product_type").getLong("id");
            }
            Boolean isFieldsExist = false;
            // The IT-resource lookup below runs only if the record holds at least one of these
            // fields.
            String field_to_remove[] = new String[]{"last_success_audit", "last_audit", "discovered_serial_number", "ip_addresses","primary_ip","agent_version","agent_installed_time","remote_office","last_contact_time","logged_on_user","last_boot_time"};
            for(int field=0;field<field_to_remove.length;field++)
			{
				if(entityJSON.has((field_to_remove[field])))
				{
					isFieldsExist = true;
					break;
				}
			}
			
			if(isFieldsExist)
			{
	            if(componentTypeId != null){
	            	DataObject componentTypeDob = AssetUtil.getInstance().getAllComponentTypes();
	            	Criteria componentTypeCriteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),componentTypeId,QueryConstants.EQUAL);
	                // A resource counts as IT only when its TYPE is "Asset" and its CATEGORY is
	                // "IT", compared case-insensitively. For example, "asset" with category
	                // "Non-IT" makes isITResource false, and the fields are removed.
	                String resourceType = componentTypeDob.getRow("ResourceType", componentTypeCriteria).getString("TYPE");
	                String category = componentTypeDob.getRow("ResourceCategory", componentTypeCriteria).getString("CATEGORY");
	                if(!(resourceType.equalsIgnoreCase("Asset") && category.equalsIgnoreCase("IT")))
	                {
	                	isITResource = false;
	                }
	            }else{
	              	Long componentId=(new DepreciationUtil().getComponentId(resourceId));
	           		if(!(AssetUtil.getInstance().isITResource(componentId)))
	           		{	
	           			isITResource = false;
	           		}
	            }
	            
				if(!isITResource)
	  			{
	  				entityJSON.remove("last_success_audit");
	  				entityJSON.remove("last_audit");
	  				entityJSON.remove("discovered_serial_number");
	  				
	  				// The audit fields are removed for any non-IT resource, but the network and
	  				// agent fields only when a resource id is known.
	  				if(resourceId != null) {
		  				entityJSON.remove("ip_addresses");
		  				entityJSON.remove("primary_ip");
		  				entityJSON.remove("agent_version");
		  				entityJSON.remove("agent_installed_time");
		  				entityJSON.remove("remote_office");
		  				entityJSON.remove("last_contact_time");
		  				entityJSON.remove("logged_on_user");
		  				entityJSON.remove("last_boot_time");
	  				}
	  			}
			}
			
			// is_loaned is false only when both loan_start and loan_end are null or absent (isNull
			// is true for missing keys). For example, loan_start set with loan_end null gives
			// true.
			entityJSON.put("is_loaned", !(entityJSON.isNull("loan_start") && entityJSON.isNull("loan_end")));
	
			
		} else if (req!=null && req.operation==EntityOperation.UPDATE) {
			//set is_asset_association_possible
			List<Long> associatedResources = AssetApiUtil.getImmediateAssociatedResources(resourceId, true);
			// On UPDATE the association flag is computed even without an entity id, unlike the GET
			// branch above.
			entityJSON.put("is_asset_association_possible",(associatedResources.size()==0));
			entityJSON.put("is_loaned", !(entityJSON.isNull("loan_start") && entityJSON.isNull("loan_end")));
		}
		
		// Asset depreciation takes precedence over product depreciation, otherwise an explicit
		// null is written. On GET this may be replaced below by an enriched object.
		if(!entityJSON.isNull("asset_depreciation")){
			entityJSON.put("depreciation", entityJSON.get("asset_depreciation"));
		} else if(!entityJSON.isNull("product_depreciation")){
			entityJSON.put("depreciation", entityJSON.get("product_depreciation"));
		} else 
		{
			entityJSON.put("depreciation", JSONObject.NULL);
		}
		Long ciTypeId = null;
		Long ciId = null;
		if(entityJSON.has("ci") && !entityJSON.isNull("ci") ){
			ciTypeId = entityJSON.getJSONObject("ci").getJSONObject("ci_type").getLong("id");
			ciId = entityJSON.getJSONObject("ci").getLong("id");
		}
		// With no embedded ci, the CI type is looked up from the resource id. ciId stays null here
		// and is resolved in the CMDB block further down.
		if(ciTypeId == null){
			ciTypeId= CMDBUtil.getInstance().getCITypeIdForResource(resourceId);
		}
		if(entityJSON.has("is_personal")) {
			Long smartPhoneId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Smart Phone"));
			Long tabletId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Tablet"));
			// is_personal survives only for the Smart Phone and Tablet CI types, or when no CI
			// type could be found at all.
			if(ciTypeId != null && !ciTypeId.equals(smartPhoneId) && !ciTypeId.equals(tabletId))				
				entityJSON.remove("is_personal");
		}
		// Removing "ci" here does not affect ciTypeId and ciId, which were captured above and are
		// still used for the CMDB attributes.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))
		{
			entityJSON.remove("ci");
		}
		
		if(req!=null && req.entityId != null && entityJSON.has("last_audit")) //GET Entity Response
		{
			JSONObject last_audit = entityJSON.optJSONObject("last_audit");
			if(last_audit != null) {
				AssetApiUtil assetUtil = new AssetApiUtil();
				
				// The true-flag message becomes troubleshoot_href. A blank result falls back to
				// ER_DISCOVERY_FAILURE, which is also the key used for the FAILED message below.
				String errorString = assetUtil.getErrorMessage(req.entityId,true);
				if (errorString == null || "".equals(errorString.trim())){
					errorString = "ER_DISCOVERY_FAILURE";
				}
				
				//to get href field inside the object "last audit"
				entityJSON.getJSONObject("last_audit").put("troubleshoot_href",errorString);
				
				//to get message field inside the object "last audit"
				if(last_audit.get("message")==null || last_audit.get("message").equals("")){
					// The false-flag message is used only when the audit carries an empty message,
					// and may still be overwritten by the status handling below.
					String message = assetUtil.getErrorMessage(req.entityId,false);
					entityJSON.getJSONObject("last_audit").put("message",message);
				}
				
				//to get name field inside the object "scan mode"
				JSONObject scanMode = last_audit.optJSONObject("scan_mode");
				JSONObject scanType = last_audit.optJSONObject("scan_type");
				if(scanMode != null)
				{
					// Scan mode and scan type ids are resolved to display names through the same
					// discovery-type lookup.
					Long id = (Long)scanMode.getLong("id");
					String name = assetUtil.getDiscoveryTypeName(id);
					((JSONObject)entityJSON.getJSONObject("last_audit").get("scan_mode")).put("name",name);
				}
				
				//to get name field inside the object "scan type"
				if(scanType != null)
				{
					Long id = (Long)scanType.getLong("id");
					String name = assetUtil.getDiscoveryTypeName(id);
					((JSONObject)entityJSON.getJSONObject("last_audit").get("scan_type")).put("name",name);
				}

				// SUCCESS and FAILED overwrite the message with localized text and set
				// scan_status. Any other status keeps the earlier message and gets no scan_status.
				if(last_audit.optString("status") != null && last_audit.optString("status").equals("SUCCESS"))
				{
					entityJSON.getJSONObject("last_audit").put("scan_status","Scan Success");
					String successMsg = ServiceDeskUtil.getInstance().getI18nMessageUserLocale("sdp.asset.scan.inventory.success");
					entityJSON.getJSONObject("last_audit").put("message",successMsg);
				}
				else if(last_audit.optString("status") != null && last_audit.optString("status").equals("FAILED"))
				{
					entityJSON.getJSONObject("last_audit").put("scan_status","Scan Failed");
					String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
					entityJSON.getJSONObject("last_audit").put("message",errorMsg);
				}
			}
		}
		
		// For a single-entity response, each contract with a non-empty vendor object gets the
		// vendor's name added next to its id.
		if(req!=null && req.entityId != null && entityJSON.has("contracts") && entityJSON.getJSONArray("contracts").length()>0) {
			
			JSONArray contractArray = entityJSON.getJSONArray("contracts");
			
			for(int i=0;i<contractArray.length();i++) {
				
				JSONObject contract = (JSONObject) contractArray.get(i);
				
				if(contract.has("vendor") && !contract.getJSONObject("vendor").isEmpty()) {
					
					Long vendorID = contract.getJSONObject("vendor").getLong("id");
					String vendorName = AssetApiUtil.getInstance().getVendorName(vendorID);
					
					((JSONObject) entityJSON.getJSONArray("contracts").get(i)).getJSONObject("vendor").put("name",vendorName);
				}
			}
			
		}
		
		if(req!=null && req.operation == EntityOperation.GET && resourceId != null && (!entityJSON.isNull("asset_depreciation") || !entityJSON.isNull("product_depreciation"))){
			
			//Rebuilding the depreciation objects with the depreciation type details
			String depreciationCategories[] = new String[]{"asset_depreciation", "product_depreciation"};
			// Tracks whether "depreciation" was replaced with an enriched object. If both
			// categories have a type, index 0 sets it and index 1 only enriches
			// product_depreciation. If the asset object lacks depreciation_type, index 1 is still
			// blocked because asset_depreciation is not null, so "depreciation" keeps the raw
			// asset object set above.
			boolean isDepreciationObjectAdded = false;
			// Index 0 is asset_depreciation and index 1 is product_depreciation; the order decides
			// precedence.
			for(int ind=0; ind<2; ind++){
				if(!entityJSON.isNull(depreciationCategories[ind])){
					JSONObject depObject = entityJSON.getJSONObject(depreciationCategories[ind]);
					if(depObject.has("depreciation_type")){
						Long depreciationTypeId = depObject.getJSONObject("depreciation_type").getLong("id");
						JSONObject depreciationTypeObj = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("depreciation_type"), depreciationTypeId);
						depObject.put("depreciation_type", depreciationTypeObj);
						
						entityJSON.put(depreciationCategories[ind], depObject);
						// A product depreciation stands in only where the asset has none.
						if(!isDepreciationObjectAdded && (ind == 0 || entityJSON.isNull("asset_depreciation"))){
							isDepreciationObjectAdded = true;
							entityJSON.put("depreciation", depObject);
						}
					}
				}
			}
		}
		
		if(resourceId != null && entityJSON.has("network_adapters") && entityJSON.getJSONArray("network_adapters").length()>0 ){
			// mac_address is built from every adapter's mac_address value through
			// getConcatenatedString.
			String macAddress = AssetApiUtil.getInstance().getConcatenatedString(entityJSON.getJSONArray("network_adapters"), "mac_address");
			entityJSON.put("mac_address", macAddress);
		}
		
		//Cleaning the response fields based on required_fields param
		if(req!=null && req.operation==EntityOperation.GET &&  listInfo !=null){
			
			// Trimming runs after the fields above are added, but before total_cost and the CI
			// attributes, so keys added later are not trimmed here.
			List<String> requiredFields = listInfo.getRequiredFields();
			if(requiredFields != null) {
				AssetApiUtil.getInstance().removeExtraFields(entityJSON, requiredFields);
			}
		}
		
		// A null total_cost is shown as a formatted zero when any present cost is at most zero.
		// optLong truncates, so a purchase_cost of 0.5 reads as 0 and triggers this.
		if(entityJSON.has("total_cost") && entityJSON.opt("total_cost")==JSONObject.NULL &&
				((entityJSON.has("purchase_cost") && entityJSON.optLong("purchase_cost") <= 0) 
						|| ( entityJSON.has("operational_cost") && entityJSON.optLong("operational_cost") <= 0) 
						|| ( entityJSON.has("current_cost") && entityJSON.optLong("current_cost") <= 0 )) ){
				
				entityJSON.put("total_cost", ServiceDeskUtil.getDouble2DecStr(0.0));
		}
		
		//CMDB-CI additional Attributes
		if(req!=null && req.entityId != null){
			// A fresh bean carrying only the CI id is filled with CI attributes. Every key except
			// "id" is then copied onto the record, replacing keys of the same name.
			EntityBeanObject jObj = entity.getNewBeanObject();
			if(ciId == null){
				ciId = CMDBUtil.getInstance().getCIIDForResourceId(resourceId);
			}
			jObj.put("id", ciId);
			CMDBApiUtil.getInstance().getCIAttributesData(jObj, ciTypeId, entity);
			// Field conversion is applied only in IT helpdesk mode and only to default CI types.
			if(MDHSettings.getInstance().isITHelpdesk() && CMDBUtil.getInstance().isDefaultCIType(ciTypeId)){ 
				CheckFieldConversion(jObj, ciTypeId);
			}
				
			for(Iterator iterator = jObj.keys();iterator.hasNext();) {
				String key = (String)iterator.next();
				if(key.equals("id")) {
					continue;
				}
				entityJSON.put(key, jObj.get(key));
			}
		}
		if(entityJSON.optJSONObject("user") != null) {			
			// Records that hold a user object get an image token under "key", generated for this
			// record's id.
			Object imageToken = ((DefaultEntityHandler) entity.getHandlerInstance()).generateImageToken(entity.getName(), entityJSON.getId(), req, false);
			entityJSON.put("key", imageToken);
		}
		appendSiteNameInDepartment(entityJSON);
	}
	
	/**
	 * Reads the "ci_<table>_fields" object, with the CI type's table name lowercased, and converts
	 * it in place. Any exception is printed and swallowed, so the attributes are left unconverted
	 * rather than failing the response.
	 */
	private void CheckFieldConversion(EntityBeanObject jObj, Long ciTypeId) {
		try {
			String tableName = CMDBUtil.getCITypeTableName(ciTypeId).toLowerCase();
			JSONObject obj = jObj.getJSONObject("ci_"+tableName+"_fields");
			AssetApiUtil.getInstance().getConvertedResultObj(obj,tableName,ciTypeId);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces department.site with partial site data, but only when the department and site are
	 * both objects and the site has an id.
	 */
	protected void appendSiteNameInDepartment(EntityBeanObject entityJSON) throws Exception
    {
        if(entityJSON.has("department"))
        {
            JSONObject department = entityJSON.optJSONObject("department");
            if (department != null && department.has("site"))
            {
                JSONObject site = department.optJSONObject("site");
                if(site != null && site.has("id")){
                	JSONObject json = getRefEntityPartialData(Entity.getByName("site"), site.optLong("id"));
                	department.put("site", json);
                }
            }
        }
    }

}
