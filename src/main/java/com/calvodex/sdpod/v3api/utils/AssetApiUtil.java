package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.util.AssetUtil;

/**
 * Asset lookups of the v3 API.
 */
public class AssetApiUtil {

	/** The name of the product type. */
	public static String getProductType(Long productTypeId) throws DataAccessException {
		return AssetUtil.getInstance().getComponentTypeByName(productTypeId);
	}
}
