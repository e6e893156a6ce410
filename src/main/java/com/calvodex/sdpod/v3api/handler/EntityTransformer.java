package com.calvodex.sdpod.v3api.handler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * Shapes an entity's JSON both ways: a column's value into its JSON form (a referred record as its
 * partial data, a date-time as value and display value), and a JSON value into what the column
 * stores. The hooks let an entity's transformer change a record before it is shown.
 */
public class EntityTransformer {

	protected final Entity entity;

	public EntityTransformer(Entity entity) {
		this.entity = entity;
	}

	/** Changes the record before it is shown; here nothing. */
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
	}

	/** Called once before the records of a list page (their ids the keys) are shown. */
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> records) throws Exception {
	}

	/** Puts a referred record's value, in list view, into the bean of that record under the field. */
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value,
			ListInfo listInfo) throws Exception {
		if (value == null) {
			return;
		}
		boolean shown = entityJSON.getEntityBeanObject(currentField) != null;
		EntityBeanObject refBean = shown ? entityJSON.getEntityBeanObject(currentField) : refEntity.getNewBeanObject();
		refEntity.getTransformer().putInJSONObject(refBean, fieldInRefEntity, value, listInfo);
		// a record the bean shows already keeps its partial data; a new one gets it here
		if (!shown && fieldInRefEntity.isIdentifier()) {
			JSONObject partial = getRefEntityPartialData(refEntity, Long.valueOf(value.toString()));
			if (partial != null) {
				partial.keySet().forEach(k -> refBean.put(k, partial.get(k)));
			}
		}
		entityJSON.put(currentField, refBean);
	}

	/** Puts the JSON form of the column's value under the field; a reference or JSON value that is empty leaves the field out, unless the field shows it null. */
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		Object transformed = getTransformedValue(field, value, listInfo);
		if (transformed == JSONObject.NULL && (field.getRefEntity() != null || isJSON(field)) && !field.isNullShown()) {
			entityJSON.remove(field.getName());
		} else {
			entityJSON.put(field, transformed);
		}
	}

	/** Adds the value, in its JSON form, to the collection field's array. */
	public void putInJSONArray(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		if (!(entityJSON.opt(field.getName()) instanceof JSONArray)) {
			entityJSON.put(field, new JSONArray());
		}
		entityJSON.getJSONArray(field.getName()).put(getTransformedValue(field, value, listInfo));
	}

	private static boolean isJSON(Field field) {
		return field.getFieldType() == FieldType.JSON || field.getFieldType() == FieldType.JSONARRAY;
	}

	private static boolean isInternalRead() {
		com.calvodex.sdpod.v3api.APIRequest request = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
		return request != null && request.isInternalCall();
	}

	/** The JSON form of a column's value. */
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (field.isIdentifier()) {
			return String.valueOf(value);
		}
		if (field.getFieldType() == FieldType.PASSWORD && !isInternalRead()) {
			// a password is written, never shown but to the program's own requests
			return JSONObject.NULL;
		}
		if (field.getRefEntity() != null) {
			JSONObject partial = getRefEntityPartialData(field.getRefEntity(), Long.valueOf(value.toString()));
			return partial == null ? JSONObject.NULL : partial;
		}
		if (field.getFieldType() == FieldType.DATETIME) {
			return new JSONObject().put("value", String.valueOf(value)).put("display_value",
					new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(MDHThreadLocal.getUserId())).format(new Date(Long.parseLong(value.toString()))));
		}
		if (isJSON(field)) {
			String text = value.toString().trim();
			return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
		}
		return value;
	}

	/** What the column stores of a JSON value; 4001 where the value does not fit the field. */
	public Object getValueToStore(Field field, Object value) throws Exception {
		try {
			if (isJSON(field)) {
				return value == null || value == JSONObject.NULL ? null : value.toString();
			}
			return field.toColumnValue(value);
		} catch (IllegalArgumentException e) {
			throw new SDPAPIException(4001, field.getName());
		}
	}

	/** The id and partial data of a referred record; null where there is none. */
	public JSONObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception {
		return APIFrameworkUtil.getRefEntityPartialData(refEntity, id);
	}
}
