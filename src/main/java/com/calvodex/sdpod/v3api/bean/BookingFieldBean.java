/*
 * Holds one booking field definition: group and field names, a display name, and a product type
 * reference whose id getProductTypeId reads without a presence check.
 */
package com.calvodex.sdpod.v3api.bean;

public class BookingFieldBean extends EntityBeanObject {

	public BookingFieldBean() {

	}

	public Long getProductTypeId() {
		return this.optJSONObject("product_type").optLong("id");
	}

	public String getGroupName() {
		return this.optString("group_name");
	}

	public String getFieldName() {
		return this.optString("field_name");
	}

	public void setDisplayName(String displayName) {
		this.put("display_name", displayName);
	}

	public void setProductType(ProductTypeBean bean) {
		this.put("product_type", bean);
	}


}
