// Stand-in for the SQL parser's select item.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class SelectColumn {

	private Vector columnExpression;

	public Vector getColumnExpression() {
		return columnExpression;
	}

	public void setColumnExpression(Vector columnExpression) {
		this.columnExpression = columnExpression;
	}

	public String toString() {
		return SelectStatement.join(columnExpression, " ");
	}
}
