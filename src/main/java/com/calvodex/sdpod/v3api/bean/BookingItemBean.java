/*
 * Models one line of a booking: a product type, optional criteria, the booked assets list, total
 * and loaned counts, a status object and an order number. getProductType fills in a missing
 * product type id by looking it up by name through AssetUtil. getProductTypeId builds on
 * getProductType, so reading the id can change the stored product type object.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.servicedesk.asset.util.AssetUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingItemBean extends EntityBeanObject {

	private static final Logger LOGGER = Logger.getLogger(BookingItemBean.class.getName());

	public BookingItemBean() {
	}

	
	public JSONObject getCriteria() {
		return this.optJSONObject("criteria");
	}

	public void setCriteria(JSONObject criteria) {
		this.put("criteria", criteria);
	}
	
	/**
	 * Reads product_type directly, without the id resolution that getProductType does, and expects
	 * the key to hold an object.
	 */
	public String getEntityName() {
		return this.optJSONObject("product_type").optString("entity_name");
	}

	public JSONArray getAssets() {
		return this.optJSONArray("booked_assets");
	}

	public Long getProductTypeId() {
		Long id  = null;
		 ProductTypeBean bean = getProductType();
		if(bean !=null) {
			id = bean.getId();
		}
    	return id;
	}
	

	/**
	 * The lookup runs only when the stored object has a name but no id. The resolved id is written
	 * back onto that same nested object, so later calls skip the lookup. If the lookup throws, the
	 * error is logged and the object is returned without an id.
	 */
	public  ProductTypeBean getProductType(){
		ProductTypeBean bean  = null;
		if (this.has("product_type")) {
			bean= (ProductTypeBean) this.optJSONObject("product_type");
			// Resolve the product type id from its name when only the name is given
			if(bean !=null && !bean.has("id") && bean.has("name")) {
				Long productTypeId=null;
				try {
					productTypeId = AssetUtil.getInstance().getComponentTypeId(bean.getName(), false);
					bean.setId(productTypeId);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while getting booking ProductType details", e);
				}
			}
		}
		return bean;
	}

	public AssetBookingBean getBooking() {
		return (AssetBookingBean) this.optJSONObject("booking");
	}

	public  Long getBookingID(){
		return this.optJSONObject("booking").optLong("id");
	}

	/**
	 * optInt returns 0 when total_count is absent, and getLoanedCount does the same for
	 * loaned_count.
	 */
	public int getCount() {
		return this.optInt("total_count");
	}
	
	public int getLoanedCount() {
		return this.optInt("loaned_count");
	}

	public void setCount(int count) {
		this.put("total_count", count);
	}
	
	public void setBookedAssets(JSONArray bookedAssets) {
		this.put("booked_assets", bookedAssets);
	}

	/**
	 * This getter and the two status getters below each return null unless the status object is
	 * present and holds the key they read.
	 */
	public String getStatusName(){
		String statusname = null;
		JSONObject status = this.optJSONObject("status");
		if (status != null && status != JSONObject.NULL && status.has("name") ){
			statusname = status.optString("name");
		}
		return statusname;
	}

	public Long getStatusId(){
		Long statusId = null;
	    JSONObject status = this.optJSONObject("status");
	    if (status != null && status != JSONObject.NULL && status.has("id")){
	        statusId = status.optLong("id");
	    }
	    return statusId;
	}

	public String getInternalStatusName(){
		String statusname = null;
		JSONObject status = this.optJSONObject("status");
		if (status != null && status != JSONObject.NULL && status.has("internal_name") ){
			statusname = status.optString("internal_name");
		}
		return statusname;
	}
	
	public void setStatus(EntityBeanObject status) {
		this.put("status", status);
	}

	public int getOrderNo() {
		return this.optInt("order");
	}

	public void setOrderNo(int orderno) {
		this.put("order", orderno);
	}
}
