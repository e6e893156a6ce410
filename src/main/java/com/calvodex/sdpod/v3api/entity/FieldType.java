package com.calvodex.sdpod.v3api.entity;

/**
 * The type of a field's value.
 */
public enum FieldType {
	STRING, LONG, DOUBLE, BOOLEAN, PASSWORD, DATETIME, JSON,
	/** Kinds that no field of this program's entities has; the workflow code tells them apart. */
	DATE, JSONARRAY, MULTI_SELECT, REFERED_FIELD
}
