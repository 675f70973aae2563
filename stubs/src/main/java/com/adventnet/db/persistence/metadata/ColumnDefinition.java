// Stand-in for the persistence framework's column metadata.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

	private final UniqueValueGeneration uniqueValueGeneration;

	public ColumnDefinition(UniqueValueGeneration uniqueValueGeneration) {
		this.uniqueValueGeneration = uniqueValueGeneration;
	}

	public UniqueValueGeneration getUniqueValueGeneration() {
		return uniqueValueGeneration;
	}
}
