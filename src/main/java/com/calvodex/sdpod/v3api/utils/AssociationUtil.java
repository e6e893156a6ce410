package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * The relationships between custom modules (ModuleRelationship rows). A relationship is active
 * while the module's status is published.
 */
public class AssociationUtil {

	private static final AssociationUtil INSTANCE = new AssociationUtil();

	public static AssociationUtil getInstance() {
		return INSTANCE;
	}

	private static Criteria ofModule(long moduleId) {
		return new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), moduleId, 0)
				.or(new Criteria(Column.getColumn("ModuleRelationship", "RELATED_ENTITY_ID"), moduleId, 0));
	}

	/** The ids of the relationships that the module is either side of. */
	public List<Long> getModRelIdForModule(long moduleId) throws Exception {
		List<Long> ids = new ArrayList<>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("ModuleRelationship", ofModule(moduleId)).getRows("ModuleRelationship"); it.hasNext();) {
			ids.add(it.next().getLong("RELATIONSHIP_ID"));
		}
		return ids;
	}

	/** The module's relationships follow its new status: active where it is published, else not. */
	public void handleStatusUpdate(EntityBeanObject module) throws Exception {
		UpdateQuery query = new UpdateQueryImpl("ModuleRelationship");
		query.setUpdateColumn("ISACTIVE", "published".equals(module.getJSONObject("status").optString("internal_name")));
		query.setCriteria(ofModule(module.getId()));
		RelationalAPI.getInstance().update(query);
	}
}
