// Stand-in for the persistence framework's foreign-key metadata: one slave column referring to a master table.
package com.adventnet.db.persistence.metadata;

public class ForeignKeyDefinition {

	private final String slaveTableName;
	private final String slaveColumnName;

	public ForeignKeyDefinition(String slaveTableName, String slaveColumnName) {
		this.slaveTableName = slaveTableName;
		this.slaveColumnName = slaveColumnName;
	}

	public String getSlaveTableName() {
		return slaveTableName;
	}

	public String getSlaveColumnName() {
		return slaveColumnName;
	}
}
