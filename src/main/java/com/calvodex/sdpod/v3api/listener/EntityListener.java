package com.calvodex.sdpod.v3api.listener;

/**
 * Hears an entity's events: before its change is written and after.
 */
public interface EntityListener {

	default void beforeDBEvent(EntityEvent event) throws Exception {
	}

	default void afterDBEvent(EntityEvent event) throws Exception {
	}
}
