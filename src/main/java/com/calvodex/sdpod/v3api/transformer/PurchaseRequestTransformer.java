/*
 * For GET requests, rewrites a purchase request's stored comment string into localized HTML text
 * after the base transformation. The string is split on ":::", and the last segment selects the
 * format. A rejection ending builds a message from user, level, date and reason. A cancellation
 * ending builds one from user, date and reason. Any other ending is passed to the repository for
 * translation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Map;

public class PurchaseRequestTransformer extends EntityTransformer {

	public PurchaseRequestTransformer(Entity entity) {
		super(entity);
	}	
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		// The request is used without a null check, so this assumes an API request is present in
		// the context.
		APIRequest req = APIContext.getAPIRequest();
		EntityOperation oper = req.operation;

		if (entityJSON.has("comments") && oper.equals(EntityOperation.GET)) {
			String colon = ":::";
			// For example, "42:::L2:::<millis>:::Over budget:::…rejected.case1" splits into five
			// segments, and the last one selects the rejection format.
			String[] comments = entityJSON.optString("comments").split(colon);
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			String updated_comments = "";
			if(comments[comments.length-1].endsWith("rejected.case1")) { // PR rejection comments
				// rejected.case1 - first 3 comment[] values - userId:::rejectedLevel:::rejectedonMillis ::: <comments>
				String userName = "<b>"+XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])))+"</b>";
				String rejectedLevel = "<b>"+comments[1]+"</b>";
				// The millis segment must parse as a long, otherwise Long.valueOf throws.
				String rejectedOn = "<b>"+ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[2]), "-")+"</b>";  
				// The user name and the reason are HTML-encoded before being wrapped in bold tags.
				String rejectedReason = "<br><b>"+bnd.getString("sdp.common.comments")+": </b>"+XSSEncoder.getInstance().encodeHTML(comments[3]);
				updated_comments = bnd.getString("ae.purchase.listview.tooltip.rejected.case1" , new String[]{userName, rejectedLevel, rejectedOn, rejectedReason});
			}else if(comments[comments.length-1].endsWith("canceled.case1")) { // PR Cancellation comments 
				// canceled.case1 - first 2 comment[] values - userId:::canceledonMillis::: <comments>
				String userName = "<b>"+XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])))+"</b>";
				String canceledOn = "<b>"+ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[1]), "-")+"</b>";  
				String canceledReason = "<br><b>"+bnd.getString("sdp.common.comments")+": </b>"+XSSEncoder.getInstance().encodeHTML(comments[2]);
				updated_comments = bnd.getString("ae.purchase.listview.tooltip.canceled.case1" , new String[]{userName, canceledOn, canceledReason});
			} else {			
				// Every other format goes to the repository's purchase-request translation.
				updated_comments = new PurchaseRequestRepository().getTranslatedPRComment(comments, bnd);
			}
			// The formatted HTML replaces the raw comment string in the response.
			entityJSON.put("comments", updated_comments);			
		}
	}
}
