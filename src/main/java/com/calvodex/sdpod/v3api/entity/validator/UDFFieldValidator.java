package com.calvodex.sdpod.v3api.entity.validator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * The validator of the fields of custom modules. A new field's API name begins with its type's
 * prefix and "_", and the field takes the first UDF column of its type that no other field of
 * the module has (4001 "sdp.admin.udf.max.limit" where none is left); its column stays.
 */
public class UDFFieldValidator extends DefaultEntityValidator {

	public UDFFieldValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		if (currentBean.getId() != null) {
			if (diff.containsKey("column")) {
				currentBean.put("column", diff.get("column").getOldValue());
			}
			return;
		}
		CustomFieldType type;
		try {
			type = CustomFieldType.getFieldType(currentBean.optString("field_type"));
		} catch (IllegalArgumentException e) {
			throw new SDPAPIException(4001, "field_type");
		}
		String prefix = type.getNewAPIName() + "_";
		if (!currentBean.getString("name").startsWith(prefix)) {
			currentBean.put("name", prefix + currentBean.getString("name"));
		}
		Set<String> taken = new HashSet<>();
		Criteria module = new Criteria(Column.getColumn("UDFField", "ENTITY_ID"), currentBean.getJSONObject("module").getLong("id"), QueryConstants.EQUAL);
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("UDFField", module).getRows("UDFField"); it.hasNext();) {
			taken.add(it.next().getString("COLUMN_NAME"));
		}
		for (int i = 1; type.getColumn(i) != null; i++) {
			if (!taken.contains(type.getColumn(i))) {
				currentBean.put("column", type.getColumn(i));
				currentBean.insertTrackedKey("column");
				return;
			}
		}
		throw new SDPAPIException("sdp.admin.udf.max.limit", 4001);
	}
}
