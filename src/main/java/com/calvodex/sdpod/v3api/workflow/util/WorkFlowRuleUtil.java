package com.calvodex.sdpod.v3api.workflow.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * Workflow rules of a module: the values that actions take from the record ("$(field)"), the
 * fields they name, the users of a role, and what a request's workflows pass on.
 */
public class WorkFlowRuleUtil {

	private static final Logger LOGGER = Logger.getLogger(WorkFlowRuleUtil.class.getName());

	private final String module;

	private WorkFlowRuleUtil(String module) {
		this.module = module;
	}

	/** The rule util of a module that has a workflow configuration; empty for another. */
	public static Optional<WorkFlowRuleUtil> getInstance(String module) {
		return WorkFlowConfig.getEntityDefaultConf(module).map(c -> new WorkFlowRuleUtil(module));
	}

	/** The request's workflow transient object ("WORKFLOW_TRANSIENT_OBJECT"), made and kept where it has none. */
	public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest request) {
		Object object = request.getTransientValue("WORKFLOW_TRANSIENT_OBJECT");
		if (!(object instanceof WorkFlowTransientObject)) {
			object = new WorkFlowTransientObject();
			request.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", object);
		}
		return (WorkFlowTransientObject) object;
	}

	/** The request's action transient object ("wf_action_transient_object"), made and kept where it has none. */
	public static WFActionTransientObject getWFActionTransientObjFromAPIRequest(APIRequest request) {
		Object object = request.getTransientValue("wf_action_transient_object");
		if (!(object instanceof WFActionTransientObject)) {
			object = new WFActionTransientObject();
			request.setTransientValue("wf_action_transient_object", object);
		}
		return (WFActionTransientObject) object;
	}

	public static void logWarningMessage(Object source, String message) {
		LOGGER.log(Level.WARNING, "{0}: {1}", new Object[] { source.getClass().getSimpleName(), message });
	}

	/** The values of an array of values. */
	public static JSONArray getArrayFromValue(BaseType[] values) {
		JSONArray array = new JSONArray();
		for (BaseType value : values) {
			array.put(value.getValue() == null ? JSONObject.NULL : value.getValue());
		}
		return array;
	}

	/** The field that "${old.x}" (or "x") names: x. */
	public static String removeParenthesis(String value) {
		return value.replaceAll("^\\$[({]", "").replaceAll("[)}]$", "").replaceFirst("^(old|new)\\.", "");
	}

	/** The field of the entity at the path; null where there is none. */
	public Field getField(String path, Entity entity, Entity baseEntity) {
		return APIFrameworkUtil.getFieldForXPath(entity, path);
	}

	/** The name of an event given by id; events are kept by name here, so none. */
	public String getEventName(long eventId) {
		return null;
	}

	/** Whether "$(x)" names a field of the module of the same type as the field updated. */
	public boolean isValidDollarVarForFieldUpdate(Field field, String value) {
		Field source = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), removeParenthesis(value));
		return source != null && field != null && source.getFieldType() == field.getFieldType();
	}

	/** The value of "$(x)": the value of field x of the record. */
	public Object replaceDollarVarForFieldUpdate(WorkFlowExecutionIO io, Field field, String value) {
		Object replaced = io.bindings.getValue(new Variable(removeParenthesis(value))).getValue();
		return replaced == null ? JSONObject.NULL : replaced;
	}

	/** The users who hold the role. */
	public List<Long> getAddressesForOrgRole(Long roleId, EntityDOHolder holder, Object o1, Object o2, Object o3) throws Exception {
		List<Long> users = new ArrayList<>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("AaaUserRole", new Criteria(Column.getColumn("AaaUserRole", "ROLE_ID"), roleId, QueryConstants.EQUAL))
				.getRows("AaaUserRole"); it.hasNext();) {
			users.add(it.next().getLong("USER_ID"));
		}
		return users;
	}
}
