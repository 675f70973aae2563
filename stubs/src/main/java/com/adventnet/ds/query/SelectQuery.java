// Stand-in for the query framework's SelectQuery: a base table, its joins and one criteria.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQuery {

	private final List<Table> tableList = new ArrayList<Table>();
	private final List<Join> joins = new ArrayList<Join>();
	private Criteria criteria;

	public SelectQuery(Table baseTable) {
		tableList.add(baseTable);
	}

	public List<Table> getTableList() {
		return tableList;
	}

	public void addJoin(Join join) {
		joins.add(join);
		tableList.add(Table.getTable(join.getReferencedTableName()));
	}

	public List<Join> getJoins() {
		return joins;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}
}
