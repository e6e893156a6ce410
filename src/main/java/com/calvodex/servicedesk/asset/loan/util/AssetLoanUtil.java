package com.calvodex.servicedesk.asset.loan.util;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Asset loans: their date-times, and which assets may be loaned.
 */
public class AssetLoanUtil {

	private static final AssetLoanUtil INSTANCE = new AssetLoanUtil();

	public static AssetLoanUtil getInstance() {
		return INSTANCE;
	}

	/** Gives each date-time column of the bean its {value}: from a number, or from a display_value in the user's date format. */
	public void updateDateTime(EntityBeanObject bean, JSONArray dateColumns) throws Exception {
		String format = ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId());
		for (Object column : dateColumns) {
			Object value = bean.opt((String) column);
			if (value instanceof JSONObject && !((JSONObject) value).has("value") && ((JSONObject) value).has("display_value")) {
				((JSONObject) value).put("value", DateTime.dateInLong(((JSONObject) value).getString("display_value"), format));
			} else if (value instanceof Number || value instanceof String) {
				bean.put((String) column, new JSONObject().put("value", value));
			}
		}
	}

	/** Whether the asset is loanable and on no loan that is not returned. */
	public boolean isAssetLoanable(AssetBean asset) throws Exception {
		Criteria loanable = new Criteria(Column.getColumn("Resources", "RESOURCEID"), asset.getId(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Resources", "ISLOANABLE"), Boolean.TRUE, QueryConstants.EQUAL));
		Criteria onLoan = new Criteria(Column.getColumn("LoanedAsset", "RESOURCEID"), asset.getId(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("LoanedAsset", "ISRETURNED"), Boolean.FALSE, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("AssetLoan", "STATUS"), "Closed", QueryConstants.NOT_EQUAL));
		return !DataAccessUtil.getInstance().get("Resources", loanable).isEmpty() && DataAccessUtil.getInstance().get("LoanedAsset", onLoan).isEmpty();
	}
}
