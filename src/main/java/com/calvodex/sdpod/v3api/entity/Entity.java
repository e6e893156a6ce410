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

import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * A v3 API entity, as the definitions file (entities.json) describes it: its name and plural, table,
 * identifier column, handler class, history tables, the roles each write operation needs, and its
 * fields.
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

	private Entity(String name, JSONObject definition) {
		this.name = name;
		this.definition = definition;
		identifierField = new Field("id", definition.getString("id_column"), FieldType.LONG);
		JSONObject fieldDefinitions = definition.getJSONObject("fields");
		for (String field : fieldDefinitions.keySet()) {
			JSONObject f = fieldDefinitions.getJSONObject(field);
			fields.put(field, new Field(field, f.getString("column"), FieldType.valueOf(f.getString("type").toUpperCase())));
		}
	}

	public static Entity getByName(String name) {
		return BY_NAME.get(name);
	}

	public static Entity getByPluralName(String plural) {
		for (Entity entity : BY_NAME.values()) {
			if (entity.getPluralName().equals(plural)) {
				return entity;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getPluralName() {
		return definition.getString("plural");
	}

	public String getTableName() {
		return definition.getString("table");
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
			try {
				handler = (DefaultEntityHandler) Class.forName(definition.optString("handler", DefaultEntityHandler.class.getName()))
						.getConstructor(Entity.class).newInstance(this);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("No handler for " + name, e);
			}
		}
		return handler;
	}
}
