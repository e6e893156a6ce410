package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

/**
 * CMDB lookups of the v3 API.
 */
public class CMDBApiUtil {

	private static final CMDBApiUtil INSTANCE = new CMDBApiUtil();

	public static CMDBApiUtil getInstance() {
		return INSTANCE;
	}

	/** The internal name of a built-in CI type; null for one of the users'. */
	public String getInternalCITypeName(Long ciTypeId) throws DataAccessException {
		return (String) DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "CITYPEID"), ciTypeId, 0))
				.getFirstValue("CIType", "INTERNALNAME");
	}
}
