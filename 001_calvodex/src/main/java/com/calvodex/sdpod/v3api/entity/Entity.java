/*
 * Names each API entity so that requests can be resolved by name.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * The entities that the API serves, by name.
 */
public enum Entity {
	INSTANCE("instance");

	private final String entityName;

	Entity(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * Exact, case-sensitive match on the name; an unknown name throws IllegalArgumentException
	 * rather than returning null.
	 */
	public static Entity getByName(String entityName) {
		for (Entity entity : values()) {
			if (entity.entityName.equals(entityName)) {
				return entity;
			}
		}
		throw new IllegalArgumentException("Unknown entity: " + entityName);
	}
}
