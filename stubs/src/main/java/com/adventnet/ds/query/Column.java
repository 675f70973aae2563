// Stand-in for the query framework's Column.
package com.adventnet.ds.query;

public class Column {

	private final String tableAlias;
	private final String columnName;

	public Column(String tableAlias, String columnName) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public String toString() {
		return tableAlias + "." + columnName;
	}
}
