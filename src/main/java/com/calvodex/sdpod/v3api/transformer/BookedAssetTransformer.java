/*
 * Enriches booked-asset records for API responses. transformEntityJSON expands the asset reference
 * into the asset's partial data, with the product and product type inside it expanded in turn, but
 * only when an asset id is present and the current request's policy marks it as coming from a
 * client; the base transformer then runs on the enriched bean. putRefObjectForListView changes how
 * list views fill nested references: values whose field points to product, product type,
 * department, user or site are written into a nested bean of the referenced entity instead of
 * going through the base handling.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class BookedAssetTransformer extends EntityTransformer {
	
	public BookedAssetTransformer(Entity entity) {
		super(entity);
	}
	
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		BookedAssetBean bean = (BookedAssetBean) entityJSON;
		Long assetId = bean.getAssetId();
		// All three conditions must hold; outside a client request the bean keeps whatever asset
		// value it already had before the base transform.
		if(assetId != null && APIContext.getAPIRequest() != null && APIContext.getAPIRequest().requestPolicy.fromClient) {
			
			AssetBean assetJSON = (AssetBean) getRefEntityPartialData(Entity.getByName("asset"), assetId);
			// The product id is read from the asset's own partial data, so this fetch relies on
			// the asset lookup above having run first.
			JSONObject json = getRefEntityPartialData(Entity.getByName("product"), assetJSON.optJSONObject("product").optLong("id"));
			assetJSON.put("product", json);
			json = getRefEntityPartialData(Entity.getByName("product_type"), assetJSON.optJSONObject("product_type").optLong("id"));
			assetJSON.put("product_type", json);
			bean.setAsset(assetJSON);
		}
		
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}
	
	@Override
	public void putRefObjectForListView(EntityBeanObject entityJSON,Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
		ArrayList<String> referEntitiesList = new ArrayList<>();
		referEntitiesList.add("product");
		referEntitiesList.add("product_type");
		referEntitiesList.add("department");
		referEntitiesList.add("user");
		referEntitiesList.add("site");
		
		// Matching is on the name of the entity that the referenced field itself points to; for
		// example, a field targeting product takes this branch.
		if(fieldInRefEntity.getRefEntity() != null && referEntitiesList.contains(fieldInRefEntity.getRefEntity().getName())) {
			// Reuses the nested bean already stored for this field, so several referenced fields
			// collect in one object; a new bean is created only for the first one.
			EntityBeanObject refBean = entityJSON.getEntityBeanObject(currentField);
			if(refBean == null) {
				refBean = refEntity.getNewBeanObject();
			}
			if(fieldInRefEntity.getRefEntity() != null) {
				refEntity.getTransformer().putInJSONObject(refBean,fieldInRefEntity, value, listInfo);
			}
			entityJSON.put(currentField,refBean);
		} else {
			super.putRefObjectForListView(entityJSON,currentField, refEntity, fieldInRefEntity, value, listInfo);
		}
	}
}
