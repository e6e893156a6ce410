/*
 * Finds an entity's validator by asking the entity itself, so each entity chooses which validator
 * checks its records.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;

/**
 * The validators of entities.
 */
public class EntityValidatorUtil {

	public static DefaultEntityValidator getEntityValidatorInstance(Entity entity) {
		return entity.getValidator();
	}
}
