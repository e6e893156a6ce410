package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * The input_data of a v3 API request: the entity's JSON under its name, list_info for a list, the
 * ids of a bulk operation; the files of a multipart upload; and the bean that the request writes.
 */
public class InputData {

	private final JSONObject inputJSON;
	private EntityBeanObject currentBean;
	private final List<UploadedFileItem> fileList = new ArrayList<>();
	private Map<String, String[]> params = new HashMap<>();
	private Long entityId;
	private com.calvodex.sdpod.v3api.entity.Entity entity;
	/** The list_info of the input. */
	public final ListInfo listInfoObj;

	public InputData(JSONObject inputJSON) {
		this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
		this.listInfoObj = new ListInfo(this.inputJSON.optJSONObject("list_info"));
	}

	/** The input of a write of the bean to the entity's record: the bean under the entity's name, and the bean as the one written. */
	public InputData(EntityBeanObject bean, com.calvodex.sdpod.v3api.entity.Entity entity, Long entityId, boolean isPartial) {
		this(new JSONObject().put(entity.getName(), bean));
		this.currentBean = bean;
		this.entityId = entityId;
	}

	/** The input of a list of the entity's records, with the list_info given. */
	public InputData(com.calvodex.sdpod.v3api.entity.Entity entity, JSONObject listInfo) {
		this(new JSONObject().put("list_info", listInfo));
		this.entity = entity;
	}

	/** The entity of the input where it names one; null otherwise. */
	public com.calvodex.sdpod.v3api.entity.Entity getEntity() {
		return entity;
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	public ListInfo getListInfo() {
		return new ListInfo(inputJSON.optJSONObject("list_info"));
	}

	public JSONObject getListInfoJSON() {
		return inputJSON.optJSONObject("list_info");
	}

	/** The ids of a bulk operation ("ids"); null where there are none. */
	public Long[] getEntityIDs() {
		JSONArray ids = inputJSON.optJSONArray("ids");
		if (ids == null) {
			return null;
		}
		Long[] result = new Long[ids.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Long.valueOf(ids.get(i).toString());
		}
		return result;
	}

	public EntityBeanObject getCurrentBeanObject() {
		return currentBean;
	}

	public void setCurrentBeanObject(EntityBeanObject currentBean) {
		this.currentBean = currentBean;
	}

	/** The parameters of the HTTP request, besides input_data. */
	public Map<String, String[]> getParams() {
		return params;
	}

	public void setParams(Map<String, String[]> params) {
		this.params = params;
	}

	/** The context that the client calls from (parameter "context"): the place of the page it shows; null where none is given. */
	public String getContextParam() {
		String[] context = params.get("context");
		return context == null ? null : context[0];
	}

	/** The id of the record the request is on; null for a list or an add. */
	public Long getEntityId() {
		return entityId;
	}

	void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public List<UploadedFileItem> getFileList() {
		return fileList;
	}
}
