package com.calvodex.sdpod.v3api.workflow;

import java.util.Optional;

/**
 * What a request's workflow passes on between its steps: the validation of a field update action
 * that runs the request, where one does.
 */
public class WorkFlowTransientObject {

	public Optional<Object> validationForFieldUpdateAction = Optional.empty();
}
