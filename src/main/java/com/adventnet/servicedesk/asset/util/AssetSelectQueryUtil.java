package com.adventnet.servicedesk.asset.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The query of the workstation list: each workstation (a resource with system info) with its CI,
 * product and product type, computer group, operating system, site and region, and the department
 * of its owner.
 */
public class AssetSelectQueryUtil {

	private static final AssetSelectQueryUtil INSTANCE = new AssetSelectQueryUtil();

	public static AssetSelectQueryUtil getInstance() {
		return INSTANCE;
	}

	public SelectQuery getSelectQuery(Criteria criteria) throws Exception {
		return getSelectQuery(criteria, true, null, null);
	}

	/**
	 * The query, with the criteria; of the CIs of the CI type and the types under it (and of the
	 * workstations with no CI), where one is given; outside the list view (a search, whose joins may repeat a workstation) one row a
	 * workstation.
	 */
	public SelectQuery getSelectQuery(Criteria criteria, boolean fromListView, Long ciTypeId, Object unused) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		join(query, "Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", Join.INNER_JOIN);
		join(query, "Resources", "CI", "CIID", "CIID", Join.LEFT_JOIN);
		join(query, "Resources", "ComponentDefinition", "COMPONENTID", "COMPONENTID", Join.INNER_JOIN);
		join(query, "ComponentDefinition", "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPEID", Join.INNER_JOIN);
		join(query, "ComponentDefinition", "ComponentDefinitionComputer", "COMPONENTID", "COMPONENTID", Join.LEFT_JOIN);
		join(query, "SystemInfo", "OsInfo", "WORKSTATIONID", "WORKSTATIONID", Join.LEFT_JOIN);
		join(query, "Resources", "ResourceLocation", "RESOURCEID", "RESOURCEID", Join.LEFT_JOIN);
		join(query, "ResourceLocation", "SiteDefinition", "SITEID", "SITEID", Join.LEFT_JOIN);
		join(query, "SiteDefinition", "RegionDefinition", "REGIONID", "REGIONID", Join.LEFT_JOIN);
		join(query, "Resources", "ResourceOwner", "RESOURCEID", "RESOURCEID", Join.LEFT_JOIN);
		join(query, "ResourceOwner", "UserDepartment", "USERID", "USERID", Join.LEFT_JOIN);
		join(query, "UserDepartment", "DepartmentDefinition", "DEPTID", "DEPTID", Join.LEFT_JOIN);
		for (String[] column : new String[][] { { "Resources", "RESOURCEID" }, { "Resources", "RESOURCENAME" }, { "CI", "CINAME" },
				{ "ComponentDefinition", "COMPONENTNAME" }, { "ComponentType", "COMPONENTTYPENAME" }, { "SystemInfo", "ISSERVER" }, { "SystemInfo", "DOMAIN" },
				{ "SystemInfo", "MANUFACTURER" }, { "OsInfo", "OSNAME" }, { "SiteDefinition", "SITENAME" }, { "RegionDefinition", "REGIONNAME" },
				{ "DepartmentDefinition", "DEPTNAME" } }) {
			query.addSelectColumn(Column.getColumn(column[0], column[1]));
		}
		if (ciTypeId != null) {
			// a workstation not yet recorded as a CI is of no other type
			Criteria type = new Criteria(Column.getColumn("CI", "CITYPEID"), typeAndSubTypes(ciTypeId).toArray(), QueryConstants.IN)
					.or(new Criteria(Column.getColumn("CI", "CIID"), null, QueryConstants.EQUAL));
			criteria = criteria == null ? type : criteria.and(type);
		}
		query.setCriteria(criteria);
		if (!fromListView) {
			List<Column> byWorkstation = new ArrayList<>();
			byWorkstation.add(Column.getColumn("Resources", "RESOURCEID"));
			query.setGroupByClause(new GroupByClause(byWorkstation));
		}
		query.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
		return query;
	}

	private static void join(SelectQuery query, String from, String to, String fromColumn, String toColumn, int type) {
		query.addJoin(new Join(from, to, new String[] { fromColumn }, new String[] { toColumn }, type));
	}

	private static List<Long> typeAndSubTypes(Long ciTypeId) throws Exception {
		List<Long> types = new ArrayList<>();
		types.add(ciTypeId);
		for (int i = 0; i < types.size(); i++) {
			for (Iterator<Row> it = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "PARENTCITYPEID"), types.get(i), QueryConstants.EQUAL))
					.getRows("CIType"); it.hasNext();) {
				types.add(it.next().getLong("CITYPEID"));
			}
		}
		return types;
	}

	/** The result of the query as a table model. */
	public com.adventnet.model.table.CVTableModel getCVModel(SelectQueryImpl query) throws Exception {
		return new com.adventnet.model.table.CVTableModel(query.getSelectColumns(), com.adventnet.db.api.RelationalAPI.getInstance().executeQueryForRows(query));
	}
}
