package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Purchase orders and requests.
 */
public class POUtil {

	private static final POUtil INSTANCE = new POUtil();

	public static POUtil getInstance() {
		return INSTANCE;
	}

	private static boolean used(String table, String column, String[] ids) throws DataAccessException {
		Long[] values = new Long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			values[i] = Long.valueOf(ids[i]);
		}
		return !DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), values, 8)).isEmpty();
	}

	/** Whether an item of a purchase order is of one of the products. */
	public boolean isProductUsedInPO(String[] productIds) throws DataAccessException {
		return used("PurchaseOrderItem", "COMPONENTID", productIds);
	}

	public boolean isProductUsedInPR(String[] productIds) throws DataAccessException {
		return used("PurchaseRequestItem", "COMPONENTID", productIds);
	}

	/** Whether an item of a purchase order is of one of the product types. */
	public boolean isProductTypeUsedInPO(String[] productTypeIds) throws DataAccessException {
		return used("PurchaseOrderItem", "COMPONENTTYPEID", productTypeIds);
	}

	public boolean isProductTypeUsedInPR(String[] productTypeIds) throws DataAccessException {
		return used("PurchaseRequestItem", "COMPONENTTYPEID", productTypeIds);
	}
}
