// Stand-in for the query framework's Join; type 2 is an inner join, any other a left join.
package com.adventnet.ds.query;

public class Join {

	private final String baseTableName;
	private final String referencedTableName;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final int joinType;

	public Join(String baseTableName, String referencedTableName, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTableName = baseTableName;
		this.referencedTableName = referencedTableName;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}

	public String getReferencedTableName() {
		return referencedTableName;
	}

	public String toString() {
		StringBuilder sql = new StringBuilder(joinType == 2 ? " INNER JOIN " : " LEFT JOIN ");
		sql.append(referencedTableName).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++) {
			sql.append(i > 0 ? " AND " : "").append(baseTableName).append('.').append(baseColumns[i]);
			sql.append(" = ").append(referencedTableName).append('.').append(referencedColumns[i]);
		}
		return sql.toString();
	}
}
