/*
 * Adapts the generic partial-data API handler to the product type entity. Allowed-value lookups
 * are limited to visible component types, and a "type" field also excludes Software resource
 * types. Edits lock fields on types that carry an internal name, and a "get_dependencies_count"
 * operation is routed to an asset utility. Deletion follows one of two paths chosen by license:
 * one refuses if component definitions still reference the type; the other checks purchase usage,
 * deletes or hides the type through AssetUtil, and rewrites the pending audit rows before saving
 * entityDO. Metadata drops category and icon_name depending on product settings.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductTypeEntityHandler extends PartialDataHandler {
    public ProductTypeEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
            Entity questionEntity = Entity.getByName("question");
            if (questionEntity.equals(referringEntity)) {
                // check for allowedVal
                Long id = thisEntityJSON.optLong("id");
                // optLong gives 0 for a missing or non-numeric id, so only an explicit -1 from a
                // question in a non-asset build skips the superclass check. Every other case,
                // asset builds included, reaches the same superclass call.
                if (id == -1L) {
                    return id;
                }
            }
        }else {
                    return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
        }
        return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
    }

    /**
     * Allows an Entity to Customize the criteria for Allowed Values Lookup
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        if("type".equalsIgnoreCase(referringField.getName())) {
            // A null baseCrit is replaced by the exclusion alone; otherwise the exclusion is ANDed
            // on. Other referring fields get baseCrit back unchanged.
            Criteria tmpCrit = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Software", QueryConstants.NOT_EQUAL);
            baseCrit = baseCrit == null ? tmpCrit : baseCrit.and(tmpCrit);
        }
        return baseCrit;
    }

    @Override
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject entityJSON, String oper){
        JSONArray nonEditableList = super.getNonEditableFields(eid,entityJSON,oper);
        // Only the edit operation adds fields. A type whose internal name is non-empty gets "type"
        // locked, and "category" as well under IT helpdesk settings. Any exception is printed, and
        // whatever was added before it stays in the list.
        if(oper.equals("edit")){
            ProductTypeBean bean = (ProductTypeBean) entityJSON;
            Long productTypeid =bean.getId();
            try{
                String internalType = bean.getInternalProductTypeName();
                if(internalType!=null && !("").equals(internalType)){
                    nonEditableList.put("type");
                    if(MDHSettings.getInstance().isITHelpdesk()){
                        nonEditableList.put("category");
                    }
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return nonEditableList;
    }

    /**************************Get Query Base Criteria For Specified Entity*************************************/
    protected Criteria getBaseCriteriaForAllowedValues(Criteria cri, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // The visibility filter is ANDed with whatever criteria the caller built, so hidden
        // component types never appear as allowed values.
        return new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), Boolean.TRUE, QueryConstants.EQUAL).and(cri);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        EntityOperation operation = apiRequest.operation;
        String operationName = apiRequest.convenienceOperationName;
        // This operation name short-circuits to the asset count lookup; every other operation goes
        // through the inherited dispatch.
        if(operationName.equalsIgnoreCase("get_dependencies_count")){
            AssetApiUtil assetApiUtil = new AssetApiUtil();
            return assetApiUtil.getAssociatedProductsAssetCount(apiRequest);
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected void handleDelete(DataObject entityDO,APIRequest apiRequest,EntityBeanObject entityJSON) throws DataAccessException, Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        // Under this license the only guard is the component definition reference check, and
        // removal is left to the superclass.
        if(ServiceDeskUtil.isSCPLicense()) {
            Criteria productCri = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), entityJSON.getId(), QueryConstants.EQUAL);
            // Any ComponentDefinition row whose COMPONENTTYPEID equals this type's id blocks the
            // delete with code 4001 on "id".
            if(!DataAccessUtil.getInstance().get("ComponentDefinition",productCri).isEmpty()){
                throw new SDPAPIException(bnd.getString("sdp.admin.producttype.deleteproducttype.failure.referenced"), 4001, "id");
            }
            super.handleDelete(entityDO, apiRequest,entityJSON);
        }else{
            EntityMessages messager = new EntityMessages();
            JSONObject response = new JSONObject();
            ProductTypeBean bean = (ProductTypeBean) entityJSON;
            boolean isDefaultRecord = bean.isDefaultAssetType();
            String internaltype = bean.getInternalProductTypeName();
            // Products belonging to this type are checked first. If any of them appears in a
            // purchase order or purchase request, the type cannot be deleted.
            String[] prodid = AssetApiUtil.getProductsMap(entityJSON.getId());
            if (prodid.length > 0) {
                if (POUtil.getInstance().isProductUsedInPO(prodid) || POUtil.getInstance().isProductUsedInPR(prodid)) {
                    throw new SDPAPIException(bnd.getString("ae.admin.asset.productType.deleteProductType.productInUse"), 4001, "id");
                }
            }

            // Separately, the type itself may be referenced directly by a purchase order or
            // request, which also blocks deletion.
            if (entityJSON.getId() != null && (POUtil.getInstance().isProductTypeUsedInPO(new String[]{entityJSON.getId().toString()})
                    || POUtil.getInstance().isProductTypeUsedInPR(new String[]{entityJSON.getId().toString()}))) {
                throw new SDPAPIException(bnd.getString("ae.admin.asset.productType.poprassociation.errormessage"), 4001, "id");

            }
            response = AssetUtil.getInstance().deleteProductType(entityJSON.getId(), apiRequest);

            // A failed delete is explained by visibility: a type already marked not visible gets
            // the "Inactive" message, and any other type gets the generic delete error.
            if (!response.getBoolean("isSuccess")) {
                if (entityJSON != null && !entityJSON.getBoolean("is_visible")) {
                    throw new SDPAPIException(bnd.getString("ae.admin.asset.productType.deleteProductType.Inactive"), 4001, "id");
                } else {
                    throw new SDPAPIException(bnd.getString("ae.product.error.delete.producttype"), 4001, "id");
                }
            }

            // When AssetUtil hid the type instead of removing it, the audit rows already in
            // entityDO are rewritten. The history then records an edit of is_visible from "true"
            // to "false" rather than a deletion.
            if (response.has("isProductTypeHidden") && response.getBoolean("isProductTypeHidden")) {
                if (entityDO.containsTable("AdminAuditHistory")) {
                    Row historyRow = entityDO.getFirstRow("AdminAuditHistory");
                    historyRow.set("OPERATION", "edit");
                    entityDO.updateRow(historyRow);
                }
                if (entityDO.containsTable("AdminAuditHistoryDiff")) {
                    Field isVisible = Entity.getByName("product_type").getFieldByName("is_visible");
                    Row historyDiffRow = entityDO.getFirstRow("AdminAuditHistoryDiff");
                    historyDiffRow.set("COLUMNNAME", isVisible.getDisplayValue());
                    historyDiffRow.set("PREV_VALUE", "true");
                    historyDiffRow.set("CURRENT_VALUE", "false");
                    entityDO.updateRow(historyDiffRow);
                }
            }
            // Failure has already thrown above, so reaching here means success. entityDO, with any
            // rewritten audit rows, is then written back.
            if (response.getBoolean("isSuccess")) {
                DataAccessUtil.getInstance().update(entityDO);
            }
    }
}
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject toReturn = super.getMetaInfoFor(apiRequest);

        // Outside IT helpdesk settings the category field is hidden from metadata, matching the
        // edit rule that only locks category under those settings.
        if(!MDHSettings.getInstance().isITHelpdesk()){
            toReturn.getJSONObject("fields").remove("category");
        }
        // Asset builds omit icon_name from the advertised fields, although it is still listed
        // among the allowed-value fields below.
        if(ServiceDeskUtil.getInstance().isAssetBuild()){
            toReturn.getJSONObject("fields").remove("icon_name");
        }
        return toReturn;
    }

    /**
     * These columns are returned for each product type offered as an allowed value to referring
     * entities.
     */
    public String[] getFieldsForAllowedValues() {
        return new String[]{"id", "name","internal_name", "icon_name"};
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dObj =super.convertToDO(apiRequest);
        // Generated values are filled in right after conversion, so the returned DataObject
        // carries them for the steps that use it next.
        dObj = DataAccessUtil.getInstance().fillGeneratedValues(dObj);
        return dObj;
    }
}
