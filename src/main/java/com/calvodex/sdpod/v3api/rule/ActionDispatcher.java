package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

/**
 * Runs an action of a rule on the record that the holder holds.
 */
public interface ActionDispatcher {

	void fire(EntityDOHolder holder) throws Exception;
}
