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

	/** The mail addresses of the approvers of the level (those that have one). */
	public java.util.List<String> getAllApproverMailIDs(Long poId, Long levelId) throws Exception {
		java.util.List<String> mails = new java.util.ArrayList<>();
		for (java.util.Iterator<com.adventnet.persistence.Row> it = DataAccessUtil.getInstance()
				.get("PurchaseApproval", QueryUtil.getCriteria("PurchaseApproval", "LEVELID", levelId, 0)).getRows("PurchaseApproval"); it.hasNext();) {
			String mail = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserEmail(it.next().get("APPROVERID"));
			if (mail != null) {
				mails.add(mail);
			}
		}
		return mails;
	}

	public String getMailIDsAsString(java.util.List<String> mails) {
		return String.join(",", mails);
	}

	/** Sets the order's approval levels and approvals back to yet to send: a change to them starts the approval over. */
	public void handleResetApprovalLevels(Long poId) throws Exception {
		com.adventnet.persistence.DataObject levels = DataAccessUtil.getInstance().get("PurchaseApprovalLevel",
				QueryUtil.getCriteria("PurchaseApprovalLevel", "PURCHASEORDERID", poId, 0));
		java.util.List<Object> levelIds = new java.util.ArrayList<>(java.util.List.of(-1L));
		for (java.util.Iterator<com.adventnet.persistence.Row> it = levels.getRows("PurchaseApprovalLevel"); it.hasNext();) {
			com.adventnet.persistence.Row row = it.next();
			levelIds.add(row.get("LEVELID"));
			row.set("STATUSID", com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.yet_to_send);
			levels.updateRow(row);
		}
		DataAccessUtil.getInstance().update(levels);
		com.adventnet.persistence.DataObject approvals = DataAccessUtil.getInstance().get("PurchaseApproval",
				QueryUtil.getCriteria("PurchaseApproval", "LEVELID", levelIds, 8));
		for (java.util.Iterator<com.adventnet.persistence.Row> it = approvals.getRows("PurchaseApproval"); it.hasNext();) {
			com.adventnet.persistence.Row row = it.next();
			row.set("STATUSID", com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.yet_to_send);
			approvals.updateRow(row);
		}
		DataAccessUtil.getInstance().update(approvals);
	}
}
