package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity: its name, table and column, type, the entity it refers to, or the child
 * entity whose records it holds, and its definition (display_name, unique, default).
 */
public class Field {

	private final Entity entity;
	private final String name;
	private final String columnName;
	private final FieldType fieldType;
	private final JSONObject definition;

	public Field(String name, String columnName, FieldType fieldType) {
		this(null, name, columnName, fieldType, new JSONObject());
	}

	Field(Entity entity, String name, String columnName, FieldType fieldType, JSONObject definition) {
		this.entity = entity;
		this.name = name;
		this.columnName = columnName;
		this.fieldType = fieldType;
		this.definition = definition;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getName() {
		return name;
	}

	/** The column; null for a field kept in no column of the entity (its children, say). */
	public String getColumnName() {
		return columnName;
	}

	/** The table of the column: the entity's own, or one it joins. */
	public String getTableName() {
		return definition.optString("table", entity == null ? null : entity.getTableName());
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	/** The entity whose record the field refers to; for a collection, the entity of its records. */
	public Entity getRefEntity() {
		return definition.has("ref") ? Entity.getByName(definition.getString("ref")) : isCollection() ? getChildEntity() : null;
	}

	/** Whether the field holds the records of a child entity. */
	public boolean isCollection() {
		return definition.has("child");
	}

	public Entity getChildEntity() {
		return isCollection() ? Entity.getByName(definition.getString("child")) : null;
	}

	/** Whether the field is only shown: the API never writes it. */
	public boolean isReadOnly() {
		return definition.optBoolean("read_only");
	}

	/** Whether the field may change once its record is added ("editable", by default unless read-only). */
	public boolean isEditable() {
		return definition.optBoolean("editable", !isReadOnly());
	}

	/** Whether the field's value is HTML ("html"). */
	public boolean isHtml() {
		return definition.optBoolean("html");
	}

	/** Whether the field holds a group of other fields ("group_holder"); none here does. */
	public boolean isGroupHolder() {
		return definition.optBoolean("group_holder");
	}

	/** Whether the field holds the user-defined fields ("udf_holder"); none here does. */
	public boolean isUDFFieldHolder() {
		return definition.optBoolean("udf_holder");
	}

	/** Whether an administrator added the field (a field of a custom module). */
	public boolean isDynamicField() {
		return this instanceof DynamicField;
	}

	/** Whether the value is one of a list of options ("selectable"). */
	public boolean isSelectable() {
		return definition.optBoolean("selectable");
	}

	/** Whether a client may not give the field: the program sets it ("internal"). */
	public boolean isInternal() {
		return definition.optBoolean("internal");
	}

	/** Whether an empty reference is shown as null ("null_shown"), as a role held in no site is. */
	public boolean isNullShown() {
		return definition.optBoolean("null_shown");
	}

	public String getRefEntityName() {
		return definition.optString("ref", null);
	}

	/** Whether an update merges the keys given into the stored JSON object ("merge"), as a site's settings. */
	public boolean isMerged() {
		return definition.optBoolean("merge");
	}

	public boolean isUnique() {
		return definition.optBoolean("unique");
	}

	public boolean isIdentifier() {
		return entity != null && this == entity.getIdentifierField();
	}

	/** The value a new record gets where the input has none: a JSON value, "$now" or "$user". */
	public Object getDefaultValue() {
		return definition.opt("default");
	}

	public String getDisplayValue() {
		return definition.optString("display_name", name);
	}

	/** The value as stored in the column, from its JSON form; IllegalArgumentException where it does not fit the type. */
	public Object toColumnValue(Object json) {
		if (json == null || json == JSONObject.NULL) {
			return null;
		}
		if (json instanceof JSONObject && (getRefEntity() != null || fieldType == FieldType.DATETIME)) {
			JSONObject object = (JSONObject) json;
			json = object.opt(getRefEntity() != null ? "id" : "value");
			if (json == null) {
				throw new IllegalArgumentException(name);
			}
		}
		switch (fieldType) {
		case LONG:
		case DATETIME:
			return json instanceof Number ? Long.valueOf(((Number) json).longValue()) : Long.valueOf(json.toString());
		case DOUBLE:
			return json instanceof Number ? Double.valueOf(((Number) json).doubleValue()) : Double.valueOf(json.toString());
		case BOOLEAN:
			if (json instanceof Boolean) {
				return json;
			}
			if (!"true".equalsIgnoreCase(json.toString()) && !"false".equalsIgnoreCase(json.toString())) {
				throw new IllegalArgumentException(name);
			}
			return Boolean.valueOf(json.toString());
		default:
			return json.toString();
		}
	}
}
