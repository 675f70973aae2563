// Stand-in for the query framework's Table: equal by name.
package com.adventnet.ds.query;

public class Table {

	private final String tableName;

	private Table(String tableName) {
		this.tableName = tableName;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public String getTableName() {
		return tableName;
	}

	public boolean equals(Object other) {
		return other instanceof Table && tableName.equals(((Table) other).tableName);
	}

	public int hashCode() {
		return tableName.hashCode();
	}

	public String toString() {
		return tableName;
	}
}
