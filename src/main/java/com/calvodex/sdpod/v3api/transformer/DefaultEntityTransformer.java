package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

/**
 * The transformer of an entity that names none of its own.
 */
public class DefaultEntityTransformer extends EntityTransformer {

	public DefaultEntityTransformer(Entity entity) {
		super(entity);
	}
}
