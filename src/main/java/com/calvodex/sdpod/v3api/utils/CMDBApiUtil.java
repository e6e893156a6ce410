package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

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

	/** Puts the attributes of the bean's CI (its id) under "ci_<type table>_fields"; none where there is no CI. */
	public void getCIAttributesData(EntityBeanObject bean, Long ciTypeId, Entity entity) throws Exception {
		Long ciId = bean.optLong("id", 0);
		Object attributes = ciId == 0 ? null
				: DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, 0)).getFirstValue("CI", "ATTRIBUTES");
		if (attributes != null && ciTypeId != null) {
			bean.put("ci_" + CMDBUtil.getCITypeTableName(ciTypeId).toLowerCase() + "_fields", new JSONObject(attributes.toString()));
		}
	}
}
