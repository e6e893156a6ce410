package com.calvodex.common.util;

import com.calvodex.sdpod.v3api.entity.FieldType;

/**
 * The kinds of custom modules, and the types of their fields: the prefix of a field's API name,
 * and the UDF columns (of CustomModuleFields) its values take.
 */
public class CustomModuleConstants {

	public enum CustomEntityType {
		CONFIGURATION, WEB_TAB, SUB_ENTITY, SUB_FORM, HIDDEN
	}

	public enum CustomFieldType {
		SINGLE_LINE("Single Line", "txt", "UDF_CHAR", 10, FieldType.STRING),
		MULTI_LINE("Multi Line", "txt", "UDF_CHAR", 10, FieldType.STRING),
		PICK_LIST("Pick List", "txt", "UDF_CHAR", 10, FieldType.STRING),
		HTML("Html", "txt", "UDF_CHAR", 10, FieldType.STRING),
		NUMERIC("Numeric", "num", "UDF_LONG", 5, FieldType.LONG),
		DATE_TIME("Date/Time", "date", "UDF_DATE", 5, FieldType.DATETIME);

		private final String displayName;
		private final String apiPrefix;
		private final String columnPrefix;
		private final int columns;
		private final FieldType type;

		CustomFieldType(String displayName, String apiPrefix, String columnPrefix, int columns, FieldType type) {
			this.displayName = displayName;
			this.apiPrefix = apiPrefix;
			this.columnPrefix = columnPrefix;
			this.columns = columns;
			this.type = type;
		}

		/** The type of the field_type given (its display name or constant); IllegalArgumentException for another. */
		public static CustomFieldType getFieldType(String fieldType) {
			for (CustomFieldType t : values()) {
				if (t.displayName.equalsIgnoreCase(fieldType) || t.name().equalsIgnoreCase(fieldType)) {
					return t;
				}
			}
			throw new IllegalArgumentException("field_type " + fieldType);
		}

		/** The prefix of the API name of a field of the type. */
		public String getNewAPIName() {
			return apiPrefix;
		}

		/** The UDF columns that fields of the type take, by number. */
		public String getColumn(int number) {
			return number <= columns ? columnPrefix + number : null;
		}

		public FieldType getType() {
			return type;
		}
	}
}
