package com.calvodex.servicedesk.common.listview;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

/**
 * A list view: its controller gives the query of the view's rows (fetchAndCacheSelectQuery) and
 * its title; the view shows the rows in a table (forward "view"; request attributes title,
 * columns and rows).
 */
public class SDTableRetrieverAction {

	/** The query of the view's rows; none here. */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		return null;
	}

	public String getTitle(ViewContext viewCtx) {
		return null;
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		ViewContext viewCtx = new ViewContext(mapping.getPath(), req);
		SelectQuery query = fetchAndCacheSelectQuery(viewCtx);
		List<Map<String, Object>> rows = query == null ? new ArrayList<>() : RelationalAPI.getInstance().executeQueryForRows(query);
		List<String> columns = new ArrayList<>();
		for (Column column : query == null ? new ArrayList<Column>() : query.getSelectColumns()) {
			columns.add(column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
		}
		req.setAttribute("title", getTitle(viewCtx));
		req.setAttribute("columns", columns);
		req.setAttribute("rows", rows);
		return mapping.findForward("view");
	}
}
