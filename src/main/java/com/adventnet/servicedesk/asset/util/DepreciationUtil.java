package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The depreciation of assets, which follows their product.
 */
public class DepreciationUtil {

	/** The product of the resource. */
	public Long getComponentId(Long resourceId) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL))
				.getFirstValue("Resources", "COMPONENTID");
	}
}
