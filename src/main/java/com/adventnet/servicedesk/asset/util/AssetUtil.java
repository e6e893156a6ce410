package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Product types and assets by name and id.
 */
public class AssetUtil {

	private static final AssetUtil INSTANCE = new AssetUtil();

	public static AssetUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the product type of the name (ignoring case); null where there is none. */
	public Long getComponentTypeId(String name) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), name, 0, false))
				.getFirstValue("ComponentType", "COMPONENTTYPEID");
	}

	public Long getComponentTypeId(String name, boolean unused) throws DataAccessException {
		return getComponentTypeId(name);
	}

	/** The name that the built-in product type of the internal name has now. */
	public String getEditedProductType(String internalName) throws DataAccessException {
		return (String) DataAccessUtil.getInstance()
				.get("ComponentType", new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), internalName, 0))
				.getFirstValue("ComponentType", "COMPONENTTYPENAME");
	}

	/** The name of the product type of the id. */
	public String getComponentTypeByName(Long componentTypeId) throws DataAccessException {
		return (String) DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, 0))
				.getFirstValue("ComponentType", "COMPONENTTYPENAME");
	}

	public String getAssetName(Long resourceId) throws DataAccessException {
		return (String) DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0))
				.getFirstValue("Resources", "RESOURCENAME");
	}
}
