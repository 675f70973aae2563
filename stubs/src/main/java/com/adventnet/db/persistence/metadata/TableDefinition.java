// Stand-in for the persistence framework's table metadata, read from data-dictionary.json.
package com.adventnet.db.persistence.metadata;

import org.json.JSONObject;

public class TableDefinition {

	private final String tableName;
	private final JSONObject definition;

	public TableDefinition(String tableName, JSONObject definition) {
		this.tableName = tableName;
		this.definition = definition;
	}

	public PrimaryKeyDefinition getPrimaryKey() {
		return new PrimaryKeyDefinition(definition.getJSONArray("pk"));
	}

	public ColumnDefinition getColumnDefinitionByName(String columnName) {
		if (columnName.equals(definition.optString("generated"))) {
			return new ColumnDefinition(new UniqueValueGeneration(tableName + "." + columnName));
		}
		return new ColumnDefinition(null);
	}
}
