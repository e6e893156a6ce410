/*
 * Refuses to add a comment whose content is missing, null or blank, with error 4012, then runs the
 * default validation; other operations skip the check.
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
 * Comments: a new one has content.
 */
public class CommentValidator extends DefaultEntityValidator {

	public CommentValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// optString gives an empty string for a missing or JSON null key, so both count as blank.
		if (apiRequest.operation == EntityOperation.ADD && currentBean.optString("content").isBlank()) {
			throw new SDPAPIException(4012, "content");
		}
		return super.validate(diff, currentBean, apiRequest);
	}
}
