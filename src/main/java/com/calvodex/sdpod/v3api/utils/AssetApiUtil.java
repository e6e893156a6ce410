package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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

	private static final AssetApiUtil INSTANCE = new AssetApiUtil();

	public static AssetApiUtil getInstance() {
		return INSTANCE;
	}

	/** The resources attached to the resource. */
	public static List<Long> getImmediateAssociatedResources(Long resourceId, boolean unused) throws DataAccessException {
		return AssetUtil.getInstance().getAssociatedResources(resourceId);
	}

	/** Whether the product type is the built-in Server type. */
	public static boolean isServerProduct(Long productTypeId) throws DataAccessException {
		Long server = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server"));
		return server != null && server.equals(productTypeId);
	}

	/** The values of the key in the array's objects, joined by commas. */
	public String getConcatenatedString(JSONArray array, String key) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null && item.has(key) && !item.isNull(key)) {
				values.add(item.get(key).toString());
			}
		}
		return String.join(",", values);
	}

	/** The names, trimmed, each once, in their order. */
	public ArrayList<String> getUniqueProcessorList(ArrayList<String> names) {
		ArrayList<String> unique = new ArrayList<>();
		for (String name : names) {
			if (!name.isBlank() && !unique.contains(name.trim())) {
				unique.add(name.trim());
			}
		}
		return unique;
	}

	/** The sum of the key's numbers in the array's objects. */
	public long getTotal(JSONArray array, String key) {
		long total = 0;
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			total += item == null ? 0 : item.optLong(key);
		}
		return total;
	}

	/** Keeps only the fields asked for, and the id. */
	public void removeExtraFields(JSONObject json, List<String> requiredFields) {
		for (String key : new ArrayList<>(json.keySet())) {
			if (!"id".equals(key) && !requiredFields.contains(key)) {
				json.remove(key);
			}
		}
	}

	/** The CI attributes as shown: stored in their shown form, so as they are. */
	public JSONObject getConvertedResultObj(JSONObject attributes, String tableName, Long ciTypeId) {
		return attributes;
	}

	public String getVendorName(Long vendorId) throws DataAccessException {
		return (String) DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), vendorId, 0))
				.getFirstValue("SDOrganization", "NAME");
	}

	/** The name of the kind of discovery (scan mode or type). */
	public String getDiscoveryTypeName(Long typeId) throws DataAccessException {
		return (String) DataAccessUtil.getInstance().get("DiscoveryType", new Criteria(Column.getColumn("DiscoveryType", "TYPEID"), typeId, 0))
				.getFirstValue("DiscoveryType", "NAME");
	}

	/** The error key of the resource's last audit (keyOnly), or its text; null where it has none. */
	public String getErrorMessage(Long resourceId, boolean keyOnly) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AuditHistory"));
		query.addJoin(new Join("AuditHistory", "LastAuditInfo", new String[] { "AUDITID" }, new String[] { "LAST_AUDITID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AuditHistory", "*"));
		query.setCriteria(new Criteria(Column.getColumn("LastAuditInfo", "WORKSTATIONID"), resourceId, 0));
		String key = (String) DataAccessUtil.getInstance().get(query).getFirstValue("AuditHistory", "ERRORKEY");
		return keyOnly || key == null ? key : SDResourceBundle.getI18nMsg(key);
	}
}
