package com.calvodex.sdpod.v3api.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import com.calvodex.servicedesk.purchase.util.POQueryUtil;

/**
 * Purchase orders: their statuses, and costs in the base currency with two decimals.
 */
public class PurchaseOrderAPIUtil {

	private static final PurchaseOrderAPIUtil INSTANCE = new PurchaseOrderAPIUtil();

	public static PurchaseOrderAPIUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the status (POStatus.STATUSNAME); null where there is none of the name. */
	public static Long getPurchaseStatusID(String statusName) throws Exception {
		return POQueryUtil.getStatusID(statusName);
	}

	/** A price in the order's currency in the base one: the rate is the base value of one unit. */
	public static Double getCostInDefaultCurrency(Double price, Double exchangeRate) {
		return price * (exchangeRate == null || exchangeRate == 0 ? 1.0 : exchangeRate);
	}

	/** The value with two decimals, as text. */
	public static String getDoubleInString(Double value) {
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** The value rounded to two decimals. */
	public static Double getDouble2Dec(Double value) {
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
