package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.RuleParser;

/**
 * The handler of an entity whose records others show as partial data: the partial data of several
 * records, and list filters (filter_by) that the handler may give as criteria of its own.
 */
public class PartialDataHandler extends DefaultEntityHandler {

	public PartialDataHandler(Entity entity) {
		super(entity);
	}

	/** The partial data of the records of the ids. */
	public JSONArray getPartialData(Long[] ids) throws Exception {
		return getPartialData((Object[]) ids, null);
	}

	/** The criteria (search criteria JSON) of the filter; the entity's filter of its name by default, null for none. */
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
		return filterBy == null ? null : entity.getFilters().opt(filterBy.optString("name"));
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Object criteria = input.getFilterName() == null ? null : getCriteriaForFilter(new JSONObject().put("name", input.getFilterName()), entity.getName());
		if (criteria == null || entity.getFilters().has(input.getFilterName())) {
			return super.getFilterCriteria(sq, input, navigationInfo);
		}
		try {
			return getCriteria(RuleParser.getRule(criteria instanceof JSONArray ? (JSONArray) criteria : new JSONArray().put(criteria)), sq);
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			throw new SDPAPIException(4001, "filter_by");
		}
	}
}
