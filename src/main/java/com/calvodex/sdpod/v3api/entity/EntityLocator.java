package com.calvodex.sdpod.v3api.entity;

/**
 * Finds the parts of an entity by the entity.
 */
public class EntityLocator {

	/** The handler of the entity's requests. */
	public static Object getEntityHandler(Entity entity) {
		return entity.getHandler();
	}
}
