// Stand-in for the persistence framework's RelationalAPI: renders a SelectQuery as SQL text.
package com.adventnet.db.api;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;

public class RelationalAPI {

	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public String getSelectSQL(SelectQuery query) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(query.getTableList().get(0));
		for (Join join : query.getJoins()) {
			sql.append(join);
		}
		if (query.getCriteria() != null) {
			sql.append(" WHERE ").append(query.getCriteria());
		}
		return sql.toString();
	}
}
