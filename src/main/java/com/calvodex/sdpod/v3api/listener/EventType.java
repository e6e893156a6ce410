package com.calvodex.sdpod.v3api.listener;

/**
 * The kind of an entity event.
 */
public enum EventType {
	ADD, UPDATE, DELETE
}
