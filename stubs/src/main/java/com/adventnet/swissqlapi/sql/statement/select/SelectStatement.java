// Stand-in for the SQL parser's SELECT clause.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class SelectStatement {

	private String selectClause;
	private Vector selectItemList;

	public void setSelectClause(String selectClause) {
		this.selectClause = selectClause;
	}

	public Vector getSelectItemList() {
		return selectItemList;
	}

	public void setSelectItemList(Vector selectItemList) {
		this.selectItemList = selectItemList;
	}

	static String join(Vector items, String separator) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			text.append(i > 0 ? separator : "").append(items.get(i));
		}
		return text.toString();
	}

	public String toString() {
		return selectClause + " " + join(selectItemList, ", ");
	}
}
