// Stand-in for the SQL parser's condition: left operand, operator, and a right operand or subquery.
package com.adventnet.swissqlapi.sql.statement.select;

public class WhereItem {

	private WhereColumn leftWhereExp;
	private String operator;
	private WhereColumn rightWhereExp;
	private SelectQueryStatement rightWhereSubQuery;

	public void setLeftWhereExp(WhereColumn leftWhereExp) {
		this.leftWhereExp = leftWhereExp;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public void setRightWhereExp(WhereColumn rightWhereExp) {
		this.rightWhereExp = rightWhereExp;
	}

	public void setRightWhereSubQuery(SelectQueryStatement rightWhereSubQuery) {
		this.rightWhereSubQuery = rightWhereSubQuery;
	}

	public String toString() {
		return leftWhereExp + " " + operator + " " + (rightWhereSubQuery != null ? "(" + rightWhereSubQuery + ")" : rightWhereExp);
	}
}
