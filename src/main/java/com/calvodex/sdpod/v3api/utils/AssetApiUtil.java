package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;

/**
 * Asset lookups of the v3 API: product types, their products and the assets of those.
 */
public class AssetApiUtil {

	/** The name of the product type. */
	public static String getProductType(Long productTypeId) throws DataAccessException {
		return AssetUtil.getInstance().getComponentTypeByName(productTypeId);
	}

	/** The ids of the products of the product type. */
	public static String[] getProductsMap(Long productTypeId) throws DataAccessException {
		List<String> ids = new ArrayList<>();
		DataObject dobj = DataAccessUtil.getInstance().get("ComponentDefinition",
				new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), productTypeId, 0));
		for (Iterator<Row> it = dobj.getRows("ComponentDefinition"); it.hasNext();) {
			ids.add(String.valueOf(it.next().get("COMPONENTID")));
		}
		return ids.toArray(new String[0]);
	}

	public static ArrayList<Object> convertJSONArrayToList(JSONArray array) {
		return new ArrayList<>(array.toList());
	}

	/** The products of the request's product type and the assets of those products. */
	public APIResult getAssociatedProductsAssetCount(APIRequest apiRequest) throws Exception {
		String[] products = getProductsMap(apiRequest.entityId);
		Long[] ids = new Long[products.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Long.valueOf(products[i]);
		}
		int assets = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "COMPONENTID"), ids, 8)).size("Resources");
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
		er.setData(new JSONObject().put("products_count", products.length).put("assets_count", Math.max(assets, 0)));
		return new APIResult(er);
	}
}
