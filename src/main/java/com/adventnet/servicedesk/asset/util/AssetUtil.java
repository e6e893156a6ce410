package com.adventnet.servicedesk.asset.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Product types and assets by name and id, their associated resources, and their state.
 */
public class AssetUtil {

	private static final AssetUtil INSTANCE = new AssetUtil();
	/** Whether this server is a remote office server that sends its scans on to the central one: this one is central. */
	public static boolean isRemote = false;

	/** The workstations whose name, or CI's name, holds the text searched for (any case). */
	public static Criteria getSearchCriteria(String text) {
		String like = "*" + text + "*";
		return new Criteria(Column.getColumn("Resources", "RESOURCENAME"), like, QueryConstants.LIKE, false).or(new Criteria(Column.getColumn("CI", "CINAME"), like, QueryConstants.LIKE, false));
	}

	/**
	 * The filter of a list column ("Table.COLUMN"): is, is not, contains, starts with, greater or
	 * less than (a number: NumberFormatException where the value is none).
	 */
	public static Criteria getCriteria(String column, String operator, String value) {
		String[] tableColumn = column.split("\\.");
		Column c = Column.getColumn(tableColumn[0], tableColumn[1]);
		switch (operator == null ? "is" : operator.toLowerCase()) {
		case "is not":
			return new Criteria(c, value, QueryConstants.NOT_EQUAL, false);
		case "contains":
			return new Criteria(c, "*" + value + "*", QueryConstants.LIKE, false);
		case "starts with":
			return new Criteria(c, value + "*", QueryConstants.LIKE, false);
		case "greater than":
			return new Criteria(c, Long.parseLong(value), QueryConstants.GREATER_THAN);
		case "less than":
			return new Criteria(c, Long.parseLong(value), QueryConstants.LESS_THAN);
		default:
			return new Criteria(c, value, QueryConstants.EQUAL, false);
		}
	}

	/** The workstations of the computer group ("0" or none: all) and of the domain (none: all); null where neither is given. */
	public static Criteria getCriteriaForWsType(String computerGroupId, String domain) {
		Criteria criteria = computerGroupId == null || "0".equals(computerGroupId) ? null
				: new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPUTERGROUPID"), Long.valueOf(computerGroupId), QueryConstants.EQUAL);
		if (domain != null && !domain.isEmpty() && !"0".equals(domain)) {
			Criteria inDomain = new Criteria(Column.getColumn("SystemInfo", "DOMAIN"), domain, QueryConstants.EQUAL, false);
			criteria = criteria == null ? inDomain : criteria.and(inDomain);
		}
		return criteria;
	}

	/**
	 * The workstations of the asset type: a resource state by its id; none for all ("0"), and for
	 * 9 and 10, which the list joins to the endpoint-management resources.
	 */
	public static Criteria getCriteriaForAssetType(String assetType) {
		if (assetType == null || !assetType.matches("\\d+") || List.of("0", "9", "10").contains(assetType)) {
			return null;
		}
		return new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), Long.valueOf(assetType), QueryConstants.EQUAL);
	}

	public static AssetUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the product type of the name (ignoring case); null where there is none. */
	public Long getComponentTypeId(String name) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), name, QueryConstants.EQUAL, false))
				.getFirstValue("ComponentType", "COMPONENTTYPEID");
	}

	public Long getComponentTypeId(String name, boolean unused) throws DataAccessException {
		return getComponentTypeId(name);
	}

	/** The name that the built-in product type of the internal name has now. */
	public String getEditedProductType(String internalName) throws DataAccessException {
		return (String) DataAccessUtil.getInstance()
				.get("ComponentType", new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), internalName, QueryConstants.EQUAL))
				.getFirstValue("ComponentType", "COMPONENTTYPENAME");
	}

	/** The name of the product type of the id. */
	public String getComponentTypeByName(Long componentTypeId) throws DataAccessException {
		return (String) DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL))
				.getFirstValue("ComponentType", "COMPONENTTYPENAME");
	}

	public String getAssetName(Long resourceId) throws DataAccessException {
		return (String) DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL))
				.getFirstValue("Resources", "RESOURCENAME");
	}

	/** The resources associated with the resource (attached to it). */
	public List<Long> getAssociatedResources(Long resourceId) throws DataAccessException {
		List<Long> ids = new ArrayList<>();
		DataObject dobj = DataAccessUtil.getInstance().get("ResourceAssociation",
				new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		for (Iterator<Row> it = dobj.getRows("ResourceAssociation"); it.hasNext();) {
			ids.add(it.next().getLong("ASSOCIATEDRESOURCEID"));
		}
		return ids;
	}

	public void handleState(Long resourceId, Long stateId, Long userId, boolean releaseOwner) throws DataAccessException {
		handleState(resourceId, stateId, userId, releaseOwner, null);
	}

	/**
	 * Moves the resource to the state: its open state history row ends now and a new one starts,
	 * with the comments. With releaseOwner, a state that keeps no ownership drops the resource's owner.
	 */
	public void handleState(Long resourceId, Long stateId, Long userId, boolean releaseOwner, String comments) throws DataAccessException {
		long now = System.currentTimeMillis();
		DataObject resource = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		Row row = resource.getFirstRow("Resources");
		Long previous = row.getLong("RESOURCESTATEID");
		row.set("RESOURCESTATEID", stateId);
		DataObject history = DataAccessUtil.getInstance().get("ResourceStateHistory",
				new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), resourceId, QueryConstants.EQUAL).and(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, 0));
		history.set("ResourceStateHistory", "ENDTIME", now);
		Row next = new Row("ResourceStateHistory");
		next.set("RESOURCEID", resourceId);
		next.set("RESOURCESTATEID", stateId);
		next.set("PREVRESOURCESTATEID", previous);
		next.set("STARTTIME", now);
		next.set("USERID", userId);
		next.set("COMMENTS", comments);
		history.addRow(next);
		DataAccessUtil.getInstance().update(resource);
		DataAccessUtil.getInstance().update(history);
		Object keepsOwner = DataAccessUtil.getInstance().get("ResourceState", new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL))
				.getFirstValue("ResourceState", "MAINTAINOWNERSHIP");
		if (releaseOwner && Boolean.FALSE.equals(keepsOwner)) {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		}
	}

	/**
	 * Deletes the product type, or hides it (is_visible false, through the API) where products of it
	 * remain; refused for a built-in type, a hidden one with products, or one that other records
	 * still name. Answers isSuccess and isProductTypeHidden.
	 */
	public JSONObject deleteProductType(Long productTypeId, APIRequest apiRequest) throws Exception {
		JSONObject result = new JSONObject().put("isSuccess", false).put("isProductTypeHidden", false);
		ProductTypeBean type = (ProductTypeBean) SDPAPIUtil.getEntityBeanObject("product_type", productTypeId);
		if (type.isDefaultAssetType()) {
			return result;
		}
		if (AssetApiUtil.getProductsMap(productTypeId).length > 0) {
			if (type.optBoolean("is_visible")) {
				APIRequest hide = SDPAPIUtil.invokeUpdateAPI("product_type", productTypeId, null, new JSONObject().put("is_visible", false), apiRequest.userId,
						false, false, false, false, null, false, false);
				result.put("isSuccess", hide.er.getFinalStatus() == MessageType.SUCCESS).put("isProductTypeHidden", true);
			}
			return result;
		}
		try {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, QueryConstants.EQUAL));
			return result.put("isSuccess", true);
		} catch (DataAccessException e) {
			return result;
		}
	}

	/** Whole days from the first date to the second: negative where the second is earlier. */
	public int printDiff(java.util.Date from, java.util.Date to, Object unused1, Object unused2) {
		return (int) Math.floorDiv(to.getTime() - from.getTime(), 86_400_000L);
	}

	/** The product of the name and type that discovery found (ignoring case), added where there is none. */
	public Long getComponentDefIdForDiscovery(String name, Object unused, Long componentTypeId) throws DataAccessException {
		DataObject dobj = DataAccessUtil.getInstance().get("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), name, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL)));
		if (dobj.isEmpty()) {
			Row product = new Row("ComponentDefinition");
			product.set("COMPONENTNAME", name);
			product.set("COMPONENTTYPEID", componentTypeId);
			dobj.addRow(product);
			dobj = DataAccessUtil.getInstance().update(dobj);
		}
		return dobj.getFirstRow("ComponentDefinition").getLong("COMPONENTID");
	}

	/** The site of the resource (ResourceLocation); null where it has none. */
	public Long getResourceSite(Long resourceId) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, QueryConstants.EQUAL))
				.getFirstValue("ResourceLocation", "SITEID");
	}

	/** Adds a discovered device's rows (its resource, CI and details) in one transaction of its own, or in the caller's. */
	public void addWorkstationInTransaction(DataObject device) throws Exception {
		javax.transaction.TransactionManager tm = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getUserTransaction();
		boolean own = tm.getTransaction() == null;
		if (own) {
			tm.begin();
		}
		try {
			DataAccessUtil.getInstance().update(device);
			if (own) {
				tm.commit();
			}
		} catch (Exception e) {
			if (own) {
				tm.rollback();
			}
			throw e;
		}
	}

	/** The network's discovery settings (its DiscoveryConfiguration row); empty where there is no such network. */
	public DataObject getNetworkInfo(Long networkId) throws DataAccessException {
		return DataAccessUtil.getInstance().get("DiscoveryConfiguration", new Criteria(Column.getColumn("DiscoveryConfiguration", "NETWORKID"), networkId, QueryConstants.EQUAL));
	}

	/** A new error log entry of the module: an error with the message and details. */
	public Row getErrorRow(String message, String module, String details) {
		Row row = new Row("ErrorLog");
		row.set("TYPE", "Error");
		row.set("OCCURREDTIME", System.currentTimeMillis());
		row.set("MODULE", module);
		row.set("MESSAGE", message);
		row.set("DETAILS", details);
		return row;
	}

	/** Writes an entry (not an error) of the module to the error log. */
	public void addErrorLog(String message, String module, String details) throws DataAccessException {
		com.adventnet.servicedesk.utils.ErrorLogUtil.getInstance().populateCommonSystemLogRetID(module, module, message, details, 2, 1);
	}

	/** The product type of the product. */
	public Long getComponentTypeId(Long productId) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productId, QueryConstants.EQUAL))
				.getFirstValue("ComponentDefinition", "COMPONENTTYPEID");
	}

	/** Every product type with its resource type and category. */
	public DataObject getAllComponentTypes() throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentType"));
		query.addJoin(new Join("ComponentType", "ResourceType", new String[] { "RESOURCETYPEID" }, new String[] { "RESOURCETYPEID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("ComponentType", "ResourceCategory", new String[] { "RESOURCECATEGORYID" }, new String[] { "RESOURCECATEGORYID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ComponentType", "*"));
		query.addSelectColumn(Column.getColumn("ResourceType", "*"));
		query.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
		return DataAccessUtil.getInstance().get(query);
	}

	/** Whether the product is of an IT asset type (type Asset, category IT). */
	public boolean isITResource(Long productId) throws DataAccessException {
		Long typeId = getComponentTypeId(productId);
		DataObject types = getAllComponentTypes();
		Criteria type = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), typeId, QueryConstants.EQUAL);
		Row resourceType = types.getRow("ResourceType", type);
		Row category = types.getRow("ResourceCategory", type);
		return resourceType != null && category != null && "Asset".equalsIgnoreCase(resourceType.getString("TYPE"))
				&& "IT".equalsIgnoreCase(category.getString("CATEGORY"));
	}

	/** Whether the user may see the asset: a technician restricted to their sites sees only the assets of those. */
	public boolean isUserAllowed(Long userId, Long resourceId) throws DataAccessException {
		ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
		if (!sd.isRestrictedAccess()) {
			return true;
		}
		Object site = DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, QueryConstants.EQUAL))
				.getFirstValue("ResourceLocation", "SITEID");
		return site == null ? sd.isUserContainsRole("Resources not in any site") : sd.getUserSites(userId).containsKey(site);
	}

	/** The workstations no longer in service: those disposed or expired; null where there are none. */
	public Long[] getInActiveWorkstationIds() throws DataAccessException {
		List<Long> ids = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("SystemInfo"));
		query.addJoin(new Join("SystemInfo", "Resources", new String[] { "WORKSTATIONID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN));
		query.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		query.setCriteria(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), new String[] { "Disposed", "Expired" }, QueryConstants.IN));
		DataAccessUtil.getInstance().get(query).getRows("SystemInfo").forEachRemaining(row -> ids.add(row.getLong("WORKSTATIONID")));
		return ids.isEmpty() ? null : ids.toArray(new Long[0]);
	}
}
