// Stand-in for the query framework's Criteria: column equals value, joined with AND.
package com.adventnet.ds.query;

public class Criteria {

	private final String condition;

	public Criteria(Column column, Long value) {
		this(column + " = " + value);
	}

	private Criteria(String condition) {
		this.condition = condition;
	}

	public Criteria and(Criteria other) {
		return new Criteria("(" + condition + ") AND (" + other.condition + ")");
	}

	public String toString() {
		return condition;
	}
}
