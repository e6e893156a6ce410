package com.calvodex.sdpod.v3api;

/**
 * The operation of a v3 API request: POST adds, PUT updates, DELETE deletes, GET gets or lists.
 */
public enum EntityOperation {
	GET, ADD, UPDATE, DELETE
}
