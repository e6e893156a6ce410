package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Relationships between CIs from an import's rows: each CI named (of the type given, where one
 * is), the relationship type by its name. A row adds the relationship and records it in the
 * history of both CIs.
 */
public class ImportCIRelationshipUtil {

	private static final ImportCIRelationshipUtil INSTANCE = new ImportCIRelationshipUtil();

	public static ImportCIRelationshipUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * "SUCCESS" where the relationship is added, "EMPTYROW" for a row with nothing in it, else why
	 * it can't be: a CI or the relationship type not found, a CI related to itself, or a relationship
	 * that is there already.
	 */
	public String addRelationship(String ci1, String ci2, String relationshipType, String ci1Type, String ci2Type) throws Exception {
		if (ci1.isEmpty() && ci2.isEmpty() && relationshipType.isEmpty()) {
			return "EMPTYROW";
		}
		Long id1 = ci(ci1, ci1Type);
		Long id2 = ci(ci2, ci2Type);
		Object type = DataAccessUtil.getInstance().get("RelationshipType", new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIP"), relationshipType, QueryConstants.EQUAL, false))
				.getFirstValue("RelationshipType", "RELATIONSHIPTYPEID");
		if (id1 == null || id2 == null) {
			return "The CI " + (id1 == null ? ci1 : ci2) + " is not found";
		}
		if (type == null) {
			return "The relationship type " + relationshipType + " is not found";
		}
		if (id1.equals(id2)) {
			return "A CI can't be related to itself";
		}
		Criteria same = new Criteria(Column.getColumn("CIRelationships", "CIID1"), id1, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CIRelationships", "CIID2"), id2, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTYPEID"), type, QueryConstants.EQUAL));
		if (!DataAccessUtil.getInstance().get("CIRelationships", same).isEmpty()) {
			return "The relationship is there already";
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row relationship = new Row("CIRelationships");
		relationship.set("CIID1", id1);
		relationship.set("CIID2", id2);
		relationship.set("RELATIONSHIPTYPEID", type);
		dobj.addRow(relationship);
		long now = System.currentTimeMillis();
		for (Long[] pair : new Long[][] { { id1, id2 }, { id2, id1 } }) {
			Row history = new Row("CIHistory");
			history.set("CIID", pair[0]);
			history.set("OPERATION", "RELATIONSHIP ADDED");
			history.set("DESCRIPTION", (pair[0].equals(id1) ? relationshipType : "reverse of " + relationshipType) + " " + name(pair[1]));
			history.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
			history.set("OPERATIONTIME", now);
			dobj.addRow(history);
		}
		DataAccessUtil.getInstance().update(dobj);
		return "SUCCESS";
	}

	/** The same, for the account of an MSP install: the CIs are looked up the same way. */
	public String addRelationship(String ci1, String ci2, String relationshipType, String ci1Type, String ci2Type, String accountName) throws Exception {
		return addRelationship(ci1, ci2, relationshipType, ci1Type, ci2Type);
	}

	/** The CI of the name (and of the type, where one is given); null where there is none. */
	private static Long ci(String name, String type) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("CI", "CINAME"), name, QueryConstants.EQUAL, false);
		if (type != null && !type.isEmpty()) {
			Long typeId = CMDBUtil.getInstance().getCITypeId(type);
			criteria = criteria.and(new Criteria(Column.getColumn("CI", "CITYPEID"), typeId == null ? -1L : typeId, QueryConstants.EQUAL));
		}
		return (Long) DataAccessUtil.getInstance().get("CI", criteria).getFirstValue("CI", "CIID");
	}

	private static String name(Long ciId) throws Exception {
		return (String) CMDBUtil.getInstance().getCIDetailsDo(ciId).getFirstValue("CI", "CINAME");
	}
}
