/*
 * Recomputes purchase order totals from the order's items. For GET requests it also rewrites the
 * stored comment string into localized HTML. Base-currency conversion applies when the convenience
 * operation is get_in_base_currency, or whenever a ListInfo is passed. In that case each item's
 * price and amount are rewritten using the order's exchange rate. The tax-inclusive item totals
 * are summed into the subtotal, the discount is subtracted for the net total, and both are rounded
 * through getDouble2Dec. Comments are split on ":::", and the last segment decides which message
 * format is used.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.PurchaseOrderBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderTransformer extends EntityTransformer {

	public PurchaseOrderTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		PurchaseOrderBean poBean = (PurchaseOrderBean)entityJSON;
		APIRequest req = APIContext.getAPIRequest();
		// With no request in context the operation stays empty, so conversion then depends only on
		// listInfo.
		String convenienceOper = "";
		if(req != null) {
			convenienceOper = req.convenienceOperationName;       
		}
		
		Double exchRate = poBean.getExchangeRate();
		// A non-null listInfo turns on conversion even without the convenience operation.
		boolean inBaseCurrency = "get_in_base_currency".equalsIgnoreCase(convenienceOper) || listInfo != null;
	    JSONArray poItems = poBean.getItems();
		if(poItems != null) {
			Double price; Double quantity; Double taxRate; Double amount;
			JSONObject jobj;
			Double subTotalPrice = 0.0;
			// Each item must have numeric price, ordered_quantity and tax_rate, since getDouble is
			// used for all three.
			for(int i=0; i < poItems.length(); i++) {
				jobj = (JSONObject)(poItems.get(i));
				price = jobj.getDouble("price");
				quantity = jobj.getDouble("ordered_quantity");
				taxRate = jobj.getDouble("tax_rate");
				
				if(inBaseCurrency){
					price = PurchaseOrderAPIUtil.getCostInDefaultCurrency(price, exchRate);
					jobj.put("price", PurchaseOrderAPIUtil.getDoubleInString(price));
					
					// Tax is a percentage and quantity is truncated to a whole number. For
					// example, price 100, tax 5 and quantity 2.7 give (100 + 5) × 2 = 210.
					amount = (price + (price * taxRate * 0.01)) * quantity.longValue();
					jobj.put("amount", PurchaseOrderAPIUtil.getDoubleInString(amount));
				}
				// This adds to the subtotal for every item, using the converted price only when
				// converting. Item amounts are rewritten only in the converting case.
				subTotalPrice +=  (price + (price * taxRate * 0.01)) * quantity.longValue();
			}
			
			
			// The subtotal is stored rounded, but the net total below starts from the unrounded
			// sum.
			poBean.setSubTotal(PurchaseOrderAPIUtil.getDouble2Dec(subTotalPrice));
			
			Double discountValue = 0.0;
            if(!poBean.isNull("discount")){
            	discountValue = poBean.getDiscount().doubleValue();
            	// Converted with the prices, so it is taken off in the subtotal's currency.
            	if(inBaseCurrency){
            		discountValue = PurchaseOrderAPIUtil.getCostInDefaultCurrency(discountValue, exchRate);
            	}
			}
            // A null discount counts as 0. For example, subtotal 210 and discount 10 give 200.
            Double netTotalPrice = subTotalPrice - discountValue;
            poBean.setNetTotal(PurchaseOrderAPIUtil.getDouble2Dec(netTotalPrice));
		}
		
		if(req != null) {
			EntityOperation oper = req.operation;
			// Comments are reformatted only for GET requests.
			if(poBean.has("comments")  &&  oper.equals(EntityOperation.GET))
			{
				String colon = ":::";
				// The segment layout depends on the marker in the last segment. For rejected, it
				// is user id, level, time in millis, then reason. For canceled, it is user id,
				// time in millis, then reason.
				String[] comments = poBean.optString("comments").split(colon);
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				String updated_comments = "";
				if(comments[comments.length - 1].endsWith("rejected.state"))
				{
					// The user name and the reason are HTML-encoded before being wrapped in bold
					// tags.
					String userName = "<b>"+XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])))+"</b>";
					String rejectedLevel = "<b>"+comments[1]+"</b>";
					String rejectedOn = "<b>"+ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[2]), "-")+"</b>";  
					String rejectedReason = "<br><b>"+bnd.getString("sdp.common.comments")+": </b>"+XSSEncoder.getInstance().encodeHTML(comments[3]);
					// The four HTML pieces fill the bundle message's placeholders in this order.
					updated_comments = bnd.getString("ae.purchase.order.listview.tooltip.rejected.state" , new String[]{userName, rejectedLevel, rejectedOn, rejectedReason});
					
				}
				else if(comments[comments.length - 1].endsWith("canceled.state"))
				{
					String userName = "<b>"+XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])))+"</b>";
					String canceledOn = "<b>"+ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[1]), "-")+"</b>";  
					String canceledReason = "<br><b>"+bnd.getString("sdp.common.comments")+": </b>"+XSSEncoder.getInstance().encodeHTML(comments[2]);
					updated_comments = bnd.getString("ae.purchase.order.listview.tooltip.canceled.state" , new String[]{userName, canceledOn, canceledReason});				
				}
				else
				{			
					// Any other comment format is translated by the repository from the split
					// segments.
					updated_comments = new PurchaseRequestRepository().getTranslatedComment(comments, bnd);
				}
				poBean.setComments(updated_comments);	
			}
		}
	}
}
