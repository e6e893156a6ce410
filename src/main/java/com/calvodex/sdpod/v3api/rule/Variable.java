package com.calvodex.sdpod.v3api.rule;

/**
 * A field of the record that criteria test, by its dotted path ("status.name", "old.subject").
 */
public class Variable implements Expression {

	private final String name;

	public Variable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
