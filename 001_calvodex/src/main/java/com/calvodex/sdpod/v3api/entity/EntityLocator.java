/*
 * Maps each entity to the one handler instance that serves all its calls.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.InstanceHandler;

import java.util.EnumMap;
import java.util.Map;

/**
 * Finds the handler of each entity.
 */
public class EntityLocator {

	private static final Map<Entity, EntityHandler> HANDLERS = new EnumMap<Entity, EntityHandler>(Entity.class);

	static {
		HANDLERS.put(Entity.INSTANCE, new InstanceHandler());
	}

	/**
	 * Gives null for an entity with no registered handler.
	 */
	public static EntityHandler getEntityHandler(Entity entity) {
		return HANDLERS.get(entity);
	}
}
