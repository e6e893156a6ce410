package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * The handler of the actions of rules.
 */
public class WFActionHandler extends DefaultEntityHandler {

	public WFActionHandler(Entity entity) {
		super(entity);
	}

	/** What the meta of the action's fields is read for: the action's module and type; null where the action names no module. */
	public JSONObject getInputDataForActionMeta(APIRequest request, WorkFlowConfig.ActionType type) {
		WFActionBean action = (WFActionBean) request.inputData.getCurrentBeanObject();
		return action == null || action.getModuleName() == null ? null : new JSONObject().put("module", action.getModuleName()).put("action_type", type.name());
	}
}
