package com.calvodex.sdpod.v3api.bean;

/**
 * A node of a lifecycle: a state that records pass through.
 */
public class NodeBean extends EntityBeanObject {

	public String getName() {
		return optString("name", null);
	}

	public Long getNodeID() {
		return getId();
	}
}
