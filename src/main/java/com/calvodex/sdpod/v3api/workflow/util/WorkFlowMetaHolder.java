package com.calvodex.sdpod.v3api.workflow.util;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

/**
 * The meta of the fields of a module that workflows use: by field, its constraints, and for a
 * field of several values the update operations it takes (update_config). The fields are those a
 * write may give: not the id, not read-only or internal, not a collection of children.
 */
public class WorkFlowMetaHolder {

	private final Entity entity;
	private final JSONObject inputData;
	private Object metaOutput;

	public WorkFlowMetaHolder(Entity entity, JSONObject inputData) {
		this.entity = entity;
		this.inputData = inputData;
	}

	/** Where the meta is read from: the module's meta info. */
	public String getMetaInfoURL() {
		return entity == null ? null : "/" + entity.getPath() + "/_metainfo";
	}

	public void loadMetaOutput() {
		JSONObject meta = new JSONObject();
		for (Field field : entity.getFields()) {
			if (field.isIdentifier() || field.isReadOnly() || field.isInternal() || field.isCollection()) {
				continue;
			}
			JSONObject fieldMeta = new JSONObject().put("constraints", new JSONObject());
			if (field.getFieldType() == FieldType.JSONARRAY) {
				fieldMeta.put("update_config", new JSONObject().put("set_value", new JSONObject()).put("append_value", new JSONObject())
						.put("remove_value", new JSONObject()).put("remove_all", new JSONObject()));
			}
			meta.put(field.getName(), fieldMeta);
		}
		metaOutput = meta;
	}

	public Object getMetaOutput() {
		return metaOutput;
	}

	public void setMetaOutput(Object metaOutput) {
		this.metaOutput = metaOutput;
	}

	public JSONObject getInputData() {
		return inputData;
	}
}
