/*
 * Bundles the JSON data, entity and target IDs of an entity operation.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The input of an entity operation: its data, the entity and the IDs it acts on.
 */
public class InputData {

	public final JSONObject data;
	public final Entity entity;
	public final Long[] ids;

	public InputData(JSONObject data, Entity entity, Long[] ids, Boolean trackKeys) {
		this.data = data;
		this.entity = entity;
		this.ids = ids;
	}

	public InputData(JSONObject data, Entity entity, Long id, Boolean trackKeys) {
		// A null ID gives a null array, not an array holding null.
		this(data, entity, id == null ? null : new Long[]{id}, trackKeys);
	}

	/**
	 * Custom-operation inputs always pass FALSE as trackKeys.
	 */
	public static InputData getInputDataForCustomOperation(JSONObject data, Entity entity, Long id) {
		return new InputData(data, entity, id, Boolean.FALSE);
	}

	public static InputData getInputDataForCustomOperation(JSONObject data, Entity entity, Long[] ids) {
		return new InputData(data, entity, ids, Boolean.FALSE);
	}
}
