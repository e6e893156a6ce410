package com.calvodex.sdpod.v3api.workflow.event;

/**
 * An event inside an entity's operation that workflows may be bound to.
 */
public interface EntityInternalEvent {

	String getEntityInternalEventAsString();
}
