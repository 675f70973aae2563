// Stand-in for the SQL parser's operand of a condition.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class WhereColumn {

	private Vector columnExpression;

	public void setColumnExpression(Vector columnExpression) {
		this.columnExpression = columnExpression;
	}

	public String toString() {
		return SelectStatement.join(columnExpression, " ");
	}
}
