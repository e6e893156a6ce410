package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.purchase.util.POQueryUtil;

/**
 * Purchase orders and requests: their lists take a view key of POQueryUtil as filter_by; an order
 * is also shown with its prices in the base currency (get_in_base_currency).
 */
public class PurchaseEntityHandler extends DefaultEntityHandler {

	public PurchaseEntityHandler(Entity entity) {
		super(entity);
		historyColumns.put("description", "DESCRIPTION");
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		try {
			return "purchase_request".equals(entity.getName()) ? POQueryUtil.getPRListViewCriteria(sq, input.getFilterName())
					: POQueryUtil.getPOListViewCriteria(input.getFilterName());
		} catch (Exception e) {
			throw new SDPAPIException(4001, "filter_by");
		}
	}

	@Override
	public APIResult handleOperation(APIRequest request) throws Exception {
		return "get_in_base_currency".equals(request.convenienceOperationName) && request.entityId != null ? getOne(request)
				: super.handleOperation(request);
	}

	/** The history of a change says why where the change gives history_comments. */
	@Override
	protected String getHistoryDescription(String operation, EntityBeanObject bean) {
		return bean != null && !bean.isNull("history_comments") ? bean.getString("history_comments") : super.getHistoryDescription(operation, bean);
	}
}
