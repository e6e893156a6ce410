package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
		return !DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), values, QueryConstants.IN)).isEmpty();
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

	private static com.adventnet.persistence.Row order(Long poId) throws DataAccessException {
		return DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, QueryConstants.EQUAL))
				.getFirstRow("PurchaseOrder");
	}

	/** Whether the order's items are received (it has a received date). */
	public boolean getPOReceivedStatus(Long poId) throws DataAccessException {
		return order(poId).get("RECEIVEDDATE") != null;
	}

	/** The mail address of the order's owner; null where there is none. */
	public String getPOOwnerMailID(String poId) throws DataAccessException {
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserEmail(order(Long.valueOf(poId)).get("OWNERID"));
	}

	/** The approval level of the order where the signed-in user acted last as an approver; null where none. */
	public Long getApprovalLevelOfApprover(Long poId) throws DataAccessException {
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("PurchaseApproval"));
		query.addJoin(new com.adventnet.ds.query.Join("PurchaseApproval", "PurchaseApprovalLevel", new String[] { "LEVELID" }, new String[] { "LEVELID" },
				com.adventnet.ds.query.Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("PurchaseApproval", "*"));
		query.setCriteria(new Criteria(Column.getColumn("PurchaseApprovalLevel", "PURCHASEORDERID"), poId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PurchaseApproval", "APPROVERID"), com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL)));
		query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("PurchaseApproval", "ACTIONTAKENON"), false));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("PurchaseApproval", "LEVELID");
	}

	/**
	 * Mails the action on the order (its new status, the comments) to the addresses given
	 * (comma-separated) where notifying is on; the subject is the one given, or the order's name and status.
	 */
	public void notifyPOAction(Object o1, String poStatus, Long poId, String mailSubject, String comments, Long userId, String notifyTo, Object o2,
			Boolean isNotifyEnabled, Object o3) throws Exception {
		String to = String.join(",", java.util.Arrays.stream(notifyTo == null ? new String[0] : notifyTo.split(",")).map(String::trim)
				.filter(a -> !a.isEmpty() && !"null".equals(a)).toArray(String[]::new));
		if (!Boolean.TRUE.equals(isNotifyEnabled) || to.isEmpty()) {
			return;
		}
		String name = order(poId).getString("NAME");
		String subject = mailSubject != null ? mailSubject : "Purchase order " + name + " is " + poStatus;
		String by = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserName(userId);
		com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().sendMailNotification(to, subject,
				"Purchase order " + name + " is " + poStatus + " by " + by + (comments == null || comments.isEmpty() ? "." : ": " + comments), null, "text/plain");
	}

	/** Mails the technicians of the purchase requests the order was raised for. */
	public void sendNotificationToAssociatedTechnicians(String poStatus, Long poId, String comments) throws Exception {
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("PRPOAssociation"));
		query.addJoin(new com.adventnet.ds.query.Join("PRPOAssociation", "PurchaseRequest", new String[] { "REQUESTID" }, new String[] { "REQUESTID" },
				com.adventnet.ds.query.Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("PurchaseRequest", "*"));
		query.setCriteria(new Criteria(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), poId, QueryConstants.EQUAL));
		java.util.Set<String> mails = new java.util.LinkedHashSet<>();
		for (java.util.Iterator<com.adventnet.persistence.Row> it = DataAccessUtil.getInstance().get(query).getRows("PurchaseRequest"); it.hasNext();) {
			String mail = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserEmail(it.next().get("TECHNICIANID"));
			if (mail != null) {
				mails.add(mail);
			}
		}
		notifyPOAction(null, poStatus, poId, null, comments, com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId(),
				String.join(",", mails), null, true, null);
	}
}
