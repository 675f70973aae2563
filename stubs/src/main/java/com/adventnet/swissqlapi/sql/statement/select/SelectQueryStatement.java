// Stand-in for the SQL parser's select statement; toString() gives its SQL text.
package com.adventnet.swissqlapi.sql.statement.select;

public class SelectQueryStatement {

	private SelectStatement selectStatement;
	private FromClause fromClause;
	private WhereExpression whereExpression;

	public SelectStatement getSelectStatement() {
		return selectStatement;
	}

	public void setSelectStatement(SelectStatement selectStatement) {
		this.selectStatement = selectStatement;
	}

	public FromClause getFromClause() {
		return fromClause;
	}

	public void setFromClause(FromClause fromClause) {
		this.fromClause = fromClause;
	}

	public WhereExpression getWhereExpression() {
		return whereExpression;
	}

	public void setWhereExpression(WhereExpression whereExpression) {
		this.whereExpression = whereExpression;
	}

	public String toString() {
		String where = whereExpression == null || whereExpression.getWhereItems().isEmpty() ? "" : " WHERE " + whereExpression;
		return selectStatement + " " + fromClause + where;
	}
}
