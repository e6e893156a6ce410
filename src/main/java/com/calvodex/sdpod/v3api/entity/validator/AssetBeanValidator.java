/*
 * Adds an asset rule before the default checks. On an add, name and product must be present, not
 * null and not blank, else error 4012 names the first one missing. Other operations go straight to
 * the default validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Checks an asset: a new one needs its name and product.
 */
public class AssetBeanValidator extends DefaultEntityValidator {

	public AssetBeanValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		if (apiRequest.operation == EntityOperation.ADD) {
			for (String mandatory : new String[] { "name", "product" }) {
				// A product object passes, since optString returns its JSON text.
				if (currentBean.isNull(mandatory) || currentBean.optString(mandatory).isBlank()) {
					throw new SDPAPIException(4012, mandatory);
				}
			}
		}
		return super.validate(diff, currentBean, apiRequest);
	}
}
