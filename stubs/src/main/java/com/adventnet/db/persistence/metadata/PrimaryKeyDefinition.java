// Stand-in for the persistence framework's primary-key metadata.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PrimaryKeyDefinition {

	private final List<String> columnList = new ArrayList<String>();

	public PrimaryKeyDefinition(JSONArray columns) {
		for (int i = 0; i < columns.length(); i++) {
			columnList.add(columns.getString(i));
		}
	}

	public List<String> getColumnList() {
		return columnList;
	}
}
