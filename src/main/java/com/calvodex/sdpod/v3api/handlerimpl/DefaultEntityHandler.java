package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

/**
 * The generic work of an entity: add, update, delete, get, list (list_info), links, meta
 * information, allowed values and history. Each write runs the entity's validator, then its
 * listener's before event, the write, the history and the after event; the records of a child
 * entity given in the input are added under the new record as requests of their own. Records are
 * shown through the entity's transformer. Handlers of single entities override the hooks.
 */
public class DefaultEntityHandler implements com.calvodex.sdpod.v3api.handler.EntityHandler, com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler {

	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());

	protected final Entity entity;
	/** History columns filled from the history's JSON keys ("description": the history description). */
	protected final Map<String, String> historyColumns = new LinkedHashMap<>();

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	/**
	 * Runs the request in the thread's transaction, or in one of its own that a failure rolls back,
	 * and turns a failure into the response's messages.
	 */
	public void handleAPICall(APIRequest request) {
		request.execute();
	}

	public APIResult process(APIRequest request) {
		TransactionManager tm = ResourcesUtil.getInstance().getUserTransaction();
		boolean own = false;
		try {
			own = tm.getStatus() == Status.STATUS_NO_TRANSACTION;
			if (own) {
				tm.begin();
			}
			if (!request.isSubRequest() && request.entityId != null) {
				request.navigationInfo = modifyNavigationInfo(request.entityId, request.navigationInfo);
			}
			validateURL(request);
			// a record's history is read by its id alone: that of common data (a fixed id) has no record
			EntityBeanObject bean = request.entityId != null && request.operation != EntityOperation.ADD
					&& !(request.operation == EntityOperation.GET && "history".equals(request.convenienceOperationName)) ? get(request.entityId) : null;
			// a read asks about no stored record that it would change; the record read is the request's bean
			request.authInfo = new AuthInfo(request.operation, request.operation == EntityOperation.GET ? null : bean);
			if (request.operation == EntityOperation.GET) {
				request.inputData.setCurrentBeanObject(bean);
			}
			String operation = request.operation.name().toLowerCase();
			if (!request.requestPolicy.skipAuthorization && !isAuthorized(request.authInfo, entity.getRoles(operation), bean, request)) {
				throw new SDPAPIException(4002);
			}
			if (request.er == null) {
				request.er = new EntityOrRelationshipResponse(entity.getName());
			}
			// the framework's own operations reach every handler, whatever operations it handles itself
			APIResult result = request.convenienceOperationName == null ? dispatch(request)
					: request.operation == EntityOperation.GET && OWN_OPERATIONS.contains(request.convenienceOperationName) ? ownOperation(request)
							: handleOperation(request);
			if (result.er != request.er) {
				// what the listeners reported on the request goes with the result
				result.er.addMessages(request.er.getMessages());
			}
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
		if (roles == null) {
			// those of the operation that a convenience operation needs the rights of
			EntityOperation operation = authInfo.parentOpertionToCheck != null ? authInfo.parentOpertionToCheck : authInfo.originalEntityOperation;
			roles = entity.getRoles(operation.name().toLowerCase());
		}
		for (int i = 0; i < roles.length(); i++) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(roles.getString(i))) {
				return true;
			}
		}
		return roles.isEmpty();
	}

	/** The token by which a client fetches the image (the user's photo) of a record. */
	public String generateImageToken(String entityName, Long id, APIRequest request, boolean unused) {
		return java.util.UUID.nameUUIDFromBytes((entityName + ":" + id).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
	}

	/** The navigation of a top-level request on a record; here as given. */
	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
		return info;
	}

	/**
	 * Convenience operations: "history" (GET on a record), "_metainfo", "_allowed_values" of a
	 * referring field (input "field", list_info) and "_total_count" (GET); "upload" (POST) adds a
	 * record with the file uploaded.
	 */
	public APIResult handleOperation(APIRequest request) throws Exception {
		return ownOperation(request);
	}

	private static final java.util.Set<String> OWN_OPERATIONS = java.util.Set.of("history", "_metainfo", "_total_count", "_allowed_values");

	private APIResult ownOperation(APIRequest request) throws Exception {
		String name = request.convenienceOperationName;
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
		if (request.operation == EntityOperation.ADD && "upload".equals(name)) {
			return dispatch(request);
		} else if (request.operation != EntityOperation.GET) {
			throw new SDPAPIException(4001, "operation");
		} else if ("history".equals(name) && request.entityId != null && entity.getHistoryTable() != null) {
			er.setData(getHistoryJSON(request.entityId));
		} else if ("_metainfo".equals(name)) {
			er.setData(getMetaInfoFor(request));
		} else if ("_total_count".equals(name)) {
			er.setData(new JSONObject().put(entity.getPluralName(), count(request)));
		} else if ("_allowed_values".equals(name)) {
			er.setData(getAllowedValues(request));
		} else {
			throw new SDPAPIException(4001, "operation");
		}
		return new APIResult(er);
	}

	public String[] getFieldsForAllowedValues() {
		return new String[] { "id", "name" };
	}

	// ---- reading records ----

	/** The query of the entity's table with the tables it joins. */
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
		JSONObject joins = entity.getJoins();
		List<String> joined = new ArrayList<>(List.of(entity.getTableName()));
		for (int pass = 0; pass < joins.length(); pass++) {
			// each table joins after the one it is joined from
			for (String table : joins.keySet()) {
				JSONArray join = joins.getJSONArray(table);
				if (!joined.contains(table) && joined.contains(join.getString(0))) {
					// a fifth element names the table that the key joins under an alias
					query.addJoin(new Join(join.getString(0), join.optString(4, table), new String[] { join.getString(1) }, new String[] { join.getString(2) },
							join.getString(0), table, "inner".equals(join.optString(3)) ? Join.INNER_JOIN : Join.LEFT_JOIN));
					joined.add(table);
				}
			}
		}
		return query;
	}

	/** The same query, for the validators and utilities that look records up. */
	public SelectQuery getSelectQuery() throws Exception {
		return getSelectQueryWithoutSelectColumns();
	}

	/** The criteria of the records a referring field may take, for the validators. */
	public Criteria getAllowedValuesCriteria(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB,
			ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	}

	/** Whether the joined table holds one row a record, keyed by its id, so its fields can be written. */
	private boolean isOwnTable(String table) {
		JSONArray join = entity.getJoins().optJSONArray(table);
		return table.equals(entity.getTableName())
				|| join != null && join.getString(0).equals(entity.getTableName()) && join.getString(1).equals(entity.getIdentifierField().getColumnName());
	}

	/** The record's rows: its own table's and those of the tables it joins. */
	private DataObject fetch(Long id, boolean ownTablesOnly) throws Exception {
		return DataAccessUtil.getInstance().get(ownTablesOnly ? getSelectQuery(id, true) : getSelectQueryForEntityGet(id));
	}

	/** The query of the record: the rows of its tables. */
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		return getSelectQuery(id, false);
	}

	private SelectQuery getSelectQuery(Long id, boolean ownTablesOnly) throws Exception {
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		for (String table : entity.getJoins().keySet()) {
			if (!ownTablesOnly || isOwnTable(table)) {
				query.addSelectColumn(Column.getColumn(table, "*"));
			}
		}
		Criteria criteria = new Criteria(Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()), id, QueryConstants.EQUAL);
		query.setCriteria(fixedCriteria() == null ? criteria : criteria.and(fixedCriteria()));
		return query;
	}

	/** The criteria of the entity's fixed column values ("Table.COLUMN"); null where it has none. */
	private Criteria fixedCriteria() {
		Criteria criteria = null;
		JSONObject fixed = entity.getFixedColumns();
		for (String column : fixed.keySet()) {
			String[] tableColumn = column.split("\\.");
			Criteria c = new Criteria(Column.getColumn(tableColumn[0], tableColumn[1]), fixed.get(column), QueryConstants.EQUAL);
			criteria = criteria == null ? c : criteria.and(c);
		}
		return criteria;
	}

	private static Object value(DataObject dobj, Field field) {
		Row row = dobj.getFirstRow(field.getTableName());
		return row == null ? null : row.get(field.getColumnName());
	}

	/** The record as a bean, with its referred records' partial data and its children; 4008 where there is none. */
	public EntityBeanObject get(Long id) throws Exception {
		DataObject dobj = fetch(id, false);
		if (dobj.getFirstRow(entity.getTableName()) == null) {
			throw new SDPAPIException("apicodes.4008.id", 4008, "id");
		}
		EntityTransformer transformer = entity.getTransformer();
		EntityBeanObject bean = entity.getNewBeanObject();
		bean.setId(id);
		for (Field field : entity.getFields()) {
			if (field.isCollection()) {
				bean.put(field, getChildren(field.getChildEntity(), id));
			} else if (field.getColumnName() != null) {
				transformer.putInJSONObject(bean, field, value(dobj, field), null);
			}
		}
		return bean;
	}

	private JSONArray getChildren(Entity child, Long id) throws Exception {
		Field ref = EntityFields.getRelationshipField(entity, child);
		SelectQuery query = new SelectQueryImpl(Table.getTable(child.getTableName()));
		String idColumn = child.getIdentifierField().getColumnName();
		query.addSelectColumn(Column.getColumn(child.getTableName(), idColumn));
		Criteria criteria = new Criteria(Column.getColumn(child.getTableName(), ref.getColumnName()), id, QueryConstants.EQUAL);
		// the child's own records, where its entity shares a table with another (fixed columns)
		Criteria fixed = child.getHandler().fixedCriteria();
		query.setCriteria(fixed == null ? criteria : criteria.and(fixed));
		query.addSortColumn(new SortColumn(Column.getColumn(child.getTableName(), idColumn), true));
		JSONArray children = new JSONArray();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows(child.getTableName()); it.hasNext();) {
			children.put(child.getHandler().get(it.next().getLong(idColumn)));
		}
		return children;
	}

	/** The id and partial data (the fields the entity names) of a record, which a get of it may hide; null where there is none. */
	public EntityBeanObject getPartialData(Long id) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(getSelectQuery(id, false));
		if (dobj.getFirstRow(entity.getTableName()) == null) {
			return null;
		}
		EntityBeanObject bean = entity.getNewBeanObject();
		bean.setId(id);
		for (String name : entity.getPartialFields()) {
			Field field = entity.getFieldByName(name);
			if (field != null) {
				entity.getTransformer().putInJSONObject(bean, field, value(dobj, field), null);
			}
		}
		return bean;
	}

	/** Puts the column's value, as the field of the column shows it, in a partial data object. */
	protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
		Field field = EntityFields.getFieldByColumnName(entity, colName);
		if (field != null) {
			entity.getTransformer().putInJSONObject(obj, field, value, null);
		}
	}

	/** The partial data of the records of the ids, for the field that refers to them. */
	public JSONArray getPartialData(Object[] ids, String fieldName) throws Exception {
		JSONArray partials = new JSONArray();
		for (Object id : ids) {
			EntityBeanObject partial = getPartialData(Long.valueOf(id.toString()));
			if (partial != null) {
				partials.put(partial);
			}
		}
		return partials;
	}

	/** The record as shown: through the transformers of its entity and of its children. */
	private EntityBeanObject render(EntityBeanObject bean, Entity of, APIRequest request) throws Exception {
		return render(bean, of, request, request.navigationInfo);
	}

	private EntityBeanObject render(EntityBeanObject bean, Entity of, APIRequest request, NavigationInfo navigation) throws Exception {
		for (Field field : of.getFields()) {
			JSONArray children = field.isCollection() ? bean.optJSONArray(field.getName()) : null;
			for (int i = 0; children != null && i < children.length(); i++) {
				render((EntityBeanObject) children.get(i), field.getChildEntity(), request, new NavigationInfo(of, bean.getId(), field, navigation));
			}
		}
		// the list_info goes to the transformers of a list alone
		ListInfo listInfo = request.operation == EntityOperation.GET && request.entityId == null ? request.inputData.getListInfo() : null;
		of.getTransformer().transformEntityJSON(bean, listInfo, null, navigation);
		return bean;
	}

	protected APIResult getOne(APIRequest request) throws Exception {
		EntityBeanObject bean = render(request.inputData.getCurrentBeanObject(), entity, request);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(bean);
		er.setMeta(new JSONObject().put("links", getLinks(request.entityId, request, bean, false, null))
				.put("non_editable_fields", getNonEditableFields(request.entityId, bean, "edit")));
		return new APIResult(er);
	}

	/**
	 * The criteria of filter_by: those that the entity's "filters" give the name, as search
	 * criteria ("$user": the signed-in user, "$now": the time); none for another name.
	 */
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Object filter = input.getFilterName() == null ? null : entity.getFilters().opt(input.getFilterName());
		if (filter == null) {
			return null;
		}
		try {
			return searchCriteria(new JSONArray(filter.toString().replace("\"$user\"", String.valueOf(APIContext.getAPIRequest().userId))
					.replace("\"$now\"", String.valueOf(System.currentTimeMillis()))));
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			throw new SDPAPIException(4001, "filter_by");
		}
	}

	/** Narrows a list to the records the user may see; here all. */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	/** The ids of the listed records: of the page, sorted, or (all) every one that matches. */
	/** The query of the listed records: filter, parent, search and scoping, with no columns. */
	private SelectQuery listQuery(APIRequest request) throws Exception {
		ListInfo listInfo = request.inputData.getListInfo();
		JSONObject li = listInfo.getListInfo();
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		Criteria criteria = getFilterCriteria(sq, listInfo, request.navigationInfo);
		if (fixedCriteria() != null) {
			criteria = criteria == null ? fixedCriteria() : criteria.and(fixedCriteria());
		}
		NavigationInfo nav = request.navigationInfo;
		Field parentRef = nav == null ? null : EntityFields.getRelationshipField(nav.getParentEntity(), entity);
		if (parentRef != null) {
			Criteria c = new Criteria(Column.getColumn(parentRef.getTableName(), parentRef.getColumnName()), nav.getParentId(), QueryConstants.EQUAL);
			criteria = criteria == null ? c : criteria.and(c);
		}
		Object search = li.opt("search_criteria");
		if (search != null) {
			Criteria searchCriteria = searchCriteria(search);
			criteria = criteria == null ? searchCriteria : criteria.and(searchCriteria);
		}
		sq.setCriteria(criteria);
		applyScopingRulesForSelectQuery(sq, request);
		return sq;
	}

	/** How many records the list has. */
	private int count(APIRequest request) throws Exception {
		String table = entity.getTableName();
		String idColumn = entity.getIdentifierField().getColumnName();
		SelectQuery sq = listQuery(request);
		// only the count: what a handler's scoping rules select is left out
		sq.getSelectColumns().forEach(sq::removeSelectColumn);
		Column count = Column.getColumn(table, idColumn).count();
		count.setColumnName(idColumn);
		sq.addSelectColumn(count);
		return DataAccessUtil.getInstance().get(sq).getFirstRow(table).getInt(idColumn);
	}

	private List<Long> listIds(APIRequest request, boolean page) throws Exception {
		JSONObject li = request.inputData.getListInfo().getListInfo();
		String table = entity.getTableName();
		String idColumn = entity.getIdentifierField().getColumnName();
		SelectQuery sq = listQuery(request);
		sq.addSelectColumn(Column.getColumn(table, idColumn));
		if (page) {
			String sortName = li.optString("sort_field", "id");
			Field sort = entity.getFieldByName(sortName);
			Column sortColumn = sort == null || sort.getColumnName() == null ? null : Column.getColumn(sort.getTableName(), sort.getColumnName());
			Field ref = sort == null && sortName.contains(".") ? entity.getFieldByName(sortName.substring(0, sortName.indexOf('.'))) : null;
			Field refField = ref == null || ref.getRefEntity() == null ? null : ref.getRefEntity().getFieldByName(sortName.substring(sortName.indexOf('.') + 1));
			if (refField != null && refField.getColumnName() != null && refField.getTableName().equals(ref.getRefEntity().getTableName())) {
				// a field of the referred record ("o365_service.name"): that record joined for the sort
				sq.addJoin(new Join(ref.getTableName(), refField.getTableName(), new String[] { ref.getColumnName() },
						new String[] { ref.getRefEntity().getIdentifierField().getColumnName() }, ref.getTableName(), "sort_" + ref.getName(), Join.LEFT_JOIN));
				sortColumn = Column.getColumn("sort_" + ref.getName(), refField.getColumnName());
			}
			if (sortColumn == null) {
				throw new SDPAPIException(4001, "sort_field");
			}
			sq.addSortColumn(new SortColumn(sortColumn, !"desc".equalsIgnoreCase(li.optString("sort_order"))));
			if (sort == null || !sort.isIdentifier()) {
				sq.addSortColumn(new SortColumn(Column.getColumn(table, idColumn), true));
			}
			sq.setRange(new Range(Math.max(li.optInt("start_index", 1), 1), li.optInt("row_count", 10)));
		}
		List<Long> ids = new ArrayList<>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(sq).getRows(table); it.hasNext();) {
			ids.add(it.next().getLong(idColumn));
		}
		return ids;
	}

	private APIResult list(APIRequest request) throws Exception {
		JSONObject li = request.inputData.getListInfo().getListInfo();
		JSONArray groupBy = li.optJSONArray("group_by");
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getPluralName());
		if (groupBy != null) {
			JSONArray beans = new JSONArray();
			Map<String, JSONObject> groups = new LinkedHashMap<>();
			for (Long id : listIds(request, false)) {
				EntityBeanObject bean = get(id);
				JSONObject group = new JSONObject();
				for (int i = 0; i < groupBy.length(); i++) {
					group.put(groupBy.getString(i), bean.opt(groupBy.getString(i)));
				}
				String key = group.keySet().stream().map(k -> String.valueOf(group.opt(k) instanceof JSONObject ? ((JSONObject) group.get(k)).opt("id") : group.get(k)))
						.reduce("", (a, b) -> a + "|" + b);
				groups.computeIfAbsent(key, k -> group.put("id:count", 0L));
				groups.get(key).put("id:count", groups.get(key).getLong("id:count") + 1);
			}
			groups.values().forEach(beans::put);
			er.setListInfo(new JSONObject().put("row_count", beans.length()).put("group_by", groupBy));
			er.setData(records(beans));
			return new APIResult(er);
		}
		int total = count(request);
		JSONArray beans = converToJSONArray(request, null, request.inputData.getListInfo());
		int startIndex = Math.max(li.optInt("start_index", 1), 1);
		JSONObject info = new JSONObject().put("row_count", beans.length()).put("start_index", startIndex).put("sort_field", li.optString("sort_field", "id"))
				.put("sort_order", li.optString("sort_order", "asc")).put("has_more_rows", startIndex - 1 + beans.length() < total);
		if (li.optBoolean("get_total_count")) {
			info.put("total_count", total);
		}
		er.setListInfo(info);
		er.setData(records(beans));
		return new APIResult(er);
	}

	/** The records of the list's page as shown (the records are read by id; the query is not used here). */
	protected JSONArray converToJSONArray(APIRequest request, SelectQuery unused, ListInfo listInfo) throws Exception {
		JSONArray beans = new JSONArray();
		List<Long> ids = listIds(request, true);
		Map<Long, Object[]> records = new LinkedHashMap<>();
		ids.forEach(id -> records.put(id, new Object[0]));
		entity.getTransformer().initListRendering(request, records);
		EntityTransformer transformer = entity.getTransformer();
		for (Long id : ids) {
			EntityBeanObject bean = get(id);
			for (Field field : entity.getFields()) {
				Object ref = field.getRefEntity() == null || field.isCollection() ? null : bean.opt(field.getName());
				if (ref != null) {
					transformer.putRefObjectForListView(bean, field, field.getRefEntity(), field.getRefEntity().getIdentifierField(),
							ref instanceof JSONObject ? ((JSONObject) ref).opt("id") : null, request.inputData.getListInfo());
				}
			}
			beans.put(render(bean, entity, request));
		}
		return beans;
	}

	/** The column of the child's table that holds the parent's id: the child's field that refers to the parent entity. */
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		for (Field field : entity.getFields()) {
			if (field.getRefEntity() != null && !field.isCollection() && parentTable.equals(field.getRefEntity().getTableName())) {
				return field.getColumnName();
			}
		}
		return null;
	}

	/** The column with which the field refers to its record; null for a field of no column. */
	public String getReferringColumnName(Field refField) throws Exception {
		return refField.getColumnName();
	}

	/** The criteria that narrow the entity's history records (a handler's own); none here. */
	protected Criteria getCriteriaForHistoryRecords() {
		return null;
	}

	/** Checks the request's path before it is served; here nothing. */
	protected void validateURL(APIRequest request) throws Exception {
	}

	/** A list's records as the data of its response: an array of them. */
	private static JSONObject[] records(JSONArray beans) {
		JSONObject[] records = new JSONObject[beans.length()];
		for (int i = 0; i < records.length; i++) {
			records[i] = beans.getJSONObject(i);
		}
		return records;
	}

	/**
	 * The criteria of search_criteria: a rule {field, condition, value} (conditions: is or =, is not
	 * or !=, greater than, lesser than; a list of values: any of them; no value: empty; a field
	 * "x.id": the record x refers to), or an array of rules joined by their logical_operator (AND,
	 * OR), each with optional children.
	 */
	/** The criteria of the rule, for a query of this entity. */
	public Criteria getCriteria(com.calvodex.sdpod.v3api.rule.Rule rule, SelectQuery query) throws Exception {
		return searchCriteria(rule.getCriteria());
	}

	private Criteria searchCriteria(Object search) throws Exception {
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
		String name = rule.optString("field");
		Field ref = name.contains(".") ? entity.getFieldByName(name.substring(0, name.indexOf('.'))) : null;
		if (ref != null && ref.getRefEntity() != null && !ref.isCollection() && !name.endsWith(".id")) {
			// a field of the referred record ("approver.name"): the records that refer to those that match
			Entity refEntity = ref.getRefEntity();
			List<Object> ids = new ArrayList<>(List.of(-1L));
			JSONObject refRule = new JSONObject(rule.toString()).put("field", name.substring(name.indexOf('.') + 1));
			refRule.remove("children");
			DataAccessUtil.getInstance().get(refEntity.getTableName(), refEntity.getHandler().searchCriteria(refRule)).getRows(refEntity.getTableName())
					.forEachRemaining(row -> ids.add(row.get(refEntity.getIdentifierField().getColumnName())));
			return withChildren(new Criteria(Column.getColumn(ref.getTableName(), ref.getColumnName()), ids, QueryConstants.IN), rule);
		}
		Field field = entity.getFieldByName(name.endsWith(".id") ? name.substring(0, name.length() - 3) : name);
		if (field == null || field.getColumnName() == null) {
			throw new SDPAPIException(4001, "search_criteria");
		}
		Column column = Column.getColumn(field.getTableName(), field.getColumnName());
		String condition = rule.optString("condition", "is").toLowerCase();
		Object value;
		try {
			// "value", or "values"; a list as JSON or as a Java array
			Object given = rule.has("value") ? rule.get("value") : rule.opt("values");
			JSONArray values = given instanceof JSONArray ? (JSONArray) given : given != null && given.getClass().isArray() ? new JSONArray(given) : null;
			if (values != null) {
				List<Object> list = new ArrayList<>();
				for (Object v : values) {
					list.add(field.toColumnValue(v));
				}
				value = list;
			} else {
				value = field.toColumnValue(given);
			}
		} catch (IllegalArgumentException e) {
			throw new SDPAPIException(4001, "search_criteria");
		}
		boolean caseSensitive = !(value instanceof String);
		Criteria criteria;
		switch (condition) {
		case "is":
		case "=":
		case "eq":
			criteria = new Criteria(column, value, value instanceof List ? QueryConstants.IN : QueryConstants.EQUAL, caseSensitive);
			break;
		case "contains":
			criteria = new Criteria(column, "*" + value + "*", QueryConstants.LIKE, false);
			break;
		case "is not":
		case "!=":
			criteria = new Criteria(column, value, value instanceof List ? QueryConstants.NOT_IN : QueryConstants.NOT_EQUAL, caseSensitive);
			if (value != null && !(value instanceof List && ((List<?>) value).isEmpty())) {
				criteria = criteria.or(new Criteria(column, null, QueryConstants.EQUAL));
			}
			break;
		case "greater than":
			criteria = new Criteria(column, value, QueryConstants.GREATER_THAN);
			break;
		case "lesser than":
			criteria = new Criteria(column, value, QueryConstants.LESS_THAN);
			break;
		default:
			throw new SDPAPIException(4001, "search_criteria");
		}
		return withChildren(criteria, rule);
	}

	/** The rule's criteria joined with those of its children (by the first child's logical_operator). */
	private Criteria withChildren(Criteria criteria, JSONObject rule) throws Exception {
		JSONArray children = rule.optJSONArray("children");
		if (children != null && !children.isEmpty()) {
			Criteria c = searchCriteria(children);
			criteria = "OR".equalsIgnoreCase(children.getJSONObject(0).optString("logical_operator")) ? criteria.or(c) : criteria.and(c);
		}
		return criteria;
	}

	/** The links of a record: its entity's convenience operations. */
	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		JSONArray links = new JSONArray();
		if (eid != null) {
			for (Object link : entity.getLinks()) {
				String name = ((JSONObject) link).getString("name");
				links.put(new JSONObject().put("name", name).put("method", ((JSONObject) link).optString("method", "get"))
						.put("href", "/api/v3/" + entity.getPluralName() + "/" + eid + "/" + name));
			}
		}
		return links;
	}

	/** A file's path is set by its upload alone. */
	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper) {
		return entity.getFieldByName("path") != null ? new JSONArray().put("path") : new JSONArray();
	}

	/** The entity's fields: name, display name, type, the entity each refers to. */
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject fields = new JSONObject();
		for (Field field : entity.getFields()) {
			JSONObject meta = new JSONObject().put("name", field.getName()).put("display_name", field.getDisplayValue())
					.put("type", field.isCollection() ? "collection" : field.getFieldType().name().toLowerCase());
			if (field.getRefEntity() != null && !field.isCollection()) {
				meta.put("ref_entity", field.getRefEntity().getName());
			}
			fields.put(field.getName(), meta);
		}
		return new JSONObject().put("name", entity.getName()).put("fields", fields);
	}

	/**
	 * Narrows the records a referring field may take; here to the given criteria. On a write the
	 * criteria name the record given; for allowed values they take every record.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData,
			Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData instanceof JSONObject ? (JSONObject) referEntData : null,
				currentValueInDB == null ? null : new ArrayList<>(List.of(Long.valueOf(currentValueInDB.toString()))), apiRequest);
	}

	/** Narrows the records of another entity that a field of this one may take, on the older hook's terms; here as given. */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON,
			ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	/** The criteria of this entity's records that any referring field may take; here as given. */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria cri, Entity referringEntity, Field referringField, Long referringEntityId,
			JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return cri;
	}

	/** The criteria of this entity's records that the referring field may take: this entity's base, then the referring handler's. */
	private Criteria allowedValuesCriteria(Criteria criteria, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON,
			Long currentValueInDB, ArrayList<Join> joins, APIRequest request) throws Exception {
		ArrayList<Long> current = currentValueInDB == null ? null : new ArrayList<>(List.of(currentValueInDB));
		criteria = getBaseCriteriaForAllowedValues(criteria, referringEntity, referringField, referringEntityId, thisEntityJSON, current, request);
		return referringEntity.getHandler().getAllowedValuesCriteria(criteria, entity, referringEntityId, referringField, thisEntityJSON, currentValueInDB,
				joins, request);
	}

	/**
	 * The id of the record of this entity that a referring field's value names (by id, or by its
	 * fields such as name), among the values the field may take; 4001 where there is none.
	 */
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON,
			Long currentValueInDB) throws Exception {
		Criteria criteria = null;
		for (String key : thisEntityJSON.keySet()) {
			Field field = entity.getFieldByName(key);
			if (field != null && field.getColumnName() != null && field.getRefEntity() == null && !(thisEntityJSON.get(key) instanceof JSONObject)) {
				Object stored = entity.getTransformer().getValueToStore(field, thisEntityJSON.get(key));
				Criteria c = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), stored, QueryConstants.EQUAL, !(stored instanceof String));
				criteria = criteria == null ? c : criteria.and(c);
			}
		}
		if (criteria == null) {
			throw new SDPAPIException(4001, referringField.getName());
		}
		ArrayList<Join> joins = new ArrayList<>();
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		query.setCriteria(allowedValuesCriteria(criteria, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, joins,
				APIContext.getAPIRequest()));
		joins.forEach(query::addJoin);
		query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()));
		Object id = DataAccessUtil.getInstance().get(query).getFirstValue(entity.getTableName(), entity.getIdentifierField().getColumnName());
		if (id == null) {
			throw new SDPAPIException(4001, referringField.getName());
		}
		return (Long) id;
	}

	private JSONArray getAllowedValues(APIRequest request) throws Exception {
		Field field = entity.getFieldByName(request.inputData.getInputJSON().optString("field"));
		Entity ref = field == null || field.isCollection() ? null : field.getRefEntity();
		if (ref == null) {
			throw new SDPAPIException(4001, "field");
		}
		String idColumn = ref.getIdentifierField().getColumnName();
		SelectQuery query = ref.getHandler().getSelectQueryWithoutSelectColumns();
		ArrayList<Join> joins = new ArrayList<>();
		query.setCriteria(ref.getHandler().allowedValuesCriteria(new Criteria(Column.getColumn(ref.getTableName(), idColumn), null, QueryConstants.NOT_EQUAL), entity,
				field, request.entityId, null, null, joins, request));
		joins.forEach(query::addJoin);
		query.addSelectColumn(Column.getColumn(ref.getTableName(), idColumn));
		query.addSortColumn(new SortColumn(Column.getColumn(ref.getTableName(), idColumn), true));
		List<Object> ids = new ArrayList<>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows(ref.getTableName()); it.hasNext();) {
			ids.add(it.next().getLong(idColumn));
		}
		return ref.getHandler().getPartialData(ids.toArray(), field.getName());
	}

	// ---- add, update, delete ----

	/** A bean of the entity from input JSON: referred records and children as beans of their entities; 4001 for an unknown field. */
	private EntityBeanObject toBean(Entity of, JSONObject input) throws SDPAPIException {
		EntityBeanObject bean = of.getNewBeanObject();
		for (String name : input.keySet()) {
			Field field = of.getFieldByName(name);
			if (field == null || field.isIdentifier()) {
				throw new SDPAPIException(4001, name);
			}
			bean.put(name, toBeanValue(field, input.get(name)));
			bean.insertTrackedKey(name);
		}
		return bean;
	}

	private Object toBeanValue(Field field, Object value) throws SDPAPIException {
		if (value == JSONObject.NULL) {
			return value;
		}
		if (field.getRefEntity() != null && !field.isCollection()) {
			EntityBeanObject ref = field.getRefEntity().getNewBeanObject();
			if (value instanceof JSONObject) {
				((JSONObject) value).keySet().forEach(k -> ref.put(k, ((JSONObject) value).get(k)));
			} else {
				ref.put("id", value.toString());
			}
			return ref;
		}
		if (field.isCollection()) {
			JSONArray children = new JSONArray();
			if (!(value instanceof JSONArray)) {
				throw new SDPAPIException(4001, field.getName());
			}
			for (Object child : (JSONArray) value) {
				if (!(child instanceof JSONObject)) {
					throw new SDPAPIException(4001, field.getName());
				}
				// a child given with its id is one of the record's to update
				JSONObject given = new JSONObject(child.toString());
				Object id = given.remove("id");
				EntityBeanObject childBean = toBean(field.getChildEntity(), given);
				if (id != null && id != JSONObject.NULL) {
					childBean.setId(Long.valueOf(id.toString()));
				}
				children.put(childBean);
			}
			return children;
		}
		return field.getFieldType() == FieldType.DATETIME && !(value instanceof JSONObject) ? new JSONObject().put("value", value) : value;
	}

	private JSONObject input(APIRequest request) throws SDPAPIException {
		JSONObject input = request.inputData.getInputJSON().optJSONObject(entity.getName());
		if (input == null) {
			throw new SDPAPIException(4012, entity.getName());
		}
		return input;
	}

	/** Sets the columns of the fields to the rows of their tables, adding a row where a table has none yet. */
	private void setColumns(DataObject dobj, EntityBeanObject bean, Iterable<String> names) throws Exception {
		Row main = dobj.getFirstRow(entity.getTableName());
		for (String name : names) {
			Field field = entity.getFieldByName(name);
			if (field == null || field.getColumnName() == null || field.isIdentifier() || field.isReadOnly() || !isOwnTable(field.getTableName())) {
				continue;
			}
			Row row = dobj.getFirstRow(field.getTableName());
			if (row == null) {
				row = new Row(field.getTableName());
				row.set(entity.getJoins().getJSONArray(field.getTableName()).getString(2), main.get(entity.getIdentifierField().getColumnName()));
				dobj.addRow(row);
			}
			row.set(field.getColumnName(), entity.getTransformer().getValueToStore(field, bean.opt(name)));
		}
	}

	protected DataObject convertToDO(APIRequest request) throws Exception {
		EntityBeanObject bean = request.inputData.getCurrentBeanObject();
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(entity.getTableName());
		dobj.addRow(row);
		List<String> names = new ArrayList<>(bean.keySet());
		for (Field field : entity.getFields()) {
			// a field not given is stored only where the transformer stores a value for none
			if (!bean.has(field.getName()) && field.getColumnName() != null && entity.getTransformer().getValueToStore(field, null) != null) {
				names.add(field.getName());
			}
		}
		setColumns(dobj, bean, names);
		// a table joined inner on the record's id is a part of the record: its row comes with it
		JSONObject joins = entity.getJoins();
		for (String table : joins.keySet()) {
			JSONArray join = joins.getJSONArray(table);
			if ("inner".equals(join.optString(3)) && entity.getTableName().equals(join.getString(0)) && dobj.getFirstRow(table) == null) {
				Row part = new Row(table);
				part.set(join.getString(2), row.get(join.getString(1)));
				dobj.addRow(part);
			}
		}
		JSONObject fixed = entity.getFixedColumns();
		for (String column : fixed.keySet()) {
			String[] tableColumn = column.split("\\.");
			Row target = dobj.getFirstRow(tableColumn[0]);
			if (target == null) {
				target = new Row(tableColumn[0]);
				target.set(entity.getJoins().getJSONArray(tableColumn[0]).getString(2), row.get(entity.getIdentifierField().getColumnName()));
				dobj.addRow(target);
			}
			target.set(tableColumn[1], fixed.get(column));
		}
		return dobj;
	}

	/** Sets the changed fields of the request's bean to the record's rows. */
	protected void updateDOForEdit(APIRequest request, DataObject dobj) throws Exception {
		setColumns(dobj, request.inputData.getCurrentBeanObject(),
				DefaultEntityValidator.getDiff(request.authInfo.oldBean, request.inputData.getCurrentBeanObject()).keySet());
	}

	/** Deletes the record; an entity with a delete flag (delete_flag) only sets it. */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		Field flag = entity.getFieldByName(entity.getDeleteFlag());
		for (String table : entityDO.getTableNames()) {
			if (flag != null) {
				entityDO.set(flag.getTableName(), flag.getColumnName(), Boolean.TRUE);
			} else {
				entityDO.deleteRows(table, null);
			}
		}
		DataAccessUtil.getInstance().update(entityDO);
	}

	private void fire(APIRequest request, EntityBeanObject bean, EntityBeanObject old, Map<String, FieldDiff> diff, boolean before) throws Exception {
		EntityListener listener = entity.getListener();
		if (listener != null) {
			EntityEvent event = new EntityEvent(request, bean, old, diff);
			if (before) {
				listener.beforeDBEvent(event);
			} else {
				listener.afterDBEvent(event);
			}
		}
	}

	protected APIResult add(APIRequest request) throws Exception {
		JSONObject input = request.inputData.getFileList().isEmpty() ? input(request) : request.inputData.getInputJSON().optJSONObject(entity.getName());
		if (input != null && !request.inputData.getFileList().isEmpty() && entity.getFieldByName("file") != null) {
			AttachmentAPIUtil.getInstance().storeUploadAsFile(request, input);
		}
		EntityBeanObject bean = toBean(entity, input == null ? new JSONObject() : input);
		if (entity.getFieldByName("path") != null) {
			AttachmentAPIUtil.getInstance().storeUploadedFile(request, bean);
		}
		Long id = addBean(request, bean);
		return single(render(get(id), entity, request));
	}

	/** Adds the record of the bean, then the children it holds; returns its id. */
	private Long addBean(APIRequest request, EntityBeanObject bean) throws Exception {
		for (Field field : entity.getFields()) {
			Object def = field.getDefaultValue();
			if (def != null && !bean.has(field.getName())) {
				bean.put(field, "$now".equals(def) ? new JSONObject().put("value", System.currentTimeMillis())
						: toBeanValue(field, "$user".equals(def) ? request.userId : def instanceof JSONObject ? new JSONObject(def.toString()) : def));
			}
		}
		EntityBeanUtil.fillRefEntityDataFromNavigationInfo(entity, bean, request.navigationInfo);
		request.inputData.setCurrentBeanObject(bean);
		entity.getValidator().validateAndPreProcess(null, bean);
		Map<String, FieldDiff> diff = DefaultEntityValidator.getDiff(null, bean);
		fire(request, bean, null, diff, true);
		DataObject dobj = convertToDO(request);
		DataAccessUtil.getInstance().update(dobj);
		Long id = dobj.getFirstRow(entity.getTableName()).getLong(entity.getIdentifierField().getColumnName());
		bean.setId(id);
		writeHistory(request, "add", id, null, dobj, bean);
		writeChildren(request, bean, id, new ArrayList<>(bean.keySet()));
		fire(request, bean, null, diff, false);
		sysLog(bean, EntityOperation.ADD, diff);
		return id;
	}

	/** Adds or updates (where it has an id) a child record under this record, as a request of its own inside this one. */
	private void writeChild(APIRequest parent, Entity child, EntityBeanObject bean, Long parentId) throws Exception {
		EntityOperation operation = bean.getId() == null ? EntityOperation.ADD : EntityOperation.UPDATE;
		APIRequest sub = new APIRequest.SubApiRequest(parent, child, bean.getId(), operation, new InputData(null));
		sub.requestPolicy.skipAuthorization = parent.requestPolicy.skipAuthorization;
		sub.requestPolicy.fromClient = parent.requestPolicy.fromClient;
		sub.requestPolicy.skipBasicValidation = parent.requestPolicy.skipBasicValidation;
		sub.navigationInfo = new NavigationInfo(entity, parentId, EntityFields.getCollectionField(entity, child), parent.navigationInfo);
		DefaultEntityHandler handler = child.getHandler();
		sub.authInfo = new AuthInfo(operation, bean.getId() == null ? null : handler.get(bean.getId()));
		APIContext.push(sub);
		try {
			// the roles were checked for the parent's write; the child's own rules still apply
			if (!sub.requestPolicy.skipAuthorization && !handler.isAuthorized(sub.authInfo, new JSONArray(), sub.authInfo.oldBean, sub)) {
				throw new SDPAPIException(4002);
			}
			if (operation == EntityOperation.ADD) {
				handler.addBean(sub, bean);
			} else {
				// what was given over the stored values of the fields that have a default (flags the validators
				// read); the other fields left out stay out, so that a validator sees which ones were given
				EntityBeanObject stored = sub.authInfo.oldBean;
				for (Field field : child.getFields()) {
					if (field.getDefaultValue() != null && !bean.has(field.getName()) && stored.has(field.getName())) {
						bean.put(field.getName(), stored.get(field.getName()));
					}
				}
				handler.updateBean(sub, bean);
			}
		} finally {
			APIContext.pop();
		}
	}

	/** Writes the children that the bean holds in the collections given. */
	private void writeChildren(APIRequest request, EntityBeanObject bean, Long id, List<String> collections) throws Exception {
		for (Field field : entity.getFields()) {
			JSONArray children = field.isCollection() && collections.contains(field.getName()) ? bean.optJSONArray(field.getName()) : null;
			for (int i = 0; children != null && i < children.length(); i++) {
				writeChild(request, field.getChildEntity(), (EntityBeanObject) children.get(i), id);
			}
		}
	}

	private APIResult update(APIRequest request) throws Exception {
		JSONObject input = new JSONObject(input(request).toString());
		// the path names the record: an id given with it (a record passed on whole) is left out
		input.remove("id");
		EntityBeanObject bean = get(request.entityId);
		EntityBeanObject given = toBean(entity, input);
		JSONArray locked = request.requestPolicy.fromClient ? getNonEditableFields(request.entityId, bean, "edit") : new JSONArray();
		for (String name : given.keySet()) {
			if (locked.toList().contains(name) && DefaultEntityValidator.getDiff(bean, given).containsKey(name)) {
				throw new SDPAPIException("sdp.api.error.not_editable", 4009, name);
			}
			bean.put(name, merged(name, bean.opt(name), given.get(name)));
			bean.insertTrackedKey(name);
		}
		updateBean(request, bean);
		return single(render(get(request.entityId), entity, request));
	}

	/** The value given, or for a field whose stored object an update merges into ("merge"), the stored one with the keys given. */
	private Object merged(String name, Object stored, Object given) {
		Field field = entity.getFieldByName(name);
		if (field == null || !field.isMerged() || !(stored instanceof JSONObject) || !(given instanceof JSONObject)) {
			return given;
		}
		JSONObject merged = new JSONObject(stored.toString());
		((JSONObject) given).keySet().forEach(key -> merged.put(key, ((JSONObject) given).get(key)));
		return merged;
	}

	/** Updates the record to the bean, then the children of the collections the bean tracks. */
	private void updateBean(APIRequest request, EntityBeanObject bean) throws Exception {
		request.inputData.setCurrentBeanObject(bean);
		EntityBeanObject old = request.authInfo.oldBean;
		entity.getValidator().validateAndPreProcess(old, bean);
		Map<String, FieldDiff> diff = DefaultEntityValidator.getDiff(old, bean);
		fire(request, bean, old, diff, true);
		DataObject dobj = fetch(request.entityId, true);
		DataObject oldDO = (DataObject) dobj.clone();
		updateDOForEdit(request, dobj);
		DataAccessUtil.getInstance().update(dobj);
		writeHistory(request, "edit", request.entityId, oldDO, dobj, bean);
		writeChildren(request, bean, request.entityId, bean.getTrackedJSONKeys());
		fire(request, bean, old, diff, false);
		sysLog(bean, EntityOperation.UPDATE, diff);
	}

	private APIResult delete(APIRequest request) throws Exception {
		EntityBeanObject bean = request.authInfo.oldBean;
		fire(request, null, bean, new HashMap<>(), true);
		if (entity.getHistoryTable() == null) {
			// the parent's history tells of the record while it is still there
			propagateHistoryToParent(request.entityId, "delete", getHistoryDescription("delete", bean), null, request.navigationInfo, new ArrayList<>(), bean,
					entityIDMap(request, request.entityId), null);
		}
		handleDelete(fetch(request.entityId, true), request, bean);
		if (isHistoryToBeCapturedForDelete() && entity.getHistoryTable() != null) {
			addHistory(request.entityId, "delete", getHistoryDescription("delete", bean), new ArrayList<>(), null, entityIDMap(request, request.entityId), null);
		}
		fire(request, null, bean, new HashMap<>(), false);
		sysLog(bean, EntityOperation.DELETE, new HashMap<>());
		return new APIResult(new EntityOrRelationshipResponse(entity.getName()));
	}

	/** The API path of the record (under its parents' records, from the parent each refers to); of its entity for an add. */
	@Override
	public String getAPIURLPath(ENTITY_OPERATION_TYPE operation, EntityBeanObject bean) {
		String path = "/" + entity.getPath() + (operation == ENTITY_OPERATION_TYPE.ADD || bean.getId() == null ? "" : "/" + bean.getId());
		Entity child = entity;
		JSONObject record = bean;
		while (child.getParentEntityName() != null && record != null) {
			Entity parent = Entity.getByName(child.getParentEntityName());
			Field ref = EntityFields.getRelationshipField(parent, child);
			JSONObject parentRecord = ref == null ? null : record.optJSONObject(ref.getName());
			if (parentRecord == null || !parentRecord.has("id")) {
				break;
			}
			path = "/" + parent.getPath() + "/" + parentRecord.get("id") + path;
			try {
				record = parent.getHandler().get(Long.valueOf(parentRecord.get("id").toString()));
			} catch (Exception e) {
				record = null;
			}
			child = parent;
		}
		return path;
	}

	/** What the system log records of a write (message, sub_module...); null where the entity's writes are not logged. */
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		return null;
	}

	private void sysLog(EntityBeanObject bean, EntityOperation operation, Map<String, FieldDiff> diff) {
		HashMap<String, String> info = getSysLogInfo(bean, operation, diff);
		if (info != null) {
			LOGGER.log(Level.INFO, "System log: {0}", info);
		}
	}

	private APIResult single(EntityBeanObject bean) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(bean);
		return new APIResult(er);
	}

	// ---- history ----

	/** The changed columns of the entity's own table; none where there is no old record. */
	protected List<FieldDiff> getDiff(DataObject oldDO, DataObject newDO) throws Exception {
		List<FieldDiff> diffs = new ArrayList<>();
		if (oldDO == null) {
			return diffs;
		}
		for (Field field : entity.getFields()) {
			if (field.getColumnName() != null && isOwnTable(field.getTableName())) {
				Object prev = value(oldDO, field);
				Object cur = value(newDO, field);
				if (!Objects.equals(prev, cur)) {
					diffs.add(new FieldDiff(field.getColumnName(), prev, cur));
				}
			}
		}
		return diffs;
	}

	/** The ids of the record and of its parents, by entity name. */
	private static Map<String, Long> entityIDMap(APIRequest request, Long id) {
		Map<String, Long> ids = new HashMap<>();
		ids.put(request.entity.getName(), id);
		for (NavigationInfo nav = request.navigationInfo; nav != null; nav = nav.getGrandParentInfo()) {
			ids.put(nav.getParentEntity().getName(), nav.getParentId());
		}
		return ids;
	}

	private void writeHistory(APIRequest request, String operation, Long id, DataObject oldDO, DataObject newDO, EntityBeanObject bean) throws Exception {
		addHistoryForOperation(id, operation, getHistoryDescription(operation, bean), newDO, oldDO, request.navigationInfo,
				request.authInfo == null ? null : request.authInfo.oldBean, bean);
	}

	/**
	 * Writes the history of a change: in the entity's own history table, or else in that of the
	 * nearest parent that keeps one, as an operation of the child ("booking_item_add"); the diffs
	 * written.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,
			EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		Map<String, Long> ids = entityIDMap(APIContext.getAPIRequest(), (Long) id);
		List<FieldDiff> diffs;
		if (entity.getHistoryTable() != null) {
			diffs = getDiff(olddo, newdo);
			if (olddo == null || !diffs.isEmpty()) {
				addHistory((Long) id, getOperationNameForHistory(entity, operation, ids), desc, diffs, newdo, ids, null);
			}
			return diffs;
		}
		EntityBeanObject partial = entity.getNewBeanObject();
		newBean.keySet().forEach(k -> partial.put(k, newBean.get(k)));
		diffs = olddo == null ? null : getDiff(olddo, newdo);
		if (diffs == null || !diffs.isEmpty()) {
			propagateHistoryToParent(id, operation, desc, newdo, info, diffs, partial, ids, null);
		}
		return diffs;
	}

	/**
	 * Writes the operation of a child record in the history of the nearest parent that keeps one
	 * (an add with the child's given values where no diffs are given).
	 */
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues,
			EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		Entity ancestor = entity;
		while (ancestor != null && (ancestor == entity || ancestor.getHistoryTable() == null)) {
			ancestor = ancestor.getParentEntityName() == null ? null : Entity.getByName(ancestor.getParentEntityName());
		}
		if (ancestor == null || entityIDMap.get(ancestor.getName()) == null) {
			return;
		}
		List<FieldDiff> diffs = historyDiffValues != null ? historyDiffValues : ancestor.getHandler().getHistoryDiffValuesForChildOperation(entity, partialObj, childDO);
		ancestor.getHandler().addHistoryForChildUpdate(entityIDMap.get(ancestor.getName()), entity,
				getOperationNameForHistory(entity, entity.getName() + "_" + operation, entityIDMap), desc, diffs, childDO, entityIDMap, additionalInfo);
	}

	/** The diffs of an added child record: its given column values. */
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception {
		List<FieldDiff> diffs = new ArrayList<>();
		for (Field field : entityObj.getFields()) {
			Object value = partialObj.opt(field.getName());
			if (field.getColumnName() != null && value != null && value != JSONObject.NULL) {
				diffs.add(new FieldDiff(field.getColumnName(), null, entityObj.getTransformer().getValueToStore(field, value)));
			}
		}
		return diffs;
	}

	protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		addHistory(id, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
	}

	private void addHistory(Long id, String operation, String desc, List<FieldDiff> diffs, DataObject newdo, Map<String, Long> entityIDMap,
			JSONObject additionalInfo) throws Exception {
		Map<String, Long> ids = new HashMap<>(entityIDMap);
		ids.putIfAbsent(entity.getName(), id);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row history = new Row(entity.getHistoryTable());
		APIRequest request = APIContext.getAPIRequest();
		Long userId = request != null && request.userId != null ? request.userId : ServiceDeskUtil.getInstance().getUserId();
		fillHistoryRow(history, operation, userId, desc, newdo, null, ids, additionalInfo);
		dobj.addRow(history);
		for (FieldDiff diff : diffs) {
			Field field = EntityFields.getFieldByColumnName(entity, diff.getFieldOrColName());
			if (field != null && field.getFieldType() == FieldType.PASSWORD) {
				// a password is never kept in history: only that it changed
				diff = new FieldDiff(diff.getFieldOrColName(), null, null);
			}
			Row row = new Row(entity.getHistoryDiffTable());
			row.set("HISTORYID", history.get("HISTORYID"));
			row.set("COLUMNNAME", diff.getFieldOrColName());
			row.set("PREV_VALUE", diff.getPreviousValue() == null ? null : String.valueOf(diff.getPreviousValue()));
			row.set("CURRENT_VALUE", diff.getCurrentValue() == null ? null : String.valueOf(diff.getCurrentValue()));
			dobj.addRow(row);
		}
		DataAccessUtil.getInstance().update(dobj);
	}

	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject dob, EntityBeanObject partialChildObj,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		r.set(entity.getIdentifierField().getColumnName(), entityIDMap.get(entity.getName()));
		r.set("OPERATION", operation);
		r.set("OPERATIONOWNERID", userId);
		r.set("OPERATIONTIME", getOperTimeForHistory());
		if (historyColumns.containsKey("description")) {
			r.set(historyColumns.get("description"), desc);
		}
	}

	protected long getOperTimeForHistory() {
		return System.currentTimeMillis();
	}

	/** The operation's name in history; here as given (add, edit, delete; a child's with its entity's name before). */
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		return operation;
	}

	/** The description of a history entry; here none. */
	protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
		return null;
	}

	private JSONArray getHistoryJSON(Long id) throws Exception {
		String table = entity.getHistoryTable();
		String diffTable = entity.getHistoryDiffTable();
		SelectQuery sq = buildHistorySelectQuery(List.of(table, diffTable), APIContext.getAPIRequest().navigationInfo);
		sq.setCriteria(sq.getCriteria() == null ? getHistoryCriteria(id) : sq.getCriteria().and(getHistoryCriteria(id)));
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		return getHistoryJSON(dobj, table, diffTable, dobj, id, null);
	}

	/** The query of the history (the history table and its diff table, in time order), before the record's criteria. */
	protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
		String table = tableList.get(0);
		String diffTable = tableList.get(1);
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		sq.addJoin(new Join(table, diffTable, new String[] { "HISTORYID" }, new String[] { "HISTORYID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		sq.addSelectColumn(Column.getColumn(diffTable, "*"));
		List<SortColumn> sorts = new ArrayList<>(List.of(new SortColumn(Column.getColumn(table, "OPERATIONTIME"), true),
				new SortColumn(Column.getColumn(table, "HISTORYID"), true)));
		getHistoryDiffSortColumn(null, sq, sorts).forEach(sq::addSortColumn);
		return sq;
	}

	/** A diff row as shown, before transformHistoryDiffJson: its field (or column) and values. */
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
		return new JSONObject().put("field", fieldOrColName).put("previous_value", prevVal == null ? JSONObject.NULL : prevVal)
				.put("current_value", curVal == null ? JSONObject.NULL : curVal);
	}

	/** The criteria of the record's rows in the history table. */
	protected Criteria getHistoryCriteria(Long id) throws Exception {
		if ("AdminAuditHistory".equals(entity.getHistoryTable())) {
			// the admin audit history holds every module's entries, by module (the entity) and record
			return new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), entity.getName(), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), id, QueryConstants.EQUAL));
		}
		return new Criteria(Column.getColumn(entity.getHistoryTable(), entity.getIdentifierField().getColumnName()), id, QueryConstants.EQUAL);
	}

	/** The sort of the history entries (by time) and of their diffs; here in the order written. */
	protected List<SortColumn> getHistoryDiffSortColumn(ListInfo listInfo, SelectQuery selectQuery, List<SortColumn> sortColumns) throws Exception {
		sortColumns.add(new SortColumn(Column.getColumn(entity.getHistoryDiffTable(), "HISTORYDIFFID"), true));
		return sortColumns;
	}

	/** Whether a delete writes a history entry; here not. */
	protected boolean isHistoryToBeCapturedForDelete() {
		return false;
	}

	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields)
			throws Exception {
		JSONArray list = new JSONArray();
		Entity user = Entity.getByName("user");
		for (Iterator<Row> it = dob.getRows(historyTable); it.hasNext();) {
			Row row = it.next();
			JSONArray diff = new JSONArray();
			for (Iterator<Row> d = historyDiffDO.getRows(hisdiff, row); d.hasNext();) {
				Row diffRow = d.next();
				Field field = EntityFields.getFieldByColumnName(entity, diffRow.getString("COLUMNNAME"));
				JSONObject shown = transformHistoryDiffJson(getJSONForDiffRow(field != null ? field.getName() : diffRow.getString("COLUMNNAME"),
						diffRow.get("CURRENT_VALUE"), diffRow.get("PREV_VALUE")));
				if (shown != null) {
					diff.put(shown);
				}
			}
			Long owner = row.getLong("OPERATIONOWNERID");
			JSONObject by = owner == null || user == null ? null : user.getHandler().getPartialData(owner);
			JSONObject json = new JSONObject().put("id", String.valueOf(row.get("HISTORYID"))).put("operation", row.get("OPERATION"))
					.put("operation_time", String.valueOf(row.get("OPERATIONTIME")))
					.put("by", by != null ? by : new JSONObject().put("id", String.valueOf(owner))).put("diff", diff);
			historyColumns.forEach((key, column) -> json.put(key, row.get(column) == null ? JSONObject.NULL : row.get(column)));
			list.put(transformHistoryJson(json, row));
		}
		return list;
	}

	/** A diff as shown: its field (a name) as an object; null leaves the diff out. */
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		return histDiff.put("field", new JSONObject().put("name", histDiff.getString("field")));
	}

	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		return historyJson;
	}
}
