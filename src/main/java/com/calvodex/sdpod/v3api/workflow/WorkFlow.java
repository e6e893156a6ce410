package com.calvodex.sdpod.v3api.workflow;

/**
 * A part of a module's workflow that its configuration names by class, such as the checker of its
 * rules' criteria.
 */
public interface WorkFlow {
}
