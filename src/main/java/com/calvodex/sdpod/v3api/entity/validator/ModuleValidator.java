package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The validator of module definitions: a new module's name and API plural name begin with the
 * prefix of its category and "_" (4001 where they do not).
 */
public class ModuleValidator extends DefaultEntityValidator {

	public ModuleValidator(Entity entity) {
		super(entity);
	}

	/** The prefix of the names of the category's modules. */
	public String getPrefixForCategory() {
		return "";
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		String prefix = getPrefixForCategory() + "_";
		for (String name : new String[] { "name", "api_plural_name" }) {
			if (apiRequest.operation == EntityOperation.ADD && !currentBean.optString(name).startsWith(prefix)) {
				throw new SDPAPIException(4001, name);
			}
		}
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}
}
