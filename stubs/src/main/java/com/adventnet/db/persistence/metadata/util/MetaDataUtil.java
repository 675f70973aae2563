// Stand-in for the persistence framework's metadata lookups, read from data-dictionary.json on the class path.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MetaDataUtil {

	private static final JSONObject DICTIONARY = new JSONObject(new JSONTokener(MetaDataUtil.class.getResourceAsStream("/data-dictionary.json")));

	public static JSONObject getDataDictionary(String module) {
		return DICTIONARY.optJSONObject(module);
	}

	public static TableDefinition getTableDefinitionByName(String tableName) {
		for (String module : DICTIONARY.keySet()) {
			JSONObject definition = DICTIONARY.getJSONObject(module).optJSONObject(tableName);
			if (definition != null) {
				return new TableDefinition(tableName, definition);
			}
		}
		return null;
	}

	public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String masterTableName) {
		List<ForeignKeyDefinition> referring = new ArrayList<ForeignKeyDefinition>();
		for (String module : DICTIONARY.keySet()) {
			JSONObject tables = DICTIONARY.getJSONObject(module);
			for (String tableName : tables.keySet()) {
				JSONObject foreignKeys = tables.getJSONObject(tableName).optJSONObject("fk");
				if (foreignKeys == null) {
					continue;
				}
				for (String column : foreignKeys.keySet()) {
					if (masterTableName.equals(foreignKeys.getString(column))) {
						referring.add(new ForeignKeyDefinition(tableName, column));
					}
				}
			}
		}
		return referring;
	}
}
