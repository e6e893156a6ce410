package com.calvodex.sdpod.v3api.handler;

/**
 * The handler of an entity's requests.
 */
public interface APIHandler {
}
