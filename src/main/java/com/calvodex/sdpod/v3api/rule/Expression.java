package com.calvodex.sdpod.v3api.rule;

/**
 * A term of a rule's criteria.
 */
public interface Expression {
}
