package com.calvodex.sdpod.v3api.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * What a request's workflows pass on between their steps: the rules that matched, what each
 * workflow type changed in the record, whether a field update action's validation is running, the
 * fields that actions gave, and whether the request comes from an after-write workflow.
 */
public class WorkFlowTransientObject {

	public Optional<Boolean> validationForFieldUpdateAction = Optional.empty();
	public WorkFlowOperationInfo currentWorkFlowOperationInfo;
	private List<String> trackedUserGivenFields = new ArrayList<>();
	private boolean invokedFromPostDBWorkFlow;
	/** The rules that matched before the write, by workflow type, for the actions after it. */
	public final Map<WorkFlowConfig.WorkFlowType, List<WorkFlowRule>> matchedWorkFlows = new HashMap<>();

	public void setTrackedUserGivenFields(List<String> fields) {
		trackedUserGivenFields = fields;
	}

	public List<String> getTrackedUserGivenFields() {
		return trackedUserGivenFields;
	}

	public void setInvokedFromPostDBWorkFlow(boolean invoked) {
		invokedFromPostDBWorkFlow = invoked;
	}

	public boolean isInvokedFromPostDBWorkFlow() {
		return invokedFromPostDBWorkFlow;
	}

	/** What the workflows of a request did: the fields each workflow type changed, and the operations run. */
	public static class WorkFlowOperationInfo {

		private final Map<WorkFlowConfig.WorkFlowType, Map<String, FieldDiff>> differingValues = new HashMap<>();
		private final WorkFlowOperation recentWorkFlowOperation = new WorkFlowOperation();

		public Map<String, FieldDiff> getDifferingValuesForAppliedWorkFlow(WorkFlowConfig.WorkFlowType type) {
			return differingValues.get(type);
		}

		public void setDifferingValuesForAppliedWorkFlow(WorkFlowConfig.WorkFlowType type, Map<String, FieldDiff> diff) {
			differingValues.put(type, diff);
		}

		public WorkFlowOperation getRecentWorkFlowOperation() {
			return recentWorkFlowOperation;
		}
	}

	/** The workflow operation that runs, with what its actions tell their validators. */
	public static class WorkFlowOperation {

		private final Map<String, Object> additionalOperationInfo = new HashMap<>();

		public void addAdditionalOperationInfo(String key, Object value) {
			additionalOperationInfo.put(key, value);
		}

		public Map<String, Object> getAdditionalOperationInfo() {
			return additionalOperationInfo;
		}
	}
}
