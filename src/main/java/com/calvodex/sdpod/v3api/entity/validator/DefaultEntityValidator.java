package com.calvodex.sdpod.v3api.entity.validator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * Checks a record before it is written, in this order: the referred records (which must exist and be
 * among the values the handler allows), the fields' values, the entity's rules with the unique
 * checks, then the last changes to the record. Each entity's validator overrides the hooks.
 */
public class DefaultEntityValidator {

	protected final Entity entity;

	public DefaultEntityValidator(Entity entity) {
		this.entity = entity;
	}

	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest request = APIContext.getAPIRequest();
		checkAndFillRefEntityIDs(oldBean, newBean, request);
		Map<String, FieldDiff> diff = getDiff(oldBean, newBean);
		doFieldValidation(diff, request, newBean);
		validate(diff, newBean, request);
		preProcess(diff, newBean);
	}

	/** The fields whose values differ between the two beans, by name; every given field where there is no old bean. */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (String key : newBean.keySet()) {
			Object prev = oldBean == null ? null : oldBean.opt(key);
			Object cur = newBean.opt(key);
			if (!"id".equals(key) && !same(prev, cur)) {
				diff.put(key, new FieldDiff(key, idOf(prev), idOf(cur)));
			}
		}
		return diff;
	}

	/** A referred record's id; any other value as it is. */
	private static Object idOf(Object value) {
		return value instanceof EntityBeanObject && ((EntityBeanObject) value).getId() != null ? ((EntityBeanObject) value).getId() : value;
	}

	/** Whether two JSON values are the same: referred records by id, date-times by value. */
	private static boolean same(Object a, Object b) {
		a = key(a);
		b = key(b);
		if (a instanceof JSONObject && b instanceof JSONObject || a instanceof JSONArray && b instanceof JSONArray) {
			return a instanceof JSONObject ? ((JSONObject) a).similar(b) : ((JSONArray) a).similar(b);
		}
		return Objects.equals(a, b);
	}

	private static Object key(Object v) {
		if (v instanceof JSONObject && (((JSONObject) v).has("id") || ((JSONObject) v).has("value"))) {
			v = ((JSONObject) v).has("id") ? ((JSONObject) v).get("id") : ((JSONObject) v).get("value");
		}
		return v == null || v == JSONObject.NULL ? null : v instanceof JSONObject || v instanceof JSONArray ? v : v.toString();
	}

	/**
	 * Looks up each referred record given by id or by its fields (name, internal_name...) and puts its
	 * partial data in the bean; 4001 where there is no such record among the allowed values. On an
	 * update only the references that changed are looked up; so are those of new children.
	 */
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		for (Field field : entity.getFields()) {
			Entity ref = field.getRefEntity();
			JSONObject value = newBean.optJSONObject(field.getName());
			if (ref == null || value == null || oldBean != null && same(oldBean.opt(field.getName()), value)) {
				continue;
			}
			JSONObject current = oldBean == null ? null : oldBean.optJSONObject(field.getName());
			Long id = ref.getHandler().checkAllowedValueAndGetID(entity, field, newBean.getId(), value,
					current == null || !current.has("id") ? null : current.optLong("id"));
			newBean.put(field, ref.getHandler().getPartialData(id));
		}
		// the records new children refer to are looked up before the parent's rules read them
		for (Field field : entity.getFields()) {
			JSONArray children = field.isCollection() ? newBean.optJSONArray(field.getName()) : null;
			for (int i = 0; children != null && i < children.length(); i++) {
				EntityBeanObject child = (EntityBeanObject) children.get(i);
				if (child.getId() == null) {
					field.getChildEntity().getValidator().checkAndFillRefEntityIDs(null, child, apiRequest);
				}
			}
		}
	}

	/** Each changed field's value must fit the field; 4001 where it does not. */
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		for (String name : diff.keySet()) {
			Field field = entity.getFieldByName(name);
			if (field != null && field.getColumnName() != null) {
				entity.getTransformer().getValueToStore(field, currentBean.opt(name));
			}
		}
		return true;
	}

	/** The entity's rules; here that a client gives no internal field, and the unique checks of the changed fields. */
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		for (String name : diff.keySet()) {
			Field field = entity.getFieldByName(name);
			if (field != null && field.isInternal()) {
				doInternalFieldCheck(field, apiRequest.operation, currentBean);
			}
			if (field != null && field.isUnique()) {
				doIndividualUniqueCheck(field, apiRequest.operation, diff, currentBean);
			}
		}
		return doCombinedUniqueCheck(diff, currentBean);
	}

	/** An internal field is set by the program: a client's request that gives it is refused (4001). */
	protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
		APIRequest request = APIContext.getAPIRequest();
		if (request != null && request.requestPolicy.fromClient && currentBean.isUserGivenField(field.getName())) {
			throw new SDPAPIException(4001, field.getName());
		}
		return true;
	}

	/** No other record may hold the value (ignoring case); 4008 where one does. */
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		Object value = entity.getTransformer().getValueToStore(field, currentBean.opt(field.getName()));
		if (value instanceof String) {
			value = ((String) value).trim();
		}
		Criteria criteria = new Criteria(Column.getColumn(entity.getTableName(), field.getColumnName()), value, QueryConstants.EQUAL, false);
		if (currentBean.getId() != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()), currentBean.getId(), QueryConstants.NOT_EQUAL));
		}
		if (!DataAccessUtil.getInstance().get(entity.getTableName(), criteria).isEmpty()) {
			throw new SDPAPIException("sdp.api.error.duplicate", value, 4008, field.getName());
		}
		return true;
	}

	protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		return true;
	}

	/** The last changes to the record before it is written; here none. */
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
	}
}
