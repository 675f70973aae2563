// Stand-in for the persistence framework's SequenceGenerator: the members its sequence beans call.
package com.adventnet.db.persistence;

public interface SequenceGenerator {

	String getName();

	int getBatchSize();

	Object getStartValue();
}
