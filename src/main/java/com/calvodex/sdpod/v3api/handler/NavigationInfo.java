package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Where a request stands in the URL: the entity, its id and identifier field, and the parent's
 * navigation.
 */
public class NavigationInfo {

	private final Entity entity;
	private final Long id;
	private final Field identifier;
	private final NavigationInfo parent;

	public NavigationInfo(Entity entity, Long id, Field identifier, NavigationInfo parent) {
		this.entity = entity;
		this.id = id;
		this.identifier = identifier;
		this.parent = parent;
	}

	public Entity getEntity() {
		return entity;
	}

	public Long getId() {
		return id;
	}

	public Long getParentId() {
		return parent == null ? null : parent.id;
	}

	public Entity getParentEntity() {
		return parent == null ? null : parent.entity;
	}
}
