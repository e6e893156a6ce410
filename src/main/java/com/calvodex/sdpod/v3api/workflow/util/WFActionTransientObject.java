package com.calvodex.sdpod.v3api.workflow.util;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * What the validation of a request's rule actions keeps: the module of the actions, and the meta
 * of the fields they may update, loaded once.
 */
public class WFActionTransientObject {

	private JSONObject module;
	private JSONObject extendedModule;
	private WorkFlowMetaHolder actionMeta;
	private boolean isSubRuleAction;

	public JSONObject getModule() {
		return module;
	}

	public void setModule(JSONObject module) {
		this.module = module;
	}

	public JSONObject getExtendedModule() {
		return extendedModule;
	}

	public void setExtendedModule(JSONObject extendedModule) {
		this.extendedModule = extendedModule;
	}

	public WorkFlowMetaHolder getActionMeta() {
		return actionMeta;
	}

	/** The meta of the actions of the type. */
	public void setActionMeta(Pair<WorkFlowConfig.ActionType, WorkFlowMetaHolder> actionMeta) {
		this.actionMeta = actionMeta.getRight();
	}

	public boolean getIsSubRuleAction() {
		return isSubRuleAction;
	}

	public void setIsSubRuleAction(boolean isSubRuleAction) {
		this.isSubRuleAction = isSubRuleAction;
	}
}
