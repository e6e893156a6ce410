package com.calvodex.sdpod.v3api.listener;

/**
 * The kind of an entity event.
 */
public enum EventType {
	ADD, UPDATE, DELETE,
	/** A delete of an entity whose records are kept, marked deleted (its delete flag set). */
	MARKED_AS_DELETED
}
