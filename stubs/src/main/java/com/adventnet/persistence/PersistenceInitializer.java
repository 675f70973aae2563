// Stand-in for the persistence framework's configuration: each value is the system property of that name.
package com.adventnet.persistence;

public class PersistenceInitializer {

	public static String getConfigurationValue(String name) {
		return System.getProperty(name);
	}
}
