/*
 * Reads and writes one booked-asset entry, which holds nested asset, booking and booking_item
 * objects plus an is_loaned flag. The booking and booking item getters return those nested objects
 * cast to their bean types, and the setters store beans under the same keys.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class BookedAssetBean extends EntityBeanObject {

	public BookedAssetBean() {

	}

	public Long getAssetBookingId() {
		Long id = null;
		if (this.has("booking") && this.optJSONObject("booking") != null) {
			id = this.optJSONObject("booking").optLong("id");
		}
		return id;
	}
	
	public AssetBookingBean getAssetBooking() {
		AssetBookingBean bean = null;
		if (this.has("booking") && this.optJSONObject("booking") != JSONObject.NULL) {
			bean = (AssetBookingBean) this.optJSONObject("booking");
		}
		return bean;
	}
	
	/**
	 * Expects booking_item to be present, because the nested object is read with no null check.
	 */
	public Long getBookingItemId() {
		return this.optJSONObject("booking_item").optLong("id");
	}
	
	public BookingItemBean getBookingItem() {
		return (BookingItemBean) this.optJSONObject("booking_item");
	}

	public JSONObject getAsset() {
		return this.optJSONObject("asset");
	}
	
	/**
	 * Returns null when the asset object or its id key is missing, so an absent id is not reported
	 * as 0.
	 */
	public Long getAssetId() {
	    Long assetId = null;
	    if(this.has("asset")) {
    		JSONObject assetJSON = this.optJSONObject("asset");
    		if(assetJSON !=null && assetJSON.has("id")) {
    		    assetId = assetJSON.optLong("id");
    		}
	    }
		return assetId;
	}
	
	public void setAsset(AssetBean assetJSON) {
		this.put("asset", assetJSON);
	}
	
	public void setAssetBooking(AssetBookingBean booking) {
		this.put("booking",booking);
	}
	
	/**
	 * optBoolean yields false when is_loaned was never set.
	 */
	public boolean isLoaned() {
		return this.optBoolean("is_loaned");
	}

}
