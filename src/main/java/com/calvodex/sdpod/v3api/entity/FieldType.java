package com.calvodex.sdpod.v3api.entity;

/**
 * The type of a field's value.
 */
public enum FieldType {
	STRING, LONG, DOUBLE, BOOLEAN, PASSWORD, DATETIME, JSON
}
