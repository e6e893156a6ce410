/*
 * Builds the list-view query for relationship types, listing each RelationshipTypeHierarchy row
 * with its parent and child type names. RelationshipType is left-joined twice: once under its own
 * name for the parent and once under the alias ChildRelationshipType for the child. The framework
 * gets the query through fetchAndCacheSelectQuery, which builds a new query on every call.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationshipTypeListViewController extends SDTableRetrieverAction {
	
	private static Logger logger = Logger.getLogger(RelationshipTypeListViewController.class.getName());
	
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		return getSelectQuery();
	}
	
	private SelectQuery getSelectQuery() throws Exception {
		Table tb = new Table("RelationshipTypeHierarchy");
		
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		
		// Setting the range 
		Range range = new Range(1, 25);
		// Limits the result to 25 rows starting at index 1.
		sqImpl.setRange(range);
		
		String[] baseTableColumns1 = {"PARENTRTID"};
		String[] referencedTableColumns1 = {"RELATIONSHIPTYPEID"};
		// Left joins keep a hierarchy row even when its parent or child type row is absent. The
		// parent join is unaliased, so its columns are addressed as RelationshipType.
		Join join_1 = new Join("RelationshipTypeHierarchy","RelationshipType",baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
		sqImpl.addJoin(join_1);
		
		String[] baseTableColumns2 = {"CHILDRTID"};
		String[] referencedTableColumns2 = {"RELATIONSHIPTYPEID"};
		Join join_2 = new Join("RelationshipTypeHierarchy","RelationshipType",baseTableColumns2, referencedTableColumns2, 
				"RelationshipTypeHierarchy", "ChildRelationshipType",Join.LEFT_JOIN);
		sqImpl.addJoin(join_2);
		
		sqImpl.addSelectColumn(new Column("RelationshipTypeHierarchy","PARENTRTID"));
		sqImpl.addSelectColumn(new Column("RelationshipType","RELATIONSHIP","ParentRelationshipType"));
		sqImpl.addSelectColumn(new Column("RelationshipType","DESCRIPTION", "Description"));
		sqImpl.addSelectColumn(new Column("RelationshipType","ISEDITABLE"));
		// Column alias ChildRelationshipType selects the child's name through the second join.
		sqImpl.addSelectColumn(new Column("ChildRelationshipType","RELATIONSHIP","ChildRelationshipType"));
		sqImpl.addSelectColumn(new Column("RelationshipType","ISDEFAULT","IsDefault"));
		logger.log(Level.FINE, "SelectQuery framed for fetching reltionship types : {0}", sqImpl);
		SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sqImpl);
		return qry;
	}
	
	/**
	 * The view title is the product name rather than a list-specific label.
	 */
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}
}
