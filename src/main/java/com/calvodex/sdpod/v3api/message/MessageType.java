package com.calvodex.sdpod.v3api.message;

/**
 * The type of a response message.
 */
public enum MessageType {
	SUCCESS, FAILED
}
