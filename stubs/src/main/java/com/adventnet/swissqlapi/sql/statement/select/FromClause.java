// Stand-in for the SQL parser's FROM clause.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class FromClause {

	private String fromClause;
	private Vector fromItemList;

	public void setFromClause(String fromClause) {
		this.fromClause = fromClause;
	}

	public Vector getFromItemList() {
		return fromItemList;
	}

	public void setFromItemList(Vector fromItemList) {
		this.fromItemList = fromItemList;
	}

	public String toString() {
		return fromClause + " " + SelectStatement.join(fromItemList, ", ");
	}
}
