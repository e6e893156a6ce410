package com.calvodex.sdpod.v3api.bean;

/**
 * A product type: its name and the internal name of a built-in type.
 */
public class ProductTypeBean extends EntityBeanObject {

	public String getName() {
		return optString("name", null);
	}

	public String getInternalProductTypeName() {
		return optString("internal_name", null);
	}

	/** Whether it is a built-in type (it keeps an internal name). */
	public boolean isDefaultAssetType() {
		return getInternalProductTypeName() != null && !getInternalProductTypeName().isEmpty();
	}

	public void setDefaultType(boolean isDefault) {
		put("is_default", isDefault);
	}
}
