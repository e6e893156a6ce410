/*
 * Holds a field's or column's name with its value before and after a change, all fixed at
 * construction and any of them possibly null.
 */
package com.calvodex.sdpod.v3api;

/**
 * A field's value before and after a change.
 */
public class FieldDiff {

	private final String fieldOrColName;
	private final Object previousValue;
	private final Object currentValue;

	public FieldDiff(String fieldOrColName, Object previousValue, Object currentValue) {
		this.fieldOrColName = fieldOrColName;
		this.previousValue = previousValue;
		this.currentValue = currentValue;
	}

	public String getFieldOrColName() {
		return fieldOrColName;
	}

	public Object getPreviousValue() {
		return previousValue;
	}

	public Object getCurrentValue() {
		return currentValue;
	}

	/**
	 * Same value as getPreviousValue; getNewValue likewise matches getCurrentValue.
	 */
	public Object getOldValue() {
		return previousValue;
	}

	public Object getNewValue() {
		return currentValue;
	}
}
