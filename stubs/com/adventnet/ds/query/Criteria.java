/*
 * Stand-in for the maker's query framework: a condition on a column (comparator codes of
 * QueryConstants; a null value with 0 or 1 is IS NULL or IS NOT NULL; the value may be an array or
 * a collection for IN and NOT IN, another Column, or a DerivedColumn sub-query), or two conditions
 * joined by AND or OR. A Criteria does not change: and, or and negate return a new one.
 */
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Criteria {

	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;
	private final Criteria left;
	private final String operator;
	private final Criteria right;
	private final boolean negated;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this(column, value, comparator, caseSensitive, null, null, null, false);
	}

	private Criteria(Column column, Object value, int comparator, boolean caseSensitive, Criteria left,
			String operator, Criteria right, boolean negated) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = left;
		this.operator = operator;
		this.right = right;
		this.negated = negated;
	}

	public Criteria and(Criteria criteria) {
		return join("AND", criteria);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Criteria criteria) {
		return join("OR", criteria);
	}

	private Criteria join(String op, Criteria other) {
		return other == null ? this : new Criteria(null, null, -1, true, this, op, other, false);
	}

	public Criteria negate() {
		return new Criteria(column, value, comparator, caseSensitive, left, operator, right, !negated);
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public Criteria getLeftCriteria() {
		return left;
	}

	public String getOperator() {
		return operator;
	}

	public Criteria getRightCriteria() {
		return right;
	}

	public boolean isNegate() {
		return negated;
	}

	/** The value as a list where it is an array or a collection, else null. */
	public static List<Object> asList(Object value) {
		if (value instanceof Collection) {
			return new ArrayList<>((Collection<?>) value);
		}
		if (value != null && value.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
			return list;
		}
		return null;
	}

	@Override
	public String toString() {
		String s = operator != null ? "(" + left + " " + operator + " " + right + ")"
				: "(" + column + " " + comparator + " "
						+ (asList(value) != null ? Arrays.toString(asList(value).toArray()) : value) + ")";
		return negated ? "NOT " + s : s;
	}
}
