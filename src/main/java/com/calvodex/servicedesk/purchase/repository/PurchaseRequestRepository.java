package com.calvodex.servicedesk.purchase.repository;

import java.util.Arrays;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

/**
 * The stored comments of purchase orders and requests ("field:::field:::...:::bundle key") as text.
 */
public class PurchaseRequestRepository {

	/**
	 * The comment of an order: the bundle text of its key (the last field) with the other fields
	 * as arguments; an approval's time ("millis:::...approved.state") and a pending level's user
	 * and time ("level:::userId:::millis:::...pendingapproval.case2") shown as a date and a name.
	 */
	public String getTranslatedComment(String[] comments, SDResourceBundle bundle) throws Exception {
		String key = comments[comments.length - 1];
		String[] args = Arrays.copyOf(comments, comments.length - 1);
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if (key.endsWith("approved.state") && args.length == 1) {
			args[0] = ServiceDeskUtil.getDateAsString(userId, Long.valueOf(args[0]), "-");
		} else if (key.endsWith("pendingapproval.case2") && args.length == 3) {
			args[1] = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(args[1])));
			args[2] = ServiceDeskUtil.getDateAsString(userId, Long.valueOf(args[2]), "-");
		}
		return bundle.getString(key, args);
	}

	/** The comment of a purchase request, read as an order's. */
	public String getTranslatedPRComment(String[] comments, SDResourceBundle bundle) throws Exception {
		return getTranslatedComment(comments, bundle);
	}
}
