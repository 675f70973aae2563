// Stand-in for the SQL parser's table in a FROM clause.
package com.adventnet.swissqlapi.sql.statement.select;

public class FromTable {

	private String tableName;
	private String aliasName;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String toString() {
		return aliasName == null ? tableName : tableName + " " + aliasName;
	}
}
