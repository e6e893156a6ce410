package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/**
 * A purchase order: its currency's exchange rate, discount, items, totals and comments.
 */
public class PurchaseOrderBean extends EntityBeanObject {

	/** The base-currency value of one unit of the order's currency; 1 where none is kept. */
	public Double getExchangeRate() {
		return optDouble("exchange_rate", 1.0);
	}

	public JSONArray getItems() {
		return optJSONArray("items");
	}

	public Double getDiscount() {
		return optDouble("discount", 0.0);
	}

	public void setSubTotal(Double subTotal) {
		put("sub_total", subTotal);
	}

	public void setNetTotal(Double netTotal) {
		put("net_total", netTotal);
	}

	public void setComments(String comments) {
		put("comments", comments);
	}
}
