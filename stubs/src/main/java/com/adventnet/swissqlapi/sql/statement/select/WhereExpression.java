// Stand-in for the SQL parser's WHERE expression: items, each a WhereItem or a nested WhereExpression, between operators.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class WhereExpression {

	private final Vector whereItems = new Vector();
	private final Vector operators = new Vector();

	public Vector getWhereItems() {
		return whereItems;
	}

	public void addOperator(String operator) {
		operators.add(operator);
	}

	public void addWhereItem(WhereItem whereItem) {
		whereItems.add(whereItem);
	}

	public void addWhereExpression(WhereExpression whereExpression) {
		whereItems.add(whereExpression);
	}

	public String toString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < whereItems.size(); i++) {
			if (i > 0) {
				text.append(' ').append(operators.get(i - 1)).append(' ');
			}
			Object item = whereItems.get(i);
			text.append(item instanceof WhereExpression ? "(" + item + ")" : item);
		}
		return text.toString();
	}
}
