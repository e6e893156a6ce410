package com.calvodex.sdpod.v3api.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer;

/**
 * A v3 API entity, as the definitions file (entities.json) describes it: its name and plural, table,
 * identifier column, the tables it joins, its parent entity, its bean, handler, validator,
 * transformer and listener classes, history tables, the roles each write operation needs, the
 * convenience operations offered as links, the fields of its partial data, and its fields.
 */
public class Entity {

	private static final Map<String, Entity> BY_NAME = new LinkedHashMap<>();

	static {
		try (InputStream in = Entity.class.getResourceAsStream("/entities.json")) {
			JSONObject definitions = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (String name : definitions.keySet()) {
				BY_NAME.put(name, new Entity(name, definitions.getJSONObject(name)));
			}
		} catch (IOException e) {
			throw new IllegalStateException("The entity definitions could not be read", e);
		}
	}

	private final String name;
	private final JSONObject definition;
	private final Map<String, Field> fields = new LinkedHashMap<>();
	private final Field identifierField;
	private DefaultEntityHandler handler;
	private DefaultEntityValidator validator;
	private EntityTransformer transformer;
	private EntityListener listener;

	private Entity(String name, JSONObject definition) {
		this.name = name;
		this.definition = definition;
		identifierField = new Field(this, "id", definition.getString("id_column"), FieldType.LONG, new JSONObject());
		JSONObject fieldDefinitions = definition.getJSONObject("fields");
		for (String field : fieldDefinitions.keySet()) {
			JSONObject f = fieldDefinitions.getJSONObject(field);
			String type = f.optString("type", f.has("ref") ? "long" : f.has("child") ? "json" : "string");
			fields.put(field, f.has("field_id") ? new DynamicField(this, field, f.optString("column", null), FieldType.valueOf(type.toUpperCase()), f)
					: new Field(this, field, f.optString("column", null), FieldType.valueOf(type.toUpperCase()), f));
		}
	}

	/** The entity of the name: one of the definitions file, else a custom module's; null where there is none. */
	public static Entity getByName(String name) {
		Entity entity = BY_NAME.get(name);
		if (entity == null && name != null) {
			JSONObject definition = CustomModuleUtil.getEntityDefinition(name);
			entity = definition == null ? null : new Entity(name, definition);
		}
		return entity;
	}

	/** The entity of the API path ("/" and its plural). */
	public static Entity getByPath(String path) {
		return getByPluralName(path.replaceFirst("^/", ""));
	}

	public static Entity getByPluralName(String plural) {
		for (Entity entity : BY_NAME.values()) {
			if (entity.getPluralName().equals(plural) && !entity.definition.optBoolean("abstract")) {
				return entity;
			}
		}
		String module = plural.matches("\\d+") ? null : CustomModuleUtil.getEntityNameByPlural(plural);
		return module == null ? null : getByName(module);
	}

	/** The entity of the plural that hangs under the parent; where none does, the first of the plural. */
	public static Entity getByPluralName(String plural, Entity parent) {
		for (Entity entity : BY_NAME.values()) {
			if (entity.getPluralName().equals(plural) && parent.getName().equals(entity.getParentEntityName())) {
				return entity;
			}
		}
		return getByPluralName(plural);
	}

	public String getName() {
		return name;
	}

	public String getPluralName() {
		return definition.getString("plural");
	}

	/** The entity's segment in API paths: its plural. */
	public String getPath() {
		return getPluralName();
	}

	public String getTableName() {
		return definition.getString("table");
	}

	public String getDisplayValue() {
		return definition.optString("display_name", name);
	}

	/** Column values that every record of the entity has (and a new one gets), by column; empty where none. */
	public JSONObject getFixedColumns() {
		return definition.optJSONObject("fixed", new JSONObject());
	}

	/** The boolean field that a delete sets, where records are kept; null where a delete removes them. */
	public String getDeleteFlag() {
		return definition.optString("delete_flag", null);
	}

	/** Whether the entity is the one given or extends it ("extends", through the entities it extends). */
	public boolean isDescendantOf(Entity ancestor) {
		for (Entity e = this; ancestor != null && e != null; e = e.definition.has("extends") ? getByName(e.definition.getString("extends")) : null) {
			if (e.name.equals(ancestor.name)) {
				return true;
			}
		}
		return false;
	}

	public String getParentEntityName() {
		return definition.optString("parent", null);
	}

	/**
	 * The tables joined to the entity's own, each with [table joined from, its column, the table's
	 * column] and "inner" where only records with such a row belong to the entity.
	 */
	public JSONObject getJoins() {
		return definition.optJSONObject("joins", new JSONObject());
	}

	/** The fields of the partial data that a record referring to this entity shows of it. */
	public List<String> getPartialFields() {
		List<String> partial = new ArrayList<>();
		definition.optJSONArray("partial", new JSONArray().put("name")).forEach(f -> partial.add((String) f));
		return partial;
	}

	/** The named list views: by filter_by name, the search criteria of the view. */
	public JSONObject getFilters() {
		return definition.optJSONObject("filters", new JSONObject());
	}

	/** The convenience operations a record offers: name and method. */
	public JSONArray getLinks() {
		return definition.optJSONArray("links", new JSONArray());
	}

	/** A new bean of the entity's bean class. */
	public EntityBeanObject getNewBeanObject() {
		EntityBeanObject bean = create(definition.optString("bean", EntityBeanObject.class.getName()), false);
		bean.setEntityOrRelationName(name);
		return bean;
	}

	@SuppressWarnings("unchecked")
	private <T> T create(String className, boolean withEntity) {
		try {
			Class<?> c = Class.forName(className);
			if (!withEntity && java.lang.reflect.Modifier.isPrivate(c.getDeclaredConstructor().getModifiers())) {
				return (T) c.getMethod("getInstance").invoke(null); // a singleton
			}
			return (T) (withEntity ? c.getConstructor(Entity.class).newInstance(this) : c.getConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No " + className + " for " + name, e);
		}
	}

	public synchronized DefaultEntityValidator getValidator() {
		if (validator == null) {
			validator = create(definition.optString("validator", DefaultEntityValidator.class.getName()), true);
		}
		return validator;
	}

	public synchronized EntityTransformer getTransformer() {
		if (transformer == null) {
			transformer = create(definition.optString("transformer", DefaultEntityTransformer.class.getName()), true);
		}
		return transformer;
	}

	/** The listener that hears the entity's events (several, in their order, where "listener" lists them); null where it has none. */
	public synchronized EntityListener getListener() {
		if (listener == null && definition.has("listener")) {
			JSONArray names = definition.optJSONArray("listener");
			if (names == null) {
				listener = create(definition.getString("listener"), false);
			} else {
				List<EntityListener> listeners = new ArrayList<>();
				names.forEach(n -> listeners.add(create((String) n, false)));
				listener = new EntityListener() {
					@Override
					public void beforeDBEvent(com.calvodex.sdpod.v3api.listener.EntityEvent event) throws Exception {
						for (EntityListener l : listeners) {
							l.beforeDBEvent(event);
						}
					}

					@Override
					public void afterDBEvent(com.calvodex.sdpod.v3api.listener.EntityEvent event) throws Exception {
						for (EntityListener l : listeners) {
							l.afterDBEvent(event);
						}
					}
				};
			}
		}
		return listener;
	}

	public Field getIdentifierField() {
		return identifierField;
	}

	public Field getFieldByName(String fieldName) {
		return "id".equals(fieldName) ? identifierField : fields.get(fieldName);
	}

	public List<Field> getFields() {
		return new ArrayList<>(fields.values());
	}

	/** The history table and its diff table, or null where the entity keeps no history. */
	public String getHistoryTable() {
		return definition.optString("history_table", null);
	}

	public String getHistoryDiffTable() {
		return definition.optString("history_diff_table", null);
	}

	/** The roles of which the user needs one for the operation; none: every signed-in user may. */
	public JSONArray getRoles(String operation) {
		JSONObject roles = definition.optJSONObject("roles");
		return roles == null || !roles.has(operation) ? new JSONArray() : roles.getJSONArray(operation);
	}

	public synchronized DefaultEntityHandler getHandler() {
		if (handler == null) {
			handler = create(definition.optString("handler", DefaultEntityHandler.class.getName()), true);
		}
		return handler;
	}

	public com.calvodex.sdpod.v3api.handler.APIHandler getHandlerInstance() {
		return getHandler();
	}
}
