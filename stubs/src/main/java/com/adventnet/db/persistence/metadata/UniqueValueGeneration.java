// Stand-in for the persistence framework's generated-column metadata: the generator is named Table.COLUMN.
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {

	private final String generatorName;

	public UniqueValueGeneration(String generatorName) {
		this.generatorName = generatorName;
	}

	public String getGeneratorName() {
		return generatorName;
	}
}
