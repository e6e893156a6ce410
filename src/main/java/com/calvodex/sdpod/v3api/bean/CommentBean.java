package com.calvodex.sdpod.v3api.bean;

/**
 * A comment: a clarification on an approval, or (with a parent) a reply to one.
 */
public class CommentBean extends EntityBeanObject {

	/** The clarification replied to; null for a clarification. */
	public Long getParentID() {
		return optJSONObject("parent") == null || !optJSONObject("parent").has("id") ? null : optJSONObject("parent").getLong("id");
	}

	/** Who wrote it. */
	public Long getCommentOwner() {
		return optJSONObject("created_by") == null ? null : optJSONObject("created_by").getLong("id");
	}
}
