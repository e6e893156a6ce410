package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Asset lookups shared by the asset and CMDB code.
 */
public class CommonAssetUtil {

	private static final CommonAssetUtil INSTANCE = new CommonAssetUtil();

	public static CommonAssetUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the asset state of the name; null where there is none. */
	public Long getAssetStateId(String stateName) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("ResourceState", new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), stateName, 0))
				.getFirstValue("ResourceState", "RESOURCESTATEID");
	}
}
