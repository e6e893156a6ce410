package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * The generic work of an entity: add, update, delete, get, list (list_info), links, meta
 * information and history. Handlers of single entities override its hooks.
 */
public class DefaultEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());

	protected final Entity entity;

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	/**
	 * Runs the request in the thread's transaction, or in one of its own that a failure rolls back,
	 * and turns a failure into the response's messages.
	 */
	public APIResult process(APIRequest request) {
		TransactionManager tm = ResourcesUtil.getInstance().getUserTransaction();
		boolean own = false;
		try {
			own = tm.getStatus() == Status.STATUS_NO_TRANSACTION;
			if (own) {
				tm.begin();
			}
			String operation = request.operation.name().toLowerCase();
			if (!request.skipAuthorization && !isAuthorized(new AuthInfo(request.operation), entity.getRoles(operation), null, request)) {
				throw new SDPAPIException(4002);
			}
			APIResult result = request.convenienceOperationName != null ? handleOperation(request) : dispatch(request);
			if (own) {
				if (result.er.getFinalStatus() == MessageType.FAILED) {
					tm.rollback();
				} else {
					tm.commit();
				}
			}
			return result;
		} catch (Error e) {
			rollback(tm, own);
			throw e;
		} catch (Exception e) {
			if (!(e instanceof SDPAPIException)) {
				LOGGER.log(Level.SEVERE, "The request on " + entity.getName() + " failed", e);
			}
			rollback(tm, own);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			EntityMessages em = new EntityMessages();
			em.addFailure(e);
			er.addMessages(em);
			return new APIResult(er);
		}
	}

	private static void rollback(TransactionManager tm, boolean own) {
		try {
			if (own && tm.getStatus() != Status.STATUS_NO_TRANSACTION) {
				tm.rollback();
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Rollback failed", ex);
		}
	}

	private APIResult dispatch(APIRequest request) throws Exception {
		switch (request.operation) {
		case ADD:
			return add(request);
		case UPDATE:
			return update(request);
		case DELETE:
			return delete(request);
		default:
			return request.entityId == null ? list(request) : getOne(request);
		}
	}

	/** Whether the user holds one of the roles; with none named, every signed-in user may. */
	protected boolean isAuthorized(AuthInfo authInfo, JSONArray roles, EntityBeanObject bean, APIRequest request) throws Exception {
		for (int i = 0; i < roles.length(); i++) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(roles.getString(i))) {
				return true;
			}
		}
		return roles.isEmpty();
	}

	/** Convenience operations; here only "history" (GET). */
	public APIResult handleOperation(APIRequest request) throws Exception {
		if (request.operation == EntityOperation.GET && "history".equals(request.convenienceOperationName) && request.entityId != null
				&& entity.getHistoryTable() != null) {
			get(request.entityId);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("history");
			er.setData(getHistoryJSON(request.entityId));
			return new APIResult(er);
		}
		throw new SDPAPIException(4001, "operation");
	}

	public String[] getFieldsForAllowedValues() {
		return new String[] { "id", "name" };
	}

	// ---- get and list ----

	private DataObject fetch(Long id) throws DataAccessException {
		return DataAccessUtil.getInstance().get(entity.getTableName(),
				new Criteria(Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()), id, 0));
	}

	/** The entity's JSON; 4008 where there is no such record. */
	public EntityBeanObject get(Long id) throws Exception {
		Row row = fetch(id).getFirstRow(entity.getTableName());
		if (row == null) {
			throw new SDPAPIException(4008, "id");
		}
		return toBean(row);
	}

	private EntityBeanObject toBean(Row row) {
		EntityBeanObject bean = new EntityBeanObject();
		bean.put("id", String.valueOf(row.get(entity.getIdentifierField().getColumnName())));
		for (Field field : entity.getFields()) {
			Object value = row.get(field.getColumnName());
			bean.put(field.getName(), value == null ? JSONObject.NULL : value);
		}
		return bean;
	}

	private APIResult getOne(APIRequest request) throws Exception {
		EntityBeanObject bean = get(request.entityId);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(bean);
		er.setMeta(new JSONObject().put("links", getLinks(request.entityId, request, bean, false, null))
				.put("non_editable_fields", getNonEditableFields(request.entityId, bean, "update")));
		return new APIResult(er);
	}

	/** The criteria of filter_by; none here. */
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		return null;
	}

	private APIResult list(APIRequest request) throws Exception {
		ListInfo listInfo = request.inputData.getListInfo();
		JSONObject li = listInfo.getListInfo();
		String table = entity.getTableName();
		String idColumn = entity.getIdentifierField().getColumnName();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		Criteria criteria = getFilterCriteria(sq, listInfo, request.navigationInfo);
		Object search = li.opt("search_criteria");
		if (search != null) {
			Criteria searchCriteria = searchCriteria(search);
			criteria = criteria == null ? searchCriteria : criteria.and(searchCriteria);
		}
		sq.setCriteria(criteria);
		int rowCount = li.optInt("row_count", 10);
		int startIndex = Math.max(li.optInt("start_index", 1), 1);
		String sortField = li.optString("sort_field", "id");
		String sortOrder = li.optString("sort_order", "asc");
		Field sort = entity.getFieldByName(sortField);
		if (sort == null) {
			throw new SDPAPIException(4001, "sort_field");
		}
		Column count = Column.getColumn(table, idColumn).count();
		count.setColumnName(idColumn);
		sq.addSelectColumn(count);
		int total = DataAccessUtil.getInstance().get(sq).getFirstRow(table).getInt(idColumn);
		sq.removeSelectColumn(count);
		sq.addSelectColumn(Column.getColumn(table, "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn(table, sort.getColumnName()), !"desc".equalsIgnoreCase(sortOrder)));
		if (!sort.equals(entity.getIdentifierField())) {
			sq.addSortColumn(new SortColumn(Column.getColumn(table, idColumn), true));
		}
		sq.setRange(new Range(startIndex, rowCount));
		JSONArray beans = new JSONArray();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(sq).getRows(table); it.hasNext();) {
			beans.put(toBean(it.next()));
		}
		JSONObject info = new JSONObject().put("row_count", beans.length()).put("start_index", startIndex).put("sort_field", sortField)
				.put("sort_order", sortOrder).put("has_more_rows", startIndex - 1 + beans.length() < total);
		if (li.optBoolean("get_total_count")) {
			info.put("total_count", total);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getPluralName());
		er.setData(beans);
		er.setListInfo(info);
		return new APIResult(er);
	}

	/**
	 * The criteria of search_criteria: a rule {field, condition, value} (conditions: is, is not,
	 * greater than, lesser than), or an array of rules joined by their logical_operator (AND, OR),
	 * each with optional children.
	 */
	private Criteria searchCriteria(Object search) throws SDPAPIException {
		if (search instanceof JSONArray) {
			JSONArray rules = (JSONArray) search;
			Criteria criteria = null;
			for (int i = 0; i < rules.length(); i++) {
				JSONObject rule = rules.getJSONObject(i);
				Criteria c = searchCriteria(rule);
				criteria = criteria == null ? c : "OR".equalsIgnoreCase(rule.optString("logical_operator")) ? criteria.or(c) : criteria.and(c);
			}
			return criteria;
		}
		JSONObject rule = (JSONObject) search;
		Field field = entity.getFieldByName(rule.optString("field"));
		if (field == null) {
			throw new SDPAPIException(4001, "search_criteria");
		}
		Column column = Column.getColumn(entity.getTableName(), field.getColumnName());
		String condition = rule.optString("condition", "is").toLowerCase();
		Object value;
		try {
			value = field.toColumnValue(rule.opt("value"));
		} catch (IllegalArgumentException e) {
			throw new SDPAPIException(4001, "search_criteria");
		}
		Criteria criteria;
		switch (condition) {
		case "is":
			criteria = new Criteria(column, value, 0, false);
			break;
		case "is not":
			criteria = new Criteria(column, value, 1, false);
			break;
		case "greater than":
			criteria = new Criteria(column, value, 5);
			break;
		case "lesser than":
			criteria = new Criteria(column, value, 7);
			break;
		default:
			throw new SDPAPIException(4001, "search_criteria");
		}
		JSONArray children = rule.optJSONArray("children");
		if (children != null && !children.isEmpty()) {
			Criteria c = searchCriteria(children);
			criteria = "OR".equalsIgnoreCase(children.getJSONObject(0).optString("logical_operator")) ? criteria.or(c) : criteria.and(c);
		}
		return criteria;
	}

	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		return new JSONArray();
	}

	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper) {
		return new JSONArray();
	}

	// ---- add, update, delete ----

	private JSONObject input(APIRequest request) {
		return request.inputData.getInputJSON().optJSONObject(entity.getName());
	}

	/** Sets the row's columns from the fields of the input. */
	private void apply(Row row, JSONObject input) throws SDPAPIException {
		if (input == null) {
			return;
		}
		for (String name : input.keySet()) {
			Field field = entity.getFieldByName(name);
			if (field == null || field == entity.getIdentifierField()) {
				throw new SDPAPIException(4001, name);
			}
			try {
				row.set(field.getColumnName(), field.toColumnValue(input.get(name)));
			} catch (IllegalArgumentException e) {
				throw new SDPAPIException(4001, name);
			}
		}
	}

	protected DataObject convertToDO(APIRequest request) throws Exception {
		JSONObject input = input(request);
		if (input == null) {
			throw new SDPAPIException(4012, entity.getName());
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(entity.getTableName());
		apply(row, input);
		dobj.addRow(row);
		return dobj;
	}

	protected void updateDOForEdit(APIRequest request, DataObject dobj) throws Exception {
		Row row = dobj.getRow(entity.getTableName());
		apply(row, input(request));
		dobj.updateRow(row);
	}

	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		entityDO.deleteRows(entity.getTableName(), null);
		DataAccessUtil.getInstance().update(entityDO);
	}

	private APIResult add(APIRequest request) throws Exception {
		DataObject dobj = convertToDO(request);
		DataAccessUtil.getInstance().update(dobj);
		Long id = dobj.getFirstRow(entity.getTableName()).getLong(entity.getIdentifierField().getColumnName());
		addHistory(id, "add", new ArrayList<>(), request.userId);
		return single(get(id));
	}

	private APIResult update(APIRequest request) throws Exception {
		DataObject dobj = fetch(request.entityId);
		if (dobj.isEmpty()) {
			throw new SDPAPIException(4008, "id");
		}
		DataObject old = (DataObject) dobj.clone();
		updateDOForEdit(request, dobj);
		DataAccessUtil.getInstance().update(dobj);
		List<FieldDiff> diffs = getDiff(old, dobj);
		if (!diffs.isEmpty()) {
			addHistory(request.entityId, "update", diffs, request.userId);
		}
		return single(get(request.entityId));
	}

	private APIResult delete(APIRequest request) throws Exception {
		EntityBeanObject bean = get(request.entityId);
		handleDelete(fetch(request.entityId), request, bean);
		return new APIResult(new EntityOrRelationshipResponse(entity.getName()));
	}

	private APIResult single(EntityBeanObject bean) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(bean);
		return new APIResult(er);
	}

	// ---- history ----

	protected List<FieldDiff> getDiff(DataObject oldDO, DataObject newDO) {
		List<FieldDiff> diffs = new ArrayList<>();
		Row before = oldDO.getFirstRow(entity.getTableName());
		Row after = newDO.getFirstRow(entity.getTableName());
		for (Field field : entity.getFields()) {
			Object prev = before.get(field.getColumnName());
			Object cur = after.get(field.getColumnName());
			if (!Objects.equals(prev, cur)) {
				diffs.add(new FieldDiff(field.getColumnName(), prev, cur));
			}
		}
		return diffs;
	}

	private void addHistory(Long id, String operation, List<FieldDiff> diffs, Long userId) throws DataAccessException {
		if (entity.getHistoryTable() == null) {
			return;
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row history = new Row(entity.getHistoryTable());
		history.set(entity.getIdentifierField().getColumnName(), id);
		history.set("OPERATION", operation);
		history.set("OPERATIONOWNERID", userId != null ? userId : ServiceDeskUtil.getInstance().getUserId());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		dobj.addRow(history);
		for (FieldDiff diff : diffs) {
			Row row = new Row(entity.getHistoryDiffTable());
			row.set("HISTORYID", history.get("HISTORYID"));
			row.set("COLUMNNAME", diff.getFieldOrColName());
			row.set("PREV_VALUE", diff.getPreviousValue() == null ? null : String.valueOf(diff.getPreviousValue()));
			row.set("CURRENT_VALUE", diff.getCurrentValue() == null ? null : String.valueOf(diff.getCurrentValue()));
			dobj.addRow(row);
		}
		DataAccessUtil.getInstance().update(dobj);
	}

	private JSONArray getHistoryJSON(Long id) throws Exception {
		String table = entity.getHistoryTable();
		String diffTable = entity.getHistoryDiffTable();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		sq.addJoin(new Join(table, diffTable, new String[] { "HISTORYID" }, new String[] { "HISTORYID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		sq.addSelectColumn(Column.getColumn(diffTable, "*"));
		sq.setCriteria(new Criteria(Column.getColumn(table, entity.getIdentifierField().getColumnName()), id, 0));
		sq.addSortColumn(new SortColumn(Column.getColumn(table, "OPERATIONTIME"), true));
		sq.addSortColumn(new SortColumn(Column.getColumn(table, "HISTORYID"), true));
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		JSONArray list = new JSONArray();
		for (Iterator<Row> it = dobj.getRows(table); it.hasNext();) {
			Row row = it.next();
			JSONArray diff = new JSONArray();
			for (Iterator<Row> d = dobj.getRows(diffTable, row); d.hasNext();) {
				Row diffRow = d.next();
				Field field = EntityFields.getFieldByColumnName(entity, diffRow.getString("COLUMNNAME"));
				diff.put(new JSONObject().put("field", new JSONObject().put("name", field.getName()))
						.put("previous_value", diffRow.get("PREV_VALUE") == null ? JSONObject.NULL : diffRow.get("PREV_VALUE"))
						.put("current_value", diffRow.get("CURRENT_VALUE") == null ? JSONObject.NULL : diffRow.get("CURRENT_VALUE")));
			}
			JSONObject json = new JSONObject().put("id", String.valueOf(row.get("HISTORYID"))).put("operation", row.get("OPERATION"))
					.put("operation_time", String.valueOf(row.get("OPERATIONTIME")))
					.put("by", new JSONObject().put("id", String.valueOf(row.get("OPERATIONOWNERID")))).put("diff", diff);
			list.put(transformHistoryJson(json, row));
		}
		return list;
	}

	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		return historyJson;
	}
}
