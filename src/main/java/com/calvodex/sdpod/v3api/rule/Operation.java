/*
 * Maps the condition names of criteria to comparisons and tests a record's value against the
 * values a criterion gives. getOperation finds a condition by name, ignoring case. test splits an
 * array value into its items and turns each negated condition into the opposite of its positive
 * one. Otherwise test is met when any item matches any given value through matches, which compares
 * objects through their text.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONObject;

/**
 * The conditions of criteria, by their names in the criteria JSON.
 */
public enum Operation {
	IS("is"), IS_NOT("is not"), CONTAINS("contains"), NOT_CONTAINS("not contains"), STARTS_WITH("starts with"), ENDS_WITH("ends with"),
	GREATER_THAN("greater than"), LESSER_THAN("lesser than");

	private final String name;

	Operation(String name) {
		this.name = name;
	}

	/** The condition of the name; null for another. */
	public static Operation getOperation(String name) {
		for (Operation operation : values()) {
			if (operation.name.equalsIgnoreCase(name)) {
				return operation;
			}
		}
		return null;
	}

	/** Whether the value meets the condition with one of the values given (none given: an empty value). */
	public boolean test(BaseType value, java.util.List<Object> givenValues) {
		// An array value is tested item by item; any other value is tested as a single item.
		Object[] items = value.getValue() instanceof BaseType[] ? java.util.Arrays.stream((BaseType[]) value.getValue()).map(BaseType::getValue).toArray()
				: new Object[] { value.getValue() };
		switch (this) {
		// IS_NOT is met only where IS is met by no pair: with items [a, b] and given [a], IS is
		// met, so IS_NOT is not.
		case IS_NOT:
			return !IS.test(value, givenValues);
		case NOT_CONTAINS:
			return !CONTAINS.test(value, givenValues);
		default:
			// With no given values a null one is tried, and with no items a null item, so "is"
			// with no value is met by an empty field.
			for (Object given : givenValues.isEmpty() ? java.util.Collections.singletonList(null) : givenValues) {
				for (Object item : items.length == 0 ? new Object[] { null } : items) {
					if (matches(item, given)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	private boolean matches(Object item, Object given) {
		// A null given value meets only IS, and only for a null or "" item.
		if (given == null || given == JSONObject.NULL) {
			return this == IS && (item == null || "".equals(item));
		}
		if (item == null) {
			return false;
		}
		// Two referred records compare by id as text, so an id 5 and an id "5" match.
		if (this == IS && item instanceof JSONObject && given instanceof JSONObject && ((JSONObject) item).has("id") && ((JSONObject) given).has("id")) {
			return ((JSONObject) item).get("id").toString().equals(((JSONObject) given).get("id").toString());
		}
		String text = text(item);
		String other = text(given);
		switch (this) {
		case IS:
			return text.equalsIgnoreCase(other) || item instanceof JSONObject && ((JSONObject) item).optString("id").equals(other);
		case CONTAINS:
			return text.toLowerCase().contains(other.toLowerCase());
		case STARTS_WITH:
			return text.toLowerCase().startsWith(other.toLowerCase());
		case ENDS_WITH:
			return text.toLowerCase().endsWith(other.toLowerCase());
		default:
			try {
				// Both sides are parsed as numbers, so "10" is greater than "9"; a side that is
				// not a number fails the test.
				int compared = Double.compare(Double.parseDouble(text), Double.parseDouble(other));
				return this == GREATER_THAN ? compared > 0 : compared < 0;
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}

	/** A value's text: a referred record's name (else id), a date's value. */
	private static String text(Object value) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			// The name comes first, then the value, then the id.
			return object.has("name") ? object.get("name").toString() : object.has("value") ? object.get("value").toString() : object.optString("id");
		}
		return value.toString();
	}
}
